/*
 * Tracks the calls of one extension and arranges them into two working spots, incoming and
 * outgoing, plus two numbered parking spots, publishing every change on the event bus through
 * proxies. Call events from the bus are subscribed only after the sync-stop notification. Each
 * handler ignores calls owned by another tracker and then routes the call into a spot by its
 * direction, link or state. Each spot attaches its own listener to the call it holds, so the spot
 * empties itself when the call ends or leaves the parked states. User actions such as placing,
 * redirecting, activating, parking, unparking, bridging and swapping move CallData objects between
 * spots, and every placement triggers a contact lookup. Spots are compared by CallData reference,
 * so the logic depends on mCallDataList.get returning the same object for the same call.
 */
package se.valtatix.lisa;

import java.util.List;

import se.valtatix.eventbus.EventBus;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.ReturnCallController;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.facade.Bridger;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListener;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.EventbusCallbacks;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * Implements ApplicationComponent so the preference and return-call subscriptions can be released,
 * and ReturnCallCallback so the last picked-up transferred call can be remembered for contact
 * lookup.
 */
public class LisaExtensionTracker extends ExtensionTracker implements Application.ApplicationComponent, ReturnCallController.ReturnCallCallback {

    /**
     * Acts once: it unsubscribes itself before subscribing the five call handlers, so a later sync
     * stop does not subscribe them a second time.
     */
    private final ApplicationListener.SyncStopListener mSyncStopListener = new ApplicationListener.SyncStopListener() {
        @Override
        public void onSyncStop() {
            mEventBus.unsubscribe(ApplicationListener.SyncStopListener.class, this);
            mEventBus.subscribe(EventbusCallbacks.OnNewCallListener.class, mOnNewCallListener);
            mEventBus.subscribe(EventbusCallbacks.OnNewCallStateCallback.class, mOnNewStateCallback);
            mEventBus.subscribe(EventbusCallbacks.OnNewCallerIdCallback.class, mOnNewCallerIdCallback);
            mEventBus.subscribe(EventbusCallbacks.OnLinkCallback.class, mOnLinkCallback);
            mEventBus.subscribe(EventbusCallbacks.OnQueueCallInfo.class, mOnQueueCallInfo);
        }
    };

    /**
     * Field initializers, including both call spots and the preference listener, have already run
     * when this body starts. The spot runnables read the proxy fields only when they run, so
     * assigning the proxies here is early enough.
     */
    public LisaExtensionTracker(Application application, EventBus theEventBus) {
        super(theEventBus);
        setLoggingEnabled(true);

        // Create proxies used to dispatch events
        mOnNewIncomingCallProxy = theEventBus.getProxy(OnNewIncomingCall.class);
        mOnNewOutgoingCallProxy = theEventBus.getProxy(OnNewOutgoingCall.class);
        mOnClearIncomingCallProxy = theEventBus.getProxy(OnClearIncomingCall.class);
        mOnClearOutgoingCallProxy = theEventBus.getProxy(OnClearOutgoingCall.class);
        mOnPickProxy = theEventBus.getProxy(OnPick.class);
        mOnParkProxy = theEventBus.getProxy(OnPark.class);
        mOnClearParkProxy = theEventBus.getProxy(OnClearPark.class);

        mApplication = application;

        mPreferenceStorage = mApplication.getComponent(LisaPreferenceStorage.class);
        // Subscribing first and then applying the current value keeps the callback setting in step
        // with the stored preference, both now and on later changes.
        mPreferenceStorage.getUseCallbackOnRedirect().subscribe(mUseCallbackListener);
        setUseCallback(mPreferenceStorage.getUseCallbackOnRedirect().get());

        mEventBus = theEventBus;

        // Each tracker has its own CallDataList, and every handler below maps a Call to its
        // CallData through it.
        mCallDataList = new CallDataList(mEventBus);

        // Start listening for call events once the sync has stopped
        theEventBus.subscribe(ApplicationListener.SyncStopListener.class, mSyncStopListener);
        // Needed for onTransferedCallPickedUp, which feeds the transferred-call contact lookup.
        theEventBus.subscribe(ReturnCallController.ReturnCallCallback.class, this);
    }

    /**
     * Removes only the call handlers. The preference and return-call subscriptions are dropped in
     * releaseApplicationResources.
     */
    @Override
    public void stop() {
        // Unsubscribe from the top event-bus
        mEventBus.unsubscribe(EventbusCallbacks.OnNewCallListener.class, mOnNewCallListener);
        mEventBus.unsubscribe(EventbusCallbacks.OnNewCallStateCallback.class, mOnNewStateCallback);
        mEventBus.unsubscribe(EventbusCallbacks.OnNewCallerIdCallback.class, mOnNewCallerIdCallback);
        mEventBus.unsubscribe(EventbusCallbacks.OnLinkCallback.class, mOnLinkCallback);
        mEventBus.unsubscribe(EventbusCallbacks.OnQueueCallInfo.class, mOnQueueCallInfo);
        super.stop();
    }

