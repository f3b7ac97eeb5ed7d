/*
 * Stand-in for the maker's telephony client library (not the maker's code): one call of a tracked
 * extension, the conversation with one other party. It keeps its object across park/unpark (the
 * PBX keeps its call id); its legs are the extension's channels with that call id. The tracker
 * applies the PBX events to it on the connection's event thread and tells its listeners.
 */
package se.valtatix.topclient.facade;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Queue;

public class Call {

    public enum Direction {
        IN, OUT
    }

    private final ExtensionTracker mTracker;
    private final String mCallId;
    private final List<CallListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<String> mChannels = new CopyOnWriteArraySet<>();
    private volatile CallState mState = CallState.NEW;
    private volatile Direction mDirection;
    private volatile boolean mLinked;
    private volatile String mCallerId;
    private volatile String mOriginalCallerId;
    private volatile String mRdnis;
    private volatile String mOriginalRdnis;
    private volatile Queue mQueue;
    private volatile boolean mQueueCall;
    private volatile boolean mPicked;
    private volatile long mStarttime;
    private volatile String mLastLinkedChannelName;
    private volatile String mOriginalLink;
    private volatile String mLocalChannelRequester;
    boolean mAnnounced;

    Call(ExtensionTracker tracker, String callId, Direction direction, String callerId) {
        mTracker = tracker;
        mCallId = callId;
        mDirection = direction;
        mCallerId = callerId;
    }

    String getCallId() {
        return mCallId;
    }

    Set<String> channels() {
        return mChannels;
    }

    List<CallListener> listeners() {
        return mListeners;
    }

    /** Takes over what a leg of the call reports. */
    void update(Channel channel) {
        mDirection = channel.getDirection() == Channel.Direction.IN ? Direction.IN : Direction.OUT;
        if (channel.getCallerId() != null) {
            mCallerId = channel.getCallerId();
        }
        if (mOriginalCallerId == null) {
            mOriginalCallerId = channel.getOriginalCallerId();
        }
        if (channel.getRdnis() != null) {
            mRdnis = channel.getRdnis();
        }
        if (mOriginalRdnis == null) {
            mOriginalRdnis = channel.getOriginalRdnis();
        }
        if (channel.getQueuename() != null) {
            mQueue = mTracker.findQueue(channel.getQueuename());
        }
        mQueueCall |= channel.isQueueCall() || channel.getQueuename() != null;
        mPicked |= channel.isPicked();
        if (channel.getLink() != null) {
            mLastLinkedChannelName = channel.getLink();
        }
        if (mOriginalLink == null) {
            mOriginalLink = channel.getOriginalLink();
        }
        if (channel.getLocalChannelRequester() != null) {
            mLocalChannelRequester = channel.getLocalChannelRequester();
        }
    }

    /** Sets the state; returns the old one, or null when it did not change. */
    CallState setState(CallState state) {
        CallState old = mState;
        if (old == state || old == CallState.FINISHED) {
            return null;
        }
        mState = state;
        return old;
    }

    void setLinked(boolean linked) {
        mLinked = linked;
        if (linked && mStarttime == 0) {
            mStarttime = System.currentTimeMillis();
        }
    }

    void setDirection(Direction direction) {
        if (direction != null) {
            mDirection = direction;
        }
    }

    void setCallerId(String callerId) {
        if (callerId != null && !callerId.isEmpty()) {
            mCallerId = callerId;
        }
    }

