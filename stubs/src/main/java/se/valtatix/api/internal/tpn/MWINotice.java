/*
 * Stand-in for the maker's API library (not the maker's code): message-waiting push notice (a new
 * voice message in the user's own mailbox). Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class MWINotice extends AbstractPushNotice {

    private final String mLastCallerId;

    MWINotice(JSONObject json) {
        super(json);
        mLastCallerId = json.optString("lastCallerId", null);
    }

    public String getLastCallerId() {
        return mLastCallerId;
    }

    /** The payload of this notice. */
    public static String payload(boolean silent, String lastCallerId) {
        return payload("MWI", "silent", silent, "lastCallerId", lastCallerId);
    }
}
