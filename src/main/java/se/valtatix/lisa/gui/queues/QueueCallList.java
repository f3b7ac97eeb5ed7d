/*
 * Shows the calls waiting in one queue as a two-column table of caller and waiting time, and keeps
 * the table in step with the queue. The constructor fills the table from the queue's current
 * entries. Queue join and leave events are then passed to the UI thread, where onJoin and onLeave
 * add or remove rows through CallListModel. That model keeps a map from each entry to its resolved
 * contact; its text and image lookups read the map, and the directory's new-virtual-contact event
 * updates it. A once-a-second timer redraws so the waiting times advance, and the right-click menu
 * lets a permitted user pick the selected call.
 */
package se.valtatix.lisa.gui.queues;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.gui.table.AbstractTableModel;
import se.valtatix.lisa.gui.table.SortableColumn;
import se.valtatix.lisa.gui.table.StringSorter;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListenerAdapter;

public class QueueCallList extends Composite {
	public QueueCallList(Composite parent, Queue queue, final Lisa application, ViewableContactDirectory directory, final LisaExtensionTracker activeCallHandler) {
		super(parent, SWT.NONE);
		
		this.mDirectory = directory;
		this.mCallHandler = activeCallHandler;
		
		TableColumnLayout layout = new TableColumnLayout();
		setLayout(layout);
		mTable = new TypeSafeTable<>(this, SWT.FULL_SELECTION);
		mTable.setLinesVisible(true);
		mTabelModel = new CallListModel(mTable);
		mTable.setTableModel(mTabelModel);
		mTable.setHeaderVisible(true);
		// Measures "00:00" in the table's font so the time column's minimum width fits a timer
		// value; the GC is disposed at once because it holds a native resource.
		GC gc = new GC(mTable);
		int min = gc.stringExtent("00:00").x;
		gc.dispose();
		mTabelModel.mNumberColumn.setWidth(150);
		mTabelModel.mTimeColumn.setWidth(40);

		// Spare width is shared by weight, about 90 to 10 between the caller and time columns. The
		// caller column can shrink to 20 pixels, while the time column never goes below the
		// measured width and cannot be resized by the user.
		ColumnWeightData tcData = new ColumnWeightData(90, 20);
		layout.setColumnData(mTabelModel.mNumberColumn, tcData);
		tcData = new ColumnWeightData(10, min);
		tcData.resizable = false;
		layout.setColumnData(mTabelModel.mTimeColumn, tcData);

		//Init calls
		for(QueueEntry call : queue.getQueueEntries().values()){
			onJoin(call);
		}

		//Listen for coming/leaving calls
		final QueueListenerAdapter queueListener = new QueueListenerAdapter(){

			@Override
			public void onQueueJoin(final QueueEntry qe) {
				// Queue events are handed to the UI thread with asyncExec, because the table may
				// only be changed there; the listener returns without waiting.
				UI.asyncExec(new UI.UIRunnable(mTable){

					@Override
					public void run() {
						onJoin(qe);					
					}

				});
			}

			public void onQueueLeave(final QueueEntry qe) {
				UI.asyncExec(new UI.UIRunnable(mTable){

					@Override
					public void run() {
						onLeave(qe);					
					}

				});
			}

		};
		queue.addQueueListener(queueListener);
		final Queue listenedQueue = queue;
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				listenedQueue.removeQueueListener(queueListener);
				application.getEventBus().unsubscribe(ViewableContactDirectory.OnNewVirtualContact.class, mTabelModel.mOnNewVirtualContact);
			}
		});

		//Pick the selected call
		mTable.addTableMenuListener(new TypeSafeTable.TableMenuListener<QueueEntry>(){

			@Override
			public void onTableMenu(final List<QueueEntry> selected) {
				Menu menu = new Menu(getShell(), SWT.POP_UP);

				MenuItem miPickFirstQueueCall = new MenuItem(menu, SWT.PUSH);
				miPickFirstQueueCall.setText(I18nString.Pick.toString());

				//Check permission
				boolean canPick = activeCallHandler.canPick();
				if(canPick) 
					miPickFirstQueueCall.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event e) {
							if (!selected.isEmpty()) {
								// Only the first of the selected entries is picked, and an empty
								// selection does nothing.
								mCallHandler.pickCall(selected.get(0), true);
							}
						}});
				else
					miPickFirstQueueCall.setEnabled(false);
				// A new pop-up menu is built and set on the table on every menu request.
				mTable.setMenu(menu);
			}

		});

		// Lets the model swap in a better contact when the directory creates a virtual contact for
		// a waiting caller.
		application.getEventBus().subscribe(ViewableContactDirectory.OnNewVirtualContact.class, mTabelModel.mOnNewVirtualContact);

		//Timer
		UI.timerExec(1000, new UI.UIRunnable(mTable) {
			public void run() {
				redraw();
				UI.timerExec(1000,this);
			}
		});
	}

	/**
	 * Stores the entry as the item's data; getQueueEntry reads it back with a cast, so it expects
	 * items that were set this way.
	 */
	void setQueueEntry(TableItem item, QueueEntry queueEntry){
		item.setData(queueEntry);
	}

	QueueEntry getQueueEntry(TableItem item){
		return (QueueEntry) item.getData();
	}

	final void onJoin(QueueEntry call){
		mTabelModel.add(call);
	}

	void onLeave(QueueEntry call) {
		mTabelModel.remove(call);
	}

	/**
	 * Holds the queue entries shown in this list
	 */
	class CallListModel extends AbstractTableModel<QueueEntry> {
		public CallListModel(TypeSafeTable table) {
			super(table);

			mNumberColumn = new SortableColumn<QueueEntry>(mTable, SWT.LEFT);
			mNumberColumn.setText(I18nString.Number.toString());
			mNumberColumn.setSorter(new StringSorter<QueueEntry>(mNumberColumn, this));

			mTimeColumn = new SortableColumn<QueueEntry>(mTable, SWT.LEFT);
			mTimeColumn.setText(I18nString.Time.toString());
			// Sorts by join time in ascending order, so the call that has waited longest comes
			// first; the difference of the two join times is returned directly.
			mTimeColumn.setSorter(new Comparator<QueueEntry>() {
				@Override
				public int compare(QueueEntry o1, QueueEntry o2) {
					return o1.getJoinTime() - o2.getJoinTime();
				}
			});
		}

		@Override
		public Image getImage(TableColumn column, QueueEntry call) {
			Image image = null;
			if(column == mNumberColumn){
				// Expects a contact in mContacts for every row, which add puts there before the
				// row exists.
				image = mContacts.get(call).getImage(ResourceHolder.ImageSizes.TINY);
			}
			return image;
		}

		@Override
		public String getText(TableColumn column, QueueEntry call) {
			String text = null;
			if(column == mNumberColumn){
				text = LisaUtil.formatCallerNameAndNumber(mContacts.get(call), Utils.getCallerId(call));
			}else if(column == mTimeColumn){
				long now = System.currentTimeMillis();
				// Join time is compared with the current time in whole seconds. For example, at
				// 1,000,065,000 ms with a join time of 1,000,000, the cell shows 65 seconds
				// formatted as a timer.
				int seconds =  (int)(now/1000) - call.getJoinTime();
				text = Utils.formattedTimer(seconds);
			}
			return text;
		}

		final SortableColumn<QueueEntry> mNumberColumn;
		final SortableColumn<QueueEntry> mTimeColumn;

		//Replaces the contact of the first queue entry matching the new virtual contact
		final ViewableContactDirectory.OnNewVirtualContact mOnNewVirtualContact = new ViewableContactDirectory.OnNewVirtualContact() {
			@Override
			public void onNewVirtualContact(final ViewableContact c){
				// Only the first entry whose caller id matches gets the new contact, because the
				// loop breaks after it. The map is only read and changed on the UI thread.
				UI.syncExec(new UI.UIRunnable(mTable){

					@Override
					public void run() {
				for(QueueEntry qe : mContacts.keySet()){
					if(ViewableContactDirectory.matchesCallerId(qe, c)){
						mContacts.put(qe, c);
						final QueueEntry qeFinal = qe;
						// syncExec waits until the row has been cleared on the UI thread, so the
						// table renders it again with the new contact.
						UI.syncExec(new UI.UIRunnable(mTable){

							@Override
							public void run() {
								mTable.clear(qeFinal);
							}

						});
						break;
					}
				}
					}

				});
			}
		};

		public void add(QueueEntry call){
			// The contact is resolved and stored before the row is added, so getText and getImage
			// find it when the row is first drawn.
			ViewableContact vc = mDirectory.getBestCallerContact(call);
			mContacts.put(call, vc);
			super.add(call);
		}

		public void remove(QueueEntry call){
			// The row is removed before its contact, so the row is never drawn without a map
			// entry.
			super.remove(call);
			mContacts.remove(call);
		}

		/**
		 * Maps each shown entry to the contact used for its name and image; add fills it, and
		 * remove and the virtual-contact handler change it.
		 */
		final HashMap<QueueEntry, ViewableContact> mContacts = new HashMap<>();
	}

	private final LisaExtensionTracker mCallHandler;
	private CallListModel mTabelModel;
	private final TypeSafeTable<QueueEntry, CallListModel> mTable;
	private final ViewableContactDirectory mDirectory;
}
