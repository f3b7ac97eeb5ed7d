/*
 * One line of the LDAP sync log, as sent to LDAPSynchronizer.EventListener.onLog: when it was
 * made, its type and its text.
 */
package se.valtatix.tdp.ldap;

import java.util.Date;

public class LDAPSyncLogItem {
    public enum Type {
        INFO,
        WARNING,
        ERROR,
        /** A contact was created or changed on the server. */
        UPDATE
    }

    private final Date mDate = new Date();
    private final Type mType;
    private final String mMessage;

    public LDAPSyncLogItem(Type type, String message) {
        mType = type;
        mMessage = message;
    }

    public Date getDate() {
        return mDate;
    }

    public Type getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }
}
