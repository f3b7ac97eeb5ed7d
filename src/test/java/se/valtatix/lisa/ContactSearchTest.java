/*
 * Starts one Lisa client for the whole class, logged in as the fixture's operator, and checks its
 * contacts table, row menus, call tracker and contact card. Setup logs in and starts on a pool
 * thread while this thread dispatches SWT events. It waits until login has finished and the
 * directory-ready event has fired, or until 60 seconds pass. The tests share sTable and the helper
 * search, which sets the model's criteria, drains queued UI events and copies the model's rows.
 * dispatchUntil, imported from LisaTelephony, pumps events until a condition holds.
 */
package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.valtatix.lisa.LisaTelephony.dispatchUntil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.IdaStartTest;
import se.valtatix.lisa.contacttable.ContactTableModel;
import se.valtatix.lisa.contacttable.ContactsTable;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.WinLogin.ApplicationError;
import se.valtatix.tdp.gui.FlatButton;
import se.valtatix.tdp.gui.contact.ContactTabFolder;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallState;

/**
 * The contacts table of a Lisa logged in with the fixture's operator, after the directory's first
 * sync: the operator's search field, the row menu, the status and last-spoke columns and the
 * contact card.
 */
class ContactSearchTest {

    private static Display sDisplay;
    private static Lisa sLisa;
    private static ContactsTable sTable;

    @BeforeAll
    static void loginAndOpenMainWindow() throws Exception {
        sDisplay = Display.getDefault();
        sLisa = new Lisa(sDisplay, new CommandLine(new String[0]), null, null, null, null);
        // Subscribed before login starts, so the ready event cannot fire unheard.
        CountDownLatch directoryReady = new CountDownLatch(1);
        sLisa.getEventBus().subscribe(ViewableContactDirectory.OnViewableContactDirectoryReady.class,
                (ViewableContactDirectory.OnViewableContactDirectoryReady) directory -> directoryReady.countDown());

        // As LisaRunner does: login and start on another thread while this one runs the UI.
        CompletableFuture<ApplicationError> login = CompletableFuture.supplyAsync(() -> {
            ApplicationError result = sLisa.init("operator", "operator1", "en");
            if (result == ApplicationError.NO_ERROR) {
                sLisa.start();
            }
            return result;
        });
        long deadline = System.currentTimeMillis() + 60_000;
        // The loop stops at the deadline without failing; the asserts below then report which of
        // the two conditions never completed.
        while ((!login.isDone() || directoryReady.getCount() > 0) && System.currentTimeMillis() < deadline) {
            // Drains every queued event, then waits up to 10 ms on the latch so an idle loop does
            // not spin.
            while (sDisplay.readAndDispatch()) {
                // dispatch everything queued
            }
            directoryReady.await(10, TimeUnit.MILLISECONDS);
        }
        // login.get waits at most one second more and throws a TimeoutException if login is still
        // running.
        assertEquals(ApplicationError.NO_ERROR, login.get(1, TimeUnit.SECONDS));
        assertEquals(0, directoryReady.getCount(), "the contact directory never synced");
        sTable = sLisa.getComponent(MainView.class).getContactsTable();
    }

    @AfterAll
    static void shutdown() {
        if (sLisa != null) {
            sLisa.shutdown();
            sLisa.releaseComponentResources();
        }
    }

    @Test
    void findsContactsByNameWithTheNameCellHighlighted() {
        // A plain name match sets the exact highlight on the Name column and not the fuzzy one.
        List<ViewableContact> rows = search("persson");

        assertEquals(List.of("Per Persson"), names(rows));
        assertTrue(rows.get(0).getHighlight(column(I18nString.Name)));
        assertFalse(rows.get(0).getFuzzyHighlight(column(I18nString.Name)));
    }

    @Test
    void findsContactsByNumberAsTypedNationally() {
        // The fixture stores Per Persson's mobile as +46709876543.
        List<ViewableContact> rows = search("070-987 65");

        assertTrue(names(rows).contains("Per Persson"), names(rows).toString());
        ViewableContact per = rows.get(names(rows).indexOf("Per Persson"));
        assertTrue(per.getHighlight(column(I18nString.Mobile_Number)));
    }

