/*
 * Debug shortcut that cuts the live TOP connection and later lets it come back. Each press of
 * TOGGLE_CONNECTION flips between two states, and whether mReconnectLatch is set tells which one
 * applies. Disconnecting uses reflection on TopConnection's private fields to swap in a backoff
 * calculator that blocks on the latch and a settings callback returning fixed dummy values, then
 * closes the underlying socket. Reconnecting puts the saved originals back and releases the latch,
 * so the thread blocked in calc continues.
 */
package se.valtatix.lisa.debug;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.gui.LisaShellShortCutHandler;
import se.valtatix.lisa.gui.keyboard.KeyMap;
import se.valtatix.lisa.gui.keyboard.KeyMap.Command;
import se.valtatix.lisa.gui.keyboard.KeyMap.Shortcut;
import se.valtatix.topclient.SocketTopAdaptor;
import se.valtatix.topclient.TopConnection;
import se.valtatix.topclient.TopConnection.BackOffCalculator;
import se.valtatix.topclient.TopConnection.ServerSettingsCallback;
import se.valtatix.topclient.TopConnection.TopConnectionSettings;

public class DebugKeyhandler extends LisaShellShortCutHandler {
    public DebugKeyhandler(Shell shell, KeyMap keymap, Lisa lisa) {
        super(shell, keymap);
        mLisa = lisa;

        addShortcut(Command.TOGGLE_CONNECTION, new ShortcutListener() {
            @Override
            public void onShortcut(Shortcut shortCut) {
                toggleTopConnection();
            }
        });
    }

    private void toggleTopConnection() {

        OperatorHomeTopClient homeTopClient = mLisa.getComponent(OperatorHomeTopClient.class);
        TopConnection topConnection = homeTopClient.getTopConnection();

        // Failures here, including missing reflected fields, are logged rather than passed to the
        // shortcut handler.
        try {
            if (mReconnectLatch == null) {
                disconnect(topConnection);
            } else {
                reconnect(topConnection);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to toggle TOP Connection", ex);
        }

    }

    private void disconnect(TopConnection topConnection) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, IOException {
        LOGGER.debug("Disconnecting from Top");

        // The latch is assigned first, so if a later step throws, the next press still takes the
        // reconnect path.
        mReconnectLatch = new CountDownLatch(1);
        // The replaced calculator and callback are kept so reconnect can put them back.
        mRealBackoffCalculator = setBackoffCalculator(topConnection, new DummyBackoffCaluclator(mReconnectLatch));

        mRealServerSettingsCallback = setServerSettingsCallback(topConnection, mDummyServerSettingsCallback);

        closeSocket(topConnection);
    }

    private void reconnect(TopConnection topConnection) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {

        LOGGER.debug("Reconnecting to TOP");

        // The originals go back before the latch is released, so once the waiting thread returns
        // from calc, the fields already hold the real objects.
        setBackoffCalculator(topConnection, mRealBackoffCalculator);

        setServerSettingsCallback(topConnection, mRealServerSettingsCallback);

        // countDown wakes any thread waiting in DummyBackoffCaluclator.calc. Clearing the field
        // marks the connected state for the next toggle.
        mReconnectLatch.countDown();
        mReconnectLatch = null;
    }

    private static void closeSocket(TopConnection topConnection) throws NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException, IOException {
        // Reads the private "ta" adaptor and closes the socket held inside it; if no adaptor is
        // set, nothing is closed.
        Field topAdaptorfield = topConnection.getClass().getDeclaredField("ta");
        topAdaptorfield.setAccessible(true);

        SocketTopAdaptor topAdaptor = (SocketTopAdaptor) topAdaptorfield.get(topConnection);

        if (topAdaptor != null) {
            Field socketField = topAdaptor.getClass().getDeclaredField("socket");
            socketField.setAccessible(true);
            ((Socket) socketField.get(topAdaptor)).close();
        }
    }

    private static ServerSettingsCallback setServerSettingsCallback(TopConnection topConnection, ServerSettingsCallback serverSettingsCallback)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // Swaps the private mSettingsCallback field and returns its previous value so the caller
        // can restore it later.
        Field settingsCallbackField = topConnection.getClass().getDeclaredField("mSettingsCallback");
        settingsCallbackField.setAccessible(true);

        ServerSettingsCallback orig = (ServerSettingsCallback) settingsCallbackField.get(topConnection);

        settingsCallbackField.set(topConnection, serverSettingsCallback);

        return orig;
    }

    private static BackOffCalculator setBackoffCalculator(TopConnection topConnection, BackOffCalculator backOffCalculator)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field backOffCalcField = topConnection.getClass().getDeclaredField("DEFAULT_BACKOFF_CALC");
        backOffCalcField.setAccessible(true);

        BackOffCalculator orig = (BackOffCalculator) backOffCalcField.get(topConnection);

        backOffCalcField.set(topConnection, backOffCalculator);

        return orig;
    }



    /**
     * Reads mDummyConnectionSettings only when called, and by then that later-declared field has
     * been initialized.
     */
    final ServerSettingsCallback mDummyServerSettingsCallback = new ServerSettingsCallback() {

        @Override
        public TopConnectionSettings requestSettings() {
            return mDummyConnectionSettings;
        }

    };
    /**
     * Fixed dummy connection values handed out while the connection is cut.
     */
    final TopConnectionSettings mDummyConnectionSettings = new TopConnectionSettings() {

        @Override public String getHost() {return "127.0.0.1";}
        @Override public int getPort() {return 1234;}
        @Override public String getUsername() {return "dummy";}
        @Override public String getPassword() {return "dummy";}
        @Override public String getAnumber() {return "dummy";}
    };


    /**
     * Non-null only between a disconnect and the reconnect that follows it.
     */
    private CountDownLatch mReconnectLatch; //XXX this is ugly
    private BackOffCalculator mRealBackoffCalculator;
    private ServerSettingsCallback mRealServerSettingsCallback;

    class DummyBackoffCaluclator implements BackOffCalculator {
        final CountDownLatch mCountDownLatch;

        public DummyBackoffCaluclator(CountDownLatch countDownLatch) {
            mCountDownLatch = countDownLatch;
        }

        @Override
        public long calc(int reconnectAttempt) {

            try {
                mCountDownLatch.await();
            } catch (InterruptedException ex) {
                LOGGER.warn(ex);
            }

            return 1; //just return some small value
        }

    }

    private final Lisa mLisa;

    private static final Logger LOGGER = Logger.getLogger(DebugKeyhandler.class);
}
