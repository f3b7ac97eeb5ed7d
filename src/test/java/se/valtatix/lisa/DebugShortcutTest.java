package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.valtatix.lisa.LisaTelephony.dispatchUntil;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.standin.Pbx;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.WinLogin.ApplicationError;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.topclient.TopConnection;

/**
 * Lisa started with -Ddebug and logged in as the fixture's operator: Ctrl+D in the main window
 * (the DebugKeyhandler's TOGGLE_CONNECTION) cuts the telephony connection until it is pressed again;
 * the re-sync then lists each queue once.
 */
class DebugShortcutTest {

    static {
        // As -Ddebug does, before Lisa is loaded: the main window then adds the DebugKeyhandler
        System.setProperty("debug", "true");
    }

    @Test
    void ctrlDCutsTheTelephonyConnectionUntilPressedAgain() throws Exception {
        Display display = Display.getDefault();
        Lisa lisa = new Lisa(display, new CommandLine(new String[0]), null, null, null, null);
        try {
            // As LisaRunner does: login and start on another thread while this one runs the UI.
            CompletableFuture<ApplicationError> login = CompletableFuture.supplyAsync(() -> {
                ApplicationError result = lisa.init("operator", "operator1", "en");
                if (result == ApplicationError.NO_ERROR) {
                    lisa.start();
                }
                return result;
            });
            dispatchUntil(display, login::isDone);
            assertEquals(ApplicationError.NO_ERROR, login.get());
            TopConnection connection = lisa.getComponent(OperatorHomeTopClient.class).getTopConnection();
            ExtensionHandler extensions = lisa.getComponent(ExtensionHandler.class);
            Shell shell = lisa.getComponent(MainView.class).getShell();
            dispatchUntil(display, connection::isConnected);

            pressCtrlD(shell);
            dispatchUntil(display, () -> !connection.isConnected());
            // A colleague's call made while cut reaches Lisa only with the re-sync
            String channel = Pbx.get().originate("0812345203", "0701230000");
            long end = System.currentTimeMillis() + 2000;
            dispatchUntil(display, () -> System.currentTimeMillis() > end);
            assertFalse(connection.isConnected());
            assertEquals(0, extensions.getExtension("0812345203").getCallCount());

            pressCtrlD(shell);
            dispatchUntil(display, () -> connection.isConnected() && extensions.getExtension("0812345203").getCallCount() > 0);
            assertTrue(Pbx.get().hangup(channel));
            // The re-sync's reload lists each queue once
            int queues = lisa.getComponent(OperatorHomeTopClient.class).getQueues().size();
            long settled = System.currentTimeMillis() + 2000;
            dispatchUntil(display, () -> System.currentTimeMillis() > settled);
            assertEquals(queues, queueRows(shell));
        } finally {
            lisa.shutdown();
            lisa.releaseComponentResources();
        }
    }

    private static int queueRows(Composite parent) {
        int rows = 0;
        for (Control child : parent.getChildren()) {
            if (child instanceof TypeSafeTable
                    && ((TypeSafeTable<?, ?>) child).getModel().getClass().getSimpleName().equals("QueueListTableModel")) {
                rows += ((TypeSafeTable<?, ?>) child).getModel().size();
            } else if (child instanceof Composite) {
                rows += queueRows((Composite) child);
            }
        }
        return rows;
    }

    private static void pressCtrlD(Shell shell) {
        Event key = new Event();
        key.stateMask = SWT.CTRL;
        key.keyCode = 'd';
        shell.notifyListeners(SWT.KeyDown, key);
    }
}
