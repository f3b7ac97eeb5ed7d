/*
 * Stand-in for the maker's API library (not the maker's code): push notice that the last logged-in
 * member left a queue. Payload format: see AbstractPushNotice.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONObject;

public class LastQueueMemberNotice extends AbstractPushNotice {

    private final String mQueue;
    private final String mDescription;

    LastQueueMemberNotice(JSONObject json) {
        super(json);
        mQueue = json.getString("queue");
        mDescription = json.optString("description", null);
    }

    public String getQueue() {
        return mQueue;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The payload of this notice. */
    public static String payload(String queue, String description) {
        return payload("LastQueueMember", "queue", queue, "description", description);
    }
}
