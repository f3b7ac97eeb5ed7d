/*
 * Resolves phone numbers to directory contacts. Subclasses supply the digit-level lookup and
 * caching, while this base class adds asynchronous wrappers on a shared pool of five daemon
 * threads, best-match selection, and helpers for display names, synthetic contacts and customer
 * ids. lookupBestMatch expands a number into candidate formats with getPossibleNumbersToSearch and
 * queries them in order through the abstract lookupUsingNumber. It then ranks the hits by contact
 * type and returns the first one whose ANUMBER or MOBILE field equals one of the candidates. The
 * async methods run these same synchronous lookups on mExecutorService and deliver the result to
 * the caller's callback on a pool thread.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.eventbus.DaemonThreadFactory;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.viewablecontact.ContactAdapter;

/**
 * Base class with methods for accessing the contact directory by phone number
 */
public abstract class ContactDirectory implements Application.ApplicationComponent {

	public static final String CONTACT_FIELD_KEYWORD = I18nString.Keyword.toString();

	/**
	 * Callback used by the async lookups; postResult runs on an mExecutorService thread, not on
	 * the thread that requested the lookup.
	 */
	public interface AsyncContactLookupRunnable<T> {
		/**
		 * Posts the result of a contact lookup task
		 *
		 * @param result The contact or list of contact lookup result
		 */
		void postResult(T result);
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ContactDirectory.class);

	private static final int NUM_CONTACT_LOOKUP_THREADS = 5;

	/**
	 * Shared by every async lookup; at most five lookups run at once and further tasks wait in the
	 * pool's queue.
	 */
	protected final ExecutorService mExecutorService =
			new ExecutorWrapper(Executors.newScheduledThreadPool(
					NUM_CONTACT_LOOKUP_THREADS,
					(new DaemonThreadFactory("contact-directory"))
			));

	/**
	 * Sentinel returned by getCustomerId when no numeric customer id could be read.
	 */
	public static final int INVALID_CID = -1;

