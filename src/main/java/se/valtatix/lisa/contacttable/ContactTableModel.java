/*
 * Drives a contact table: it builds the columns from saved preferences and contact fields, answers
 * each cell's text, image, font and colour, and keeps the row list current. Column building runs
 * through createColumns, checkAndAddColumn and addColumn, which apply the hidden-column rules and
 * re-derive the visible order from preferences every time a column is added. Rows are rebuilt
 * through setSearchCriteria, which reads getAllContacts (customer selection plus the personal and
 * shared contact filter) and then applies the search. Directory, customer-selection, preference
 * and call-log events all end in that same path, reusing the stored mSearchCriteria.
 */
package se.valtatix.lisa.contacttable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.CustomContactField;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.LastSpoke;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.OpeningHours;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.gui.table.AbstractTableModel;
import se.valtatix.lisa.gui.table.CellRenderer;
import se.valtatix.lisa.gui.table.StringSorter;
import se.valtatix.lisa.gui.table.TableDecorator;
import se.valtatix.lisa.mainview.CompanyListComposite;
import se.valtatix.lisa.viewablecontact.ViewableContactAggregate;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.lisa.viewablecontact.ViewableContactExtension;
import se.valtatix.lisa.viewablecontact.ViewableContactQueue;
import se.valtatix.lisa.viewablecontact.ViewableContactRefer;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Utils;

/**
 * Serves as both the row model and the cell decorator for the same table;
 * releaseApplicationResources unsubscribes only the two profile-update callbacks.
 */
public class ContactTableModel extends AbstractTableModel<ViewableContact> implements TableDecorator<ViewableContact>, Application.ApplicationComponent {
	
	/**
	 * Order matters here: the reorder listener must exist before createColumns runs, and
	 * mInitialized stays false until the end. As a result, checkAndAddColumn does not attach the
	 * listener during construction, and the loop below attaches it exactly once to every column.
	 */
	public ContactTableModel(final Lisa lisa, ContactsTable table, ViewableContactDirectory directory) {
		super(table);
		mTable = table;
		mLisa = lisa;
		mDirectory = directory;
		
		// Opening hours are optional; when they reload, only a repaint is needed, posted through
		// UI.asyncExec.
		OpeningHours openingHours = lisa.findComponent (OpeningHours.class);
		if (openingHours != null) {
			openingHours.addListener (new OpeningHours.OpeningHoursListener () {
				public void onOpeningHoursReloaded() {
					UI.asyncExec (new UI.UIRunnable (mTable) {
						public void run() {
							mTable.redraw();
						}
					});
				}
			});
		}
		
		// Kept in a field so the same instance can be passed to unsubscribe in
		// releaseApplicationResources.
		mQueueProfileUpdatedCallBack = new ViewableContactQueue.QueueProfileUpdatedCallBack(){
			@Override
			public void onQueueProfileUpdated() {
				UI.asyncExec (new UI.UIRunnable (mTable) {
					public void run () {
						mTable.redraw();
					}
				});
			}
		};
		
		mLisa.getEventBus ().subscribe(ViewableContactQueue.QueueProfileUpdatedCallBack.class, mQueueProfileUpdatedCallBack);

		mReferProfileUpdatedCallback = new ViewableContactRefer.ReferProfileUpdatedCallback () {
			@Override
			public void onReferProfileUpdated () {
				UI.asyncExec (new UI.UIRunnable (mTable) {
					public void run () {
						mTable.redraw ();
					}
				});
			}
		};

		mLisa.getEventBus ().subscribe(ViewableContactRefer.ReferProfileUpdatedCallback.class, mReferProfileUpdatedCallback);

		final LisaPreferenceStorage preferenceStorage = lisa.getComponent(LisaPreferenceStorage.class);
		
		// Re-applying the current criteria rebuilds the rows through getAllContacts, so the new
		// personal or shared setting takes effect at once.
		PreferenceStorage.PreferenceListener<Boolean> externalContactPrefsChangedListener = new PreferenceStorage.PreferenceListener<Boolean>() {
			@Override
			public void onPreferenceChanged (Boolean newValue) {
				setSearchCriteria(mSearchCriteria);
			}
		};
		
		preferenceStorage.showPersonalContacts.subscribe(externalContactPrefsChangedListener);
		preferenceStorage.showSharedContacts.subscribe(externalContactPrefsChangedListener);
		
		mReorderListener = new ReorderListener(preferenceStorage, mTable);
		Display d = mTable.getDisplay();
		// Exact, fuzzy and Levenshtein matches all share one system colour. mNoMatchColor is null,
		// so getColor returns null for non-matching cells while a search is active.
		mHighlightColor = d.getSystemColor (SWT.COLOR_BLUE); 
		mFuzzyColor = mHighlightColor;
		mLevenshteinColor = mHighlightColor;
		mNoMatchColor = null;
		mBoldFont = ResourceHolder.Fonts.STANDARD_BOLD.getFont();
		mMissedColor = d.getSystemColor(SWT.COLOR_RED);
		mSearch = new Search();
		
		// Columns must exist before the reorder listener is attached to them and before init is
		// called.
		createColumns();

		for (TableColumn tc : mTable.getColumns()) {
			tc.addControlListener(mReorderListener);
		}
		
		mReorderListener.init();
		
		lisa.getEventBus ().subscribe(CompanyListComposite.OnCustomerSelectionChanged.class, mOnCustomerSelectionChanged);
		lisa.getEventBus ().subscribe(ViewableContactDirectory.OnDirectoryRefreshed.class, mOnDirectoryRefreshed);
		lisa.getEventBus ().subscribe(ViewableContactDirectory.OnViewableContactDirectoryReady.class, mOnViewableContactDirectoryReady);
		lisa.getEventBus ().subscribe(LastSpoke.OnCallLogUpdated.class, mOnCallLogUpdated);
		mInitialized = true;
		
		mCallLog = lisa.getComponent(LastSpoke.class);
	}
	
	
	
