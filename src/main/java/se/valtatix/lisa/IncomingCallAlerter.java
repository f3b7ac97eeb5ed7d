/*
 * Plays a pling sound while calls wait in the queue or a return call is pending, either once per
 * change or repeatedly on a timer. Queue count changes, both sound preferences and return-call
 * events all lead into updateAlert. It decides from the stored count, the return-call flag and
 * isRinging whether to start, keep or stop the repeating task. The repeating task runs on its own
 * LisaTimer and skips the sound while the extension tracker reports that calls are being handled.
 * The application must be able to supply LisaPreferenceStorage, SoundPlayer and
 * LisaExtensionTracker as components.
 */
package se.valtatix.lisa;

import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.ReturnCallController;

/**
 * Class responsible for monitoring the queue of incoming calls. If applicable, a "pling" sound will be played to notify that there is an incoming queue call.
 */
public class IncomingCallAlerter extends QueueCallCounterListener implements PreferenceStorage.PreferenceListener<Boolean>, ReturnCallController.ReturnCallCallback, Application.ApplicationComponent {

    final PreferenceStorage.BooleanPreference mAlertOnCalls;
    final PreferenceStorage.BooleanPreference mSoundOnCalls;

    private LisaTimer mTimer;
    private TimerTask mCallQueueNotifier;
    private Application mApplication;
    private EventBus mEventBus;

    IncomingCallAlerter(Application tdp) {

        // The timer is registered with the application, so its daemon thread is released along
        // with the other components and not by releaseApplicationResources here.
        mTimer = new LisaTimer("IncomingCallAlerter");
        tdp.registerComponent(mTimer);

        mApplication = tdp;
        mEventBus = tdp.getEventBus();
        final LisaPreferenceStorage storage = mApplication.getComponent(LisaPreferenceStorage.class);

        mAlertOnCalls = storage.alertOnCalls;
        // Subscribing this instance sends changes of the repeat preference to onPreferenceChanged,
        // which either stops the alert or re-evaluates it.
        mAlertOnCalls.subscribe(this);

        mSoundOnCalls = storage.soundOnIncomingCalls;
        // Changes of the sound preference only re-run updateAlert, so turning sound off stops a
        // running repeat and turning it on starts one if calls are waiting.
        mSoundOnCalls.subscribe(new PreferenceStorage.PreferenceListener<Boolean>() {
            @Override
            public void onPreferenceChanged(Boolean newValue) {
                updateAlert();
            }
        });

        mEventBus.subscribe(ReturnCallController.ReturnCallCallback.class, this);

    }

    @Override
    public synchronized void onChangedQueueCallsCount(int oldCount, int newCnt) {
        mLogger.debug("QueueCallCount just changed " + oldCount + " -> " + newCnt);
        mQueueCallCount = newCnt;
        updateAlert();
    }

    private synchronized void updateAlert() {

        // Sound is wanted only when the sound preference is on and at least one call waits or a
        // return call is pending; a count of 0 with no return call gives false even with sound
        // enabled.
        final boolean shouldPlaySound = mSoundOnCalls.get() && (mHasReturnCall || mQueueCallCount > 0);

        // should play sound and not playing sound already
        if (shouldPlaySound && !isRinging) {
            if (mAlertOnCalls.get()) {
                // user wants repeated alerts on calls.
                cancel();
                // A new TimerTask is built each time because java.util.Timer cannot schedule a
                // task that was already scheduled or cancelled.
                mCallQueueNotifier = new TimerTask() {
                    @Override
                    public void run() {
                        if (!handlingCalls()) {
                            mApplication.getComponent(SoundPlayer.class).playPling();
                        }
                    }
                };
                final int alertOnCallsInterval = mApplication.getComponent(LisaPreferenceStorage.class).alertOnCallsInterval.get();
                mLogger.debug("Starting to play 'pling' with interval " + alertOnCallsInterval + "s");
                // The interval preference is in seconds and the timer expects milliseconds, so the
                // default of 5 becomes 5000; the first pling plays at once because the timer uses
                // a delay of 0.
                mTimer.addFixedTimerTask(mCallQueueNotifier, alertOnCallsInterval * 1000);
                // isRinging stays set until the repeat is cancelled, so further count changes
                // while calls wait do not start a second task.
                isRinging = true;
            } else {
                // user wants to hear a single pling when a call arrives, without repetition.
                if (!handlingCalls()) {
                    // In single mode isRinging is never set, so every count change or return-call
                    // event while sound is wanted plays one more pling; for example, a count going
                    // from 1 to 2 plings again.
                    mLogger.debug("Playing single 'pling'");
                    mApplication.getComponent(SoundPlayer.class).playPling();
                }
            }

        } else {
            // stop the repeated alerts when sound is no longer wanted
            if (isRinging && !shouldPlaySound) {
                // Only the task is cancelled; the timer thread stays alive for the next repeat.
                cancel();
                isRinging = false;
            }
        }

    }

    private boolean handlingCalls() {
        final LisaExtensionTracker extensionTracker = mApplication.getComponent(LisaExtensionTracker.class);
        return extensionTracker.isHandlingCalls();
    }

    /**
     * Turning the repeat preference on feeds the stored count back in, so a repeat starts
     * immediately if calls are already waiting.
     */
    @Override
    public synchronized void onPreferenceChanged(Boolean newValue) {
        // preference for if call alerts are to be used or not
        if (!newValue) {
            // stop call alerts
            cancel();
            isRinging = false;
        } else {
            // either just initing or user changes on prefs.
            // simulate that we received a new counter for it and start notifying again if needed.
            onChangedQueueCallsCount(mQueueCallCount, mQueueCallCount);
        }

    }

    /**
     * Cancelling a task that was already cancelled has no further effect, and the field is kept,
     * so repeated calls change nothing.
     */
    private synchronized void cancel() {
        if (mCallQueueNotifier != null) {
            mCallQueueNotifier.cancel();
        }
    }

    private Logger mLogger = Logger.getLogger(IncomingCallAlerter.class);

    /**
     * Last count reported by onChangedQueueCallsCount, kept so that preference changes can
     * re-evaluate without waiting for a new count.
     */
    private int mQueueCallCount;

    private boolean mHasReturnCall = false;

    /**
     * True while a repeating pling task is scheduled; never set in single-pling mode.
     */
    private boolean isRinging = false;

    @Override
    public synchronized void onNewReturnCall(ReturnCallController.TransferedCall transferedCall) {
        // A null call clears the pending-return-call flag, which stops a repeat if no queue calls
        // remain.
        mHasReturnCall = transferedCall != null;
        updateAlert();
    }

    @Override
    public synchronized void onTransferedCallListUpdated(List<ReturnCallController.TransferedCall> transferedCalls) {
    }

    @Override
    public void onTransferedCallPickedUp(ReturnCallController.TransferedCall transferedCall) {

    }

    @Override
    public void releaseApplicationResources() {
        // Only the event-bus subscription is dropped here; the preference subscriptions stay in
        // place and the timer is released as its own component.
        mEventBus.unsubscribe(ReturnCallController.ReturnCallCallback.class, this);
    }

    @Override
    public boolean hasApplicationResources() {
        return false;
    }

}
