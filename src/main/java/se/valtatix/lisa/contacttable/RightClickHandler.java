/*
 * Handles MenuDetect events on the contacts table and chooses the menu to show. A click on the
 * header installs a new HeaderMenu. A click on the rows installs a shared ContactRightClickMenu
 * prepared for the selected contacts, or no menu at all when nothing is selected. That shared menu
 * is created once, with the main view's shell as its parent.
 */
package se.valtatix.lisa.contacttable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.gui.ContactRightClickMenu;
import se.valtatix.lisa.mainview.MainView;

class RightClickHandler implements Listener {


	RightClickHandler(final Lisa lisa, final ContactsTable contactsTable, final Table table)
	{
		mTable = table;
		mContactsTable = contactsTable;
		mMenu = new Menu(lisa.getComponent(MainView.class).getShell(), SWT.POP_UP);
		mRightClickMenu = new ContactRightClickMenu(mMenu, lisa, false);
		mLisa = lisa;
	}

	/**
	 * Time in milliseconds of the last MenuDetect event. It is updated on every event, so a run of
	 * events that each arrive within 10 ms of the previous one is handled only once.
	 */
	long mLastMenuEvent = 0;

	@Override
	public void handleEvent(final Event event)
	{
		final long now = System.currentTimeMillis();
		// ignore menu events arriving within 10 ms of the previous one
		if (now - mLastMenuEvent > 10)
		{
			if (clickedHeader(event.x, event.y))
			{
				mTable.setMenu(new HeaderMenu(mContactsTable.getShell(), SWT.POP_UP, mContactsTable.getModel(), mLisa.getComponent(LisaPreferenceStorage.class)));
			}
			else
			{
				handleContacts();
			}
		}
		mLastMenuEvent = now;
	}

	boolean clickedHeader(final int x, final int y)
	{
		// Event coordinates are relative to the display and are first mapped into the table. With
		// a client area starting at y 0 and a 20 pixel header, mapped y values 0 to 19 count as a
		// header click.
		final Point pt = mTable.getDisplay().map(null, mTable, new Point(x, y));
		final Rectangle clientArea = mTable.getClientArea();
		return clientArea.y <= pt.y && pt.y < (clientArea.y + mTable.getHeaderHeight());
	}

	void handleContacts() {
		TableItem[] selectedTableItems = mTable.getSelection();

		// With no selected rows, the contact view is told to show no contact and the table's menu
		// is removed, so no pop-up opens.
		if (selectedTableItems.length == 0) {
			mLisa.getComponent(MainView.class).getContactTabFolder().showNoContact();
			mTable.setMenu(null);
		} else {
			mRightClickMenu.prepareMenuItems(mContactsTable.getSelectedRows());
			mTable.setMenu(mMenu);
		}
	}
	final ContactsTable mContactsTable;
	final Table mTable;
	private ContactRightClickMenu mRightClickMenu;
	private Menu mMenu;
	private final Lisa mLisa;
}
