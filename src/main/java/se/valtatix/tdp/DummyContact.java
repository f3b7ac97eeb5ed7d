/*
 * In-memory Contact built from a number, a type and a string field map, as produced by
 * ContactDirectory.createContact for contacts that do not come from the directory API. Fields are
 * stored as DummyField wrappers keyed by field name. Reading a missing field returns an
 * empty-valued field instead of null, so chains like getField(...).getValue("") never need a null
 * check.
 */
package se.valtatix.tdp;

import java.util.HashMap;
import java.util.Set;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactField;
import se.valtatix.homeapiclient.dao.GeoPosition;

public class DummyContact implements Contact {

	/**
	 *
	 * @param anumber a phone number
	 * @param type the type of contact, must not be null
	 * @param fields fields to use as contact fields
	 */
	public DummyContact(final String anumber, final ContactType type, final HashMap<String, String> fields) {
		if (type == null) {
			throw new IllegalArgumentException();
		}

		// check if the number is a mobile:
		if (anumber != null) {
			// A number starting with "07" is stored as MOBILE, e.g. "0701234567"; any other
			// number, e.g. "081234", becomes ANUMBER.
			if (!anumber.startsWith("07")) {
				addField(CommonFields.ANUMBER, anumber);
			} else {
				addField(CommonFields.MOBILE, anumber);
			}
		}

		mType = type;

		// add the user supplied fields to the contact
		if (fields != null) {
			// Supplied fields are added after the number, so a map entry keyed by the same name as
			// ANUMBER or MOBILE replaces it.
			for (final String key : fields.keySet()) {
				final String value = fields.get(key);
				addField(key, value);
			}
		}
	}

	@Override
	public String getId() {
		// Every instance reports the same id.
		return "0";
	}

	@Override
	public Set<String> getFieldKeys() {
		// Returns the live key set of the backing map, not a copy.
		return mFields.keySet();
	}

	@Override
	public ContactField getField(final CommonFields field) {
		return getField(field.toString());
	}

	@Override
	public ContactField getField(final String key) {
		ContactField contactField = mFields.get(key);

		if (contactField == null) {
			// The placeholder is not stored, so hasField stays false for this key.
			contactField = new DummyField(null);
		}

		return contactField;
	}

	@Override
	public boolean hasField(final CommonFields field) {
		// True even for a field added with a null value, because a DummyField object still exists
		// for it.
		return mFields.get(field.toString()) != null;
	}

	public boolean hasField(final String key) {
		return mFields.get(key) != null;
	}

	public String getDisplayname() {
		// Uses the shared naming rules, so demo-mode surname masking applies here too.
		return ContactDirectory.createDisplayName(this);
	}

	@Override
	public ContactType getType() {
		return mType;
	}

	@Override
	public boolean hasAvatar() {
		return false;
	}

	@Override
	public GeoPosition getGeoPosition() {
		return null;
	}

	public final void addField(final CommonFields field, final String value) {
		mFields.put(field.toString(), new DummyField(value));
	}

	/**
	 * Adds a field to a fake contact
	 * 
	 * @param key the key of the field to add
	 * @param value the value of the field
	 */
	public final void addField(final String key, final String value) {
		mFields.put(key, new DummyField(value));
	}

	/**
	 * Implements the contact field interface
	 */
	private static class DummyField implements ContactField {

		private final String mValue;

		DummyField(final String value) {
			mValue = value;
		}

		@Override
		public String getValue() {
			return mValue;
		}

		@Override
		public String getValue(final String fallback) {
			return mValue != null ? mValue : fallback;
		}

	}

	private final HashMap<String, DummyField> mFields = new HashMap<String, DummyField>();

	private final ContactType mType;
}
