/*
 * Stand-in for the maker's API library (not the maker's code): push notice that an extension the
 * user asked about (a presence notification) became reachable. Payload format: see
 * AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class ReachableNotice extends AbstractPushNotice {

    private final String mNumber;
    private final String mExtensionKey;

    ReachableNotice(JSONObject json) {
        super(json);
        mNumber = json.optString("number", null);
        mExtensionKey = json.getString("extensionKey");
    }

    public String getNumber() {
        return mNumber;
    }

    public String getExtensionKey() {
        return mExtensionKey;
    }

    /** The payload of this notice. */
    public static String payload(boolean silent, String number, String extensionKey) {
        return payload("Reachable", "silent", silent, "number", number, "extensionKey", extensionKey);
    }
}
