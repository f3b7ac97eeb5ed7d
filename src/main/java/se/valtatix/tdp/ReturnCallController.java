/*
 * Watches calls that this user redirects directly to another monitored extension and, if such a
 * call reaches the destination but is not answered within a configured delay, offers it back as a
 * "return call" that can be picked up again. onNewDirectRedirect feeds trackRedirectDestination,
 * which builds a TransferedCall and attaches a RedirectExtensionListener to the destination's
 * ExtensionTracker. When a matching call dials there, scheduleReturnCall records it in
 * mTransferedCalls and, if enabled, schedules onNewReturnCall, which moves it into the
 * mReturnCalls queue. A link, unlink or finish on the call ends tracking through removeReturnCall.
 * Both collections change under mTransferedLock, while event-bus notifications go out after the
 * lock with snapshot copies.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

/**
 * Controller which keeps track of calls transferred from TDP to another TDP user. The transferred
 * call is then moved back to TDP if it goes unanswered for a certain amount of time.
 */
public class ReturnCallController implements Application.ApplicationComponent, ExtensionTracker.RedirectCallback {

    /**
     * Object containing information about an "attempted redirect".
     */
    public class TransferedCall {
        /**
         * Caller id taken from Utils.getCallerId at redirect time; it is used only for display in
         * toString.
         */
        private final String mCaller;
        private final Extension mRedirectDestination;
        private final String mCallIdentifier;
        /**
         * -1 is the value getWaitTime treats as "not started" and reports as 0 seconds.
         */
        private long mStartTime = -1;

        public TransferedCall(String originalCaller, Extension redirectDestination,
                String callIdentifier) {
            mCaller = originalCaller;
            mRedirectDestination = redirectDestination;
            mCallIdentifier = callIdentifier;

            //treat the call as started when it is created
            mStartTime = System.currentTimeMillis();
        }

        /**
         * Returns true when the identifier equals either the call's original link or its local
         * channel requester. A null call gives false without logging, and a non-null mismatch is
         * logged.
         */
        public boolean matchesCall(Call call) {
            boolean match = false;

            if (call != null) {
                match = mCallIdentifier.equals(call.getOriginalLink())
                        || mCallIdentifier.equals(call.getLocalChannelRequester());

                if(!match) {
                    LOG.info("Call (original link: " + call.getOriginalLink() + ", local channel " +
                            "requester: " + call.getLocalChannelRequester() + ") did not match " +
                            "original transfered call (call identifier: " + mCallIdentifier + ")");
                }
            }

            return match;
        }

        /**
         * Called from scheduleReturnCall, so the wait time counts from when the call was matched
         * at the destination rather than from the redirect. Returns the new timestamp.
         */
        public long setStartTimeNow() {
            return mStartTime = System.currentTimeMillis();
        }

        /**
         * Elapsed time in whole seconds, rounded down; for example a start 2500 ms ago gives 2.
         */
        public int getWaitTime() {
            int waitTime;

            if (mStartTime == -1) {
                waitTime = 0;
            } else {
                waitTime = (int) (System.currentTimeMillis() - mStartTime) / 1000;
            }

            return waitTime;
        }

        public String getCaller() {
            return mCaller;
        }

        /**
         * Exposes only the destination's A-number, not the Extension itself.
         */
        public String getRedirectDestination() {
            return mRedirectDestination.getAnumber();
        }

        /**
         * Picks up the return call and returns true if it succeeded (ie it was ringing)
         */
        public boolean pickup() {
            LOG.info("Picking return call" + toString());

            boolean pickedCallback = false;
            // Only the destination's channels are searched, and a channel qualifies in one of two
            // ways. In state 5 its pre-link must equal the identifier, and it is taken with
            // pickup. In state 4 its local channel requester must equal the identifier, and it is
            // taken with redirectFull. Both go to mMyNumber.
            for (Channel channel : mRedirectDestination.getChannels()) {
                boolean isPickableFixed = channel.getState() == 5 &&
                        mCallIdentifier.equals(channel.getStrPreLink());

                boolean isPickableMex = channel.getState() == 4 &&
                        mCallIdentifier.equals(channel.getLocalChannelRequester());

                if (isPickableFixed) {
                    // The picked-up event is published before the channel operation is issued.
                    mReturnCallCallbackProxy.onTransferedCallPickedUp(TransferedCall.this);
                    channel.pickup(mMyNumber, false, true);
                    pickedCallback = true;
                    // Stops at the first qualifying channel, so one call is never taken twice.
                    break;
                } else if (isPickableMex) {
                    mReturnCallCallbackProxy.onTransferedCallPickedUp(TransferedCall.this);
                    channel.redirectFull(mMyNumber, false, true);
                    pickedCallback = true;
                    break;
                }
            }

            if (!pickedCallback) {
                LOG.warn("Tried to pickup return call but no channel in state 'ringing' was " +
                        "found");
            }

            return pickedCallback;
        }