    @Test
    void findsContactsThatSoundLikeTheSearchWithAFuzzyHighlight() {
        // A spelling with a different vowel finds the contact only through sound-alike matching,
        // so the fuzzy highlight is set instead of the exact one.
        List<ViewableContact> rows = search("Pärsson");

        assertEquals(List.of("Per Persson"), names(rows));
        assertTrue(rows.get(0).getFuzzyHighlight(column(I18nString.Name)));
        assertFalse(rows.get(0).getHighlight(column(I18nString.Name)));
    }

    @Test
    void highlightingAContactSelectsItsRowAlsoWhileASearchIsTyped() throws Exception {
        // The contact comes from one search and a different search is then applied, so
        // selectContact must select its row even though the table shows other results.
        ViewableContact karin = search("karin").get(0);
        search("Anna");

        // As F2, F8, F9 and a caller badge do
        sLisa.getComponent(MainView.class).selectContact(karin);
        // Compared by identity with the object the first search returned.
        dispatchUntil(sDisplay, () -> selected() == karin);
    }

    @Test
    void voicemailItemsAreOfferedForAColleagueWithAnEmptyMailboxAndReachIt() throws Exception {
        search("Cecilia");
        sTable.setSelection(0);
        Rectangle row = sTable.getItem(0).getBounds();
        Event rightClick = new Event();
        // display.map turns the row's table-relative corner into display coordinates, which
        // MenuDetect events carry; one pixel in keeps the point inside the row.
        Point at = sDisplay.map(sTable, null, row.x + 1, row.y + 1);
        rightClick.x = at.x;
        rightClick.y = at.y;
        sTable.notifyListeners(SWT.MenuDetect, rightClick);
        // The Voicemail entry sits in the submenu of the Call item.
        MenuItem voicemail = item(item(sTable.getMenu(), I18nString.Call_VERB).getMenu(), I18nString.Voicemail);
        assertTrue(voicemail.getEnabled());

        voicemail.notifyListeners(SWT.Selection, new Event());
        LisaExtensionTracker tracker = sLisa.getComponent(LisaExtensionTracker.class);
        // Selecting the item places an outgoing call, which the tracker exposes once it exists.
        dispatchUntil(sDisplay, () -> tracker.getOutgoingCall() != null);
        Call call = tracker.getOutgoingCall().getCall();
        // The mailbox takes the message and ends the call
        dispatchUntil(sDisplay, () -> call.inState(CallState.FINISHED));
    }

    @Test
    void lastSpokeColumnDatesTheColleaguesCallWithTheCaller() throws Exception {
        LisaExtensionTracker tracker = sLisa.getComponent(LisaExtensionTracker.class);
        // The queue named q_1 is looked up among the operator's queues; get throws if it is
        // absent.
        Queue switchboard = sLisa.getComponent(OperatorHomeTopClient.class).getQueues().stream()
                .filter(q -> q.getName().equals("q_1")).findFirst().get();
        dispatchUntil(sDisplay, () -> !switchboard.getQueueEntries().isEmpty());
        // Karin Kund's call, whom the fixture has the operator speak with yesterday
        assertNotNull(tracker.pickCall(switchboard.getQueueEntries().values().iterator().next(), true));
        ViewableContact operator = search("Olivia").get(0);
        ContactTableModel model = sTable.getModel();
        // The cell text is retried until it starts with a date shaped yyyy-mm-dd; String.valueOf
        // turns a null text into "null" rather than throwing.
        dispatchUntil(sDisplay, () -> String.valueOf(model.getText(column(I18nString.Last_Spoke_To_Caller), operator))
                .matches("\\d{4}-\\d{2}-\\d{2}.*"));
        tracker.hangupIncoming();
    }

    @Test
    void callListRowOfKarinsCallFindsHerContact() throws Exception {
        // The operator's call list as WinCDR fetches it; the fixture's incoming call is Karin Kund's
        List<LoggedCallDTO> calls = sLisa.getComponent(ApplicationApiClient.class).execute(
                new ApiClient.InternalApiRunnable<ExtensionsResource, List<LoggedCallDTO>>() {
                    @Override
                    public List<LoggedCallDTO> run(ExtensionsResource resource) {
                        return resource.getExtension(sLisa.getComponent(ContactDirectory2.class).getLoggedInExtension().getKey(),
                                new RequestConfig(RequestConfig.RequestParam.ALL)).getLoggedCalls();
                    }
                }).get(10, TimeUnit.SECONDS);
        // The first incoming entry is used; get throws if the list has none.
        LoggedCallDTO karins = calls.stream()
                .filter(call -> call.getLoggedCallType() == LoggedCallDTO.LoggedCallType.incoming).findFirst().get();

        // Resolves the logged call to a directory contact; if none is found, the call's number is
        // the failure message.
        ViewableContact contact = sLisa.getComponent(ViewableContactDirectory.class).getContact(karins);
        assertNotNull(contact, karins.getNumber());
        assertEquals("Karin Kund", contact.getDisplayName());
    }

