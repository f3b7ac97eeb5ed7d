package se.valtatix.ida;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;

/**
 * Ida started as its main does it (Ida.startDesktop on a launcher thread, this thread running the
 * UI), logging in through the login window as the stand-in's desktop user (extension 202). The
 * instance lives until the class is done; one Display per JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IdaStartTest {

    private static final AtomicReference<Ida> sReady = new AtomicReference<>();
    private static final List<Shell> sShellsBefore = new ArrayList<>();
    private static IdaPreferenceStorage sPreferences;
    private static Runnable sShutdown;

    @Test
    @Order(1)
    void loginRefusesAWrongPasswordInTheWindowAndAcceptsTheFixtureUser() throws Exception {
        Display display = Display.getDefault();
        // No "start another instance?" prompt when an Ida runs elsewhere on this machine
        System.setProperty("toptray.devmode", "true");
        sPreferences = new IdaPreferenceStorage();
        sPreferences.getBackend().clear();
        sShellsBefore.addAll(List.of(display.getShells()));
        sShutdown = Ida.startDesktop(null, display, sPreferences, new Ida.ApplicationStateCallback() {
            @Override
            public void onApplicationReady(Ida instance) {
                sReady.set(instance);
            }

            @Override
            public void onApplicationShutdown() {
            }
        });

        dispatchUntil(display, () -> loginShell(display) != null);
        Shell login = loginShell(display);
        collect(login, Text.class).get(0).setText("desktop");
        Text password = collect(login, Text.class).get(1);
        password.setText("wrong");
        login.getDefaultButton().notifyListeners(SWT.Selection, null);
        dispatchUntil(display, () -> texts(login).contains(I18nString.Wrong_usernamepassword.toString()));

        password.setText("desktop1");
        login.getDefaultButton().notifyListeners(SWT.Selection, null);
        dispatchUntil(display, () -> sReady.get() != null);
        assertTrue(login.isDisposed());
    }

    @Test
    @Order(2)
    void buddyListShowsTheColleaguesOfTheStandIn() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        BuddyListComposite buddyList = null;
        for (Shell shell : display.getShells()) {
            if (!sShellsBefore.contains(shell) && shell.isVisible() && !collect(shell, BuddyListComposite.class).isEmpty()) {
                buddyList = collect(shell, BuddyListComposite.class).get(0);
            }
        }
        assertNotNull(buddyList, "main window with the buddy list is not shown");
        BuddyListComposite list = buddyList;
        dispatchUntil(display, () -> texts(list).containsAll(
                List.of("Olivia Operator", "Cecilia Colleague", "Bertil Busy", "Anna Andersson")));
        assertFalse(texts(list).contains("David Desktop"), "own extension listed among colleagues");
    }

    @AfterAll
    static void quit() throws Exception {
        if (sShutdown != null) {
            CompletableFuture<Void> done = CompletableFuture.runAsync(sShutdown);
            dispatchUntil(Display.getDefault(), done::isDone);
            done.get();
            sPreferences.getBackend().clear();
        }
    }

    private static Shell loginShell(Display display) {
        for (Shell shell : display.getShells()) {
            if (!sShellsBefore.contains(shell) && shell.isVisible() && shell.getDefaultButton() != null
                    && collect(shell, Text.class).size() >= 2) {
                return shell;
            }
        }
        return null;
    }

    private static void dispatchUntil(Display display, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    private static <T extends Control> List<T> collect(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(collect((Composite) child, type));
            }
        }
        return found;
    }

    /** Texts of the labels; buddy list rows name the colleague in a CLabel. */
    private static List<String> texts(Composite parent) {
        List<String> texts = new ArrayList<>();
        for (Label label : collect(parent, Label.class)) {
            texts.add(label.getText());
        }
        for (CLabel label : collect(parent, CLabel.class)) {
            texts.add(label.getText());
        }
        return texts;
    }
}
