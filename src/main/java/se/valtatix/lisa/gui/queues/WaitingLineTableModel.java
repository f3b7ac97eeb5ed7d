/*
 * Keeps the waiting-line rows sorted by join time and renders their time, number, queue and wanted
 * columns. Caller contacts are cached per entry when added, and they are replaced when the
 * directory announces a matching virtual contact. A timer starts when the first entry arrives and
 * redraws the table each second so wait times advance.
 */
package se.valtatix.lisa.gui.queues;

import java.util.Comparator;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaTimer;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.gui.table.AbstractTableModel;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory.OnNewVirtualContact;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.QueueEntry;

public class WaitingLineTableModel extends AbstractTableModel<QueueEntry> {
	public WaitingLineTableModel(TypeSafeTable table, Lisa application, ViewableContactDirectory directory) {
		super(table);
		
		mDirectory = directory;
		
		mTimeColumn = new TableColumn(table, SWT.LEFT);
		mTimeColumn.setResizable(false);
		mTimeColumn.setText(I18nString.Time.toString());
		mTimeColumn.setWidth(45);
		
		mNumberColumn = new TableColumn(table, SWT.LEFT);
		mNumberColumn.setText(I18nString.Number.toString());
		mNumberColumn.setWidth(220);
		
		mQueueColumn = new TableColumn(table, SWT.LEFT);
		mQueueColumn.setText(I18nString.Queue.toString());
		mQueueColumn.setWidth(200);
		
		mWantedColumn = new TableColumn(table, SWT.LEFT);
		mWantedColumn.setText(I18nString.Wanted.toString());
		mWantedColumn.setWidth(220);
		
		mTable = table;
		
		// Lets a late-resolved contact replace an entry's cached one, see mOnNewVirtualContact.
		application.getEventBus().subscribe(OnNewVirtualContact.class, mOnNewVirtualContact);
	}
	
	@Override
	public String getText(TableColumn column, QueueEntry queueEntry) {
		String text = null;
		if (column == mTimeColumn) {
			// Join time is in epoch seconds. At a current time of 1000 s and a join time of 990 s,
			// this gives 1000 - 990 - 1 = 9 seconds.
			int second = (int) (System.currentTimeMillis()/1000 - queueEntry.getJoinTime()) - 1;
			text = Utils.formattedTimer(second);
		}
		else if (column == mNumberColumn) {
			text = LisaUtil.formatCallerNameAndNumber(mContacts.get(queueEntry), Utils.getCallerId(queueEntry));
		}
		else if (column == mQueueColumn) {
			text = queueEntry.getQueue().getDescription();
		}
		else if (column == mWantedColumn) {
			final String rdnis = queueEntry.getRDNIS();
			if (rdnis != null) {
				// The wanted column is looked up on every render rather than cached, and stays
				// empty when the entry has no RDNIS.
				ViewableContact viewableContact = mDirectory.getRdnisContact(rdnis);
				text = LisaUtil.formatCallerNameAndNumber(viewableContact, rdnis);
			}
		}
		
		return text;
	}
	
	@Override
	public final void remove(QueueEntry queueEntry) {
		super.remove(queueEntry);
		mContacts.remove(queueEntry);
	}

	@Override
	public void add(QueueEntry queueEntry) {
		if (queueEntry != null) {
			// Resolves the contact once on add; later changes arrive only through the
			// virtual-contact listener.
			mContacts.put(queueEntry, mDirectory.getBestCallerContact(queueEntry));
			super.add(queueEntry);
			// Re-sorts on each add so the earliest joiner stays at the top.
			sort(new Comparator<QueueEntry>() {
				@Override
				public int compare(QueueEntry o1, QueueEntry o2) {
					return o1.getJoinTime()-o2.getJoinTime();
				}
			});
			
			// Starts a timer only when the table goes from empty to one entry, so adding more
			// entries does not stack timers.
			if (size() == 1) {
				startTimer();
			}
		}
	}
	
	void startTimer() {
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				UI.asyncExec(new UI.UIRunnable(mTable) {
					@Override
					public void run() {
						mTable.redraw();
						if (size() == 0) {
							cancel();
						}
					}
				});
			}
		};
		mTimer.addFixedTimerTask(tt, 1000);
	}
	
	private final OnNewVirtualContact mOnNewVirtualContact = new OnNewVirtualContact() {
		@Override
		public void onNewVirtualContact(ViewableContact newVirtualContact) {
			// Only the first entry whose caller ID matches gets the new contact, because the loop
			// breaks after it. The row is then cleared synchronously on the UI thread so it
			// renders with the new name.
			for (final QueueEntry qe : mContacts.keySet()) {
				if (ViewableContactDirectory.matchesCallerId(qe, newVirtualContact)) {
					mContacts.put(qe, newVirtualContact);
					UI.syncExec(new UI.UIRunnable(mTable) {
						@Override
						public void run() {
							mTable.clear(qe);
						}
					});
					break;
				}
			}
		}
	};

	private final TypeSafeTable mTable;
	private final ViewableContactDirectory mDirectory;
	private final ConcurrentHashMap<QueueEntry, ViewableContact> mContacts = new ConcurrentHashMap<QueueEntry, ViewableContact>();
	private final TableColumn mTimeColumn;
	private final TableColumn mNumberColumn;
	private final TableColumn mQueueColumn;
	private final TableColumn mWantedColumn;
	/**
	 * Backs startTimer, which schedules the one-second redraw task on it.
	 */
	private LisaTimer mTimer = new LisaTimer("WaitingLineTable");
}
