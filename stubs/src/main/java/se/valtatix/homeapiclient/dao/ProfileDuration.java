/*
 * Stand-in for the maker's home API library (not the maker's code): how long a profile stays active:
 * its standard time, indefinitely, or until an end date.
 */
package se.valtatix.homeapiclient.dao;

import java.util.Date;

public class ProfileDuration {

    public enum Type {
        STANDARD, INDEFINITE, UNTIL
    }

    private final Type mType;
    private final Date mDurationEnd;

    public ProfileDuration(Type type, Date durationEnd) {
        mType = type;
        mDurationEnd = durationEnd;
    }

    public Type getType() {
        return mType;
    }

    /** The end, or null when the duration has none. */
    public Date getDurationEnd() {
        return mDurationEnd;
    }
}