        public String toString() {
            return "{caller: " + getCaller() + ", destination: " + getRedirectDestination() + "}";
        }
    }

    /**
     * Callback for return call events.
     */
    public interface ReturnCallCallback {
        /**
         * Triggered when someone with a call that has been redirected is still waiting for someone
         * to answer the call.
         *
         * @param returnCall The oldest redirected call still waiting for someone to answer.
         */
        @EventBus.Callback
        void onNewReturnCall(TransferedCall returnCall);

        /**
         * Triggerd when a return call has been picked up.
         *
         * @param transferedCall Call that was picked up.
         */
        @EventBus.Callback
        void onTransferedCallPickedUp(TransferedCall transferedCall);

        /**
         * Triggered when the list of transfered calls have been updated.
         *
         * @param transferedCalls List of all transfered calls that are now being monitored
         */
        @EventBus.Callback
        void onTransferedCallListUpdated(List<TransferedCall> transferedCalls);
    }

    /**
     * Listener for an {@link ExtensionTracker} that listens for new calls on a redirect destination
     * extension.
     */
    private class RedirectExtensionListener extends ExtensionTrackerListenerAdapter {
        private final String mCallIdentifier;
        /**
         * Guards scheduleReturnCall so it runs once per listener, even when onDial and onOutDial
         * both fire or several matching calls appear. getAndSet makes the check and the set a
         * single step, so two threads cannot both schedule.
         */
        private AtomicBoolean mCallFound = new AtomicBoolean(false);
        private final ExtensionTracker mExtensionTracker;
        private final TransferedCall mTransferedCall;

        /**
         * Attached by onNewCall to every new call on the destination. A dial or outgoing dial
         * triggers matching, while a link, an unlink or a move to FINISHED ends tracking of the
         * whole transfer.
         */
        private final CallListenerAdapter mCallListener = new CallListenerAdapter() {
            @Override
            public void onLink(Call call) {
                remove(call);
            }

            @Override
            public void onNewCallState(Call call, CallState newState, CallState oldState) {
                if (newState == CallState.FINISHED) {
                    remove(call);
                }
            }

            @Override
            public void onDial(Call call) {
                handleNewCall(call);
            }

            @Override
            public void onOutDial(Call call) {
                handleNewCall(call);
            }

            @Override
            public void onUnlink(Call call) {
                remove(call);
            }
        };

        /**
         * A call that does not match loses the listener, so unrelated traffic on the destination
         * stops reporting here. Only the first match schedules a return call.
         */
        private void handleNewCall(Call call) {
            if (!mTransferedCall.matchesCall(call)) {
                LOG.info("New call was not the previously transfered, removing " + call.toString());
                call.removeListener(mCallListener);
            } else if (!mCallFound.getAndSet(true)) {
                scheduleReturnCall(mCallIdentifier, mTransferedCall);
            }
        }

        public RedirectExtensionListener(String callIdentifier, ExtensionTracker extensionTracker,
                TransferedCall transferedCall) {
            mCallIdentifier = callIdentifier;
            mExtensionTracker = extensionTracker;
            mTransferedCall = transferedCall;
        }

        @Override
        public void onNewCall(Call call) {
            LOG.info("Return call tracker: '" + mExtensionTracker.getExtension().getAnumber() +
                    "' received a new call: " + call.toString());
            // Every new call is listened to; whether it is the transferred one is decided later,
            // on dial.
            call.addListener(mCallListener);
        }

        /**
         * Removes the controller's entry, then detaches from both the call and the tracker. After
         * the first link, unlink or finish this listener receives nothing more. If the entry was
         * never scheduled, removeReturnCall only logs a warning.
         */
        private void remove(Call call) {
            LOG.info("Removing return call " + mTransferedCall.toString());
            removeReturnCall(mCallIdentifier);
            call.removeListener(mCallListener);
            mExtensionTracker.removeListener(this);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ReturnCallController.class);

    /**
     * Proxy from the event bus; calling it publishes the event to every subscriber of
     * ReturnCallCallback.
     */
    private final ReturnCallCallback mReturnCallCallbackProxy;
    private final EventBus mEventBus;
    private final ExtensionHandler mExtensionHandler;
    private final PreferenceStorage mPreferenceStorage;
    /**
     * Top route key of the logged-in extension; pickup sends the return call here.
     */
    private final String mMyNumber;

