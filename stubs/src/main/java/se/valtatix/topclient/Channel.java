/*
 * Stand-in for the maker's telephony client library (not the maker's code): one call leg of a
 * monitored extension, Asterisk-like (unique id, name, numeric state 4 = ringing out, 5 = ringing,
 * 6 = up), kept up to date from the telephony server's channel events. One object per unique id.
 * Its actions are sent to the server over the extension's TopConnection.
 */
package se.valtatix.topclient;

import org.json.JSONObject;

public class Channel {

    public enum Direction {
        IN, OUT, UNKNOWN
    }

    private final TopConnection mConnection;
    private final String mUniqueId;
    private final String mName;
    private final long mStarttime;
    private volatile String mCallId;
    private volatile Direction mDirection = Direction.UNKNOWN;
    private volatile int mState;
    private volatile String mCallerId;
    private volatile String mCallerIdName;
    private volatile String mDestination;
    private volatile String mQueuename;
    private volatile String mLink;
    private volatile String mPreLink;
    private volatile String mOriginalLink;
    private volatile String mRequester;
    private volatile boolean mQueueCall;
    private volatile boolean mPicked;
    private volatile String mRdnis;
    private volatile String mOriginalRdnis;
    private volatile String mOriginalCallerId;

    Channel(TopConnection connection, JSONObject json) {
        mConnection = connection;
        mUniqueId = json.getString("id");
        mName = json.getString("name");
        mStarttime = json.optLong("start");
        update(json);
    }

    private static String nn(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** Applies a channel snapshot; true if the caller id changed. */
    boolean update(JSONObject json) {
        String oldCallerId = mCallerId;
        mCallId = json.isNull("callid") ? null : json.getString("callid");
        mDirection = "IN".equals(json.optString("dir")) ? Direction.IN
                : "OUT".equals(json.optString("dir")) ? Direction.OUT : Direction.UNKNOWN;
        mState = json.optInt("state");
        mCallerId = nn(json.optString("cid"));
        mCallerIdName = nn(json.optString("cidname"));
        mDestination = nn(json.optString("dest"));
        mQueuename = nn(json.optString("queue"));
        mLink = json.isNull("link") ? null : json.getString("link");
        mPreLink = nn(json.optString("prelink"));
        mOriginalLink = nn(json.optString("olink"));
        mRequester = nn(json.optString("requester"));
        mQueueCall = json.optBoolean("qcall");
        mPicked = json.optBoolean("picked");
        mRdnis = nn(json.optString("rdnis"));
        mOriginalRdnis = nn(json.optString("ordnis"));
        mOriginalCallerId = nn(json.optString("ocid"));
        return !Utils.nullsafeEquals(oldCallerId, mCallerId);
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getName() {
        return mName;
    }

    public int getState() {
        return mState;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public String getCallerId() {
        return mCallerId;
    }

    public String getCallerIdName() {
        return mCallerIdName;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getQueuename() {
        return mQueuename;
    }

    public long getStarttime() {
        return mStarttime;
    }

    /** Name of the channel this one was (last) linked to. */
    public String getStrPreLink() {
        return mPreLink;
    }

    public String getLocalChannelRequester() {
        return mRequester;
    }

    /** The stand-in has no mobile extensions. */
    public boolean isIncomingMex() {
        return false;
    }

    /** Answers this ringing channel from toNumber's phone instead. */
    public boolean pickup(String toNumber, boolean onlyMex, boolean autoAnswer) {
        return mConnection.command("pickupchan", "chan", mUniqueId, "number", toNumber, "autoanswer", autoAnswer) != null;
    }

    /** Sends the other party of this channel to destination. */
    public boolean redirectFull(String destination, boolean onlyMex, boolean autoAnswer) {
        return mConnection.command("redirectchan", "chan", mUniqueId, "number", destination,
                "autoanswer", autoAnswer) != null;
    }

    public boolean redirectFull(String destination, boolean notIncomingMex) {
        return redirectFull(destination, false, false);
    }

    public boolean hangup() {
        return mConnection.command("hangupchan", "chan", mUniqueId) != null;
    }

    // ---- read by the facade (se.valtatix.topclient.facade)

    /** The call (conversation of the extension) this leg belongs to; stays the same over park/unpark. */
    public String getCallId() {
        return mCallId;
    }

    /** Name of the channel this one is linked to now, null when not linked. */
    public String getLink() {
        return mLink;
    }

    public String getOriginalLink() {
        return mOriginalLink;
    }

    public boolean isQueueCall() {
        return mQueueCall;
    }

    public boolean isPicked() {
        return mPicked;
    }

    public String getRdnis() {
        return mRdnis;
    }

    public String getOriginalRdnis() {
        return mOriginalRdnis;
    }

    public String getOriginalCallerId() {
        return mOriginalCallerId;
    }

    @Override
    public String toString() {
        return "Channel[" + mUniqueId + " " + mName + " " + mDirection + " state=" + mState + " cid=" + mCallerId
                + " link=" + mLink + "]";
    }
}