    public void addListener(CallListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(CallListener listener) {
        mListeners.remove(listener);
    }

    public CallState getState() {
        return mState;
    }

    public boolean inState(CallState... states) {
        return mState.isOneOf(states);
    }

    public Direction getDirection() {
        return mDirection;
    }

    /** True while talking with the other party. */
    public boolean isLinked() {
        return mLinked;
    }

    public ExtensionTracker getExtensionTracker() {
        return mTracker;
    }

    /** The other party's number. */
    public String getCallerId() {
        return mCallerId;
    }

    public String getOriginalCallerId() {
        return mOriginalCallerId;
    }

    /** The number the other party dialled or was diverted from, if not this extension. */
    public String getRdnis() {
        return mRdnis;
    }

    public String getOriginalRdnis() {
        return mOriginalRdnis;
    }

    public Queue getQueue() {
        return mQueue;
    }

    public boolean isQueueCall() {
        return mQueueCall;
    }

    /** A queue call this extension picked. */
    public boolean isPicked() {
        return mPicked;
    }

    /** A queue call offered to this extension by the queue and not taken yet. */
    public boolean isPendingQueueCall() {
        return mQueueCall && !mPicked && !mLinked;
    }

    /** The stand-in has no mobile extensions. */
    public boolean localIsMex() {
        return false;
    }

    /** Epoch ms when the conversation started, 0 before. */
    public long getStarttime() {
        return mStarttime;
    }

    /** Name of the channel of the other party the call was last linked to. */
    public String getLastLinkedChannelName() {
        return mLastLinkedChannelName;
    }

    /** Name of the channel that was dialled to reach this call. */
    public String getOriginalLink() {
        return mOriginalLink;
    }

    public String getLocalChannelRequester() {
        return mLocalChannelRequester;
    }

    /** Takes a parked call back to the extension's phone. */
    public boolean pickup() {
        if (mState != CallState.PARKED) {
            return false;
        }
        return mTracker.command("unpark", "callid", mCallId, "autoanswer", true) != null;
    }

    /** Parks a connected call: the other party waits, the extension's phone is free. */
    public boolean park() {
        if (!mLinked || mState != CallState.CONNECTED) {
            return false;
        }
        mTracker.changeState(this, CallState.PARK_STARTED);
        boolean ok = mTracker.command("park", "callid", mCallId) != null;
        mTracker.connection().post(() -> {
            if (mState == CallState.PARK_STARTED) {
                mTracker.applyState(this, ok ? CallState.PARK_PENDING : CallState.CONNECTED);
            }
        });
        return ok;
    }

    public boolean hangup() {
        if (mState == CallState.FINISHED) {
            return false;
        }
        mTracker.changeState(this, CallState.HANGUP_STARTED);
        return mTracker.command("hangup", "callid", mCallId) != null;
    }

    /** Blind transfer of the other party to number. */
    public boolean redirect(String number, boolean overrideDiversions, boolean toVoicemail) {
        return redirect(number, overrideDiversions, toVoicemail, false, false);
    }

    /**
     * Blind transfer of the other party to number; with putOnHold it hears hold music while the
     * destination rings. A call recorded with addRedirectCall is reported as a direct redirect when
     * the tracker uses return calls and the destination supports them.
     */
    public boolean redirect(String number, boolean overrideDiversions, boolean toVoicemail, boolean putOnHold,
            boolean destinationSupportsCallback) {
        if (number == null || number.isEmpty() || mState == CallState.FINISHED) {
            return false;
        }
        mTracker.beforeRedirect(this, number, destinationSupportsCallback && !toVoicemail);
        return mTracker.command("redirect", "callid", mCallId, "number", number, "override", overrideDiversions,
                "voicemail", toVoicemail, "hold", putOnHold) != null;
    }

    /** A (not yet started) attended transfer to number, null when the call is not connected. */
    public AttendedTransfer attendedTransfer(String number) {
        if (!mLinked || mTracker.getExtension() == null) {
            return null;
        }
        return mTracker.getExtension().attendedTransfer(mCallId, number, mTracker.getExtension().getAnumber());
    }

    @Override
    public String toString() {
        return "Call[" + mCallId + " " + mDirection + " " + mCallerId + " " + mState + (mLinked ? " linked" : "")
                + (mQueueCall ? " queue=" + (mQueue != null ? mQueue.getName() : "?") : "") + "]";
    }
}
