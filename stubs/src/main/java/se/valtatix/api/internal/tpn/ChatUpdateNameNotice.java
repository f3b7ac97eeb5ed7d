/*
 * Stand-in for the maker's API library (not the maker's code): push notice that a chat room was
 * renamed. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class ChatUpdateNameNotice extends AbstractChatNotice {

    private final String mName;

    ChatUpdateNameNotice(JSONObject json) {
        super(json);
        mName = json.getString("name");
    }

    public String getName() {
        return mName;
    }

    /** The payload of this notice. */
    public static String payload(String sessionKey, String name) {
        return payload("ChatUpdateName", "sessionKey", sessionKey, "name", name);
    }
}
