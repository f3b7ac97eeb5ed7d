/*
 * Helpers that read values from lists of ViewableContact. Values come either from an Extractor
 * such as EXTENSION or MESSAGE_NUMBER, or from a common contact field with surrounding blanks
 * trimmed. Collecting methods drop null results, and the check methods ask whether every contact
 * yields a value.
 */
package se.valtatix.lisa.contacttable;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Extension;

public class ContactUtils {
	private interface Extractor<T> {
		T extract(ViewableContact contact);
	}



	/**
	* Utility method to remove typical boilerplate code involved with checking multiple contacts for
	* particular conditions
	*/
	public static boolean checkCondition(List<ViewableContact> contacts, Extractor condition) {
		// The loop stops at the first contact with a null result. An empty list returns false,
		// because result keeps its starting value.
		boolean result = false;
		for (ViewableContact contact : contacts) {
			result = condition.extract(contact) != null;
			if (!result) {
				break;
			}
		}
		return result;
	}

	public static final Extractor<Extension> EXTENSION = new Extractor<Extension>() {
		@Override
		public Extension extract(final ViewableContact contact) {
			return contact.getExtension();
		}
	};
	public static final Extractor<String> MESSAGE_NUMBER = new Extractor<String>() {
		@Override
		public String extract(final ViewableContact contact) {
			return contact.getMessageNumber();
		}
	};

	public static List<Extension> getExtensions(List<ViewableContact> contacts) {
		return extract(contacts, EXTENSION);
	}

	/**
	 * The result keeps the order of the input list and skips contacts whose extractor returns
	 * null, so it may be shorter than contacts.
	 */
	public static <T> List<T> extract(List<ViewableContact> contacts, Extractor<T> extractor) {
		List<T> result = new ArrayList<>();
		for (ViewableContact contact : contacts) {
			T t = extractor.extract(contact);
			if (t != null) {
				result.add(t);
			}
		}
		return result;
	}

	public static List<String> extract(List<ViewableContact> contacts, Contact.CommonFields field) {
		List<String> result = new ArrayList<>();
		for (ViewableContact contact : contacts) {
			// trimToNull makes blank values count as missing, so a field holding only spaces is
			// left out.
			String value = Utils.trimToNull(contact.getValueForColumn(field, null));
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Follows the same rule as checkCondition: true only when every contact has a non-blank value
	 * for the field, and false for an empty list.
	 */
	public static boolean allHasField(List<ViewableContact> contacts, Contact.CommonFields field) {
		boolean result = false;
		for (ViewableContact contact : contacts) {
			result = Utils.trimToNull(contact.getValueForColumn(field, null)) != null;
			if (!result) {
				break;
			}
		}
		return result;
	}

}