    /**
     * Calls matched at their destination and not yet removed, keyed by call identifier. Scheduling
     * the same identifier again replaces the entry. TransferedCall does not override equals, so
     * the earlier scheduled task then finds a different instance and does nothing.
     */
    private final Map<String, TransferedCall> mTransferedCalls = new ConcurrentHashMap<String,
            TransferedCall>();
    /**
     * Calls whose delay has expired, in the order they expired; index 0 is the oldest and is the
     * one offered and picked first.
     */
    private final List<TransferedCall> mReturnCalls = new CopyOnWriteArrayList<TransferedCall>();
    /**
     * Held for updates that touch both collections or read one and then the other, which their own
     * thread safety does not cover.
     */
    private final Object mTransferedLock = new Object();

    /**
     * Single scheduler thread, so delayed return-call checks run one at a time.
     */
    private final ScheduledExecutorService mExecutorService = new ExecutorWrapper(Executors.
            newSingleThreadScheduledExecutor());

    /**
     * Read only when a call is scheduled, so changing it later neither cancels nor adds
     * already-tracked checks.
     */
    private boolean mUseReturnCall;
    /**
     * Delay in seconds, as passed to schedule with TimeUnit.SECONDS.
     */
    private int mReturnCallDelay;

    private final PreferenceStorage.PreferenceListener<Boolean> mUseReturnCallListener =
            new PreferenceStorage.PreferenceListener<Boolean>() {
                @Override
                public void onPreferenceChanged(Boolean newValue) {
                    mUseReturnCall = newValue;
            }
    };

    private final PreferenceStorage.PreferenceListener<Integer> mCallbackDelayListener =
            new PreferenceStorage.PreferenceListener<Integer>() {
        @Override
        public void onPreferenceChanged(Integer newValue) {
            mReturnCallDelay = newValue;
        }
    };

    /**
     * Creates a new instance of ReturnCallController
     *
     * @param application Application providing the event bus and components
     */
    public ReturnCallController(Application application) {
        mEventBus = application.getEventBus();
        mExtensionHandler = application.getComponent(ExtensionHandler.class);
        mReturnCallCallbackProxy = (ReturnCallCallback) mEventBus.getProxy(ReturnCallCallback.class);
        // Subscribing here is what delivers onNewDirectRedirect for redirects made in the
        // application.
        mEventBus.subscribe(ExtensionTracker.RedirectCallback.class, this);
        mPreferenceStorage = application.getComponent(PreferenceStorage.class);

        // Each preference is read once and then subscribed to, so later changes overwrite the
        // field.
        mReturnCallDelay =
                mPreferenceStorage.getCallbackOnRedirectDelay().get();

        mPreferenceStorage.getCallbackOnRedirectDelay().subscribe(mCallbackDelayListener);

        mUseReturnCall =
                mPreferenceStorage.getUseCallbackOnRedirect().get();

        mPreferenceStorage.getUseCallbackOnRedirect().subscribe(mUseReturnCallListener);

        mMyNumber = application.getComponent(ContactDirectory2.class).getLoggedInExtension().
                getTopRouteKey();
    }

    public boolean pickupOldestReturnCall() {
        boolean picked = false;

        // Takes the queue head but does not remove it; removal happens only through
        // removeReturnCall when the call's listener sees a link, an unlink or a finish. Returns
        // false on an empty queue or when no channel qualified.
        synchronized (mTransferedLock) {
            if (!mReturnCalls.isEmpty()) {
                TransferedCall transferedCallToPick = mReturnCalls.get(0);
                picked = transferedCallToPick.pickup();
            }
        }

        return picked;
    }

    /**
     * Removes the entry from both collections, snapshots the remaining tracked calls and the new
     * queue head under the lock, then notifies outside it. For example, with queue [A, B] and A
     * removed, subscribers get the remaining list and onNewReturnCall(B). When the queue empties,
     * onNewReturnCall is sent null.
     */
    private void removeReturnCall(String callIdentifier) {
        TransferedCall oldestCallback = null;
        final List<TransferedCall> tempPossibleTransferedCalls;
        TransferedCall removedCall;
        tempPossibleTransferedCalls = new ArrayList<TransferedCall>();

        synchronized (mTransferedLock) {
            removedCall = mTransferedCalls.remove(callIdentifier);
            tempPossibleTransferedCalls.addAll(mTransferedCalls.values());

            if (removedCall != null) {
                mReturnCalls.remove(removedCall);
            }

            if (!mReturnCalls.isEmpty()) {
                oldestCallback = mReturnCalls.get(0);
            }
        }

        // A missing entry is only logged; both notifications are still sent.
        if (removedCall == null) {
            LOG.warn("Tried to remove return call (" + callIdentifier + ") but the call couldn't" +
                    " be found");
        }

        mReturnCallCallbackProxy.onTransferedCallListUpdated(tempPossibleTransferedCalls);
        mReturnCallCallbackProxy.onNewReturnCall(oldestCallback);
    }

    @Override
    public void onNewDirectRedirect(Call call, String destination) {
        trackRedirectDestination(call, destination);
    }

