/*
 * Stand-in for the maker's API library (not the maker's code): an extension's membership of a
 * queue and whether it is logged in to it.
 */
package se.valtatix.api.internal.dto;

import se.valtatix.api.internal.entity.QueueMemberEntityKey;

public class QueueMemberDTO {

    private QueueMemberEntityKey mKey;
    private boolean mLoggedIn;

    public QueueMemberEntityKey getKey() {
        return mKey;
    }

    public void setKey(QueueMemberEntityKey key) {
        mKey = key;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }
}