    /**
     * Returns null on every refusal: not connected, empty or null number, outgoing spot occupied,
     * or an incoming call that could not be set aside. The short-circuit order means pause() is
     * attempted only when an incoming call exists and is not already parked. For example, a
     * connected incoming call is paused first, and if pause() returns false no call is placed.
     */
    public Call placeCall(ViewableContact contact, String anumber, boolean overrideDiversions, boolean toVoicemail) {
        Call result = null;
        if (!isConnected()) {
            mLogger.debug("Can not start call, not connected to Top");
        } else if (anumber != null && !anumber.equals("")) {
            if (mOutgoingSpot.isEmpty()) {
                // The incoming call has to be parked or paused before a new call can be started
                boolean canCall = mIncomingSpot.mCallData == null
                        || mIncomingSpot.mCallData.getCall().inState(CallState.PARKED)
                        || mIncomingSpot.mCallData.pause();
                String internationalizedNumber = LisaUtil.getCallableNumber(anumber,
                        mApplication.getComponent(LisaExtensionTracker.class),
                        mApplication.getComponent(ExtensionHandler.class));
                if (canCall) {
                    mLogger.info("Starting call to " + internationalizedNumber);
                    result = placeCall(internationalizedNumber, toVoicemail, overrideDiversions, false, true);
                    // The flags and contact are stored on the CallData before the spot is set. As
                    // a result, lookupContacts, which fills the caller contact only when it is
                    // null, keeps the contact passed in here.
                    if (result != null) {
                        CallData callData = mCallDataList.get(result);
                        callData.setOverrideDiversionCall(overrideDiversions);
                        callData.setVoicemailCall(toVoicemail);
                        callData.setCallerContact(contact);
                        // Once this CallData sits in the outgoing spot, the new-call, state and
                        // link handlers see it there and leave it alone.
                        mOutgoingSpot.set(result);
                    }
                } else {
                    mLogger.debug("Could not start outgoing call since incoming call was not paused");
                }
            } else {
                mLogger.debug("Could not start call, outgoing call box occupied");
            }
        } else {
            mLogger.debug("Can not place call without anumber");
        }
        return result;
    }

    public void redirectIncoming(String destination, boolean overrideDiversions, boolean toVoicemail) {
        // Same as the four-argument form with putOnHold false.
        redirectIncoming(destination, overrideDiversions, toVoicemail, false);
    }

    public void redirectIncoming(String destination, boolean overrideDiversions, boolean toVoicemail, boolean putOnHold) {
        redirect(mIncomingSpot, destination, overrideDiversions, toVoicemail, putOnHold);
    }

    /**
     * Does nothing when the spot is empty. A connected call is first recorded through
     * addRedirectCall. The callback flag is true when the extension handler monitors either the
     * callable form or the raw form of the destination, so a match on either counts.
     */
    private void redirect(CallSpot callspot, String destination, boolean overrideDiversions, boolean toVoicemail,
            boolean putOnHold) {
        Call call = callspot.getCall();
        if (call != null) {
            if (call.inState(CallState.CONNECTED)) {
                addRedirectCall(call, destination);
            }
            ExtensionHandler extensionHandler = mApplication.getComponent(ExtensionHandler.class);
            String callableNumber = LisaUtil.getCallableNumber(destination, this, extensionHandler);
            boolean destinationSupportsCallback = extensionHandler.isMonitoring(callableNumber)
                    || extensionHandler.isMonitoring(destination);
            call.redirect(callableNumber, overrideDiversions, toVoicemail, putOnHold, destinationSupportsCallback);
        }
    }

    /**
     * Swaps which call is live: the call in fromSpot is paused, and the parked call in toSpot is
     * picked up. canActivate takes its arguments as (to, from), so the call being activated must
     * be parked and the other call must be absent or linked.
     */
    void activate(CallSpot fromSpot, CallSpot toSpot) {
        CallData from = fromSpot.mCallData;
        CallData to = toSpot.mCallData;
        mLogger.debug("Attempting to activate call, current state: \nfrom: " + from + "\nto: " + to + "\n");
        if (canActivate(to, from)) {
            if (from != null) {
                from.pause();
            }
            Call toCall = to.getCall();
            if (toCall.inState(CallState.PARKED)) {
                mLogger.info("Activating call");
                toCall.pickup();
            } else {
                mLogger.info("Can not activate call in state" + toCall.getState());
            }
        } else {
            mLogger.info("Cannot activate call " + to);
        }
    }

