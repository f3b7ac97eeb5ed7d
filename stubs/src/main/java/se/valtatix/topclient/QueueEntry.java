/*
 * Stand-in for the maker's telephony client library (not the maker's code): a caller waiting in a
 * call queue. One object per waiting call.
 */
package se.valtatix.topclient;

import org.json.JSONObject;

public class QueueEntry {

    private final Queue mQueue;
    private final String mId;
    private final String mCallerId;
    private final String mOriginalCallerId;
    private final String mRdnis;
    private final int mJoinTime;
    private volatile int mPosition;
    private volatile String mLeaveReason;

    QueueEntry(Queue queue, JSONObject json) {
        mQueue = queue;
        mId = json.getString("id");
        mCallerId = json.optString("cid");
        String original = json.optString("ocid");
        mOriginalCallerId = original.isEmpty() ? null : original;
        String rdnis = json.optString("rdnis");
        mRdnis = rdnis.isEmpty() ? null : rdnis;
        mJoinTime = json.optInt("join");
        mPosition = json.optInt("pos", 1);
    }

    String getId() {
        return mId;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    void setLeaveReason(String reason) {
        mLeaveReason = reason;
    }

    public String getCallerId() {
        return mCallerId;
    }

    public String getOriginalCallerID() {
        return mOriginalCallerId;
    }

    /** The number the caller dialled. */
    public String getRDNIS() {
        return mRdnis;
    }

    /** Server time of joining, epoch seconds. */
    public int getJoinTime() {
        return mJoinTime;
    }

    /** 1-based place in line. */
    public int getPosition() {
        return mPosition;
    }

    public Queue getQueue() {
        return mQueue;
    }

    /** Why the entry left: "Answer" when answered, otherwise abandoned; null while waiting. */
    public String getLeaveReason() {
        return mLeaveReason;
    }

    @Override
    public String toString() {
        return "QueueEntry[" + mId + " " + mCallerId + " in " + mQueue.getName() + " pos " + mPosition + "]";
    }
}