	/**
	 * The listener is detached first, while the columns still exist. The status icon column is
	 * disposed separately and nulled so that sortColumns and getText never see a disposed
	 * instance. Clearing mAllFields lets checkAndAddColumn rebuild it from scratch.
	 */
	void resetColumns() {
		// Detach the reorder listener before the columns are disposed.
		for (TableColumn column : mTable.getColumns()) {
			column.removeControlListener (mReorderListener);
		}
		
		if (mStatusIconColumn != null) {
			mStatusIconColumn.dispose();
			mStatusIconColumn = null;
		}
		
		for (TableColumn column : mTable.getColumns()) {
			column.dispose();
		}
		
		mAllFields.clear();
	}
	
	/**
	 * Rebuilds every column with redraw turned off. The candidate list is, in order: the fixed
	 * profile, note and name labels, then the last-spoke column (only if the runtime feature is
	 * on), then every common field, then custom template fields whose label does not start with
	 * "_". Columns named in the saved order are created first, the rest after. For example, a
	 * saved order of EMAIL then _displayname creates those two first, then profile, note and the
	 * remaining fields.
	 */
	void createColumns() {
		final LisaPreferenceStorage preferenceStorage = mLisa.getComponent (LisaPreferenceStorage.class);
		mTable.setRedraw(false);
		resetColumns();
		
		mHiddenColumns = preferenceStorage.contactsTableHiddenColumns.get();
		
		List<String> columnOrder = preferenceStorage.contactsTableColumnOrder.get();
		
		
		// An internal name and an empty title; the column has a fixed 30-pixel width and cannot be
		// resized or moved.
		mStatusIconColumn = new ContactColumn(mLisa, mTable, SWT.CENTER, new FieldLabel("_status_icon", ""));
		mStatusIconColumn.setResizable(false);
		mStatusIconColumn.setMoveable (false);
		mStatusIconColumn.setWidth (STATUS_WIDTH);

		List<FieldLabel> allFieldLabels = new ArrayList<FieldLabel>();
		
		allFieldLabels.add (new FieldLabel (COLUMN_PROFILE, I18nString.Active_Profile.toString()));
		allFieldLabels.add (new FieldLabel (COLUMN_OPERATORNOTE, I18nString.Operator_Note.toString()));
		allFieldLabels.add (new FieldLabel (COLUMN_DISPLAYNAME, I18nString.Name.toString()));
		
		if (mLisa.getRuntimeConfig().hasLastSpokeFeature.get()) {
			allFieldLabels.add (new FieldLabel (COLUMN_LAST_SPOKE_TO_CALLER, I18nString.Last_Spoke_To_Caller.toString()));
		}
		
		for (CommonFieldsLabels cfl : CommonFieldsLabels.values()) {
			// Each enum constant name must match a Contact.CommonFields constant, or valueOf
			// throws IllegalArgumentException. The column name is that field's string form, and
			// the title is the enum's label.
			allFieldLabels.add(new FieldLabel(Contact.CommonFields.valueOf(cfl.name()).toString(), cfl.toString()));
		}
		
		// If the template cannot be fetched, the error is logged and the table is built without
		// custom field columns.
		try { 
			for (CustomContactField ccf : mLisa.getComponent(OperatorHomeTopClient.class).getHomeUser().getContactTemplate(true).getCustomFields()) {
				if (!ccf.getLabel().startsWith ("_")) {
					allFieldLabels.add (new FieldLabel(ccf.getLabel(), ccf.getLabel()));
				}
			}
		} catch (HomeClient.HomeClientAuthenticationException ex) {
			LOGGER.error("When getting contact template", ex);
		} catch (HomeClient.HomeClientException ex) {
			LOGGER.error("When getting contact template", ex);
		}
		
		
		// Removing from allFieldLabels inside the for-each is followed immediately by break, so
		// the iterator is never advanced after the change. A name repeated in the saved order
		// finds nothing the second time.
		for (String column : columnOrder) {
			for (FieldLabel fl : allFieldLabels) {
				if (column.equals (fl.name)) {
					checkAndAddColumn(fl);
					allFieldLabels.remove(fl);
					break;
				}
			}
		}
		
		for (FieldLabel fl : allFieldLabels) {
			checkAndAddColumn(fl);
		}

		mTable.setRedraw(true);
	}