    /**
     * Example: with the incoming call parked and no outgoing call, calling canActivate(incoming,
     * null) returns true. If the outgoing call exists but is not linked, it returns false.
     */
    public boolean canActivate(CallData callToActivate, CallData otherCall) {
        return callToActivate != null && callToActivate.getCall().inState(CallState.PARKED)
                && (otherCall == null || otherCall.getCall().isLinked());
    }

    public void activateRight() {
        // Pauses the incoming call and picks up the parked outgoing call.
        activate(mIncomingSpot, mOutgoingSpot);
    }

    public void activateLeft() {
        // Pauses the outgoing call and picks up the parked incoming call.
        activate(mOutgoingSpot, mIncomingSpot);
    }

    public void hangupIncoming() {
        mIncomingSpot.hangup();
    }

    public void hangupOutgoing() {
        mOutgoingSpot.hangup();
    }

    /**
     * Bridges whatever is currently in the incoming and outgoing spots. Either call may be null,
     * which is handled in the private overload.
     */
    public void bridge(Bridger.BridgeCallback callback) {
        bridge(mIncomingSpot.getCall(), mOutgoingSpot.getCall(), callback);
    }

    /**
     * Starts a bridge only when both calls exist and the bridger allows it. Otherwise it logs an
     * error, and the callback is not called on that path.
     */
    private void bridge(Call call1, Call call2, Bridger.BridgeCallback callback) {
        Bridger bridger = getBridger();
        boolean canbridge = bridger.canBridge();
        if (call1 != null && call2 != null && canbridge) {
            getBridger().startBridge(call1, call2, callback);
        } else {
            mLogger.error("Bridge pre-requisites unmet (canbridge: " + canbridge + " => " + call1 + " WITH " + call2
                    + ")");
        }
    }

    /**
     * True only when both spots hold a call and at least one of those calls is linked.
     */
    public boolean canBridge() {
        return hasOutgoingCall() && hasIncomingCall()
                && (mOutgoingSpot.getCall().isLinked() || mIncomingSpot.getCall().isLinked());
    }

    public boolean hasOutgoingCall() {
        return !mOutgoingSpot.isEmpty();
    }

    public boolean hasIncomingCall() {
        return !mIncomingSpot.isEmpty();
    }

    /**
     * Keeps the callback-on-redirect behaviour in step with the preference. It is subscribed in
     * the constructor and unsubscribed in releaseApplicationResources.
     */
    private final PreferenceStorage.PreferenceListener<Boolean> mUseCallbackListener = new PreferenceStorage.PreferenceListener<Boolean>() {
        @Override
        public void onPreferenceChanged(Boolean newValue) {
            setUseCallback(newValue.booleanValue());
        }
    };


    // Array containing the two parking-spots
    private final Parkingspot[] mParkingspots = new Parkingspot[]{new Parkingspot(1), new Parkingspot(2)};

    /**
     * The first runnable publishes the new incoming CallData after set() has stored it. The second
     * runnable publishes the clear event after clear() has emptied the spot.
     */
    private final CallSpot mIncomingSpot = new CallSpot("Incoming", new Runnable() {
        @Override
        public void run() {
            mOnNewIncomingCallProxy.onNewIncomingCall(mIncomingSpot.mCallData);
        }

    }, new Runnable() {
        @Override
        public void run() {
            mOnClearIncomingCallProxy.onClearIncomingCall();
        }

    });
    /**
     * Mirrors the incoming spot, but publishes on the outgoing-call proxies.
     */
    private final CallSpot mOutgoingSpot = new CallSpot("Outgoing", new Runnable() {
        @Override
        public void run() {
            mOnNewOutgoingCallProxy.onNewOutgoingCall(mOutgoingSpot.mCallData);
        }

    }, new Runnable() {
        @Override
        public void run() {
            mOnClearOutgoingCallProxy.onClearOutgoingCall();
        }

    });

    // Our proxies
    private final OnNewIncomingCall mOnNewIncomingCallProxy;
    private final OnNewOutgoingCall mOnNewOutgoingCallProxy;
    private final OnClearOutgoingCall mOnClearOutgoingCallProxy;
    private final OnClearIncomingCall mOnClearIncomingCallProxy;
    private final OnPark mOnParkProxy;
    private final OnClearPark mOnClearParkProxy;

    /**
     * Publishes from pickCall after a queue entry has been picked.
     */
    private final OnPick mOnPickProxy;

