/*
 * Stand-in for the maker's API library (not the maker's code): push notice that the contact book changed.
 * It carries no fields. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class ContactUpdatedNotice extends AbstractPushNotice {

    ContactUpdatedNotice(JSONObject json) {
        super(json);
    }

    /** The payload of this notice. */
    public static String payload() {
        return payload("ContactUpdated");
    }
}