	/**
	 * Bold only for exact highlights; null otherwise.
	 */
	@Override
	public Font getFont (TableColumn tc, ViewableContact t) {
		ContactColumn column = (ContactColumn)tc;
		return t.getHighlight(column) ? mBoldFont : null;
	}
	
	/**
	 * The first matching rule wins: exact highlight, then fuzzy, then Levenshtein, then any
	 * non-empty search text (which yields mNoMatchColor). Only with no search text can the
	 * last-spoke cell of an extension contact turn red, when its latest call record is MISSED.
	 */
	@Override
	public Color getColor (TableColumn tc, ViewableContact t) {
		ContactColumn column = (ContactColumn)tc;
		
		Color result = null;
		
		if (t.getHighlight(column)) {
			result = mHighlightColor;
		} else if (t.getFuzzyHighlight(column)) {
			result = mFuzzyColor;
		} else if (t.getLevenshteinHighlight(column)) {
			result = mLevenshteinColor;
		} else if (mSearchCriteria != null && mSearchCriteria.length() > 0) {
			result = mNoMatchColor;
		} else if (t.getExtension() != null && ((ContactColumn)tc).getFieldLabel().getName().equals (COLUMN_LAST_SPOKE_TO_CALLER)) {
			CDR cdr = getCDR(t);
			if (cdr != null && cdr.getDirection() == CDR.Direction.MISSED) {
				result = mMissedColor;
			}
		}
		
		
		return result;
	}
	
	/**
	 * A ready directory triggers a reload that also notifies selection listeners.
	 */
	private final ViewableContactDirectory.OnViewableContactDirectoryReady mOnViewableContactDirectoryReady = new ViewableContactDirectory.OnViewableContactDirectoryReady() {
		public void onViewableContactDirectoryReady(ViewableContactDirectory directory) {
			reload (true);
		}
	};
	
	/**
	 * A single selection is kept by row index only. Redraw is turned off, the rows are reloaded,
	 * and a later UI task reselects that index if it is still within the item count, then turns
	 * redraw back on. Redraw is disabled only when exactly one row is selected, which matches the
	 * only case that re-enables it.
	 */
	private final ViewableContactDirectory.OnDirectoryRefreshed mOnDirectoryRefreshed = new ViewableContactDirectory.OnDirectoryRefreshed() {
		public void onDirectoryRefreshed() {
			UI.syncExec (new UI.UIRunnable (mTable) {
				public void run() {
					int selected = -1;
					if (mTable.getSelectionCount() == 1) {
						selected = mTable.getSelectionIndex();
						// Turn off redraw until the selection has been restored
						mTable.setRedraw(false);
					}
					
					reload (false);
					
					final int _selected = selected;
					
					if (selected != -1) {
						UI.asyncExec(new UI.UIRunnable(mTable) {
							@Override
							public void run() {
								if (_selected < mTable.getItemCount()) {
									mTable.setSelection(_selected);
								}
								mTable.setRedraw(true);
							}
						});
					}	
				}
			});
		}
	};
	
	/**
	 * Permanently hidden names are left out of mAllFields entirely. User-hidden names are recorded
	 * there but get no column. Each new column gets a string sorter that reads its text from this
	 * decorator.
	 */
	private ContactColumn checkAndAddColumn(FieldLabel fl) {
		ContactColumn column = null;
		
		if (ALWAYS_HIDDEN_COLUMNS.contains (fl.name)) {
			LOGGER.debug ("Not showing column " + fl.name + " since it's permanently hidden");
		} else if (mHiddenColumns.contains(fl.name)) {
			LOGGER.debug ("Not showing column " + fl.name + " since it's user-hidden");
			mAllFields.add(fl);
		} else {
			mAllFields.add(fl);
			column = addColumn(fl);
		}
		
		if (column != null) {
			column.setSorter(new StringSorter<ViewableContact>(column, this));
			// Before construction finishes, the constructor attaches the reorder listener itself.
			if (mInitialized) {
				column.addControlListener(mReorderListener);
			}
		}
		
		return column;
	}

