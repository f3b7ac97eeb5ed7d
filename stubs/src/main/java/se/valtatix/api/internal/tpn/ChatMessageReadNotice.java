/*
 * Stand-in for the maker's API library (not the maker's code): push notice that a chat message
 * was read. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class ChatMessageReadNotice extends AbstractChatNotice {

    private final String mMessageKey;

    ChatMessageReadNotice(JSONObject json) {
        super(json);
        mMessageKey = json.getString("messageKey");
    }

    public String getMessageKey() {
        return mMessageKey;
    }

    /** The payload of this notice. */
    public static String payload(String sessionKey, String messageKey) {
        return payload("ChatMessageRead", "sessionKey", sessionKey, "messageKey", messageKey);
    }
}
