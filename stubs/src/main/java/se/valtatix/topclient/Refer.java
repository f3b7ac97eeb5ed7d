/*
 * Stand-in for the maker's telephony client library (not the maker's code): a routed number (for
 * example the switchboard number) with its (opening-hours) profiles, live.
 */
package se.valtatix.topclient;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Refer {

    /** Changes of a routed number. */
    public interface ReferListener {
        /** The active profile of the number changed. */
        void onNewRedirects(Refer refer);
    }

    /** ReferListener with an empty body. */
    public static class ReferListenerAdapter implements ReferListener {
        @Override
        public void onNewRedirects(Refer refer) {
        }
    }

    private final String mAnumber;
    private volatile String mDescription;
    private volatile int mPosition;
    private final Profiles mProfiles;
    private final List<ReferListener> mListeners = new CopyOnWriteArrayList<>();

    Refer(JSONObject json) {
        mAnumber = json.getString("anumber");
        mProfiles = new Profiles(mAnumber);
    }

    void update(JSONObject json) {
        mDescription = json.optString("description", mAnumber);
        mPosition = json.optInt("position");
        boolean[] activeChanged = new boolean[1];
        mProfiles.update(json, activeChanged);
        if (activeChanged[0]) {
            for (ReferListener l : mListeners) {
                l.onNewRedirects(this);
            }
        }
    }

    public String getAnumber() {
        return mAnumber;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getPosition() {
        return mPosition;
    }

    public List<Profile> getProfiles() {
        return mProfiles.list();
    }

    public Profile getActiveProfile() {
        return mProfiles.active();
    }

    public Date getActiveProfileUntil() {
        return mProfiles.until();
    }

    public void addReferListener(ReferListener listener) {
        mListeners.add(listener);
    }

    public void removeReferListener(ReferListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public String toString() {
        return "Refer[" + mAnumber + " " + mDescription + "]";
    }
}