    static final String NAMESPACE = "se.valtatix.lisa.LisaCallManager";

    /**
     * Assigned once in the constructor. It is the single source of CallData for every Call handled
     * here.
     */
    private CallDataList mCallDataList;
    private final EventBus mEventBus;
    /**
     * Set by onTransferedCallPickedUp and read by lookupContacts. Only the most recent transfer is
     * kept.
     */
    private ReturnCallController.TransferedCall mLastPickedUpTransferedCall;
    private final Application mApplication;
    private final LisaPreferenceStorage mPreferenceStorage;

    /**
     * Holds at most one CallData and announces each change through the two runnables. set and
     * clear are synchronized on the spot because call listeners and bus handlers can reach them
     * from different threads.
     */
    private final class CallSpot {

        /**
         * Used in the log messages of set and clear.
         */
        private final String mName;

        public CallSpot(String name, Runnable newCallCallback, Runnable clearCallback) {
            mName = name;
            mNewCallCallback = newCallCallback;
            mClearCallback = clearCallback;
        }

        // Holds the callData in the spot
        CallData mCallData;

        private final Runnable mNewCallCallback;

        private final Runnable mClearCallback;

        /**
         * When a new inbound call arrives while the incoming spot holds a different, parked call,
         * that parked call is moved to the first empty parking spot before being replaced. For
         * example, if the incoming spot holds parked call A and inbound call B arrives, A goes to
         * parking spot 1 and B takes the spot. If both parking spots are full, A is only logged
         * and then replaced. The check always looks at the incoming spot, even when this method
         * runs on the outgoing spot.
         */
        void set(Call call) {
            CallData callData = call != null ? mCallDataList.get(call) : null;

            boolean newIncomingCall = call != null && call.getDirection() == Call.Direction.IN;
            boolean hasInactiveIncomingCall = hasIncomingCall()
                    && getIncomingCall() != callData
                    && getIncomingCall().getCall() != null
                    && getIncomingCall().getCall().inState(CallState.PARKED);

            if (newIncomingCall && hasInactiveIncomingCall) {
                boolean movedCall = false;

                for (Parkingspot parkingspot : mParkingspots) {
                    if (parkingspot.isEmpty()) {
                        parkingspot.set(getIncomingCall());
                        mLogger.info("Moved parked call to parking spot: \n" + getIncomingCall());
                        movedCall = true;
                        break;
                    }
                }
                if (!movedCall) {
                    mLogger.warn("Couldn't move call to parking spot: \n" + getIncomingCall());
                }
            }
            set(callData);
        }

        /**
         * Does nothing if the same CallData is already held. Otherwise the old call is cleared
         * first, which fires the clear callback. Passing null therefore just empties the spot. The
         * listener is attached before the FINISHED check, so a call that finishes in between is
         * still seen. A call that is already finished leaves the spot empty.
         */
        synchronized void set(CallData callData) {
            if (mCallData != callData) {
                clear();

                if (callData != null) {
                    callData.getCall().addListener(mCallListener);
                    if (callData.getCall().inState(CallState.FINISHED)) {
                        callData.getCall().removeListener(mCallListener);
                    } else {
                        mLogger.info("Setting " + mName + " call " + callData.getCall());

                        mCallData = callData;
                        // Runs after mCallData is assigned, because the runnable reads the spot's
                        // current CallData to publish it.
                        mNewCallCallback.run();

                        mCallData.renotifyListeners();

                        // lookup contacts whenever setting
                        lookupContacts(callData);
                    }

                }
            }
        }

        /**
         * Returns the CallData that was held, or null. The clear callback runs only when the spot
         * actually held a call, and it runs while the spot's lock is held.
         */
        synchronized CallData clear() {
            CallData callData = mCallData;
            // This code can be called from different threads, so lock to avoid comodification from other threads
            if (mCallData != null) {
                mLogger.info("Clearing " + mName + " call");
                mCallData.getCall().removeListener(mCallListener);
                mCallData = null;
                mClearCallback.run();
            }
            return callData;
        }

        boolean isEmpty() {
            return mCallData == null;
        }

        /**
         * Returns whether there was a call to hang up. The spot empties later, through its
         * listener, once the call reaches HANGUP_STARTED or FINISHED.
         */
        boolean hangup() {
            boolean result = mCallData != null;
            if (result) {
                mCallData.getCall().hangup();
            }
            return result;
        }

        Call getCall() {
            return mCallData != null ? mCallData.getCall() : null;
        }

