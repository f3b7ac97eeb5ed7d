/*
 * Declares the lisa preferences, each as a typed preference object with a key string and a default
 * value. It also builds per-column width preferences for the contacts table on demand. Other
 * components read and subscribe to these fields directly; for example, IncomingCallAlerter uses
 * alertOnCalls, soundOnIncomingCalls and alertOnCallsInterval.
 */
package se.valtatix.lisa;

import org.eclipse.swt.SWT;

import se.valtatix.lisa.contacttable.FieldLabel;
import se.valtatix.tdp.PreferenceStorage;

public class LisaPreferenceStorage extends PreferenceStorage {

    public final BooleanPreference clearSearchFieldOnTransfer = new BooleanPreference("clear_search_field_on_transfer", true);

    public final StringListPreferene contactsTableHiddenColumns = new StringListPreferene("ct_hidden_columns");
    public final StringListPreferene contactsTableColumnOrder = new StringListPreferene("ct_column_order");

    /**
     * Prefix for the per-column width keys; the column name is appended after the dot.
     */
    private final static String CT_COLUMNS_WIDTH = "ct_column_width.";

    public final StringPreference contactsTableSortColumn = new StringPreference("ct_column_sort", null);
    public final IntegerPreference contactsTableSortOrder = new IntegerPreference("ct_colum_sort_order", SWT.DOWN);
    /**
     * When true, waiting calls trigger a repeating pling; when false, only a single pling per
     * change is played.
     */
    public final BooleanPreference alertOnCalls = new BooleanPreference("alert_on_calls", true);
    public final IntegerPreference northSashOffset = new IntegerPreference("northsashoffset", 370);
    public final IntegerPreference northSouthSashOffset = new IntegerPreference("northsouthsashoffset", 380);
    public final IntegerPreference southSashOffset = new IntegerPreference("southsashoffset", 380);
    public final IntegerPreference southWestSashOffset = new IntegerPreference("southwestsashoffset", 100);
    public final IntegerPreference queueInformationSashOffset = new IntegerPreference("queueinformationsashoffset", 300);

    /**
     * Interval between repeated plings in seconds; IncomingCallAlerter multiplies it by 1000 to
     * get milliseconds.
     */
    public IntegerPreference alertOnCallsInterval = new IntegerPreference("alert_on_calls_interval", 5);
    public BooleanPreference chatEnabled = new BooleanPreference("chat_enabled", false);
    public BooleanPreference useEmailTemplates = new BooleanPreference("use_email_templates", false);
    public StringPreference mailTemplateSubject = new StringPreference("mail_template_subject", "");
    public final StringPreference mailTemplateCC = new StringPreference("mail_template_cc", "");
    public final StringPreference mailTemplateBCC = new StringPreference("mail_template_bcc", "");
    public StringPreference mailTemplateBody = new StringPreference("mail_template_body", "");
    public BooleanPreference alertOnParkedCall = new BooleanPreference("alert_on_parked_call", false);
    public BooleanPreference showGhostsFirstInSearches = new BooleanPreference("show_ghost_first_in_searches", true);
    public BooleanPreference showPersonalContacts = new BooleanPreference("show_external_personal_contacts", true);
    public BooleanPreference showSharedContacts = new BooleanPreference("show_external_shared_contacts", true);
    public BooleanPreference useScreenReader = new BooleanPreference("use-screen-reader", false);
    public BooleanPreference showNotification = new BooleanPreference("chat_notification", false);
    public BooleanPreference allowIncomingCalls = new BooleanPreference("allow_incoming_calls", true);
    /**
     * Master switch for the pling; when it is off, neither the single nor the repeating alert
     * plays.
     */
    public BooleanPreference soundOnIncomingCalls = new BooleanPreference("sound_on_incoming_calls", true);

    public LisaPreferenceStorage() {
        super(Lisa.class);
    }

    /**
     * A new preference object is built on each call from the prefix plus the column name, so a
     * column whose getName returns "phone" reads the key ct_column_width.phone, with 150 as the
     * default.
     */
    public final int getContactsTableColumnWidth(final FieldLabel column) {
        return new IntegerPreference(CT_COLUMNS_WIDTH + column.getName(), 150).get();
    }

    /**
     * Writes under the same derived key that the getter reads, so both methods must keep the same
     * prefix and default.
     */
    public final void setContactsTableColumnWidth(final FieldLabel column, final int width) {
        new IntegerPreference(CT_COLUMNS_WIDTH + column.getName(), 150).set(width);
    }
}
