/*
 * Builds the right-click menu for the queue table each time it is requested, for the first
 * selected queue. One item picks the queue's first waiting call and is enabled only when the call
 * handler allows picking and the queue has entries. The other item switches the queue between the
 * inactive state and the active one through QueueManager. Each item's listener keeps the queue it
 * was built for, so a later change of selection does not affect it.
 */
package se.valtatix.lisa.gui.queues;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.QueueManager;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;

public class QueueListMenu implements TypeSafeTable.TableMenuListener<Queue> {
	
	QueueListMenu(TypeSafeTable<Queue, QueueList.QueueListTableModel> table, QueueManager queueManager, LisaExtensionTracker callManager) {
		this.mTable = table;
		this.mQueueManager = queueManager;
		this.mCallHandler = callManager;
	}
	
	@Override
	public void onTableMenu(final List<Queue> selected) {
		
		// The queue comes from the table's own selection, taking its first row.
		final Queue queue = mTable.getSelectedRows().get(0);
		
		Menu menu = new Menu(mTable.getShell(), SWT.POP_UP);
		
		MenuItem miPickFirstQueueCall = new MenuItem(menu, SWT.PUSH);
		miPickFirstQueueCall.setText(I18nString.Pick_the_first_call.toString());

		boolean canPick = mCallHandler.canPick() && !queue.getQueueEntries().isEmpty();
		if(canPick) 
			miPickFirstQueueCall.addListener(SWT.Selection, new QueuePickListener(queue));
		
			// This runs whether or not the listener was added, so the item is disabled when
			// picking is not allowed or the queue is empty.
			miPickFirstQueueCall.setEnabled(canPick);
		
		MenuItem miSetQueueState = new MenuItem(menu, SWT.PUSH);
				
		//Queue state 5 is inactive
		boolean activate = mQueueManager.getQueueState(queue) == 5;
		I18nString text = activate ? I18nString.Activate : I18nString.Disable;
		miSetQueueState.setText(text.toString());
		miSetQueueState.addListener(SWT.Selection, new QueueActivationListener(queue, activate));
		
		mTable.setMenu(menu);
	}
	
	private static final Logger LOGGER = Logger.getLogger(QueueListMenu.class);
	
	class QueuePickListener implements Listener {
		private final Queue mQueue;
		
		public QueuePickListener(Queue queue) {
			this.mQueue = queue;
		}
		
		@Override
		public void handleEvent(Event event) {
			QueueEntry qeToPick = null;
			for (QueueEntry qe : mQueue.getQueueEntries().values()) {
				// Keeps the entry with the lowest position: entries at positions 3, 1 and 2 pick
				// the one at 1. An empty queue leaves the value null, so nothing is picked.
				if(qeToPick == null || qe.getPosition() < qeToPick.getPosition()){
					qeToPick = qe;
				}
			}

			if (qeToPick != null) {
				LOGGER.info("Picking up first call (" + qeToPick.getCallerId() + ")");
				mCallHandler.pickCall(qeToPick, true);
			}
		}

	}
	
	private final TypeSafeTable<Queue, QueueList.QueueListTableModel> mTable;
	private final QueueManager mQueueManager;
	private final LisaExtensionTracker mCallHandler;
	
	class QueueActivationListener implements Listener {
		private final Queue mQueue;
		private final boolean mActivate;
	
		
		public QueueActivationListener(Queue queue, boolean activate) {
			this.mQueue = queue;
			this.mActivate = activate;
		}


		@Override
		public void handleEvent(Event event) {
			//Queue state 10 when activating, 5 (inactive) when disabling
			int mode = mActivate ? 10 : 5;
			mQueueManager.setQueueState(mQueue, mode);
			// Refreshes the row right away so its grey or normal colour follows the new state.
			mTable.onRowUpdated(mQueue);
		}
	}
	
}