        // Listener to clear the call from the spot when it finishes or hangs up
        final CallListenerAdapter mCallListener = new CallListenerAdapter() {
            @Override
            public void onNewCallState(Call call, CallState newState, CallState oldState) {
                // Clearing at HANGUP_STARTED empties the spot as soon as hangup begins, without
                // waiting for FINISHED.
                if (newState.isOneOf(CallState.FINISHED, CallState.HANGUP_STARTED)) {
                    CallSpot.this.clear();
                }
            }

        };

    }

    /**
     * Holds one parked CallData under a fixed number, 1 or 2, and reports changes through the
     * OnPark and OnClearPark proxies.
     */
    private class Parkingspot {

        public Parkingspot(int number) {
            mNumber = number;
        }

        final int mNumber;
        CallData mCallData;

        /**
         * Always clears first, so an earlier occupant produces OnClearPark before the new OnPark.
         * Passing null only clears the spot.
         */
        void set(CallData callData) {
            clear();

            if (callData != null) {
                mCallData = callData;
                mLogger.info("Parking call in parkingspot " + mNumber + " (" + callData.getHash() + ")");

                mCallData.getCall().addListener(mCallListener);

                // Publishes the spot number (1 or 2), not the array index.
                mOnParkProxy.onPark(callData, mNumber);

                mCallData.renotifyListeners();

                lookupContacts(callData);
            }
        }

        /**
         * Returns the previous CallData or null. The field is nulled before the listener is
         * removed and OnClearPark is published.
         */
        CallData clear() {
            CallData callData = mCallData;
            if (callData != null) {
                mCallData = null;
                callData.getCall().removeListener(mCallListener);
                mOnClearParkProxy.onClearPark(callData);
            }
            return callData;
        }

        // Listener to clear the parking spot when the call leaves the parked states
        CallListener mCallListener = new CallListenerAdapter() {
            @Override
            public void onNewCallState(Call call, CallState newState, CallState oldState) {
                // Any state other than the three parking states empties the spot. Examples are a
                // pickup or a hangup.
                if (!newState.isOneOf(CallState.PARKED, CallState.PARK_PENDING, CallState.PARK_STARTED)) {
                    Parkingspot.this.set(null);
                }
            }

        };

        boolean isEmpty() {
            return mCallData == null;
        }

    }

    /**
     * Fills in the contacts of a CallData from the contact directory. The caller contact is looked
     * up only when none is set. Queue, RDNIS and transferred-call contacts are written only when
     * the directory finds one, so an earlier value survives a failed lookup.
     */
    private void lookupContacts(CallData callData) {
        Call call = callData.getCall();
        ViewableContactDirectory directory = mApplication.getComponent(ViewableContactDirectory.class);

        // Because of this check, a contact supplied by placeCall or onNewCallerId is not
        // overwritten here.
        if (callData.getCallerContact() == null) {
            ViewableContact myContact = directory.getBestCallerContact(call.getRdnis(), call.getQueue(), call.getCallerId());
            callData.setCallerContact(myContact);
        }

        if (call.getQueue() != null) {
            ViewableContact queueContact = directory.getQueueContact(call.getQueue());
            if (queueContact != null) {
                callData.setQueueContact(queueContact);
            }
        }

        // The current RDNIS takes precedence. The original RDNIS is consulted only when the
        // current one is null.
        if (call.getRdnis() != null) {
            ViewableContact rdnisContact = directory.getBestCallerContact(null, null, call.getRdnis());
            if (rdnisContact != null) {
                callData.setRdnisContact(rdnisContact);
            }
        } else if (call.getOriginalRdnis() != null) {
            ViewableContact originialRdnis = directory.getBestCallerContact(null, null, call.getOriginalRdnis());
            if (originialRdnis != null) {
                callData.setRdnisContact(originialRdnis);
            }
        }

        // Gives the call the contact of the redirect destination when this call matches the last
        // transferred call that was picked up.
        if (mLastPickedUpTransferedCall != null && mLastPickedUpTransferedCall.matchesCall(call)) {
            ViewableContact transferedCallContact = directory.getBestCallerContact(null, null, mLastPickedUpTransferedCall.getRedirectDestination());
            if (transferedCallContact != null) {
                callData.setTransferedCallContact(transferedCallContact);
            }
        }
    }

