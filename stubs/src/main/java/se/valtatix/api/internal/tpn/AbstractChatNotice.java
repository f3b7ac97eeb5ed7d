/*
 * Stand-in for the maker's API library (not the maker's code): a push notice about a chat session.
 * Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public abstract class AbstractChatNotice extends AbstractPushNotice {

    private final String mSessionKey;

    protected AbstractChatNotice(JSONObject json) {
        super(json);
        mSessionKey = json.getString("sessionKey");
    }

    public String getSessionKey() {
        return mSessionKey;
    }
}
