/*
 * Plays a repeating sound while parked calls wait and no call is being handled, unless the
 * queue-call alert is already sounding. A change in the queue call count or in the
 * alertOnParkedCall preference triggers update. update starts or stops a repeating timer task. On
 * each tick the task checks the conditions again, plays the sound, or cancels itself once they no
 * longer hold. start and stop are synchronized, so at most one task exists at a time.
 */
package se.valtatix.lisa;

import java.util.TimerTask;

import se.valtatix.tdp.PreferenceStorage;

public class ParkedCallAlerter implements PreferenceStorage.PreferenceListener<Boolean>
{
    private final QueueCallCounterListener mQueueCallCounterListener = new QueueCallCounterListener()
    {
        @Override
        public void onChangedQueueCallsCount(final int oldCount, final int newCount)
        {
            // The count is cached because shouldPlay runs on the timer thread and needs it there.
            mQueueCallCount = newCount;
            update();
        }
    };
    private TimerTask mTimerTask;
    private LisaTimer mTimer = new LisaTimer("ParkedCallAlerter");
    private final LisaExtensionTracker mCallHandler;
    private int mQueueCallCount;
    private final LisaPreferenceStorage mPrefs;
    private final SoundPlayer mSoundPlayer;

    public ParkedCallAlerter(final LisaExtensionTracker activeCallHandler,
            final QueueManager queueManager,
            final SoundPlayer soundPlayer,
            final LisaPreferenceStorage preferences)
    {
        mCallHandler = activeCallHandler;
        mPrefs = preferences;
        mSoundPlayer = soundPlayer;
        queueManager.addListener(mQueueCallCounterListener);
        mPrefs.alertOnParkedCall.subscribe(this);
    }

    private void update()
    {
        if (shouldPlay())
        {
            start();
        } else
        {
            stop();
        }
    }

    private synchronized void start()
    {
        // Does nothing when a task is already running, so repeated updates do not stack alerts.
        if (mTimerTask == null)
        {
            mTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    if (shouldPlay())
                    {
                        mSoundPlayer.playPling();
                    } else
                    {
                        stop();
                    }
                }
            };
            // The interval preference is in seconds and is read only here. A changed interval
            // takes effect the next time the alert starts; 5 gives a sound every 5000 ms.
            mTimer.addFixedTimerTask(mTimerTask, mPrefs.alertOnCallsInterval.get() * 1000);
        }
    }

    @Override
    public void onPreferenceChanged(Boolean newValue)
    {
        update();
    }

    /**
     * The other conditions are checked only when update runs or the timer ticks. A parked call
     * that appears without a queue count or preference change does not start the alert by itself.
     */
    private boolean shouldPlay()
    {
        return !mCallHandler.isHandlingCalls()
                && mPrefs.soundOnIncomingCalls.get()
                && mCallHandler.hasParkedCalls()
                && mPrefs.alertOnParkedCall.get()
                && (!mPrefs.alertOnCalls.get()
                || (mPrefs.alertOnCalls.get() && mQueueCallCount == 0));
    }

    private synchronized void stop()
    {
        if (mTimerTask != null)
        {
            // The field is cleared so that a later start creates a new task.
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
}