    /**
     * Places a newly reported call unless it is a pending queue call or is already in a spot. An
     * outbound call goes to the outgoing spot when that spot is free. Any other case goes to the
     * incoming spot if that is free. So an outbound call can end up in the incoming spot when the
     * outgoing spot is taken, and it is ignored only when both spots are full.
     */
    private EventbusCallbacks.OnNewCallListener mOnNewCallListener = new EventbusCallbacks.OnNewCallListener() {
        @Override
        public void onNewCall(Call call) {
            // Ignore calls belonging to other trackers
            if (call.getExtensionTracker() != LisaExtensionTracker.this) {
                return;
            }

            CallData callData = mCallDataList.get(call);
            if (!call.isPendingQueueCall() && callData != mIncomingSpot.mCallData && callData != mOutgoingSpot.mCallData) {
                if (call.getDirection() == Call.Direction.OUT && mOutgoingSpot.isEmpty()) {
                    mLogger.info("Outgoing call " + call);
                    mOutgoingSpot.set(call);
                } else if (mIncomingSpot.isEmpty()) {
                    mLogger.info("Incoming call " + call);

                    mIncomingSpot.set(call);
                } else {
                    mLogger.warn("Ignoring call " + call);
                }
            }
        }
    };

    /**
     * Unlike lookupContacts, this always replaces the caller contact with a fresh lookup. The
     * follow-up lookupContacts call then skips the caller contact and refreshes the others. It
     * runs for any call of this tracker, whether or not it sits in a spot.
     */
    private EventbusCallbacks.OnNewCallerIdCallback mOnNewCallerIdCallback = new EventbusCallbacks.OnNewCallerIdCallback() {
        @Override
        public void onNewCallerId(Call call) {
            // Ignore calls belonging to other trackers
            if (call.getExtensionTracker() != LisaExtensionTracker.this) {
                return;
            }
            ViewableContactDirectory directory = mApplication.getComponent(ViewableContactDirectory.class);
            ViewableContact myContact = directory.getBestCallerContact(call.getRdnis(), call.getQueue(), call.getCallerId());
            mCallDataList.get(call).setCallerContact(myContact);

            lookupContacts(mCallDataList.get(call));
        }
    };

    /**
     * Writes only the queue contact, and only when the directory finds one for the call's queue.
     */
    private EventbusCallbacks.OnQueueCallInfo mOnQueueCallInfo = new EventbusCallbacks.OnQueueCallInfo() {
        @Override
        public void onQueueCallInfo(Call call) {
            if (call.getExtensionTracker() != LisaExtensionTracker.this) {
                return;
            }

            if (call.getQueue() != null) {
                ViewableContactDirectory directory = mApplication.getComponent(ViewableContactDirectory.class);
                ViewableContact queueContact = directory.getQueueContact(call.getQueue());

                if (queueContact != null) {
                    mCallDataList.get(call).setQueueContact(queueContact);
                }
            }
        }

    };


    /**
     * A call that becomes CONNECTED outside both spots takes the incoming spot first, whatever its
     * direction, and the outgoing spot only if the call is not inbound. On PARKED, a pending-pause
     * flag is reset and the call is not put into a parking spot. Otherwise the call goes to the
     * first empty parking spot, unless it already occupies one.
     */
    private final EventbusCallbacks.OnNewCallStateCallback mOnNewStateCallback = new EventbusCallbacks.OnNewCallStateCallback() {
        @Override
        public void onNewCallState(Call call, CallState newState, CallState oldState) {
            // Ignore calls belonging to other trackers
            if (call.getExtensionTracker() != LisaExtensionTracker.this) {
                return;
            }
            CallData callData = mCallDataList.get(call);

            if (newState == CallState.CONNECTED && !call.isPendingQueueCall() && mIncomingSpot.mCallData != callData && mOutgoingSpot.mCallData != callData) {
                if (mIncomingSpot.isEmpty()) {
                    mIncomingSpot.set(call);
                } else if (mOutgoingSpot.isEmpty() && call.getDirection() != Call.Direction.IN) {
                    mOutgoingSpot.set(call);
                }
            }

            if (newState == CallState.PARKED) {
                if (!callData.isPendingPause()) {
                    Parkingspot parkingspot = getParkingSpot(callData);
                    if (parkingspot == null) {
                        parkingspot = getParkingSpot(null);
                        if (parkingspot != null) {
                            parkingspot.set(callData);
                        }
                    }
                } else {
                    callData.setPendingPause(false);
                }
            }
        }
    };

    /**
     * Returns the first parking spot holding this exact CallData. Passing null therefore finds the
     * first empty spot. For example, if spot 1 is occupied and spot 2 is empty,
     * getParkingSpot(null) returns spot 2.
     */
    private Parkingspot getParkingSpot(CallData callData) {
        Parkingspot result = null;
        for (Parkingspot parkingspot : mParkingspots) {
            if (parkingspot.mCallData == callData) {
                result = parkingspot;
                break;
            }
        }
        return result;
    }