    /**
     * Tracks the destination of a call that has been transferred directly, in case the call is
     * not answered within a defined time.
     *
     * @param call Call that was transferred.
     * @param redirectDestination Destination that the call was transferred to.
     */
    private void trackRedirectDestination(Call call, String redirectDestination) {
        // This identifier is what matchesCall later compares against the call appearing at the
        // destination; without it nothing is tracked.
        final String callIdentifier = call.getLastLinkedChannelName();

        if (callIdentifier != null) {
            // A destination that is not a monitored extension gives no Extension, so the redirect
            // is ignored.
            Extension destinationExtension = mExtensionHandler.getExtension(redirectDestination);

            if (destinationExtension != null) {
                ExtensionTracker destinationExtensionTracker =
                        mExtensionHandler.getExtensionTracker(destinationExtension);

                // A missing tracker is skipped without logging.
                if (destinationExtensionTracker != null) {
                    LOG.info("Starts to track destination (" + redirectDestination + ") of redirect " +
                            "(call identifier '" + callIdentifier + "').");

                    TransferedCall transferedCall = new TransferedCall(Utils.getCallerId(call),
                            destinationExtension, callIdentifier);

                    // Each tracked redirect gets its own listener, which detaches itself when the
                    // call links, unlinks or finishes.
                    destinationExtensionTracker.addListener(new RedirectExtensionListener(callIdentifier,
                            destinationExtensionTracker, transferedCall));
                }
            } else {
                LOG.info("Not tracking redirect since the destination '" + redirectDestination +
                        "' is not a monitored extension");
            }
        } else {
            LOG.warn("Tried to track redirect to '" + redirectDestination + "' but there was no call " +
                    "identifier.");
        }
    }

    /**
     * Stores the call first so the delayed check can find it, and resets its start time. When the
     * feature is on, a check runs after mReturnCallDelay seconds; with 30, onNewReturnCall runs 30
     * s later and queues the call if the same instance is still mapped. The updated list is
     * published either way.
     */
    private void scheduleReturnCall(final String callIdentifier, final TransferedCall transferedCall) {
        LOG.info("Scheduling return call " + transferedCall.toString() + " with " + mReturnCallDelay
                + " s delay");

        final List<TransferedCall> tempTransferedCalls = new ArrayList<TransferedCall>();

        synchronized (mTransferedLock) {
            mTransferedCalls.put(callIdentifier, transferedCall);
            tempTransferedCalls.addAll(mTransferedCalls.values());
        }

        final Runnable onNewReturnCall = new Runnable() {
            public void run() {
                onNewReturnCall(callIdentifier, transferedCall);
            }
        };

        transferedCall.setStartTimeNow();

        // When disabled, the call still appears in list updates but is never queued as a return
        // call.
        if (mUseReturnCall) {
            mExecutorService.schedule(onNewReturnCall, mReturnCallDelay, TimeUnit.SECONDS);
        }

        mReturnCallCallbackProxy.onTransferedCallListUpdated(tempTransferedCalls);
    }

    /**
     * Runs on the scheduler thread. Nothing happens if the entry was removed or replaced since
     * scheduling. Otherwise the call is appended, and subscribers are told the queue head, which
     * may be an older call than the one just added.
     */
    private void onNewReturnCall(String callIdentifier, TransferedCall transferedCall) {
        TransferedCall newTransferedCall = null;
        final boolean unhandledCall;
        synchronized (mTransferedLock) {
            unhandledCall = transferedCall != null &&
                    mTransferedCalls.containsKey(callIdentifier) &&
                    mTransferedCalls.get(callIdentifier).equals(transferedCall);
            if (unhandledCall) {
                LOG.info("Redirect attempt wasn't answered - new return call " + transferedCall.
                        toString() + " can be offered.");
                mReturnCalls.add(transferedCall);
                newTransferedCall = mReturnCalls.get(0);
            }
        }

        if (newTransferedCall != null) {
            mReturnCallCallbackProxy.onNewReturnCall(newTransferedCall);
        }
    }

    @Override
    public void releaseApplicationResources() {
        // Clears both collections without sending any notifications, and stops the scheduler from
        // taking new work.
        mTransferedCalls.clear();
        mReturnCalls.clear();
        mExecutorService.shutdown();
        mEventBus.unsubscribe(ExtensionTracker.RedirectCallback.class, this);
        mPreferenceStorage.getCallbackOnRedirectDelay().
                unsubscribe(mCallbackDelayListener);
        mPreferenceStorage.getUseCallbackOnRedirect().
                unsubscribe(mUseReturnCallListener);
    }

    @Override
    public boolean hasApplicationResources() {
        // Stays true until release has shut the executor down, even with both collections empty.
        return !mTransferedCalls.isEmpty() || !mReturnCalls.isEmpty() ||
                !mExecutorService.isShutdown();
    }
}
