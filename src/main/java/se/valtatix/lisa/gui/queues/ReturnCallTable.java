/*
 * Shows transferred and returned calls in a single-selection table, and offers a pop-up with a
 * Pick action that picks up the selected call.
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
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ReturnCallController.TransferedCall;

public class ReturnCallTable extends TypeSafeTable<TransferedCall, ReturnCallTableModel> {
	public ReturnCallTable(Composite parent, Application application) {
		super(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
		
		setTableModel(new ReturnCallTableModel(this, application));
		setHeaderVisible(true);
		setLinesVisible(true);
		
		// Builds a new pop-up menu each time the user asks for one, based on the current
		// selection.
		addTableMenuListener(mTableMenuListener);
	}
	
	private final TableMenuListener<TransferedCall> mTableMenuListener = new TableMenuListener<TransferedCall>() {
		@Override
		public void onTableMenu(List<TransferedCall> selection) {
			Menu menu = null;
			// A menu is built only when exactly one row is selected. With no row or several, the
			// menu is set to null, so no pop-up appears.
			if (selection.size() == 1) {
				final TransferedCall transferedCall = selection.get(0);
				
				menu = new Menu(getShell(), SWT.POP_UP);
				MenuItem pickItem = new MenuItem(menu, SWT.PUSH);
				pickItem.setText(I18nString.Pick.toString());
				pickItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionEvent) {
						transferedCall.pickup();
					};
				});
			}
			
			setMenu(menu);
		}
	};

}