    /**
     * A linked call not yet in a spot goes to the incoming spot if it is inbound or a queue call,
     * and to the outgoing spot otherwise. No emptiness check is made, so the current occupant is
     * cleared from that spot by set.
     */
    private final EventbusCallbacks.OnLinkCallback mOnLinkCallback = new EventbusCallbacks.OnLinkCallback() {
        @Override
        public void onLink(Call call) {
            // Ignore calls belonging to other trackers
            if (call.getExtensionTracker() != LisaExtensionTracker.this) {
                return;
            }
            CallData callData = mCallDataList.get(call);

            if (mIncomingSpot.mCallData != callData && mOutgoingSpot.mCallData != callData) {
                if (call.getDirection() == Call.Direction.IN || call.isQueueCall()) {
                    mIncomingSpot.set(call);
                } else {
                    mOutgoingSpot.set(call);
                }
            }
        }
    };

    public void onParkToggleFirst() {
        // Index 0 is the parking spot numbered 1.
        parkToggle(mParkingspots[0]);
    }

    public void onParkToggleSecond() {
        parkToggle(mParkingspots[1]);
    }


    /**
     * A call counts as active when it is linked.
     */
    private boolean isActive(CallData callData) {
        return callData != null && callData.getCall().isLinked();
    }

    /**
     * When both calls are linked, the incoming spot is preferred. Returns null when neither call
     * is linked.
     */
    CallSpot getActiveCall() {
        CallSpot active;
        if (isActive(mIncomingSpot.mCallData)) {
            active = mIncomingSpot;
        } else if (isActive(mOutgoingSpot.mCallData)) {
            active = mOutgoingSpot;
        } else {
            active = null;
        }
        return active;
    }

    /**
     * Tries the spot that matches the call's direction first, then the other spot. For example,
     * OUT tries outgoing then incoming. Any direction other than IN is treated like OUT. Returns
     * null when both spots are full.
     */
    CallSpot getFreeCallSpot(Call.Direction callDirection) {
        CallSpot result = null;
        // Mirror the direction of the call about to pickup
        CallSpot[] callspots;
        if (callDirection == Call.Direction.IN) {
            callspots = new CallSpot[]{mIncomingSpot, mOutgoingSpot};
        } else {
            callspots = new CallSpot[]{mOutgoingSpot, mIncomingSpot};
        }

        for (CallSpot callspot : callspots) {
            if (callspot.isEmpty()) {
                result = callspot;
                break;
            }
        }
        return result;
    }

    /* Toggle logic for parking buttons. Can handle both parking and releasing calls */
    private void parkToggle(Parkingspot parkingSpot) {
        // If a call is active, it is parked here only when this spot is empty. If no call is
        // active and this spot holds a call, that call is unparked into a free spot. An active
        // call combined with an occupied parking spot does nothing.
        CallSpot activeCall = getActiveCall();

        //Either park or wake
        if (activeCall != null) {
            //only park if this parkingspot is empty
            if (parkingSpot.mCallData == null) {
                // Swap call to the parking spot
                park(activeCall, parkingSpot);
            }
        } else if (parkingSpot.mCallData != null) {
            // mirror the call in the parkingspot to know where to unpark
            CallSpot freeCallspot = getFreeCallSpot(parkingSpot.mCallData.getCall().getDirection());
            if (freeCallspot != null) {
                unpark(parkingSpot, freeCallspot);
            }
        }
    }

    /**
     * The parking spot is cleared first, which removes its listener, so the state change caused by
     * pickup does not run the spot's own clear again. The result of pickup is not checked before
     * the CallData is placed in the call spot.
     */
    void unpark(Parkingspot calltoUnpark, CallSpot callspot) {
        // pick up the call
        CallData parkedCall = calltoUnpark.clear();
        if (parkedCall != null) {
            parkedCall.getCall().pickup();

            // set the parked call
            callspot.set(parkedCall);
        }
    }

    /**
     * Parks only a linked call. The call spot is cleared before park(), so its listener does not
     * react to the parking state changes. The parking spot is filled only when park() returns
     * true.
     */
    void park(CallSpot callToPark, Parkingspot parkingspot) {
        if (callToPark.getCall().isLinked()) {
            CallData call = callToPark.clear();
            if (call != null) {

                if (call.getCall().park()) {
                    parkingspot.set(call);
                }
            }
        }
    }

    /**
     * Swaps the two spots. Each spot uses its own listener object, so removing the outgoing spot's
     * listener leaves the one the incoming spot just added in place. If one side is empty, the
     * other spot ends up empty.
     */
    public void makeOutgoingIncoming() {
        CallData incoming = mIncomingSpot.mCallData;
        CallData outgoing = mOutgoingSpot.mCallData;

        mIncomingSpot.set(outgoing);
        mOutgoingSpot.set(incoming);
    }

