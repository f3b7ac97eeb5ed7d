package se.valtatix.tdp.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.HttpHomeClient;
import se.valtatix.standin.Backend;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ExecutorWrapper;

class DebugAppenderTest {

    private final Logger mLogger = Logger.getLogger("DebugAppenderTest");
    /**
     * The instance id given here is what the sent report carries as instanceId.
     */
    private final DebugAppender mAppender = new DebugAppender("instance-1", 60_000);
    private Application mApplication;
    private HomeUser mHomeUser;

    @BeforeEach
    void setUp() throws Exception {
        Backend.reset();
        mLogger.addAppender(mAppender);
        mApplication = new Application();
        mApplication.registerComponent(new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor()));
        mHomeUser = new HomeUser(new HttpHomeClient());
        mHomeUser.login("desktop", "desktop1");
    }

    @AfterEach
    void tearDown() {
        mLogger.removeAppender(mAppender);
        mApplication.releaseComponentResources();
    }

    private JSONArray reports() {
        // Reads under the backend's lock and copies through the string form, so the returned array
        // is a snapshot that later writes do not change.
        synchronized (Backend.get()) {
            return new JSONArray(Backend.get().list("reports").toString());
        }
    }

    @Test
    void recentLogIsSentAsUserInitiatedReport() throws Exception {
        mLogger.warn("Something to report");
        CountDownLatch sent = new CountDownLatch(1);

        mAppender.sendDebugReport(mHomeUser, mApplication, sent::countDown);

        assertTrue(sent.await(5, TimeUnit.SECONDS));
        JSONObject report = reports().getJSONObject(0);
        assertEquals("instance-1", report.getString("instanceId"));
        assertEquals("user_initiated", report.getString("reason"));
        // The report text must contain the warning logged before the report was requested.
        assertTrue(report.getString("text").contains("Something to report"));
    }

    @Test
    void emptyLogSendsNothing() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);

        mAppender.sendDebugReport(mHomeUser, mApplication, sent::countDown);

        // With nothing logged, the latch stays at 1 for the whole second and no report reaches the
        // backend.
        assertFalse(sent.await(1, TimeUnit.SECONDS));
        assertEquals(0, reports().length());
    }
}
