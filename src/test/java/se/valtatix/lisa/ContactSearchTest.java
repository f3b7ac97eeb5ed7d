package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.contacttable.ContactTableModel;
import se.valtatix.lisa.contacttable.ContactsTable;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.WinLogin.ApplicationError;
import se.valtatix.tdp.viewablecontact.ViewableContact;

/**
 * The operator's search field over the contacts table of a Lisa logged in with the fixture's
 * operator, after the directory's first sync.
 */
class ContactSearchTest {

    private static Display sDisplay;
    private static Lisa sLisa;
    private static ContactsTable sTable;

    @BeforeAll
    static void loginAndOpenMainWindow() throws Exception {
        sDisplay = Display.getDefault();
        sLisa = new Lisa(sDisplay, new CommandLine(new String[0]), null, null, null, null);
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
        while ((!login.isDone() || directoryReady.getCount() > 0) && System.currentTimeMillis() < deadline) {
            while (sDisplay.readAndDispatch()) {
                // dispatch everything queued
            }
            directoryReady.await(10, TimeUnit.MILLISECONDS);
        }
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
        List<ViewableContact> rows = search("Pärsson");

        assertEquals(List.of("Per Persson"), names(rows));
        assertTrue(rows.get(0).getFuzzyHighlight(column(I18nString.Name)));
        assertFalse(rows.get(0).getHighlight(column(I18nString.Name)));
    }

    @Test
    void highlightingAContactSelectsItsRowAlsoWhileASearchIsTyped() throws Exception {
        ViewableContact karin = search("karin").get(0);
        search("Anna");

        // As F2, F8, F9 and a caller badge do
        sLisa.getComponent(MainView.class).selectContact(karin);
        long deadline = System.currentTimeMillis() + 5_000;
        while (selected() != karin && System.currentTimeMillis() < deadline) {
            if (!sDisplay.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        assertSame(karin, selected());
    }

    private static ViewableContact selected() {
        int index = sTable.getSelectionIndex();
        return index < 0 ? null : ((ContactTableModel) sTable.getModel()).get(index);
    }

    /** What the search field does on each key: the model searches and the table shows the rows. */
    private static List<ViewableContact> search(String criteria) {
        ContactTableModel model = (ContactTableModel) sTable.getModel();
        model.setSearchCriteria(criteria);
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

    private static TableColumn column(I18nString header) {
        for (TableColumn column : sTable.getColumns()) {
            if (column.getText().equals(header.toString())) {
                return column;
            }
        }
        throw new AssertionError("No column " + header);
    }
}
