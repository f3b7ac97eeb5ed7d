/*
 * An SWT table of ViewableContact rows, backed by a ContactTableModel that also decorates the
 * rows. On construction it restores the saved sort column from preferences, opens a chat on double
 * click and passes right clicks to RightClickHandler. Arrow keys move the selection and wrap
 * around at both ends. Selection changes reach ContactsTableListener instances after a 100 ms
 * timer, and an arrow key release also fires SWT Selection listeners and the OnSelectionChanged
 * event bus proxy.
 */
package se.valtatix.lisa.contacttable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.viewablecontact.ViewableContactAggregate;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.lisa.viewablecontact.ViewableContactExtension;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Extension;

/**
 * A low level ContactsTable based on an SWT Table displaying {@link ViewableContact}s.
 */
public class ContactsTable extends TypeSafeTable<ViewableContact, ContactTableModel>
{
	private static final Logger LOGGER = Logger.getLogger(ContactsTable.class);
	final Lisa mLisa;
	private final OnSelectionChanged mOnSelectionChangedProxy;
	/**
	 * Passed to the model in the constructor. Later changes to this field are not forwarded to the
	 * model.
	 */
	boolean mMultiTenantMode;
	
	public interface ContactsTableListener
	{
		void onSelectionChanged(List<ViewableContact> selected);
	}

	/**
	 * Obtained through lisa.getProxy, so calls go out through the event bus and not through the
	 * mListeners list.
	 */
	public interface OnSelectionChanged {
		@EventBus.Callback
		void onSelectionChanged(List<ViewableContact> selected);
	}
	
	public class SWTBOT
	{ 
		public static final String KEY = "org.eclipse.swtbot.widget.key";
		public static final String CONTACTSTABLE_ID = "contactstable";
		private SWTBOT() {} 
	}
	
	/**
	 * Every model update also reschedules the delayed listener notification, so listeners see the
	 * selection as it stands after the rows change.
	 */
	@Override
	public void onModelUpdated()
	{
		super.onModelUpdated();
		notifyListeners();
	}
	
