/*
 * Places softphone calls through the PhoneAccount singleton to an echo number and checks the
 * per-call quality report. Setup creates a softphone, then creates the account on it and registers
 * it. Teardown destroys the account before stopping the phone. Each test's call carries one
 * listener. On answer it opens mConnected, it hands every statistics sample to mCollector, and on
 * hangup it stores the purged JSON report in mReport and opens mHungUp. The test thread waits on
 * those latches and then reads the report.
 */
package se.valtatix.ida;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.valtatix.phone.Softphone;

/**
 * A softphone call placed through Ida's PhoneAccount, with its statistics collected as Ida's call
 * listener does: every sample is registered, and the report is purged when the call hangs up.
 */
class CallQualityCollectorTest
{
    /** The sound tab's echo number: an outside number, answered by the PBX after a second. */
    private static final String ECHO_NUMBER = "0046000000000";

    /**
     * Keeps each call's statistics samples until purgeToJson takes them out; a second purge of the
     * same call gives null.
     */
    private final CallQualityCollector mCollector = new CallQualityCollector();
    private final CountDownLatch mConnected = new CountDownLatch(1);
    private final CountDownLatch mHungUp = new CountDownLatch(1);
    /**
     * Set from the hangup callback and read by the test after mHungUp opens; the AtomicReference
     * makes that write visible across threads.
     */
    private final AtomicReference<JSONObject> mReport = new AtomicReference<>();
    private Softphone mPhone;

    @BeforeEach
    void registerDesktopUser()
    {
        mPhone = new Softphone();
        assertTrue(mPhone.setup(0, "test", false, "SE"));
        // The desktop user's SIP account in the stand-in fixture.
        assertTrue(PhoneAccount.getInstance().createAccount(mPhone, "127.0.0.1", "sip-domain.example", "202", "sip-202"));
        assertTrue(PhoneAccount.getInstance().register());
    }

    @AfterEach
    void stopPhone()
    {
        // The account is destroyed while its phone still runs, and only then is the phone stopped.
        PhoneAccount.getInstance().destroyAccount(mPhone);
        mPhone.stop();
    }

    private Softphone.SoftphoneCall call() throws Exception
    {
        Softphone.SoftphoneCall call = PhoneAccount.getInstance().call(ECHO_NUMBER);
        call.addListener(new Softphone.SoftphoneCallAdapter() {
            @Override
            public void onCallConnected(Softphone.SoftphoneCall c)
            {
                mConnected.countDown();
            }

            @Override
            public void onCallStatistics(Softphone.SoftphoneCall c, Softphone.MediaStatistics statistics)
            {
                mCollector.register(c, statistics);
            }

            @Override
            public void onHangup(Softphone.SoftphoneCall c)
            {
                mReport.set(mCollector.purgeToJson(c));
                mHungUp.countDown();
            }
        });
        return call;
    }

    @Test
    void finishedCallIsReportedWithItsMediaCounters() throws Exception
    {
        Softphone.SoftphoneCall call = call();
        assertTrue(mConnected.await(5, TimeUnit.SECONDS));
        // Keeps the call up long enough for the duration check below and for statistics samples to
        // arrive.
        Thread.sleep(300);
        assertTrue(call.hangup());
        assertTrue(mHungUp.await(5, TimeUnit.SECONDS));

        JSONObject report = mReport.get();
        assertNotNull(report);
        JSONObject callInfo = report.getJSONObject("call");
        assertEquals(ECHO_NUMBER, callInfo.getString("remote_number"));
        assertEquals("local", callInfo.getString("hangup_cause"));
        assertTrue(callInfo.getLong("duration") >= 300);
        JSONArray samples = callInfo.getJSONArray("samples");
        // Reads the receive counters of the first stream in the latest sample.
        JSONObject rx = samples.getJSONObject(samples.length() - 1).getJSONArray("streams").getJSONObject(0).getJSONObject("rx");
        assertTrue(rx.getLong("packets") >= 10);
        assertEquals(0, rx.getLong("loss"));
        // Purged once: the call's samples are gone.
        assertNull(mCollector.purgeToJson(call));
    }

    @Test
    void callEndedBeforeAnswerHasNoReport() throws Exception
    {
        Softphone.SoftphoneCall call = call();
        assertTrue(call.hangup());
        assertTrue(mHungUp.await(5, TimeUnit.SECONDS));

        assertNull(mReport.get());
        // A call hung up before it connected gives a null report, and the latch still at 1
        // confirms onCallConnected never fired.
        assertEquals(1, mConnected.getCount());
    }
}
