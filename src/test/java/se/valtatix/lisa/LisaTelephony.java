package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ReturnCallController;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.topclient.ClientParams;

/**
 * The operator's telephony as Lisa joins it, logged in to the stand-in backend as operator
 * (extension 201): the home/top client, the extension handler, the contact directories, the
 * operator's LisaExtensionTracker and the ReturnCallController, registered on one Lisa instance in
 * the order Lisa registers them. Only the main window is left out, so the client's sync stop does
 * what OperatorHomeTopClient does without the window. One instance per JVM (one Display).
 */
public final class LisaTelephony {

    private static LisaTelephony sInstance;

    public final Lisa lisa;
    public final LisaExtensionTracker tracker;
    public final ExtensionHandler extensionHandler;
    public final ReturnCallController returnCalls;

    /** The running operator telephony; return calls are offered one second after a redirect. */
    public static synchronized LisaTelephony get() throws Exception {
        if (sInstance == null) {
            sInstance = new LisaTelephony();
        }
        return sInstance;
    }

    private LisaTelephony() throws Exception {
        LisaRuntimeConfig runtimeConfig = new LisaRuntimeConfig();
        lisa = new Lisa(Display.getDefault(), new CommandLine(new String[0]), null, null, runtimeConfig, null);
        LisaPreferenceStorage preferences = lisa.getComponent(LisaPreferenceStorage.class);
        preferences.getBackend().clear();
        preferences.getUseCallbackOnRedirect().set(true);
        preferences.getCallbackOnRedirectDelay().set(1);

        final CountDownLatch synced = new CountDownLatch(1);
        OperatorHomeTopClient client = lisa.registerComponent(new OperatorHomeTopClient(lisa.getEventBus(), lisa) {
            @Override
            public void onSyncStop() {
                // What OperatorHomeTopClient.onSyncStop does apart from titling the main window
                lisa.getComponent(ExtensionHandler.class).setConnected(true);
                lisa.getProxy(ApplicationListener.SyncStopListener.class).onSyncStop();
                synced.countDown();
            }
        });
        tracker = lisa.registerComponent(new LisaExtensionTracker(lisa, lisa.getEventBus()));
        ApplicationApiClient apiClient = lisa.registerComponent(
                new ApplicationApiClient("operator", "operator1", ClientDTO.ClientType.OPERATOR));
        ContactDirectory2 contacts = lisa.registerComponent(new ContactDirectory2(EntityFilter.OPERATOR, apiClient,
                runtimeConfig));
        assertTrue(contacts.populate());
        ClientParams params = new ClientParams();
        params.add(ClientParams.ClientParam.OPERATOR_CLIENT_TYPE, "operator");
        assertTrue(client.initHomeUser(Operator.OperatorType.LISA, "0812345201", "operator1", "en", params));
        assertTrue(runtimeConfig.load(client.getHomeUser()));
        extensionHandler = lisa.registerComponent(new ExtensionHandler(lisa.getEventBus()), client);
        lisa.registerComponent(new ContactAvatarCache(apiClient));
        lisa.registerComponent(new ViewableContactDirectory(lisa), extensionHandler);
        returnCalls = lisa.registerComponent(new ReturnCallController(lisa));
        client.start();
        assertTrue(synced.await(10, TimeUnit.SECONDS));
    }

    /** Waits up to 15 s for condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the display's events, on the UI thread, until condition holds; up to 20 s. */
    public static void dispatchUntil(Display display, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not reached in time");
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }
}
