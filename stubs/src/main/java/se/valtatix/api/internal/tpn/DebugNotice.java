/*
 * Stand-in for the maker's API library (not the maker's code): push notice that turns the client's
 * debug logging on or off. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class DebugNotice extends AbstractPushNotice {

    public enum DebugMode {
        ENABLE, DISABLE
    }

    private final DebugMode mDebugMode;

    DebugNotice(JSONObject json) {
        super(json);
        mDebugMode = DebugMode.valueOf(json.getString("debugMode"));
    }

    public DebugMode getDebugMode() {
        return mDebugMode;
    }

    /** The payload of this notice. */
    public static String payload(DebugMode mode) {
        return payload("Debug", "debugMode", mode.name());
    }
}
