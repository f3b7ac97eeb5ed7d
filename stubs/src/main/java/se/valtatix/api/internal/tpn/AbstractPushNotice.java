/*
 * Stand-in for the maker's API library (not the maker's code): a push notice that the server sends
 * over the telephony (top) link, parsed from its payload string.
 *
 * Payload format (defined by the stand-in; the stand-in telephony link delivers it through
 * HomeTopClient.onPush): one JSON object whose "type" names the notice, the class's simple name
 * without "Notice", and whose other members are the notice's fields, for example
 *   {"type":"MWI","silent":false,"lastCallerId":"+46701234567"}
 *   {"type":"MWIShared","silent":false,"lastCallerId":"+46731112233"}
 *   {"type":"Reachable","silent":false,"number":"0812345203","extensionKey":"ext-203"}
 *   {"type":"LastQueueMember","queue":"q_2","description":"Support"}
 *   {"type":"Debug","debugMode":"ENABLE"}
 *   {"type":"Call"}   {"type":"ContactUpdated"}
 *   {"type":"ChatNewMessage","sessionKey":"chatsession-1","messageKey":"chatmsg-7","silent":false}
 *   {"type":"ChatMessageRead","sessionKey":"chatsession-1","messageKey":"chatmsg-7"}
 *   {"type":"ChatAddUser","sessionKey":"chatsession-1","chatuserKey":"chat-203"}   (and ChatRemoveUser)
 *   {"type":"ChatUpdateName","sessionKey":"chatsession-1","name":"Sales room"}
 * Keys are the entity keys' string forms. "silent" is optional (false). Each notice class has a
 * static payload(...) method that builds its payload.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPushNotice {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractPushNotice.class);

    private final boolean mSilent;

    protected AbstractPushNotice(JSONObject json) {
        mSilent = json.optBoolean("silent", false);
    }

    /** True when the notice should not alert the user. */
    public boolean isSilent() {
        return mSilent;
    }

    /** The notice the payload describes, or null when it is not a payload of a known notice. */
    public static AbstractPushNotice parse(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            switch (json.getString("type")) {
                case "ChatNewMessage":
                    return new ChatNewMessageNotice(json);
                case "ChatMessageRead":
                    return new ChatMessageReadNotice(json);
                case "ChatAddUser":
                    return new ChatAddUserNotice(json);
                case "ChatRemoveUser":
                    return new ChatRemoveUserNotice(json);
                case "ChatUpdateName":
                    return new ChatUpdateNameNotice(json);
                case "MWI":
                    return new MWINotice(json);
                case "MWIShared":
                    return new MWISharedNotice(json);
                case "Debug":
                    return new DebugNotice(json);
                case "Call":
                    return new CallNotice(json);
                case "ContactUpdated":
                    return new ContactUpdatedNotice(json);
                case "Reachable":
                    return new ReachableNotice(json);
                case "LastQueueMember":
                    return new LastQueueMemberNotice(json);
                default:
                    LOG.debug("Unknown push notice type in {}", payload);
                    return null;
            }
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            LOG.debug("Unparsable push payload " + payload, e);
            return null;
        }
    }

    /** A payload of the given type with the given fields (name, value, name, value, ...). */
    protected static String payload(String type, Object... fields) {
        JSONObject json = new JSONObject().put("type", type);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            json.put((String) fields[i], fields[i + 1] == null ? JSONObject.NULL : fields[i + 1]);
        }
        return json.toString();
    }
}