	/**
	 * For the status column, the first block picks a type label in this order: queue, extension,
	 * call group, contact. For extensions it uses the extension state, read from the live contact
	 * when the row is an aggregate. For other columns, the chain below picks text by column name.
	 */
	@Override
	public String getText (TableColumn tc, ViewableContact contact) {
		String text = null;
		ContactColumn column = (ContactColumn)tc;
		
		if (column == mStatusIconColumn) {
			if (contact.getQueue() != null) {
				text = I18nString.Queue.toString();
			} else if (contact.getExtension() != null) {
				text = I18nString.Extension.toString();
				
				ViewableContactExtension.ExtensionState state = ViewableContactExtension.ExtensionState.UNKNOWN;
				
				if (contact instanceof ViewableContactAggregate) {
					ViewableContact liveContact = ((ViewableContactAggregate)contact).getViewableContactLive();
					if (liveContact instanceof ViewableContactExtension) {
						state = ((ViewableContactExtension)liveContact).getState();
					}
				} else if (contact instanceof ViewableContactExtension) {
					state = ((ViewableContactExtension)contact).getState();
				}

				if (state == ViewableContactExtension.ExtensionState.AVAILABLE) {
					text = I18nString.EXTENSION_STATE_Available.toString();
				} else if (state == ViewableContactExtension.ExtensionState.BUSY) {
					text = I18nString.EXTENSION_STATE_Busy.toString();
				} else if (state == ViewableContactExtension.ExtensionState.RINGING) {
					text = I18nString.EXTENTION_STATE_Ringing.toString();
				} else if (state == ViewableContactExtension.ExtensionState.UNAVAILABLE) {
					text = I18nString.EXTENSION_STATE_Unavailble.toString();
				} else if (state == ViewableContactExtension.ExtensionState.UNKNOWN) {
					text = I18nString.EXTENSION_STATE_Unknown.toString();
				}
			} else if (contact.getCallgroup() != null) {
				text = I18nString.Call_Group.toString();
			} else if (contact.getContact() != null) {
				text = I18nString.Contact.toString();
			}
		} else if (column.getFieldLabel().name.equals (COLUMN_PROFILE)) {
			// The literal string "null" is treated the same as a missing profile and shown as
			// empty.
			if (contact.getCurrentProfileStatus() != null && !"null".equals (contact.getCurrentProfileStatus())) {
				text = contact.getCurrentProfileStatus();
			} else {
				text = "";
			}
		} else if (column.getFieldLabel().getName().equals (COLUMN_OPERATORNOTE)) {
			text = contact.getCurrentOperatorMessage();
		} else if (column.getFieldLabel().getName().equals (COLUMN_DISPLAYNAME)) {
			// First and last names are joined with a space, so "A" and "B" give "A B"; if one is
			// missing, the other is used alone. Queue rows always show the queue description
			// instead.
			String first = contact.getValueForColumn(Contact.CommonFields.FIRSTNAME, null);
			String last = contact.getValueForColumn(Contact.CommonFields.LASTNAME, null);
			if (first != null && last != null) {
				text = first + " " + last;
			} else if (first != null) {
				text = first;
			} else if (last != null) {
				text = last;
			}
			if (contact.getQueue()!=null) {
				text = contact.getQueue().getDescription();
			}
		} else if (column.getFieldLabel().getName().equals (COLUMN_LAST_SPOKE_TO_CALLER))  {
			// Shown only for extension rows while there is an incoming call with a matching
			// record.
			if (contact.getExtension() != null) {
				CDR cdr = getCDR(contact);
				if (cdr != null) {
					text = dateformat.format(cdr.getDateTime());
				}
			}
		} else {
			text = contact.getValueForColumn(column.getFieldLabel().getName(), null);
			// A main-number value that ContactDirectory2 reports as a flow-free number is blanked.
			boolean isFlowFreeNumber = column.getFieldLabel().getName().equals (Contact.CommonFields.ANUMBER.toString()) &&
					ContactDirectory2.isFlowFreeNumber(text);
			if (isFlowFreeNumber) {
				text = null;
			}
		}
		
		return text;
	}
	
