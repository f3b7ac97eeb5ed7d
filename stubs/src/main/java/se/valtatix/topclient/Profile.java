/*
 * Stand-in for the maker's telephony client library (not the maker's code): one presence or
 * opening-hours profile of an extension, queue or routed number, as the telephony server reports it.
 */
package se.valtatix.topclient;

import org.json.JSONObject;

public class Profile {

    private final String mAnumber;
    private final int mPlusid;
    private volatile String mDescription;
    private volatile boolean mAvailable;

    Profile(String anumber, JSONObject json) {
        mAnumber = anumber;
        mPlusid = json.getInt("plusid");
        update(json);
    }

    /** True if the description or availability changed. */
    boolean update(JSONObject json) {
        String description = json.optString("desc");
        boolean available = json.optBoolean("available", true);
        boolean changed = !description.equals(mDescription) || available != mAvailable;
        mDescription = description;
        mAvailable = available;
        return changed;
    }

    public int getPlusid() {
        return mPlusid;
    }

    /** The number of the extension, queue or routed number this profile belongs to. */
    public String getAnumber() {
        return mAnumber;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean getAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        return "Profile[" + mAnumber + " " + mPlusid + " " + mDescription + "]";
    }
}