    @Test
    void statusColumnNamesTheStateOfAColleague() throws Exception {
        List<ViewableContact> rows = search("Anna");
        ViewableContact anna = rows.get(names(rows).indexOf("Anna Andersson"));
        ContactTableModel model = sTable.getModel();
        // Column 0 is the status column; its text is compared with the localized Available state
        // until they match.
        dispatchUntil(sDisplay, () -> I18nString.EXTENSION_STATE_Available.toString()
                .equals(model.getText(sTable.getColumn(0), anna)));
    }

    @Test
    void cancellingANewContactThatHadNothingToSaveLeavesEditMode() {
        ContactTabFolder card = sLisa.getComponent(MainView.class).getContactTabFolder();
        // File › New contact...
        card.editNewContact(null);
        // Cancel is looked up before Save is pressed, so the same button's visibility can be
        // followed through both clicks.
        Button cancel = button(card, I18nString.Cancel);
        // Nothing typed, so Save has nothing to send and the card stays in edit mode
        button(card, I18nString.Save).notifyListeners(SWT.Selection, new Event());
        assertTrue(cancel.isVisible());

        cancel.notifyListeners(SWT.Selection, new Event());
        // Cancel being hidden means the card has left edit mode.
        assertFalse(cancel.isVisible());
    }

    @Test
    void aMobileWithoutSipShowsNoLinkAfterEditing() {
        RuntimeConfig config = sLisa.getComponent(RuntimeConfig.class);
        // SIP is switched off for this test only; the finally block restores it for the tests that
        // share the client.
        config.setHasSIP(false);
        try {
            ContactTabFolder card = sLisa.getComponent(MainView.class).getContactTabFolder();
            // A new contact from Per Persson's fields; without SIP his mobile's call and SMS
            // actions are both link buttons
            card.editNewContact(search("persson").get(0));
            // Cancelling leaves edit mode, so the buttons checked below are those of the displayed
            // card.
            button(card, I18nString.Cancel).notifyListeners(SWT.Selection, new Event());

            for (FlatButton action : IdaStartTest.collect(card, FlatButton.class)) {
                // Fails if any visible flat button carries the localized Show text.
                assertFalse(action.isVisible() && I18nString.Show.toString().equals(action.getText()),
                        "a link is offered for a value without a URL");
            }
        } finally {
            config.setHasSIP(true);
        }
    }

    /**
     * Returns the first button in tree order with the localized text, and throws an AssertionError
     * when none exists.
     */
    private static Button button(Composite parent, I18nString text) {
        for (Button button : IdaStartTest.collect(parent, Button.class)) {
            if (button.getText().equals(text.toString())) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * Same lookup over the direct items of one menu; submenus are not searched.
     */
    private static MenuItem item(Menu menu, I18nString text) {
        for (MenuItem item : menu.getItems()) {
            if (item.getText().equals(text.toString())) {
                return item;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    /**
     * Maps the table's selection index to its model row; -1 for no selection gives null.
     */
    private static ViewableContact selected() {
        int index = sTable.getSelectionIndex();
        return index < 0 ? null : sTable.getModel().get(index);
    }

    /** What the search field does on each key: the model searches and the table shows the rows. */
    private static List<ViewableContact> search(String criteria) {
        ContactTableModel model = sTable.getModel();
        // The rows are read from the model only after the queued events are drained, so they
        // reflect this search.
        model.setSearchCriteria(criteria);
        while (sDisplay.readAndDispatch()) {
            // the table's queued refresh
        }
        List<ViewableContact> rows = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            rows.add(model.get(i));
        }
        return rows;
    }

    private static List<String> names(List<ViewableContact> rows) {
        List<String> names = new ArrayList<>();
        for (ViewableContact row : rows) {
            names.add(row.getDisplayName());
        }
        return names;
    }

    /**
     * Finds a column by its localized header text, so the tests do not depend on column order.
     */
    private static TableColumn column(I18nString header) {
        for (TableColumn column : sTable.getColumns()) {
            if (column.getText().equals(header.toString())) {
                return column;
            }
        }
        throw new AssertionError("No column " + header);
    }
}