	/**
	 * A single formatter shared by every getText call; SimpleDateFormat keeps internal state, so
	 * calls must stay on one thread.
	 */
	private SimpleDateFormat dateformat = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
	
	final static String CDR_DATA = "cdr-data";
	
	/**
	 * Only the status column has an image; other cells return null.
	 */
	@Override
	public Image getImage (TableColumn column, ViewableContact contact) {
		Image image = null;
		
		if (column == mStatusIconColumn) {
			image = contact.getImage(ResourceHolder.ImageSizes.TINY);
		}
		
		return image;
	}
	
	/**
	 * Looks up the current incoming call's caller in the call log, a map from number to call
	 * record. It checks the contact's main, mobile and first alternative numbers and keeps the
	 * latest record: a mobile call at 10:00 beats a main-number call at 09:00. It returns null
	 * when there is no incoming call, no log, or no match.
	 */
	private CDR getCDR (ViewableContact contact) {
		final CallData callData = mLisa.getComponent (LisaExtensionTracker.class).getIncomingCall();
		CDR result = null;
		if (callData != null) {
			final Map<String, CDR> map = mCallLog.getCallLog (callData.getCall().getCallerId());
			if (map != null) {
				final String anumber = contact.getValueForColumn (Contact.CommonFields.ANUMBER, null);
				final String mobile = contact.getValueForColumn (Contact.CommonFields.MOBILE, null);
				final String alt1 = contact.getValueForColumn (Contact.CommonFields.ALTTELEPHONE1, null);
				for (String number : new String[]{anumber, mobile, alt1}) {
					if (number != null) {
						CDR cdr = map.get (number);
						if (cdr != null && (result == null || cdr.getDateTime().after(result.getDateTime())))  {
							result = cdr;
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * One block-status listener is attached per extension contact, the first time its row data is
	 * set. The map stops a second listener being added when the row is filled again.
	 */
	@Override
	public void onSetData(TableItem item, ViewableContact contact) {
		if (contact.getExtension() != null && mBlfStatusListeners.get (contact) == null) {
			BlfStatusListener blf = new BlfStatusListener (contact, mTable);
			contact.getExtensionTracker().addListener(blf);
			mBlfStatusListeners.put (contact, blf);
		}
	}
	
	/**
	 * Adds the column and, on request, asks the table to show it.
	 */
	void addColumn (FieldLabel fieldLabel, boolean showColumn) {
		addColumn (fieldLabel);
		if (showColumn) {
			mTable.showColumn(fieldLabel);
		}
	}


	/**
	 * Constructing the SWT column appends it to the table. Its width comes from preferences, then
	 * the whole display order is recomputed and column listeners are notified.
	 */
	private ContactColumn addColumn(FieldLabel fieldLabel) {
		final ContactColumn tc = new ContactColumn(mLisa, mTable, SWT.LEFT, fieldLabel);
		
		tc.setMoveable(true);
		
		LisaPreferenceStorage preferenceStorage = mLisa.getComponent(LisaPreferenceStorage.class);
		tc.setWidth(preferenceStorage.getContactsTableColumnWidth(fieldLabel));
		
		mTable.setColumnOrder(getMapping(sortColumns()));
		nofityColumnsListeners();
		return tc;

	}
	
	/**
	 * LinkedHashSet keeps insertion order and drops repeats. The result is the status column
	 * first, then columns in saved preference order, then every remaining column in creation
	 * order. Example: with saved order [EMAIL] and columns created as status, name, EMAIL, the
	 * result is status, EMAIL, name.
	 */
	private LinkedHashSet<TableColumn> sortColumns() {
		LisaPreferenceStorage prefs = mLisa.getComponent (LisaPreferenceStorage.class);
		LinkedHashSet<TableColumn> result = new LinkedHashSet<TableColumn>();
		
		result.add(mStatusIconColumn);
		
		for (String field : prefs.contactsTableColumnOrder.get()) {
			for (ContactColumn column : getContactColumns()) {
				if (column.getFieldLabel().name.equals(field)) {
					result.add(column);
				}
			}
		}
		
		for (TableColumn column : mTable.getColumns()) {
			result.add (column);
		}
		
		return result;
	}
	
	/**
	 * Returns the creation index, or -1 if the column is not in the table.
	 */
	private int getColumnIndex(TableColumn column) {
		TableColumn[] columns = mTable.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (column == columns[i]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Turns the ordered set into creation indexes for setColumnOrder. SWT requires a full
	 * permutation, which holds because sortColumns appends every table column.
	 */
	private int[] getMapping(LinkedHashSet<TableColumn> columns) {
		int i = 0;
		int[] mapped = new int[columns.size()];
		for (TableColumn column : columns) {
			mapped[i++] = getColumnIndex(column);
		}
		return mapped;
	}
	
	/**
	 * Only the status column is custom-drawn.
	 */
	@Override
	public CellRenderer getCellRenderer(TableColumn tc, ViewableContact t) {
		return tc == mStatusIconColumn? mCellRenderer : null;
	}
	
	/**
	 * Draw the status icon column 
	 */
	CellRenderer<ViewableContact> mCellRenderer = new CellRenderer<ViewableContact>() {
		@Override
		public void renderCell(TableColumn tc, ViewableContact contact, Event event) {
			Image image = contact.getImage(ResourceHolder.ImageSizes.TINY);
			int imageWidth = image != null ? image.getBounds().width : 0;
			int xOffset = event.x + (tc.getWidth() - imageWidth) / 2;
			if (image != null) {
				event.gc.drawImage(image, xOffset, event.y);
			}
		}
	};

	/**
	 * On Windows every column is rebuilt from preferences; elsewhere, only the columns with a
	 * matching name are disposed.
	 */
	void removeColumn(FieldLabel fieldLabel) {

		if (OSDetect.isWindows()) {
			createColumns();
		} else {
			for (ContactColumn column : getContactColumns()) {
				if (column.getFieldLabel().name.equals(fieldLabel.name)) {
					column.dispose();
				}
			}
		}
	}



	/**
	 * Runs on the UI thread and waits. It loads the chosen customers' contacts, then re-applies
	 * the current search over them.
	 */
	CompanyListComposite.OnCustomerSelectionChanged mOnCustomerSelectionChanged = new CompanyListComposite.OnCustomerSelectionChanged () {
		@Override
		public void onCustomerSelectionChanged (final int[] customerids) {
			UI.syncExec(new UI.UIRunnable() {
				@Override
				public void run() {
					loadCustomerContacts (customerids, false);
					setSearchCriteria (mSearchCriteria);
				}
			});
		}
	};

	/**
	 * The stored selection also narrows every later getAllContacts call; null means no customer
	 * filter.
	 */
	private void loadCustomerContacts(final int[] customerids, boolean notifySelectionListeners) {
		mCurrentCustomerSelection = customerids;
		setContacts(getAllContacts(), notifySelectionListeners);
	}

	/**
	 * Concatenates each selected customer's contacts in selection order; an empty array gives an
	 * empty list. Personal and shared contacts are filtered last.
	 */
	private List<ViewableContact> getAllContacts() {
		List<ViewableContact> result;
		if (mCurrentCustomerSelection == null) {
			result = mDirectory.getAllContacts();
		} else {
			result = new ArrayList<ViewableContact>();
			for (int customer : mCurrentCustomerSelection) {
				result.addAll(mDirectory.getContactsForCustomerId(customer));
			}
		}
		
		return filterExtenalContacts (result);
	}

	/**
	 * Whichever list is set first, the final setSearchCriteria replaces it with the filtered and
	 * searched list built from getAllContacts.
	 */
	private void reload (final boolean notifySelectionListeners) {
		UI.syncExec (new UI.UIRunnable(mTable) {
			public void run () {
				if (mMultiTenantMode && mCurrentCustomerSelection != null) {
					if (mCurrentCustomerSelection != null) {
						loadCustomerContacts(mCurrentCustomerSelection, notifySelectionListeners);
					}
				} else {
					List<ViewableContact> allContacts = mDirectory.getAllContacts();
					setContacts(allContacts, notifySelectionListeners);
				}
				setSearchCriteria(mSearchCriteria);
			}
		});
	}
	
	/**
	 * Rows that are not ViewableContactContact always pass. Contact rows with no contact are
	 * dropped. Personal and shared contacts pass according to their preferences, and any other
	 * type passes.
	 */
	private List<ViewableContact> filterExtenalContacts(List<ViewableContact> contacts) {
		List<ViewableContact> result = new ArrayList<ViewableContact>();
		LisaPreferenceStorage prefs = mLisa.getComponent(LisaPreferenceStorage.class);
	
		for (ViewableContact contact : contacts) {
			if (contact instanceof ViewableContactContact) {
				if (contact.getContact() != null) {
					Contact.ContactType type = contact.getContact().getType();
					
					final boolean include;
					
					if (type == Contact.ContactType.PERSONAL) {
						include = prefs.showPersonalContacts.get();
					} else if (type == Contact.ContactType.SHARED) {
						include = prefs.showSharedContacts.get();
					} else {
						include = true;
					}
					
					if (include) {
						result.add (contact);
					}
				}
			} else {
				result.add (contact);
			}
		}
		
		return result;
	}
	
	/**
	 * Highlights are cleared on every directory contact, not just the visible ones, because search
	 * marks highlights on the contacts themselves. Null or empty criteria show all filtered
	 * contacts. Numeric criteria such as "12345" can add an unknown "ghost" contact at the top or
	 * bottom, depending on preferences. The criteria are stored before the rows are replaced.
	 */
	public void setSearchCriteria(String searchCriteria) {
		for (ViewableContact contact : mDirectory.getAllContacts()) {
			contact.clearHighlights();
		}
		
		final List<ViewableContact> matches;
		
		if (searchCriteria == null || searchCriteria.equals("")) {
			matches = getAllContacts();
		} else {
			matches = mSearch.search(this, mTable.getColumnsOrdered(), getAllContacts(), searchCriteria);
			sort();
			
			if (Utils.isNumeric(searchCriteria) && mLisa.getRuntimeConfig().showGhostInSearches.get()) {
				ViewableContact ghost = new ViewableContactUnknown(searchCriteria, null, ResourceHolder.Images.UNKNOWN_GRAY_HUGE);
				
				if (mLisa.getComponent(LisaPreferenceStorage.class).showGhostsFirstInSearches.get()) {
					matches.add(0, ghost);
				} else {
					matches.add(ghost);
				}
			}
		}
		
		mSearchCriteria = searchCriteria;
		setContacts(matches, false);
		
	}

	/**
	 * When the table is sorted by the last-spoke column, the search is re-applied so the order
	 * reflects the new log. Otherwise Table.clearAll drops cached item contents, so rows are
	 * filled again with fresh text and colours.
	 */
	private LastSpoke.OnCallLogUpdated mOnCallLogUpdated = new LastSpoke.OnCallLogUpdated() {
		@Override
		public void onCallLogUpdated() {
			UI.asyncExec(new UI.UIRunnable(mTable) {
				public void run() {
					ContactColumn sortColumn = (ContactColumn) mTable.getSortColumn();
					if (sortColumn != null && COLUMN_LAST_SPOKE_TO_CALLER.equals(sortColumn.getFieldLabel().getName())) {
				    	resetSort();
					} else {
						mTable.clearAll();
					}
				}
			});
		}
	};

	/**
	 * The last applied search text; null or empty means no search. Every reload path re-applies
	 * it.
	 */
	private String mSearchCriteria;
	
	public void updateSearch() {
		setSearchCriteria(mSearchCriteria);
	}
	
	public void resetSort() {
		setSearchCriteria(mSearchCriteria);
	}

	/**
	 * Shows all filtered contacts without clearing mSearchCriteria, so the next reload, preference
	 * change or customer change re-applies the old search.
	 */
	public void resetSearch() {
		final List<ViewableContact> allContacts = getAllContacts();
		for (ViewableContact contact : allContacts) {
			contact.clearHighlights();
		}
		setContacts(allContacts, false);
	}
	
	public void setMultiTenantMode(boolean multiTenantMode) {
		mMultiTenantMode = multiTenantMode;
	}

	/**
	 * Replaces the model rows wholesale.
	 */
	private void setContacts(List<ViewableContact> allContacts, boolean notifySelectionListeners) {
		clear();
		addAll (allContacts);
	}
	
	public TableColumn getStatusIconColumn() {
		return mStatusIconColumn;
	}

	/**
	 * Returns the last column named COLUMN_PROFILE, or null when that column is hidden or absent.
	 */
	public TableColumn getProfileColumn() {
		TableColumn result = null;
		
		for (TableColumn column : mTable.getColumns()) {
			if (((ContactColumn)column).getFieldLabel().name.equals (COLUMN_PROFILE)) {
				result = column;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Constant names must equal Contact.CommonFields names, because createColumns resolves them
	 * with valueOf. ID keeps a fixed untranslated label, and the alternative phone labels append "
	 * (2)" and " (3)" to the translated phone label.
	 */
	public enum CommonFieldsLabels {
		ID ("ID"),
		FIRSTNAME (I18nString.First_Name),
		LASTNAME (I18nString.Last_Name),
		ANUMBER (I18nString.Phone_Number),
		ALTTELEPHONE1 (I18nString.Phone_Number + " (2)"),
		ALTTELEPHONE2 (I18nString.Phone_Number + " (3)"),
		MOBILE (I18nString.Mobile_Number),
		ADRESS (I18nString.Street_Address),
		POSTALCODE (I18nString.Postal_Code),
		COUNTRY (I18nString.Country),
		CITY (I18nString.City),
		EMAIL (I18nString.Email),
		DESCRIPTION (I18nString.Description),
		DEPARTMENT (I18nString.Department),
		OCCUPATION (I18nString.Title),
		REGNR (I18nString.ID_Number),
		COMPANYNAME (I18nString.Company),
		KEYWORDS (I18nString.Keyword);
		
		private String label;

		private CommonFieldsLabels(I18nString i18nString) {
			this.label = i18nString.toString();
		}
		
		private CommonFieldsLabels(String label) {
			this.label = label;
		}

		public String toString() {
			return label;
		}
	}
	
	/**
	 * Returns the live sorted set itself, which includes user-hidden fields and excludes
	 * permanently hidden ones.
	 */
	public Set<FieldLabel> getAllFields() {
		return mAllFields;
	}
	
	/** Columns that are never shown, regardless of whether or not they are in the hidden columns list */
	private static final Set<String> ALWAYS_HIDDEN_COLUMNS = new HashSet<String>() {{
		add("ID");
		add("DISPLAYNAME");
		add("_id");
		add("_answermessage");
	}};
	
	/**
	 * Called after each column is added.
	 */
	private void nofityColumnsListeners () {
		for (ColumnsListener listener : mColumnsListeners)  {
			listener.onColumnsChanged();
		}
	}
	
	void subscribe (ColumnsListener listener) {
		mColumnsListeners.add (listener);
	}
	
	interface ColumnsListener {
		public void onColumnsChanged();
	}
	
	/**
	 * Casts every table column, relying on this class creating only ContactColumn instances.
	 */
	private ContactColumn[] getContactColumns() {
		TableColumn[] tableColumns = mTable.getColumns();
		ContactColumn[] result = new ContactColumn[tableColumns.length];
		for (int i = 0; i < tableColumns.length; i++) {
			result[i] = (ContactColumn)tableColumns[i];
		}
		
		return result;
	}
	private List<ColumnsListener> mColumnsListeners = new ArrayList<ContactTableModel.ColumnsListener>();

	@Override
	public void releaseApplicationResources() {
		mLisa.getEventBus().unsubscribe (ViewableContactQueue.QueueProfileUpdatedCallBack.class, mQueueProfileUpdatedCallBack);
		mLisa.getEventBus().unsubscribe (ViewableContactRefer.ReferProfileUpdatedCallback.class, mReferProfileUpdatedCallback);
		
	}
	
	@Override
	public boolean hasApplicationResources() {
		return false;
	}

	/**
	 * Keyed by contact, so it depends on ViewableContact's equals and hashCode.
	 */
	private final HashMap<ViewableContact, BlfStatusListener> mBlfStatusListeners = new HashMap<ViewableContact, BlfStatusListener>();

	/**
	 * A TreeSet, so FieldLabel ordering decides iteration order and which entries count as
	 * duplicates.
	 */
	private final Set<FieldLabel> mAllFields  = new TreeSet<FieldLabel>();
	private final Lisa mLisa;
	private final ContactsTable mTable;
	private List<String> mHiddenColumns;
	private TableColumn mStatusIconColumn;
	
	private final static int STATUS_WIDTH = 30;

	private final Color mHighlightColor;
	private final Color mFuzzyColor;
	private final Color mLevenshteinColor;
	private final Color mNoMatchColor;
	private final Color mMissedColor;
	private final Font mBoldFont;

	private final Search mSearch;

	/**
	 * null means every directory contact; otherwise it holds the customer ids last chosen.
	 */
	private int[] mCurrentCustomerSelection = null;
	private boolean mMultiTenantMode;
	
	private ViewableContactDirectory mDirectory;

	private final ReorderListener mReorderListener;
	private final static Logger LOGGER = Logger.getLogger(ContactTableModel.class);
	/**
	 * Becomes true at the end of the constructor; from then on, new columns attach the reorder
	 * listener themselves.
	 */
	private boolean mInitialized = false;


	private static final boolean DEBUG = false;
	
	private final LastSpoke mCallLog;
	
	/**
	 * Internal column names start with "_". Custom template labels starting with "_" are skipped,
	 * so they cannot produce a column with one of these names.
	 */
	static final String COLUMN_PROFILE = "_PROFILE";
	static final String COLUMN_OPERATORNOTE = "_OPERATORNOTE";
	static final String COLUMN_DISPLAYNAME = "_displayname";
	static final String COLUMN_LAST_SPOKE_TO_CALLER = "_last_spoke_to_caller";

	private final ViewableContactQueue.QueueProfileUpdatedCallBack mQueueProfileUpdatedCallBack;
	private final ViewableContactRefer.ReferProfileUpdatedCallback mReferProfileUpdatedCallback;
}