    /**
     * True while either working spot holds a call. Parked calls are not counted.
     */
    public boolean isHandlingCalls() {
        return mIncomingSpot.mCallData != null || mOutgoingSpot.mCallData != null;
    }

    /**
     * Stops at the first occupied parking spot, so the result is true as soon as one call is
     * parked.
     */
    public boolean hasParkedCalls() {
        boolean result = false;
        for (Parkingspot p : mParkingspots) {
            result = p.mCallData != null;
            if (result) {
                break;
            }
        }
        return result;
    }

    @Override
    public Call pick(QueueEntry queueEntry, boolean autoAnswer) {
        CallData callData = pickCall(queueEntry, autoAnswer);
        return callData != null ? callData.getCall() : null;
    }

    /**
     * Returns null when the parent pick yields no call. This method does not put the picked call
     * into a spot; placement is left to the bus handlers.
     */
    public CallData pickCall(QueueEntry queueEntry, boolean autoAnswer) {
        Call call = super.pick(queueEntry, autoAnswer);
        CallData result = call != null ? mCallDataList.get(call) : null;
        if (result != null) {
            // update contacts
            lookupContacts(result);

            // notify listeners that this call was picked up
            mOnPickProxy.onPick(result);
        }
        return result;
    }

    public CallData getIncomingCall() {
        return mIncomingSpot.mCallData;
    }

    public CallData getOutgoingCall() {
        return mOutgoingSpot.mCallData;
    }

    /**
     * Notifies registered listeners that a new call has been made to this endpoint
     */
    public interface OnNewIncomingCall {

        @EventBus.Callback
        void onNewIncomingCall(CallData callData);
    }

    /**
     * Notifies registered listeners that a new call has been made from this endpoint
     */
    public interface OnNewOutgoingCall {

        @EventBus.Callback
        void onNewOutgoingCall(CallData callData);
    }

    /**
     * Notifies registered listeners that a current call has disappeared
     */
    public interface OnClearIncomingCall {

        /**
         * Carries no CallData, so listeners must drop whatever incoming call they were showing.
         */
        @EventBus.Callback
        void onClearIncomingCall();
    }

    /**
     * Notifies registered listeners that a current call has disappeared
     */
    public interface OnClearOutgoingCall {

        /**
         * Carries no CallData, so listeners must drop whatever outgoing call they were showing.
         */
        @EventBus.Callback
        void onClearOutgoingCall();
    }

    public interface OnNewCallerContact {

        @EventBus.Callback
        void onNewCallerContact(CallData call);
    }

    public interface OnNewQueueContact {

        @EventBus.Callback
        void onNewQueueContact(CallData call);
    }

    public interface OnNewRdnisContact {

        @EventBus.Callback
        void onNewCallRdnisContact(CallData call);

    }

    public interface OnNewTransferedCallContact {

        @EventBus.Callback
        void onNewTransferedCallContact(CallData call);

    }

    /**
     * Called when a call has been put in a parking spot
     */
    public interface OnPark {

        /**
         * spotNum is the parking spot's number, 1 or 2, not its array index.
         */
        @EventBus.Callback
        void onPark(CallData callData, int spotNum);
    }

    /**
     * Called when a call has been removed from a parking spot
     */
    public interface OnClearPark {

        /**
         * Carries the CallData that has just left the parking spot.
         */
        @EventBus.Callback
        void onClearPark(CallData call);
    }

    /**
     * Called when a queue call has been picked
     */
    public interface OnPick {

        @EventBus.Callback
        void onPick(CallData callData);
    }

    /**
     * New return calls do not change this tracker's state.
     */
    @Override
    public void onNewReturnCall(ReturnCallController.TransferedCall transferedCall) {

    }

    /**
     * List updates do not change this tracker's state.
     */
    @Override
    public void onTransferedCallListUpdated(List<ReturnCallController.TransferedCall> transferedCalls) {

    }

    @Override
    public void onTransferedCallPickedUp(ReturnCallController.TransferedCall transferedCall) {
        // Overwrites any earlier value. The next lookupContacts call on a matching call uses it.
        mLastPickedUpTransferedCall = transferedCall;
    }

    @Override
    public void releaseApplicationResources() {
        // Releases the preference and return-call subscriptions. The call event handlers are
        // released in stop instead.
        mPreferenceStorage.getUseCallbackOnRedirect().unsubscribe(mUseCallbackListener);
        mEventBus.unsubscribe(ReturnCallController.ReturnCallCallback.class, this);
    }

    @Override
    public boolean hasApplicationResources() {
        // Always reports false.
        return false;
    }
}
