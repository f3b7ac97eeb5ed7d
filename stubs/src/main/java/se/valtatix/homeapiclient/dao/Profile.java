/*
 * Stand-in for the maker's home API library (not the maker's code): a presence/forwarding profile of a
 * number (plusid 0 is the normal one, 1..9 alternatives), or an opening-hours profile of a queue
 * number; a snapshot of the state when it was read.
 */
package se.valtatix.homeapiclient.dao;

import java.util.Date;
import java.util.Objects;

public class Profile {

    /** A request to activate a profile of a number, standard, indefinitely or until an end. */
    public static class Activation {

        private final String mAnumber;
        private final int mPlusid;
        private ProfileDuration.Type mType = ProfileDuration.Type.STANDARD;
        private Date mEnd;
        private String mOperatorNote;

        public Activation(Profile profile) {
            this(profile.mAnumber, profile.mPlusid);
        }

        public Activation(String anumber, int plusid) {
            mAnumber = anumber;
            mPlusid = plusid;
        }

        public Activation setEnd(Date end) {
            mEnd = end;
            mType = end == null ? ProfileDuration.Type.STANDARD : ProfileDuration.Type.UNTIL;
            return this;
        }

        public Activation setIndefinite() {
            mEnd = null;
            mType = ProfileDuration.Type.INDEFINITE;
            return this;
        }

        public Activation setOperatorNote(String operatorNote) {
            mOperatorNote = operatorNote;
            return this;
        }

        public String getAnumber() {
            return mAnumber;
        }

        public int getPlusid() {
            return mPlusid;
        }

        public ProfileDuration getDuration() {
            return new ProfileDuration(mType, mEnd);
        }

        public String getOperatorNote() {
            return mOperatorNote;
        }
    }

    private final String mAnumber;
    private final int mProfileid;
    private final int mPlusid;
    private final String mDescription;
    private final boolean mActive;
    private final boolean mAvailable;
    private final String mOperatornote;
    private final ProfileDuration mDuration;

    public Profile(String anumber, int profileid, int plusid, String description, boolean active, boolean available,
            String operatornote, ProfileDuration duration) {
        mAnumber = anumber;
        mProfileid = profileid;
        mPlusid = plusid;
        mDescription = description;
        mActive = active;
        mAvailable = available;
        mOperatornote = operatornote;
        mDuration = duration;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getPlusid() {
        return mPlusid;
    }

    public int getProfileid() {
        return mProfileid;
    }

    public boolean isActive() {
        return mActive;
    }

    /** True when the user counts as available while this profile is active. */
    public boolean isAvailable() {
        return mAvailable;
    }

    /** True for the normal (plusid 0) profile. */
    public boolean isNormal() {
        return mPlusid == 0;
    }

    public String getOperatornote() {
        return mOperatornote;
    }

    public ProfileDuration getDuration() {
        return mDuration;
    }

    /** Profiles are equal when they are the same profile of the same number. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Profile && ((Profile) o).mProfileid == mProfileid && ((Profile) o).mPlusid == mPlusid
                && Objects.equals(((Profile) o).mAnumber, mAnumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAnumber, mProfileid, mPlusid);
    }
}
