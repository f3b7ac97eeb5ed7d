package se.valtatix.tdp.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.topclient.ClientParams;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * The desktop user's extension calls a colleague through the stand-in PBX, wired as Ida wires it:
 * every extension goes to the ExtensionHandler, the own one becomes the personal tracker, and the
 * handler is connected on sync stop and disconnected on a lost connection. The colleague's state
 * follows a call in both the handler's observable and a ChannelTracker, and a lost connection is
 * re-synced without announcing the known extensions again.
 */
class ExtensionHandlerTest {

    private static final String COLLEAGUE = "0812345203";

    /**
     * Field initialisers run once per test under JUnit's default per-method lifecycle, so each
     * test gets a fresh Application and handler.
     */
    private final Application mApplication = new Application();
    private final ExtensionHandler mHandler = mApplication.registerComponent(
            new ExtensionHandler(mApplication.getEventBus()));
    private final AtomicInteger mAnnounced = new AtomicInteger();
    private final AtomicInteger mSyncs = new AtomicInteger();

    /** The desktop user's client, wired to the handler as Ida wires it. */
    private ApplicationHomeTopClient start() throws Exception {
        ApplicationHomeTopClient client = new ApplicationHomeTopClient(mApplication) {
            @Override
            public void onNewExtension(Extension extension) {
                // Calls super first, then counts the announcement and hands the extension to the
                // handler; only the client's own extension, compared by identity, becomes the
                // personal tracker.
                super.onNewExtension(extension);
                mAnnounced.incrementAndGet();
                ExtensionTracker tracker = mHandler.addExtension(extension);
                if (extension == getMyExtension()) {
                    mHandler.setPersonalExtensionTracker(tracker);
                }
            }

            @Override
            public void onSyncStop() {
                super.onSyncStop();
                // mSyncs is incremented after setConnected, so once the counter reaches a value
                // the handler is already marked connected.
                mHandler.setConnected(true);
                mSyncs.incrementAndGet();
            }

            @Override
            public void onDisconnect() {
                super.onDisconnect();
                // After a lost connection the reconnect test expects the colleague's observable to
                // read UNKNOWN until the next sync.
                mHandler.setConnected(false);
            }
        };
        // Login must succeed before start; the client logs in as extension 0812345202.
        assertTrue(client.initHomeUser(Operator.OperatorType.IDA, "0812345202", "desktop1", "en", new ClientParams()));
        client.start();
        // start returns only after the first sync stop, so the tests see a connected handler that
        // already holds the announced extensions.
        await(() -> mSyncs.get() == 1);
        return client;
    }

    @Test
    void colleagueStatesFollowACall() throws Exception {
        ApplicationHomeTopClient client = start();
        try {
            ChannelTracker channels = new ChannelTracker(mHandler.getExtension(COLLEAGUE));
            ExtensionHandler.ExtensionObservable observable = mHandler.getObservable(COLLEAGUE);
            assertEquals(ExtensionState.AVAILABLE, observable.getCurrentState());

            // Places the call from the personal tracker set in onNewExtension; a null return fails
            // the test at once.
            Call call = mHandler.getPersonalExtensionTracker().placeCall(COLLEAGUE, false, false, false, true);
            assertNotNull(call);
            // The colleague rings, then answers after the fixture's three seconds
            await(() -> observable.getCurrentState() == ExtensionState.RINGING
                    && channels.getCurrentState() == ChannelTracker.ExtensionState.RINGING);
            // The handler's BUSY corresponds to the ChannelTracker's UP, and both must hold
            // together with a linked call.
            await(() -> observable.getCurrentState() == ExtensionState.BUSY
                    && channels.getCurrentState() == ChannelTracker.ExtensionState.UP && call.isLinked());

            call.hangup();
            await(() -> observable.getCurrentState() == ExtensionState.AVAILABLE
                    && channels.getCurrentState() == ChannelTracker.ExtensionState.DOWN && !channels.hasCall());
        } finally {
            client.stop();
        }
    }

    @Test
    void reconnectResyncsWithoutAnnouncingKnownExtensionsAgain() throws Exception {
        ApplicationHomeTopClient client = start();
        try {
            ExtensionHandler.ExtensionObservable observable = mHandler.getObservable(COLLEAGUE);
            // The count after the first sync is the baseline that the re-sync must not raise.
            int extensions = mAnnounced.get();

            client.getTopConnection().dropConnection();
            // Dropping the connection must first show UNKNOWN, through onDisconnect, before the
            // second sync brings AVAILABLE back.
            await(() -> observable.getCurrentState() == ExtensionState.UNKNOWN);
            await(() -> mSyncs.get() == 2 && observable.getCurrentState() == ExtensionState.AVAILABLE);
            assertEquals(extensions, mAnnounced.get());
            // The handler still lists the same number of extensions, so none were added twice.
            assertEquals(extensions, mHandler.listExtensions(true).size());
        } finally {
            client.stop();
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds; it dispatches no UI events, as these tests have no
     * display.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not reached in time");
            }
            Thread.sleep(20);
        }
    }
}
