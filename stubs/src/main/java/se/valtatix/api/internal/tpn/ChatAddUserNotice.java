/*
 * Stand-in for the maker's API library (not the maker's code): push notice that a user joined a chat
 * session. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class ChatAddUserNotice extends AbstractChatNotice {

    private final String mChatuserKey;

    ChatAddUserNotice(JSONObject json) {
        super(json);
        mChatuserKey = json.getString("chatuserKey");
    }

    public String getChatuserKey() {
        return mChatuserKey;
    }

    /** The payload of this notice. */
    public static String payload(String sessionKey, String chatuserKey) {
        return payload("ChatAddUser", "sessionKey", sessionKey, "chatuserKey", chatuserKey);
    }
}
