/*
 * Tests the ringtone service against a softphone subclass that logs each set, play and stop
 * request to mPhoneLog before passing it on. Each test builds a fresh application and registers a
 * single-thread scheduled executor as a component before the service is created. Teardown shuts
 * that executor down and stops the phone.
 */
package se.valtatix.ida;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ExecutorWrapper;

/** The ringtone preview of the sound settings, on a softphone that records what it is asked to ring. */
class RingtoneServiceTest
{
    /**
     * A thread-safe list, because the automatic stop of a sample is recorded while the test thread
     * waits on the latch.
     */
    private final List<String> mPhoneLog = new CopyOnWriteArrayList<>();
    private final Application mApplication = new Application();
    private Softphone mPhone;
    private RingtoneService mService;

    @BeforeEach
    void startPhone()
    {
        mApplication.registerComponent(new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor()));
        mPhone = new Softphone() {
            @Override
            public void setIncomingRingtone(Softphone.Ringtone ringtone)
            {
                mPhoneLog.add("set " + ringtone);
                super.setIncomingRingtone(ringtone);
            }

            @Override
            public void playIncomingRingtoneSample(Softphone.Ringtone ringtone)
            {
                mPhoneLog.add("play " + ringtone);
                super.playIncomingRingtoneSample(ringtone);
            }

            @Override
            public void stopIncomingRingtoneSample()
            {
                mPhoneLog.add("stop");
                super.stopIncomingRingtoneSample();
            }
        };
        assertTrue(mPhone.setup(0, "test", false, "SE"));
        mService = new RingtoneService(mApplication, mPhone);
    }

    @AfterEach
    void release()
    {
        mApplication.getComponent(ExecutorWrapper.class).shutdownNow();
        mPhone.stop();
    }

    @Test
    void sampleStopsByItselfAndReportsIt() throws Exception
    {
        CountDownLatch stopped = new CountDownLatch(1);
        // The name is given in mixed case and reaches the phone as the upper-case Ringtone
        // constant, as the expected log shows.
        mService.playSampleRingtone("Fancy", stopped::countDown);

        // The sample ends on its own within the wait, and the completion callback has run by then.
        assertTrue(stopped.await(8, TimeUnit.SECONDS));
        assertEquals(List.of("play FANCY", "stop"), mPhoneLog);
    }

    @Test
    void sampleStoppedByTheUserDoesNotReportTheEnd() throws Exception
    {
        CountDownLatch stopped = new CountDownLatch(1);
        mService.playSampleRingtone("Dove", stopped::countDown);
        // Stopping right away sends stop to the phone but does not run the completion callback.
        mService.stopSampleRingtone();

        assertEquals(List.of("play DOVE", "stop"), mPhoneLog);
        assertEquals(1, stopped.getCount());
    }

    @Test
    void unknownRingtoneFallsBackToStandard()
    {
        // A name with no matching constant is set as STANDARD instead.
        mService.setRingtone("Trumpet");

        // Only a set is logged, so choosing a ringtone plays nothing.
        assertEquals(List.of("set STANDARD"), mPhoneLog);
    }
}
