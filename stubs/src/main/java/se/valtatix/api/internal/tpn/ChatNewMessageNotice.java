/*
 * Stand-in for the maker's API library (not the maker's code): push notice of a new chat message.
 * Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class ChatNewMessageNotice extends AbstractChatNotice {

    private final String mMessageKey;

    ChatNewMessageNotice(JSONObject json) {
        super(json);
        mMessageKey = json.getString("messageKey");
    }

    public String getMessageKey() {
        return mMessageKey;
    }

    /** The payload of this notice. */
    public static String payload(String sessionKey, String messageKey, boolean silent) {
        return payload("ChatNewMessage", "sessionKey", sessionKey, "messageKey", messageKey, "silent", silent);
    }
}
