/*
 * Shows callers waiting in queues in a single-selection table, and offers a pop-up with Pick for
 * one selected entry when the call handler allows picking.
 */
package se.valtatix.lisa.gui.queues;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.topclient.QueueEntry;

public class WaitingLineTable extends TypeSafeTable<QueueEntry, WaitingLineTableModel> {
	public WaitingLineTable(Lisa application, Composite parent) {
		super(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
		
		setTableModel(new WaitingLineTableModel(this, application, application.getComponent(ViewableContactDirectory.class)));
		setHeaderVisible(true);
		setLinesVisible(true);
		// The listener reads mCallHandler only when a menu is requested, after the constructor has
		// finished, so assigning it below is enough.
		addTableMenuListener(mTableMenuListener);
		mCallHandler = application.getComponent(LisaExtensionTracker.class);
	}
	
	private final TableMenuListener<QueueEntry> mTableMenuListener = new TableMenuListener<QueueEntry>() {
		@Override
		public void onTableMenu(List<QueueEntry> selection) {
			// The pop-up appears only when exactly one row is selected and the handler can pick.
			// Otherwise the menu is set to null and nothing shows.
			boolean canPick = mCallHandler.canPick() && selection.size() == 1;
			
			Menu menu = null;
			if (selection.size() == 1) {
				if (canPick) {
					final QueueEntry queueEntry = selection.get(0);
					
					menu = new Menu(getShell(), SWT.POP_UP);
					MenuItem pickItem = new MenuItem(menu, SWT.PUSH);
					pickItem.setText(I18nString.Pick.toString());
					pickItem.setEnabled(canPick);
					if (canPick) {
						pickItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent selectionEvent) {
								mCallHandler.pick(queueEntry, true);
							};
						});
					}
				}
			}
			
			setMenu(menu);
		}
		
	};
	
	
	private final LisaExtensionTracker mCallHandler;
}
