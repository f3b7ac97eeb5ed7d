/*
 * Drives the WinLogin dialog from the outside and checks its Error bit flags. The first test runs
 * WinLogin.run on a pool thread with a stubbed login callback while the test thread pumps SWT
 * events, finds the new shell, fills its controls and fires the default button. The stub refuses
 * the first attempt and accepts the second, so the test sees the error appear in the open dialog,
 * then the dialog close with true and the preferences stored. The private helpers wait for UI
 * state and locate controls and label texts in the shell.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.tdp.WinLogin.ApplicationError;
import se.valtatix.tdp.WinLogin.Error;

class WinLoginTest {

    @Test
    void refusedLoginShowsItsErrorAndAcceptedLoginClosesAndStoresPreferences() throws Exception {
        Display display = Display.getDefault();
        // Preferences are built for this test class; the finally block clears what the test sets.
        PreferenceStorage prefs = new PreferenceStorage(WinLoginTest.class) {};
        List<String> attempts = Collections.synchronizedList(new ArrayList<>());
        try {
            prefs.setUsername("operator");
            prefs.setLanguage("en");
            prefs.setAutoLogin(false);
            // Shells already open are remembered so newShell can pick out the one WinLogin opens.
            List<Shell> before = List.of(display.getShells());
            // The error passed to run below, AUTH_REVOKED_ERROR, must make the dialog show the
            // revoked-authentication message as soon as it opens.
            WinLogin winLogin = new WinLogin(display, prefs, Operator.OperatorType.LISA, null);
            // Like Lisa: run on a launcher thread while this thread dispatches the UI.
            CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> winLogin.run((u, p, l) -> {
                // Each attempt is recorded as "user/password/language"; since the size is checked
                // after the add, only the first attempt is refused.
                attempts.add(u + "/" + p + "/" + l);
                return attempts.size() == 1 ? ApplicationError.LOGIN_FAILURE_AUTHENTICATION : ApplicationError.NO_ERROR;
            }, null, Error.AUTH_REVOKED_ERROR));

            // run opens the dialog from the pool thread, so this thread dispatches events until a
            // visible new shell exists.
            dispatchUntil(display, () -> newShell(display, before) != null);
            Shell shell = newShell(display, before);
            assertTrue(texts(shell).contains(ApplicationError.ERROR_HOME_AUTHENTICATION_REVOKED.getMessage()));
            Text username = find(shell, Text.class, 0);
            Text password = find(shell, Text.class, 1);
            assertEquals("operator", username.getText());

            password.setText("wrong");
            // Notifying the default button's Selection listeners starts a login as a click would,
            // without real input events.
            shell.getDefaultButton().notifyListeners(SWT.Selection, null);
            dispatchUntil(display, () -> texts(shell).contains(ApplicationError.LOGIN_FAILURE_AUTHENTICATION.getMessage()));
            // After a refused attempt the dialog stays open and run has not returned.
            assertFalse(shell.isDisposed() || result.isDone());

            password.setText("operator1");
            // Selecting index 1 of the first combo changes the language; the recorded second
            // attempt shows it as "sv".
            find(shell, Combo.class, 0).select(1);
            // find counts only check boxes among buttons, so index 0 is the first check box, here
            // the auto-login choice.
            Button autoLogin = find(shell, Button.class, 0);
            autoLogin.setSelection(true);
            shell.getDefaultButton().notifyListeners(SWT.Selection, null);
            dispatchUntil(display, result::isDone);

            assertTrue(result.get(1, TimeUnit.SECONDS));
            assertTrue(shell.isDisposed());
            // The username comes unchanged from the preferences set above; password and language
            // come from the dialog.
            assertEquals(List.of("operator/wrong/en", "operator/operator1/sv"), attempts);
            assertEquals("operator", prefs.getUsername());
            assertEquals("operator1", prefs.getPassword());
            assertEquals("sv", prefs.getLanguage());
            assertTrue(prefs.getAutoLogin());
        } finally {
            // Runs whatever the outcome, so a failed run leaves no stored username, language or
            // auto-login for later runs.
            prefs.setAutoLogin(false);
            prefs.mUsername.clear();
            prefs.mLanguage.clear();
            prefs.mAutoLogin.clear();
        }
    }

    @Test
    void setErrorsFollowTheDistinctBits() {
        assertEquals(0, Error.NONE.getBit());
        int seen = 0;
        for (Error error : Error.values()) {
            if (error != Error.NONE) {
                // Each constant other than NONE must have exactly one bit set, and the accumulated
                // seen mask proves that no two constants share one.
                assertEquals(1, Integer.bitCount(error.getBit()), error.name());
                assertEquals(0, seen & error.getBit(), error.name());
                seen |= error.getBit();
            }
        }
        int code = Error.AUTH_REVOKED_ERROR.getBit() | Error.RESTART.getBit();
        // The expected array puts RESTART before AUTH_REVOKED_ERROR, so the order getSetErrors
        // returns is part of what is checked.
        assertArrayEquals(new Error[] { Error.RESTART, Error.AUTH_REVOKED_ERROR }, WinLogin.getSetErrors(code));
        // A code of zero yields an array holding NONE rather than an empty array.
        assertArrayEquals(new Error[] { Error.NONE }, WinLogin.getSetErrors(0));
        assertFalse(Error.NONE.matches(code));
    }

    /**
     * Must run on the display's thread; it fails after 10 seconds and sleeps 10 ms whenever
     * readAndDispatch finds no pending event, to avoid busy spinning.
     */
    private static void dispatchUntil(Display display, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /** The index-th control of the type, in layout order; for Button only check boxes count. */
    private static <T extends Control> T find(Composite parent, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(parent, type, found);
        return found.get(index);
    }

    private static <T extends Control> void collect(Composite parent, Class<T> type, List<T> found) {
        for (Control child : parent.getChildren()) {
            // A matching control is added but not searched further; non-matching composites are
            // searched depth first in getChildren order, and buttons that are not check boxes are
            // skipped.
            if (type.isInstance(child) && (type != Button.class || (child.getStyle() & SWT.CHECK) != 0)) {
                found.add(type.cast(child));
            } else if (child instanceof Composite) {
                collect((Composite) child, type, found);
            }
        }
    }

    /**
     * Label texts of the whole shell, used to see which error message the dialog shows.
     */
    private static List<String> texts(Shell shell) {
        List<Label> labels = new ArrayList<>();
        collect(shell, Label.class, labels);
        List<String> texts = new ArrayList<>();
        for (Label label : labels) {
            texts.add(label.getText());
        }
        return texts;
    }

    /**
     * Returns the first visible shell not in the earlier list, or null while the dialog is not yet
     * shown.
     */
    private static Shell newShell(Display display, List<Shell> before) {
        for (Shell shell : display.getShells()) {
            if (!before.contains(shell) && shell.isVisible()) {
                return shell;
            }
        }
        return null;
    }
}
