/*
 * Drives the desktop client end to end on one SWT Display. The order-1 test starts the client,
 * logs in through its login window and stores the ready instance. The later tests run in @Order
 * sequence, share that static state, and fail fast if start did not succeed. dispatchUntil pumps
 * the UI thread until a condition holds. Widgets are found by walking the control tree with
 * collect and reading label texts with texts. Shells that were open before start are remembered so
 * the client's own windows can be told apart.
 */
package se.valtatix.ida;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.standin.Pbx;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ProfileControlEvents;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.cdr.CDRListComposite;

/**
 * Ida started as its main does it (Ida.startDesktop on a launcher thread, this thread running the
 * UI), logging in through the login window as the stand-in's desktop user (extension 202). The
 * instance lives until the class is done; one Display per JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IdaStartTest {

    /**
     * Set by onApplicationReady; each later test checks it is non-null before touching the client.
     */
    private static final AtomicReference<Ida> sReady = new AtomicReference<>();
    /**
     * Shells that existed before start, skipped when looking for the login and main windows.
     */
    private static final List<Shell> sShellsBefore = new ArrayList<>();
    private static IdaPreferenceStorage sPreferences;
    /**
     * Returned by startDesktop and run by quit; stays null if the first test never reached start.
     */
    private static Runnable sShutdown;

    @Test
    @Order(1)
    void loginRefusesAWrongPasswordInTheWindowAndAcceptsTheFixtureUser() throws Exception {
        Display display = Display.getDefault();
        // No "start another instance?" prompt when an Ida runs elsewhere on this machine
        System.setProperty("toptray.devmode", "true");
        sPreferences = new IdaPreferenceStorage();
        // Cleared so the run starts from empty preferences rather than whatever an earlier run
        // left.
        sPreferences.getBackend().clear();
        // The buddy list shows the user's personal contacts
        sPreferences.setShowPersonalContacts(true);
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
        // The first two text fields in control-tree order are taken as user name and password.
        collect(login, Text.class).get(0).setText("desktop");
        Text password = collect(login, Text.class).get(1);
        password.setText("wrong");
        // The click is simulated by sending a Selection event straight to the window's default
        // button.
        login.getDefaultButton().notifyListeners(SWT.Selection, null);
        // Waits until the localized wrong-credentials message appears among the window's label
        // texts; the window stays open for the second attempt.
        dispatchUntil(display, () -> texts(login).contains(I18nString.Wrong_usernamepassword.toString()));

        password.setText("desktop1");
        login.getDefaultButton().notifyListeners(SWT.Selection, null);
        dispatchUntil(display, () -> sReady.get() != null);
        // After a successful login the window is disposed by the time the client reports ready.
        assertTrue(login.isDisposed());
    }

    @Test
    @Order(2)
    void buddyListShowsTheColleaguesOfTheStandIn() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        BuddyListComposite buddyList = null;
        for (Shell shell : display.getShells()) {
            // Any visible shell opened by the client that holds a buddy list qualifies; if several
            // do, the last one in shell order wins.
            if (!sShellsBefore.contains(shell) && shell.isVisible() && !collect(shell, BuddyListComposite.class).isEmpty()) {
                buddyList = collect(shell, BuddyListComposite.class).get(0);
            }
        }
        assertNotNull(buddyList, "main window with the buddy list is not shown");
        BuddyListComposite list = buddyList;
        // The names arrive asynchronously, so the check is retried while events are pumped.
        dispatchUntil(display, () -> texts(list).containsAll(
                List.of("Olivia Operator", "Cecilia Colleague", "Bertil Busy", "Anna Andersson")));
        assertFalse(texts(list).contains("David Desktop"), "own extension listed among colleagues");
    }

    @Test
    @Order(3)
    void openingHoursModifyOffersTheProfilesOfTheRoutedNumber() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        // Shells present now, so the window opened by the call below can be recognised as new.
        List<Shell> before = List.of(display.getShells());
        List<String> offered = new ArrayList<>();
        // The window runs its own event loop until closed, so it is read and closed from a timer.
        Runnable[] look = new Runnable[1];
        // Polls every 50 ms. The first new shell holding a combo has its first combo's items
        // copied and is then closed; otherwise the check is scheduled again. The one-element array
        // lets the lambda schedule itself, since a lambda cannot refer to itself while it is being
        // defined.
        look[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (!before.contains(shell) && !collect(shell, Combo.class).isEmpty()) {
                    offered.addAll(List.of(collect(shell, Combo.class).get(0).getItems()));
                    shell.close();
                    return;
                }
            }
            display.timerExec(50, look[0]);
        };
        display.timerExec(50, look[0]);
        // PBX numbers › Switchboard number › Opening hours › Closed › Modify... sends this
        sReady.get().getEventBus().getProxy(ProfileControlEvents.class).customizeProfile("0812345000", 1);
        dispatchUntil(display, () -> !offered.isEmpty());
        // Expects exactly two profiles, each shown as index, colon and name.
        assertEquals(List.of("0: Open", "1: Closed"), offered);
    }

    @Test
    @Order(4)
    void aCallerHangingUpBeforeTheAnswerMarksTheCallsTab() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        Label callsTab = null;
        for (Shell shell : display.getShells()) {
            for (Label label : collect(shell, Label.class)) {
                // The calls tab is the visible label whose tooltip is the localized Calls text;
                // the last match across all shells is kept.
                if (I18nString.Calls.toString().equals(label.getToolTipText()) && label.isVisible()) {
                    callsTab = label;
                }
            }
        }
        assertNotNull(callsTab, "Calls tab not shown");
        Label tab = callsTab;
        // Cecilia calls the own extension (answered after two seconds) and gives up while it rings
        Pbx.get().hangup(Pbx.get().originate("0812345203", "0812345202"));
        // The images are compared by reference, so the tab must use the very object that
        // getUnselected(1) returns.
        dispatchUntil(display, () -> tab.getImage() == ResourceHolder.CallListIcons.getUnselected(1));
    }

    @Test
    @Order(5)
    void theCallLogNamesTheColleagueWhoCalled() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        List<CDRListComposite> logs = new ArrayList<>();
        for (Shell shell : display.getShells()) {
            logs.addAll(collect(shell, CDRListComposite.class));
        }
        // Cecilia's missed call of the test before
        dispatchUntil(display, () -> texts(logs.get(0)).contains("Cecilia Colleague"));
    }

    @Test
    @Order(6)
    void sendMessageIsOfferedForAContactWithAMobile() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        List<CLabel> rows = new ArrayList<>();
        // The shells are searched again on each check until a row with that text exists.
        dispatchUntil(display, () -> {
            for (Shell shell : display.getShells()) {
                for (CLabel label : collect(shell, CLabel.class)) {
                    if ("Maja Mattsson".equals(label.getText())) {
                        rows.add(label);
                    }
                }
            }
            return !rows.isEmpty();
        });
        // Right-click on the row: it is selected, then its menu is shown
        rows.get(0).notifyListeners(SWT.MouseDown, new Event());
        // The menu hangs on the row's parent; a Show event is sent so that its show listeners run
        // before the items are read.
        Menu menu = rows.get(0).getParent().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            // The item text is the localized label followed by three dots.
            if (item.getText().equals(I18nString.Send_Message + "...")) {
                assertTrue(item.getEnabled());
                return;
            }
        }
        throw new AssertionError("no Send message item");
    }

    @Test
    @Order(7)
    void theConferencesBeingReadStayWholeWhenAPollResultArrives() throws Exception {
        Display display = Display.getDefault();
        assertNotNull(sReady.get(), "Ida did not start");
        // Waits for the first poll so there is a list to iterate.
        Conferences conferences = sReady.get().getComponent(Conferences.class);
        dispatchUntil(display, () -> !conferences.getConferences().isEmpty());
        // The buddy list reads the known conferences while the poll replaces them
        Iterator<ConferenceDTO> reading = conferences.getConferences(false).get().iterator();
        conferences.getConferences(true).get();
        // The iterator taken before the poll must still yield the first conference afterwards, so
        // the poll must not alter the list being read.
        assertEquals("Weekly sales", reading.next().getName());
    }

    @AfterAll
    static void quit() throws Exception {
        // Skipped when the first test never got as far as starting the client.
        if (sShutdown != null) {
            // Shutdown runs off the UI thread so this thread can keep dispatching events until it
            // finishes; done.get then surfaces any exception as an ExecutionException.
            CompletableFuture<Void> done = CompletableFuture.runAsync(sShutdown);
            dispatchUntil(Display.getDefault(), done::isDone);
            done.get();
            sPreferences.getBackend().clear();
        }
    }

    /**
     * Treats as the login window the first visible new shell that has a default button and at
     * least two text fields; returns null until one is shown.
     */
    private static Shell loginShell(Display display) {
        for (Shell shell : display.getShells()) {
            if (!sShellsBefore.contains(shell) && shell.isVisible() && shell.getDefaultButton() != null
                    && collect(shell, Text.class).size() >= 2) {
                return shell;
            }
        }
        return null;
    }

    /**
     * Checks the condition before each dispatch and fails after 30 seconds. It sleeps 10 ms
     * whenever no event was waiting, so an idle wait does not spin.
     */
    private static void dispatchUntil(Display display, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Depth-first walk that returns every descendant of the given type in child order; the parent
     * itself is never included, and a matching Composite is both added and searched.
     */
    public static <T extends Control> List<T> collect(Composite parent, Class<T> type) {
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
        // Label texts come first and CLabel texts after them, each in tree order; callers only
        // test membership.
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
