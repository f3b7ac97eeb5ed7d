/*
 * Stand-in for the maker's telephony client library (not the maker's code): the profile list and
 * the active profile (with its end time) of an extension, queue or routed number, kept up to date
 * from the telephony server's reports. Profile objects stay the same across updates.
 */
package se.valtatix.topclient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profiles {

    private final String mAnumber;
    private final List<Profile> mProfiles = new CopyOnWriteArrayList<>();
    private volatile int mActivePlusid = Integer.MIN_VALUE;
    private volatile Date mUntil;

    Profiles(String anumber) {
        mAnumber = anumber;
    }

    /**
     * Applies the "profiles", "active" and "until" members of json. Returns the profiles whose
     * definition changed (not new ones) and sets activeChanged[0] when the active profile or its end
     * time changed.
     */
    List<Profile> update(JSONObject json, boolean[] activeChanged) {
        List<Profile> changed = new ArrayList<>();
        JSONArray list = json.optJSONArray("profiles");
        if (list != null) {
            List<Profile> fresh = new ArrayList<>();
            for (Object o : list) {
                JSONObject p = (JSONObject) o;
                Profile existing = get(p.getInt("plusid"));
                if (existing == null) {
                    fresh.add(new Profile(mAnumber, p));
                } else {
                    if (existing.update(p)) {
                        changed.add(existing);
                    }
                    fresh.add(existing);
                }
            }
            mProfiles.clear();
            mProfiles.addAll(fresh);
        }
        int active = json.optInt("active", 0);
        Date until = json.isNull("until") ? null : new Date(json.getLong("until"));
        activeChanged[0] = active != mActivePlusid || !(until == null ? mUntil == null : until.equals(mUntil));
        mActivePlusid = active;
        mUntil = until;
        return changed;
    }

    Profile get(int plusid) {
        for (Profile p : mProfiles) {
            if (p.getPlusid() == plusid) {
                return p;
            }
        }
        return null;
    }

    List<Profile> list() {
        return new ArrayList<>(mProfiles);
    }

    Profile active() {
        return get(mActivePlusid);
    }

    Date until() {
        return mUntil;
    }
}
