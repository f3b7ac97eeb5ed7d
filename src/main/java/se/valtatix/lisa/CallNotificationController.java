/*
 * Shows the desktop popup for the call ringing at the operator's own phone, as Ida's
 * PersonalExtensionControl does for Ida: while the call in the tracker's incoming spot is an
 * inbound call that is CONNECTED but not yet linked, one call notification shows who calls (the
 * caller's contact name, else the number) and from which queue, with a hang-up button and a click
 * on the contact that highlights the caller in the contacts table. The popup is cleared when the
 * call is answered, leaves the spot or ends, and whenever notifications are switched off in the
 * preferences. Events arrive from the event bus and the call on several threads; every update is
 * worked out on this controller's own single thread, so the popup always follows the latest state.
 */
package se.valtatix.lisa;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;

public class CallNotificationController implements Application.ApplicationComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(CallNotificationController.class);

    public CallNotificationController(Lisa lisa, Boolean showNotifications) {
        mLisa = lisa;
        mEventBus = lisa.getEventBus();
        mShowNotifications = Boolean.TRUE.equals(showNotifications);
        mOnHighlightContactProxy = lisa.getProxy(ApplicationEvents.OnHighlightContact.class);

        mEventBus.subscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
        mEventBus.subscribe(LisaExtensionTracker.OnClearIncomingCall.class, mOnClearIncomingCall);
        mEventBus.subscribe(LisaExtensionTracker.OnNewCallerContact.class, mOnNewCallerContact);
        mEventBus.subscribe(LisaExtensionTracker.OnNewQueueContact.class, mOnNewQueueContact);
    }

    /**
     * Switching off clears a popup on screen; switching on shows one for a call already ringing.
     */
    public void setShowNotifications(Boolean showNotifications) {
        mShowNotifications = Boolean.TRUE.equals(showNotifications);
        scheduleUpdate();
    }

    private final LisaExtensionTracker.OnNewIncomingCall mOnNewIncomingCall = new LisaExtensionTracker.OnNewIncomingCall() {
        @Override
        public void onNewIncomingCall(final CallData callData) {
            execute(new Runnable() {
                @Override
                public void run() {
                    setCallData(callData);
                    update();
                }
            });
        }
    };

    private final LisaExtensionTracker.OnClearIncomingCall mOnClearIncomingCall = new LisaExtensionTracker.OnClearIncomingCall() {
        @Override
        public void onClearIncomingCall() {
            execute(new Runnable() {
                @Override
                public void run() {
                    setCallData(null);
                    update();
                }
            });
        }
    };

    private final LisaExtensionTracker.OnNewCallerContact mOnNewCallerContact = new LisaExtensionTracker.OnNewCallerContact() {
        @Override
        public void onNewCallerContact(CallData call) {
            updateIfCurrent(call);
        }
    };

    private final LisaExtensionTracker.OnNewQueueContact mOnNewQueueContact = new LisaExtensionTracker.OnNewQueueContact() {
        @Override
        public void onNewQueueContact(CallData call) {
            updateIfCurrent(call);
        }
    };

    /**
     * Follows the shown call: answering links it, and a park or hang-up changes its state.
     */
    private final CallListenerAdapter mCallListener = new CallListenerAdapter() {
        @Override
        public void onNewCallState(Call call, CallState newState, CallState oldState) {
            scheduleUpdate();
        }

        @Override
        public void onNewCallerId(Call call) {
            scheduleUpdate();
        }

        @Override
        public void onLink(Call call) {
            scheduleUpdate();
        }

        @Override
        public void onUnlink(Call call) {
            scheduleUpdate();
        }
    };

    /** Runs on the controller's thread. */
    private void setCallData(CallData callData) {
        if (mCallData != null) {
            mCallData.getCall().removeListener(mCallListener);
        }
        mCallData = callData;
        if (callData != null) {
            callData.getCall().addListener(mCallListener);
        }
    }

    /**
     * Compared on the controller's thread, after any earlier change of the incoming call.
     */
    private void updateIfCurrent(final CallData callData) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (callData == mCallData) {
                    update();
                }
            }
        });
    }

    private void scheduleUpdate() {
        execute(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    private void execute(Runnable task) {
        try {
            mExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            LOGGER.debug("Call notification event after release ignored");
        }
    }

    /**
     * Runs on the controller's thread: shows, updates or clears the popup for the current call.
     */
    private void update() {
        final CallData callData = mCallData;
        if (callData == null || !mShowNotifications || !isRinging(callData.getCall())) {
            clearNotification();
            return;
        }

        if (mNotification == null || mNotificationCall != callData) {
            clearNotification();
            mNotification = NotificationService.newCallNotification();
            mNotificationCall = callData;
            final Call call = callData.getCall();
            mNotification.setHangupRunnable(new Runnable() {
                @Override
                public void run() {
                    LOGGER.info("Hanging up call using call notification");
                    if (!call.hangup()) {
                        LOGGER.error("Failed to hang up incoming call from call notification");
                    }
                }
            });
            mNotification.setContactRunnable(new Runnable() {
                @Override
                public void run() {
                    mOnHighlightContactProxy.onHighlightContact(callData.getCallerContact());
                }
            });
        }

        final String[] texts = getTexts(callData);
        mNotification.setTexts(texts[0], texts[1]);
    }

    /**
     * A call rings at the operator's phone while it is inbound, CONNECTED and not yet linked.
     */
    private static boolean isRinging(Call call) {
        return call.getDirection() == Call.Direction.IN && call.getState() == CallState.CONNECTED && !call.isLinked();
    }

    /**
     * The upper line is the caller's name, or the number when the caller is not known. The lower
     * line is the number when the name is above it, followed by the queue in brackets; without a
     * name it is the queue alone.
     */
    private String[] getTexts(CallData callData) {
        final Call call = callData.getCall();
        final String number = Utils.getPresentationOfRoutingNumber(call.getCallerId(), getOwnNumber());

        String queueText = null;
        if (call.isQueueCall()) {
            queueText = I18nString.Call_from_queue.toString();
            final String queueName = getQueueName(callData);
            if (queueName != null) {
                queueText += ": " + queueName;
            }
        }

        final ViewableContact caller = callData.getCallerContact();
        final String name = caller != null && !(caller instanceof ViewableContactUnknown)
                ? Utils.trimToNull(caller.getDisplayName()) : null;

        if (name != null && !name.equals(number)) {
            return new String[] {name, queueText != null ? number + " (" + queueText + ")" : number};
        }
        return new String[] {number, queueText != null ? queueText : ""};
    }

    /**
     * The queue contact's name, else the queue's description, else its number.
     */
    private static String getQueueName(CallData callData) {
        final ViewableContact queueContact = callData.getQueueContact();
        String result = queueContact != null ? Utils.trimToNull(queueContact.getDisplayName()) : null;
        final Queue queue = callData.getCall().getQueue();
        if (result == null && queue != null) {
            result = Utils.trimToNull(queue.getDescription());
            if (result == null) {
                result = queue.getAnumber();
            }
        }
        return result;
    }

    /**
     * The operator's own number, which decides how the caller's number is presented.
     */
    private String getOwnNumber() {
        final LisaExtensionTracker tracker = mLisa.findComponent(LisaExtensionTracker.class);
        final Extension extension = tracker != null ? tracker.getExtension() : null;
        return extension != null ? extension.getAnumber() : null;
    }

    private void clearNotification() {
        if (mNotification != null) {
            mNotification.clear();
            mNotification = null;
            mNotificationCall = null;
        }
    }

    @Override
    public void releaseApplicationResources() {
        mEventBus.unsubscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
        mEventBus.unsubscribe(LisaExtensionTracker.OnClearIncomingCall.class, mOnClearIncomingCall);
        mEventBus.unsubscribe(LisaExtensionTracker.OnNewCallerContact.class, mOnNewCallerContact);
        mEventBus.unsubscribe(LisaExtensionTracker.OnNewQueueContact.class, mOnNewQueueContact);
        execute(new Runnable() {
            @Override
            public void run() {
                setCallData(null);
                clearNotification();
            }
        });
        mExecutor.shutdown();
    }

    @Override
    public boolean hasApplicationResources() {
        return !mExecutor.isShutdown();
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CallNotificationController");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Lisa mLisa;
    private final EventBus mEventBus;
    private final ApplicationEvents.OnHighlightContact mOnHighlightContactProxy;
    private volatile boolean mShowNotifications;
    /** The call in the incoming spot; used on the controller's thread only. */
    private CallData mCallData;
    /** The popup on screen and the call it shows; used on the controller's thread only. */
    private NotificationService.CallNotification mNotification;
    private CallData mNotificationCall;
}
