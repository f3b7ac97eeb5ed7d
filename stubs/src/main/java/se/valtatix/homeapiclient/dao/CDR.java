/*
 * Stand-in for the maker's home API library (not the maker's code): a call record of the home call
 * history.
 */
package se.valtatix.homeapiclient.dao;

import java.util.Date;

public class CDR {

    public enum Direction {
        INCOMING, MISSED, OUTGOING
    }

    private final Date mDateTime;
    private final String mNumber;
    private final Direction mDirection;

    public CDR(Date dateTime, String number, Direction direction) {
        mDateTime = dateTime;
        mNumber = number;
        mDirection = direction;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public String getNumber() {
        return mNumber;
    }

    public Direction getDirection() {
        return mDirection;
    }
}