	/**
	 * Performs a contact lookup asynchronously
	 *
	 * @param number Phone number to search for
	 * @param runnable A runnable that will be executed when the lookup has finished.
	 *                 The first argument of the runnable will have the lookup result
	 */
	public void asyncLookupContact(final String number, final AsyncContactLookupRunnable<List<Contact>> runnable) {
		// If the lookup is interrupted, the error is logged and postResult is never called, so the
		// caller receives no result at all.
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.postResult(lookupUsingNumber(number));
				} catch (InterruptedException e) {
					LOGGER.error("Interrupted while looking up contact", e);
				}
			}
		});
	}

	public abstract void clear();

	protected abstract int getCacheSize();

	public abstract void invalidate(Contact contact);

	public abstract void invalidate(String number);

	public abstract List<Contact> lookupUsingNumber(final String number) throws InterruptedException;

	public abstract List<Contact> lookupUsingNumber(final String number, boolean includeHidden) throws InterruptedException;

	/**
	 * Ranking used to sort best-match candidates: BOUND 4, PERSONAL 3, SHARED 2, any other type 1.
	 */
	private int contactWeight(final Contact.ContactType type) {
		switch (type) {
			case BOUND:
				return 4;
			case PERSONAL:
				return 3;
			case SHARED:
				return 2;
			default:
				return 1;
		}
	}

	public void asyncLookupBestMatch(final String number, final AsyncContactLookupRunnable<Contact> runnable) {
		asyncLookupBestMatch(number, runnable, false);
	}

	public void asyncLookupBestMatch(final String number, final AsyncContactLookupRunnable<Contact> runnable, final boolean includeHidden) {
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.postResult(lookupBestMatch(number, includeHidden));
				} catch (InterruptedException e) {
					LOGGER.error("Interrupted while looking up contact", e);
				}
			}
		});
	}

	public Contact lookupBestMatch(final String number) throws InterruptedException {
		return lookupBestMatch(number, false);
	}

	public Contact lookupBestMatch(final String number, boolean includeHidden) throws InterruptedException {

		// get all possible number formats for specified number and sort the contacts by weight
		final List<String> numberSet = getPossibleNumbersToSearch(number);
		final List<Contact> contacts = new ArrayList<Contact>();
		// Candidates are tried in preference order and the loop stops at the first format that
		// returns any contacts, so later formats are queried only when every earlier one came back
		// empty.
		for (final String numberToSearchFor: numberSet) {
			contacts.addAll(lookupUsingNumber(numberToSearchFor, includeHidden));
			if (!contacts.isEmpty()) {
				break;
			}
		}

		// Weights stay within 1..4, so the subtraction cannot overflow; Collections.sort is
		// stable, so contacts with equal weight keep their lookup order.
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(final Contact lhs, final Contact rhs) {
				// sort descending
				return contactWeight(rhs.getType()) - contactWeight(lhs.getType());
			}
		});

		// A contact found through some other query field but with no exact ANUMBER or MOBILE match
		// against a candidate is skipped, and the next one in weight order is tried.
		for (final Contact contact : contacts) {
			// compare to the set of all possible number formats
			final boolean matchingAnumber =
					numberSet.contains(contact.getField(Contact.CommonFields.ANUMBER)
							.getValue(""));
			final boolean matchingMobile =
					numberSet.contains(contact.getField(Contact.CommonFields.MOBILE)
							.getValue(""));
			// if it's a bound type we want a field to match first
			if (contact.getType().equals(Contact.ContactType.BOUND) &&
					(matchingAnumber || matchingMobile)) {
				return contact;
			}
			// not bound so any field is fine
			else if (matchingAnumber || matchingMobile) {
				return contact;
			}
		}

		// Reached when the number is null or empty, no candidate returned contacts, or none of the
		// returned contacts had an exactly matching field.
		return null;
	}

	/**
	 * Creates a list, in order of preference, with possible formats of the provided
	 * number (given the assumption that it's a swedish number).
	 * Empty if the number is null or empty.
	 */
	public List<String> getPossibleNumbersToSearch(final String number) {
		// If the conversion yields country SE, national "0701234567" and E164 number
		// "+46701234567", the list is ["0701234567", "0046701234567", "+46701234567"]. For a
		// non-SE country, the national form moves to the end instead.
		String normalizedNumber = number;
		final List<String> numbers = new ArrayList<String>();

		if (normalizedNumber != null && !normalizedNumber.isEmpty()) {
			PhoneNumberUtils.ValtatixNumber valtatixNumber
					= PhoneNumberUtils.convertRoutingNumberToValtatixNumber(normalizedNumber, "SE");

			boolean hasRoutingCountryCode = "SE".equals(valtatixNumber.getCountryCode());
			if (hasRoutingCountryCode && valtatixNumber.getNationalNumber() != null) {
				numbers.add(valtatixNumber.getNationalNumber());
			}

			if (valtatixNumber.getNumber() != null) {
				// we have a valid e164 number
				if (valtatixNumber.getNumber().startsWith("+") &&
						valtatixNumber.getNumberType() == PhoneNumberUtils.ValtatixNumber.ValtatixNumberType.E164) {
					// Adds the international form with the plus sign written as "00", e.g.
					// "+46701234567" becomes "0046701234567". This gives ContactDirectoryImpl a
					// digits-only variant, since that class ignores numbers containing "+".
					numbers.add(valtatixNumber.getNumber().replace("+", "00"));
				}
				numbers.add(valtatixNumber.getNumber());
			}

			if (!hasRoutingCountryCode && valtatixNumber.getNationalNumber() != null) {
				numbers.add(valtatixNumber.getNationalNumber());
			}
		}

		return numbers;
	}

	public abstract void syncAllContacts();

	/**
	 * Returns the bound/client contacts stored in the contact directory
	 *
	 * @return A set with the bound/client Contacts
	 */
	public abstract Set<Contact> listBoundContacts();

	/**
	 * Returns the external contacts stored in the contact directory
	 *
	 * @return A set with the external Contacts
	 */
	public abstract Set<Contact> listExternalContacts();

	/**
	 * Gives the display name of a contact
	 *
	 * @param contact A given contact object
	 * @return The display nated for this contact if any, else I18nString.Unknown_Contact.toString()
	 */
	public static String createDisplayName(final Contact contact) {
		// Priority order: first plus last name, first name, last name, DESCRIPTION, COMPANYNAME,
		// then ANUMBER passed through getDemoExtension. The last name goes through
		// getDemoLastname, which replaces it in demo mode.
		if (contact != null) {
			final String firstname = contact.getField(Contact.CommonFields.FIRSTNAME)
					.getValue();
			final String lastname = DemoUtils.getDemoLastname(firstname, contact.getField(Contact.CommonFields.LASTNAME)
					.getValue(), null);
			if (firstname != null && lastname != null && firstname.length() > 0
					&& lastname.length() > 0) {
				return firstname + " " + lastname;
			} else if (firstname != null && firstname.length() > 0) {
				return firstname;
			} else if (lastname != null && lastname.length() > 0) {
				return lastname;
			} else if (contact.hasField(Contact.CommonFields.DESCRIPTION)) {
				return contact.getField(Contact.CommonFields.DESCRIPTION)
						.getValue();
			} else if (contact.hasField(Contact.CommonFields.COMPANYNAME)) {
				return contact.getField(Contact.CommonFields.COMPANYNAME)
						.getValue();
			} else if (contact.hasField(Contact.CommonFields.ANUMBER)) {
				return DemoUtils.getDemoExtension(contact.getField(Contact.CommonFields.ANUMBER)
						.getValue());
			}
		}
		// Reached for a null contact or one with none of the fields checked above.
		return I18nString.Unknown_Contact.toString();
	}

	/**
	 * Gives the display name of a contact
	 *
	 * @param contact A given contact object
	 * @param fallback the string to use if it does not match
	 * @return The display nated for this contact if any, else the fallback string
	 */
	public static String createDisplayName(final Contact contact, final String fallback) {
		// Detection is by string comparison, so a contact whose derived name is literally the
		// Unknown_Contact text also gets the fallback.
		String displayName = createDisplayName(contact);

		if (I18nString.Unknown_Contact.toString().equals(displayName)) {
			displayName = fallback;
		}
		return displayName;
	}

	/**
	 * Creates a contact for the specified number
	 *
	 * @param phone the phone number of the contact
	 * @param type the type of contact
	 * @return a Contact object
	 */
	public static Contact createContact(final String phone, final Contact.ContactType type) {
		// Uses an empty field map, so only the number and the type are set.
		return createContact(phone, type, new HashMap<String, String>());
	}

	/**
	 * Creates a contact filled with the specified fields
	 *
	 * @param value the phone number of the contact
	 * @param type the type of contact to create
	 * @param fields the fields to add to the contact
	 * @return a Contact object
	 */
	public static Contact createContact(final String value, final Contact.ContactType type, final HashMap<String, String> fields) {

		// must have a value
		if (value == null || type == null || fields == null) {
			// Only nulls are rejected; DummyContact decides from the number's prefix whether it
			// becomes ANUMBER or MOBILE.
			throw new IllegalArgumentException("Argument must not be null");
		}

		// return a new contact
		return new DummyContact(value, type, fields);
	}

	/**
	 *
	 * @param contact a customer contact
	 * @return a customer id. Returns -1 if it was not possible to get a customer id
	 */
	public static int getCustomerId(final ContactAdapter contact) {

		// A value of "42" yields 42. A non-numeric value such as "12a" is logged and yields
		// INVALID_CID, and so does a missing value.
		String scid = contact.getValueForColumn(Contact.CommonFields.CUSTOMERID, null);

		int cid = INVALID_CID;
		if(scid != null) {
			try {
				cid =  Integer.parseInt(scid);
			} catch (NumberFormatException nef) {
				LOGGER.error("Failed to parse customer id ", nef);
			}
		}
		return cid;
	}


}
