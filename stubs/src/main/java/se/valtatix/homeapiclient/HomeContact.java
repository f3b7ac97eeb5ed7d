/*
 * Stand-in for the maker's home API library (not the maker's code): a home contact read from a
 * contact view of the stand-in backend (a copy; later changes of the state do not show through).
 * Its phone numbers are given as the server gives them, in the PBX's routing form ("+46..." as
 * "0...", other "+..." as "00...").
 */
package se.valtatix.homeapiclient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactField;
import se.valtatix.homeapiclient.dao.GeoPosition;
import se.valtatix.standin.Backend;

class HomeContact implements Contact {

    private final String mId;
    private final ContactType mType;
    private final Map<String, String> mFields = new LinkedHashMap<>();
    private final boolean mHasAvatar;
    private final GeoPosition mGeoPosition;

    private static final Set<String> PHONE_FIELDS = Set.of(CommonFields.ANUMBER.name(), CommonFields.MOBILE.name(),
            CommonFields.ALTTELEPHONE1.name(), CommonFields.ALTTELEPHONE2.name());

    HomeContact(JSONObject view) {
        mId = view.getString("id");
        mType = ContactType.valueOf(view.optString("type", "UNKNOWN"));
        JSONObject fields = view.getJSONObject("fields");
        for (String key : fields.keySet()) {
            String value = String.valueOf(fields.get(key));
            mFields.put(key, PHONE_FIELDS.contains(key) ? routingForm(value) : value);
        }
        mFields.put(CommonFields.ID.name(), mId);
        if (!mFields.containsKey(CommonFields.CUSTOMERID.name()) && view.has("customer")) {
            mFields.put(CommonFields.CUSTOMERID.name(), view.getString("customer"));
        }
        mHasAvatar = view.has("avatar");
        JSONObject geo = view.optJSONObject("geo");
        mGeoPosition = geo == null ? null
                : new GeoPosition(geo.getDouble("latitude"), geo.getDouble("longitude"), Backend.parseDate(geo.optString("updated")));
    }

    private static String routingForm(String number) {
        return number.startsWith("+46") ? "0" + number.substring(3)
                : number.startsWith("+") ? "00" + number.substring(1) : number;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Set<String> getFieldKeys() {
        return Collections.unmodifiableSet(mFields.keySet());
    }

    @Override
    public ContactField getField(CommonFields field) {
        return getField(field.name());
    }

    @Override
    public ContactField getField(String key) {
        final String value = mFields.get(key);
        return new ContactField() {
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getValue(String fallback) {
                return value != null ? value : fallback;
            }
        };
    }

    @Override
    public boolean hasField(CommonFields field) {
        return mFields.containsKey(field.name());
    }

    @Override
    public ContactType getType() {
        return mType;
    }

    @Override
    public boolean hasAvatar() {
        return mHasAvatar;
    }

    @Override
    public GeoPosition getGeoPosition() {
        return mGeoPosition;
    }

    @Override
    public String toString() {
        return "HomeContact " + mId + " " + mType + " " + mFields;
    }
}
