/*
 * Stand-in for the maker's telephony client library (not the maker's code): follows one Extension.
 * It builds one Call object per call of the extension from the extension's channel events (a call
 * keeps its object over park and unpark), works out the ExtensionState, tells its
 * ExtensionTrackerListeners and the calls' CallListeners, publishes every call event on the event
 * bus (EventbusCallbacks, RedirectCallback) and sends the user's call actions to the PBX. Events
 * arrive on the connection's event thread; state changes asked for by actions are applied there too.
 */
package se.valtatix.topclient.facade;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ExtensionListenerAdapter;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.TopConnection;

public class ExtensionTracker {

    /** A connected call was redirected straight to another extension (published on the bus). */
    public interface RedirectCallback {
        @EventBus.Callback
        void onNewDirectRedirect(Call call, String destination);
    }

    /** Turns do-not-disturb of the tracked extension on and off at the PBX. */
    public class DoNotDisturbMessageSender {
        public void enableDND(boolean on) {
            if (mExtension != null) {
                connection().runAsync(() -> command("dnd", "on", on));
            }
        }
    }

    protected final org.slf4j.Logger mLogger = LoggerFactory.getLogger(getClass());

    private final EventBus mEventBus;
    private final EventbusCallbacks.OnNewCallListener mOnNewCallProxy;
    private final EventbusCallbacks.OnNewCallStateCallback mOnNewCallStateProxy;
    private final EventbusCallbacks.OnNewCallerIdCallback mOnNewCallerIdProxy;
    private final EventbusCallbacks.OnLinkCallback mOnLinkProxy;
    private final EventbusCallbacks.OnUnlinkCallback mOnUnlinkProxy;
    private final EventbusCallbacks.OnQueueCallInfo mOnQueueCallInfoProxy;
    private final RedirectCallback mRedirectCallbackProxy;
    private final List<ExtensionTrackerListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Call> mCalls = new ConcurrentHashMap<>();
    private final Map<Call, String> mRedirectCalls = new ConcurrentHashMap<>();
    private final Bridger mBridger = new Bridger(this);
    private final DoNotDisturbMessageSender mDndSender = new DoNotDisturbMessageSender();
    private volatile Extension mExtension;
    private volatile boolean mDisconnected;
    private volatile ExtensionState mState = ExtensionState.UNKNOWN;
    private volatile String mOperatorNote;
    private volatile boolean mUserExtensionTracker;
    private volatile boolean mLoggingEnabled;
    private volatile boolean mUseCallback;

    public ExtensionTracker(EventBus eventBus) {
        mEventBus = eventBus;
        mOnNewCallProxy = eventBus.getProxy(EventbusCallbacks.OnNewCallListener.class);
        mOnNewCallStateProxy = eventBus.getProxy(EventbusCallbacks.OnNewCallStateCallback.class);
        mOnNewCallerIdProxy = eventBus.getProxy(EventbusCallbacks.OnNewCallerIdCallback.class);
        mOnLinkProxy = eventBus.getProxy(EventbusCallbacks.OnLinkCallback.class);
        mOnUnlinkProxy = eventBus.getProxy(EventbusCallbacks.OnUnlinkCallback.class);
        mOnQueueCallInfoProxy = eventBus.getProxy(EventbusCallbacks.OnQueueCallInfo.class);
        mRedirectCallbackProxy = eventBus.getProxy(RedirectCallback.class);
    }

    /** Starts following extension; calls it has already are taken over without events. */
    public void init(Extension extension) {
        stop();
        mExtension = extension;
        mOperatorNote = extension.getOperatornote();
        for (Channel c : extension.getChannels()) {
            Call call = callFor(c.getCallId(), c);
            call.channels().add(c.getUniqueId());
            call.mAnnounced = true;
            call.setState(CallState.CONNECTED);
            call.setLinked(c.getLink() != null);
        }
        extension.addExtensionListener(mExtensionListener);
        mState = computeState();
    }

    public Extension getExtension() {
        return mExtension;
    }

    /** Detaches from the extension. */
    public void stop() {
        Extension e = mExtension;
        if (e != null) {
            e.removeExtensionListener(mExtensionListener);
        }
    }

    public void addListener(ExtensionTrackerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ExtensionTrackerListener listener) {
        mListeners.remove(listener);
    }

