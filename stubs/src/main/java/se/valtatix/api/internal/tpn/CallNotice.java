/*
 * Stand-in for the maker's API library (not the maker's code): push notice that a call to the user was missed.
 * It carries no fields. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class CallNotice extends AbstractPushNotice {

    CallNotice(JSONObject json) {
        super(json);
    }

    /** The payload of this notice. */
    public static String payload() {
        return payload("Call");
    }
}