	public ContactsTable(Composite parent, final Lisa lisa, ViewableContactDirectory contactDirectory, boolean multiTenantMode)
	{
		// MULTI lets several rows be selected at once, and FULL_SELECTION highlights the whole
		// row.
		super(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		// This key and value let SWTBot tests find the widget.
		setData(SWTBOT.KEY, SWTBOT.CONTACTSTABLE_ID);
		setLinesVisible(true);
		setHeaderVisible(true);
		mMultiTenantMode = multiTenantMode;
		mLisa = lisa;
		
		final ContactTableModel model;

		addSelectionListener(new TableSelectionListener<ViewableContact>()
		{
			public void onSelected(List<ViewableContact> selected)
			{
				notifyListeners();
			}
		});

		addListener(SWT.MenuDetect, new RightClickHandler(mLisa, this, this));

		// mKeyListener is set by a field initializer, which Java runs before this constructor
		// body, so it is not null here.
		addKeyListener(mKeyListener);

		this.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent event) {

			}
			public void mouseDown(MouseEvent event) {

			}
			// Acts only when exactly one row is selected. Extension and aggregate contacts open a
			// chat with the colleague's chat user, found through the extension's A-number, unless
			// that extension is the user's own or has no chat user key. Other contacts open an SMS
			// chat with their SMS number. If any value along the way is missing, nothing happens.
			public void mouseDoubleClick(MouseEvent me) {
				List<ViewableContact> selection = ContactsTable.this.getSelectedRows();
				if (selection.size() == 1) {
					ViewableContact viewableContact = selection.get(0);
					ContactDirectory2 directory = mLisa.getComponent(ContactDirectory2.class);
					ChatResources chatResources = mLisa.getComponent(ChatResources.class);
					boolean isColleague = viewableContact instanceof ViewableContactExtension ||
							viewableContact instanceof ViewableContactAggregate;
					if (isColleague) {
						String number = null;
						Extension extension = viewableContact.getExtension();
						if (extension != null) {
							number = extension.getAnumber();
						}
						if (number != null) {
							ExtensionDTO extensionDTO = directory.getExtensionDTOFromNumber(number);
							if (extensionDTO != null &&
									!directory.isSelf((ExtensionEntityKey) (Object) extensionDTO.getKey()) &&
									extensionDTO.getChatUserKey() != null) {
								List<ChatUserEntityKey> chatUserKeys = new ArrayList<>();
								chatUserKeys.add(extensionDTO.getChatUserKey());

								chatResources.switchToChatWithMembers(chatUserKeys, ChatResources.Cause.MANUAL);
							}
						}
					} else {
						String mobileNumber = viewableContact.getSmsNumber();
						if (mobileNumber != null) {
							List<String> mobileNumbers = new ArrayList<>();
							mobileNumbers.add(mobileNumber);
							chatResources.switchToChatWithMembers(new ArrayList<ChatUserEntityKey>(), mobileNumbers, ChatResources.Cause.MANUAL);
						}
					}
				}
			}
		});

		model = new ContactTableModel(lisa, this, contactDirectory);
		model.setMultiTenantMode(multiTenantMode);
		setTableModel(model);
		setDecorator(model);

		// Restores the saved sort by matching the stored name against each column's field label
		// name. The empty string stored by ContactColumn.clearSort matches no column.
		String sortColumn = mLisa.getComponent(LisaPreferenceStorage.class).contactsTableSortColumn.get();
		int sortDirection = mLisa.getComponent(LisaPreferenceStorage.class).contactsTableSortOrder.get();

		if (sortColumn != null)
		{
			for (TableColumn column : getColumns())
			{
				// Every column of this table must be a ContactColumn, or this cast throws.
				ContactColumn contactsColumn = (ContactColumn)column;

				if (!"".equals(sortColumn) && sortColumn.equals(contactsColumn.getFieldLabel().getName()))
				{
					setSortColumn(contactsColumn);
					setSortDirection(sortDirection);
				}
			}
		}
		UIHelper.setAccessibilityDescription(this, I18nString.Contact_List);
		mOnSelectionChangedProxy = lisa.getProxy(OnSelectionChanged.class);
	}

	public void addListener(ContactsTableListener listener)
	{
		mListeners.add(listener);
	}
	
	/**
	 * Notifies default swt listeners listening for the Selection event.
	 */
	public void notifySelectionListeners()
	{
		// Fires a synthetic SWT Selection event, then sends the current rows directly to the event
		// bus proxy.
		notifyListeners(SWT.Selection, new Event() {});
		mOnSelectionChangedProxy.onSelectionChanged(getSelectedRows());
	}
	
	public final void selectNextRow()
	{
		selectionJump(1);
	}
	
	public final void selectPreviousRow()
	{
		selectionJump(-1);
	}
	
	/**
	 * Returns null when nothing is selected; otherwise returns the first entry of getSelectedRows.
	 */
	public ViewableContact getFirstSelected()
	{
		ViewableContact result = null;
		List<ViewableContact> selected = getSelectedRows();
		if (!selected.isEmpty())
			result = selected.get(0);
		return result;
	}
	
	public void showColumn(FieldLabel fieldLabel)
	{
		for (final TableColumn col : getColumns())
		{
			ContactColumn c = (ContactColumn)col;
			// Columns are compared by identity, so fieldLabel must be the same instance the column
			// holds. Only the first matching column is shown.
			if (c.getFieldLabel() == fieldLabel) 
			{
				showColumn(col);
				break;
			}
		}
	}
	
	/**
	 * Wraps at both ends. With 5 rows and row 4 selected, a jump of 1 gives 5, which selects row
	 * 0. With nothing selected SWT reports -1, so a jump of 1 selects row 0, and a jump of -1
	 * gives -2, which selects row 4.
	 */
	private void selectionJump(int jumpLength)
	{
		int currentSelection = getSelectionIndex();
		int newSelection = currentSelection+jumpLength;
		if (newSelection >= getItemCount())
			setSelection(0);
		else if (newSelection < 0)
			setSelection(getItemCount()-1);
		else
			setSelection(newSelection);
	}
	
	/**
	 * Each call defers the listener callback by 100 ms through the same runnable. Nothing is
	 * scheduled once the table is disposed.
	 */
	private void notifyListeners()
	{
		if (!this.isDisposed())
			UI.timerExec(100, mNotifySelectionRunner);
	}
	
	/**
	 * Listeners receive getSelectedRows as it is when the timer runs, not as it was when the
	 * callback was scheduled.
	 */
	private final UI.UIRunnable mNotifySelectionRunner = new UI.UIRunnable(this)
	{
		public void run()
		{
			for (ContactsTableListener listener : mListeners)
				listener.onSelectionChanged(getSelectedRows());
		}
	};
	
	public KeyListener getKeyListener()
	{
		return mKeyListener;
	}
	
	private final KeyListener mKeyListener = new KeyListener()
	{
		public void keyPressed(KeyEvent e)
		{
			// When MOD2 (Shift on common platforms) is held, the event is left to the native
			// table, so Shift with an arrow can extend a multi-row selection.
			if ((e.stateMask&SWT.MOD2) != 0)
				return;
			
			if (e.keyCode == SWT.ARROW_DOWN)
			{
				// Setting doit to false stops the native table from moving the selection as well,
				// which would move it two rows.
				e.doit = false;
				selectNextRow();
			}
			else if (e.keyCode == SWT.ARROW_UP)
			{
				e.doit = false;
				selectPreviousRow();
			}
		}

		public void keyReleased(KeyEvent e)
		{
			if ((e.stateMask&SWT.MOD2) != 0)
				return;
			
			// Listeners are notified on release rather than on each press, so holding an arrow key
			// moves the selection without a notification at every step.
			if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP)
			{
				e.doit = false;
				notifySelectionListeners();
			}
		}
	};
	
	/**
	 * Declared last, but as a field initializer it is set before the constructor body runs, so
	 * addListener and the timer never see null.
	 */
	private ArrayList<ContactsTableListener> mListeners = new ArrayList<ContactsTableListener>();
}