    public ExtensionState getCurrentState() {
        return mState;
    }

    public void setConnected() {
        mDisconnected = false;
        updateState();
        fire(l -> l.onReconnect(this));
    }

    public void setDisconnected() {
        mDisconnected = true;
        updateState();
        fire(l -> l.onDisconnect(this));
    }

    public boolean isConnected() {
        Extension e = mExtension;
        return !mDisconnected && e != null && e.getTopConnection().isConnected();
    }

    /** Ties the tracker to the user's session and sets do-not-disturb as given. */
    public void setHomeTopClient(HomeTopClient homeTopClient, boolean dndOn)
            throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        mDndSender.enableDND(dndOn);
    }

    public void setUserExtensionTracker(boolean userExtensionTracker) {
        mUserExtensionTracker = userExtensionTracker;
    }

    public void setLoggingEnabled(boolean enabled) {
        mLoggingEnabled = enabled;
    }

    /** Report direct redirects (for return calls on unanswered redirects). */
    public void setUseCallback(boolean useCallback) {
        mUseCallback = useCallback;
    }

    /** Records a connected call that is about to be redirected to destination. */
    protected void addRedirectCall(Call call, String destination) {
        mRedirectCalls.put(call, destination);
    }

    /**
     * Calls number from this extension: its phone rings first (answers by itself with autoAnswer).
     * Returns the new call, null when refused.
     */
    public Call placeCall(String number, boolean toVoicemail, boolean overrideDiversions, boolean onlyMex,
            boolean autoAnswer) {
        if (!canPlaceCall() || number == null || number.trim().isEmpty()) {
            return null;
        }
        Object callId = command("originate", "number", number, "voicemail", toVoicemail, "override",
                overrideDiversions, "autoanswer", autoAnswer);
        if (!(callId instanceof String)) {
            return null;
        }
        Call call = callFor((String) callId, null);
        call.setDirection(Call.Direction.OUT);
        call.setCallerId(number);
        log("Placed call " + call);
        return call;
    }

    public boolean canPlaceCall() {
        return isConnected();
    }

    /** Takes a waiting queue call to this extension's phone; null when it failed. */
    public Call pick(QueueEntry queueEntry, boolean autoAnswer) {
        if (!canPick() || queueEntry == null) {
            return null;
        }
        String entryId = null;
        for (Map.Entry<String, QueueEntry> e : queueEntry.getQueue().getQueueEntries().entrySet()) {
            if (e.getValue() == queueEntry) {
                entryId = e.getKey();
            }
        }
        if (entryId == null) {
            return null;
        }
        Object callId = command("pick", "queue", queueEntry.getQueue().getName(), "entry", entryId, "autoanswer",
                autoAnswer);
        if (!(callId instanceof String)) {
            return null;
        }
        Call call = callFor((String) callId, null);
        call.setDirection(Call.Direction.IN);
        call.setCallerId(queueEntry.getCallerId());
        log("Picked " + queueEntry + " as " + call);
        return call;
    }

    public boolean canPick() {
        return isConnected();
    }

    /** Answers the call ringing on other's extension from this one. */
    public Call callPickup(ExtensionTracker other) {
        if (other == null || other.getExtension() == null || !isConnected()) {
            return null;
        }
        Object callId = command("callpickup", "other", other.getExtension().getAnumber());
        return callId instanceof String ? callFor((String) callId, null) : null;
    }

    /** True when a call rings on this extension (it could be picked up). */
    public boolean hasPickupChannel() {
        Extension e = mExtension;
        if (e != null) {
            for (Channel c : e.getChannels()) {
                if (c.getState() == 5 && c.getDirection() == Channel.Direction.IN) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The call in conversation now, null if none. */
    public Call getLinkedCall() {
        for (Call c : mCalls.values()) {
            if (c.isLinked() && c.getState() == CallState.CONNECTED) {
                return c;
            }
        }
        return null;
    }

    public AttendedTransfer attendedTransfer(String number) {
        Call call = getLinkedCall();
        return call != null ? call.attendedTransfer(number) : null;
    }

    public void hangupChannels() {
        command("hangupall");
    }

    public Bridger getBridger() {
        return mBridger;
    }

    public DoNotDisturbMessageSender getDoNotDisturbMessageSender() {
        return mDndSender;
    }

    // ---------------------------------------------------------------- internals

    TopConnection connection() {
        return mExtension.getTopConnection();
    }

    /** Sends a command for this extension's calls. */
    Object command(String name, Object... args) {
        Extension e = mExtension;
        if (e == null) {
            return null;
        }
        Object[] all = new Object[args.length + 2];
        all[0] = "owner";
        all[1] = e.getAnumber();
        System.arraycopy(args, 0, all, 2, args.length);
        return e.getTopConnection().command(name, all);
    }

    Queue findQueue(String name) {
        return connection().getQueue(name);
    }

    /** Publishes a recorded redirect before it is carried out, so the destination can be watched. */
    void beforeRedirect(Call call, String destination, boolean supportsCallback) {
        String recorded = mRedirectCalls.remove(call);
        if (recorded != null && mUseCallback && supportsCallback) {
            mRedirectCallbackProxy.onNewDirectRedirect(call, recorded);
        }
    }

    private Call callFor(String callId, Channel channel) {
        Call call = mCalls.computeIfAbsent(callId, id -> new Call(this, id,
                channel != null && channel.getDirection() == Channel.Direction.IN ? Call.Direction.IN : Call.Direction.OUT,
                channel != null ? channel.getCallerId() : null));
        if (channel != null) {
            call.update(channel);
        }
        return call;
    }

    /** Changes the state of a call on the event thread (asked for by an action). */
    void changeState(Call call, CallState state) {
        connection().post(() -> applyState(call, state));
    }

    /** Changes the state of a call and tells everybody (event thread). */
    void applyState(Call call, CallState state) {
        CallState old = call.setState(state);
        if (old == null) {
            return;
        }
        log("Call " + call + ": " + old + " -> " + state);
        for (CallListener l : call.listeners()) {
            safely(() -> l.onNewCallState(call, state, old));
        }
        mOnNewCallStateProxy.onNewCallState(call, state, old);
        if (state == CallState.FINISHED) {
            mCalls.remove(call.getCallId());
            mRedirectCalls.remove(call);
        }
    }

    private void announce(Call call) {
        if (!call.mAnnounced) {
            call.mAnnounced = true;
            log("New call " + call);
            fire(l -> l.onNewCall(call));
            mOnNewCallProxy.onNewCall(call);
        }
    }

    private void finish(Call call) {
        if (call.getState() != CallState.HANGUP_STARTED) {
            applyState(call, CallState.HANGUP_STARTED);
        }
        applyState(call, CallState.FINISHED);
    }

    private void callEvent(Call call, Consumer<CallListener> event) {
        for (CallListener l : call.listeners()) {
            safely(() -> event.accept(l));
        }
    }

    private void safely(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            mLogger.error("Call listener failed", e);
        }
    }

    private void fire(Consumer<ExtensionTrackerListener> event) {
        for (ExtensionTrackerListener l : mListeners) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                mLogger.error("Extension tracker listener failed", e);
            }
        }
    }

    private void log(String text) {
        if (mLoggingEnabled) {
            mLogger.info("[" + (mExtension != null ? mExtension.getAnumber() : "-")
                    + (mUserExtensionTracker ? ", user" : "") + "] " + text);
        }
    }

    private ExtensionState computeState() {
        return computeState(null);
    }

    /** The state from the extension's channels, leaving out the one being hung up. */
    private ExtensionState computeState(String hungUp) {
        Extension e = mExtension;
        if (e == null || !isConnected()) {
            return ExtensionState.UNKNOWN;
        }
        boolean busy = false;
        boolean ringing = false;
        for (Channel c : e.getChannels()) {
            if (c.getUniqueId().equals(hungUp)) {
                continue;
            }
            if (c.getState() == 5 && c.getDirection() == Channel.Direction.IN) {
                ringing = true;
            } else {
                busy = true;
            }
        }
        if (busy) {
            return ExtensionState.BUSY;
        }
        if (ringing) {
            return ExtensionState.RINGING;
        }
        return e.getAvailable() ? ExtensionState.AVAILABLE : ExtensionState.UNVAILABLE;
    }

    private void updateState() {
        updateState(null);
    }

    private void updateState(String hungUp) {
        ExtensionState state = computeState(hungUp);
        if (state != mState) {
            mState = state;
            fire(l -> l.onNewExtensionState(state));
        }
    }

    private final ExtensionListenerAdapter mExtensionListener = new ExtensionListenerAdapter() {

        private Call call(String uniqueId) {
            Channel channel = mExtension.getChannel(uniqueId);
            return channel == null || channel.getCallId() == null ? null : callFor(channel.getCallId(), channel);
        }

        @Override
        public void onNewCall(String uniqueId) {
            Call call = call(uniqueId);
            if (call != null) {
                call.channels().add(uniqueId);
                announce(call);
                if (call.inState(CallState.NEW, CallState.PARKED)) {
                    applyState(call, CallState.CONNECTED);
                }
            }
            updateState();
        }

        @Override
        public void onNewState(String uniqueId) {
            call(uniqueId);
            updateState();
        }

        @Override
        public void onNewCallerId(String uniqueId) {
            Call call = call(uniqueId);
            if (call != null) {
                callEvent(call, l -> l.onNewCallerId(call));
                mOnNewCallerIdProxy.onNewCallerId(call);
            }
        }

        @Override
        public void onDial(String uniqueId) {
            Call call = call(uniqueId);
            if (call != null) {
                boolean in = mExtension.getChannel(uniqueId).getDirection() == Channel.Direction.IN;
                callEvent(call, l -> {
                    if (in) {
                        l.onDial(call);
                    } else {
                        l.onOutDial(call);
                    }
                });
            }
            updateState();
        }

        @Override
        public void onLink(String uniqueId) {
            Call call = call(uniqueId);
            if (call != null) {
                call.setLinked(true);
                if (call.inState(CallState.NEW)) {
                    applyState(call, CallState.CONNECTED);
                }
                log("Linked " + call);
                callEvent(call, l -> l.onLink(call));
                mOnLinkProxy.onLink(call);
            }
            updateState();
        }

        @Override
        public void onUnlink(String uniqueId) {
            Call call = call(uniqueId);
            if (call != null && call.isLinked()) {
                call.setLinked(false);
                callEvent(call, l -> l.onUnlink(call));
                mOnUnlinkProxy.onUnlink(call);
            }
            updateState();
        }

        @Override
        public void onHangup(String uniqueId) {
            Call call = call(uniqueId);
            if (call != null) {
                call.channels().remove(uniqueId);
                if (call.isLinked()) {
                    call.setLinked(false);
                    callEvent(call, l -> l.onUnlink(call));
                    mOnUnlinkProxy.onUnlink(call);
                }
                if (call.channels().isEmpty()
                        && !call.inState(CallState.PARK_STARTED, CallState.PARK_PENDING, CallState.PARKED)) {
                    finish(call);
                }
            }
            // The channel is still listed while its hangup is reported
            updateState(uniqueId);
        }

        @Override
        public void onCallStatus(String callId, String status, String direction, String callerId) {
            Call call;
            switch (status) {
            case "parked":
                call = callFor(callId, null);
                call.setDirection("IN".equals(direction) ? Call.Direction.IN : Call.Direction.OUT);
                call.setCallerId(callerId);
                announce(call);
                if (call.inState(CallState.PARK_STARTED)) {
                    applyState(call, CallState.PARK_PENDING);
                }
                applyState(call, CallState.PARKED);
                break;
            case "ended":
                call = mCalls.get(callId);
                if (call != null && call.channels().isEmpty()) {
                    finish(call);
                }
                break;
            case "queueinfo":
                call = mCalls.get(callId);
                if (call != null) {
                    callEvent(call, l -> l.onQueueCallInfo(call));
                    mOnQueueCallInfoProxy.onQueueCallInfo(call);
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onNewRedirects(Extension extension) {
            fire(l -> l.onProfileUpdated(ExtensionTracker.this));
            String note = extension.getOperatornote();
            if (note != null && !note.equals(mOperatorNote)) {
                mOperatorNote = note;
                fire(l -> l.onOperatorNoteUpdated(ExtensionTracker.this));
            }
            updateState();
        }

        @Override
        public void onVoicemailChanges() {
            fire(l -> l.onVoicemailChanged(ExtensionTracker.this));
        }
    };
}
