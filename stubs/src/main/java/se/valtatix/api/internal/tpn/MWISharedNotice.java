/*
 * Stand-in for the maker's API library (not the maker's code): message-waiting push notice for a
 * shared voicemail box. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class MWISharedNotice extends MWINotice {

    MWISharedNotice(JSONObject json) {
        super(json);
    }

    /** The payload of this notice. */
    public static String payload(boolean silent, String lastCallerId) {
        return payload("MWIShared", "silent", silent, "lastCallerId", lastCallerId);
    }
}
