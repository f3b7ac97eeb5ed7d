/*
 * Keeps the rows of the transfers table and renders their time, caller and wanted columns. The
 * controller's list updates arrive through the event bus and replace the whole content, sorted by
 * longest wait first. Contact lookups are cached per number so rendering does not query the
 * directory. A single-thread scheduler redraws the table every second so wait times advance.
 * releaseApplicationResources stops both the subscription and the scheduler.
 */
package se.valtatix.lisa.gui.queues;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.gui.table.AbstractTableModel;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Application.ApplicationComponent;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.ReturnCallController.ReturnCallCallback;
import se.valtatix.tdp.ReturnCallController.TransferedCall;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.viewablecontact.ViewableContact;

public class ReturnCallTableModel extends AbstractTableModel<TransferedCall> implements ReturnCallCallback, ApplicationComponent {
	public ReturnCallTableModel(TypeSafeTable table, Application application) {
		super(table);
		
		// Registers as an application component so that releaseApplicationResources is called on
		// shutdown.
		application.registerComponent(this);
		
		mDirectory = application.getComponent(ViewableContactDirectory.class);
		
		mTimeColumn = new TableColumn(table, SWT.LEFT);
		mTimeColumn.setText(I18nString.Time.toString());
		mTimeColumn.setWidth(TIME_COLUMN_WIDTH);
		
		mNumberColumn = new TableColumn(table, SWT.LEFT);
		mNumberColumn.setText(I18nString.Caller.toString());
		mNumberColumn.setWidth(NUMBER_COLUMN_WIDTH);
		
		mWaitingForColumn = new TableColumn(table, SWT.LEFT);
		mWaitingForColumn.setText(I18nString.Wanted.toString());
		mWaitingForColumn.setWidth(WAITING_FOR_COLUMN_WIDTH);
		
		mTable = table;
		mEventBus = application.getEventBus();
		mEventBus.subscribe(ReturnCallCallback.class, this);
		
		// Starts ticking right away, with no initial delay, even before any call is listed.
		startTableUpdater();
	}

	@Override
	public String getText(TableColumn column, TransferedCall transferedCall) {
		String text = null;
		if (column == mTimeColumn) {
			int seconds = transferedCall.getWaitTime();
			// The wait time comes from the call itself in seconds, so each redraw shows a fresh
			// value.
			text = Utils.formattedTimer(seconds);
		}
		else if (column == mNumberColumn) {
			// Uses the contact cached in add. A number that was never added, or was removed, is
			// shown without a name.
			text = LisaUtil.formatCallerNameAndNumber(mContacts.get(transferedCall.getCaller()), transferedCall.getCaller());
		}
		else if (column == mWaitingForColumn) {
			text = LisaUtil.formatCallerNameAndNumber(mContacts.get(transferedCall.getRedirectDestination()), 
					transferedCall.getRedirectDestination());
		}
		
		return text;
	}

	@Override
	public void add(final TransferedCall transferedCall) {
		if (transferedCall != null) {
			// Looks up each number only once. Later calls from the same number reuse the cached
			// contact, even if the directory changes.
			if (!mContacts.containsKey(transferedCall.getCaller())) {
				mContacts.put(transferedCall.getCaller(), mDirectory.getBestCallerContact(null, null, transferedCall.getCaller()));
			}
			
			if (!mContacts.containsKey(transferedCall.getRedirectDestination())) {
				mContacts.put(transferedCall.getRedirectDestination(), 
						mDirectory.getBestCallerContact(null, null, transferedCall.getRedirectDestination()));
			}
			
			// A null call is ignored, and nothing is added to the table or cache.
			super.add(transferedCall);
		}
	}

	@Override
	public final void remove(TransferedCall transferedCall) {
		super.remove(transferedCall);
		// Only the caller's cache entry is dropped, once no listed call uses it; the destination's
		// stays cached.
		for (int i = 0; i < size(); i++) {
			if (get(i).getCaller().equals(transferedCall.getCaller())) {
				return;
			}
		}
		mContacts.remove(transferedCall.getCaller());
	}
	
	void startTableUpdater() {
		final TimerTask tickTask = new TimerTask() {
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
		// Runs every second on the scheduler thread. The redraw itself is posted to the UI thread
		// with asyncExec, so the scheduler never blocks on the display.
		mExecutorService.scheduleAtFixedRate(tickTask, 0, 1, TimeUnit.SECONDS);
	}

	@Override
	public void onNewReturnCall(TransferedCall transferedCall) {}

	@Override
	public void onTransferedCallListUpdated(List<TransferedCall> transferedCalls) {
		// Sorts the list it is given in place before it replaces the table content.
		Collections.sort(transferedCalls, TRANSFERED_CALL_COMPARATOR);
		setContent(transferedCalls);
	}

	@Override
	public void onTransferedCallPickedUp(TransferedCall transferedCall) {}

	/**
	 * Unsubscribes before shutting down, so no list update repopulates the table after clear.
	 */
	@Override
	public void releaseApplicationResources() {
		mEventBus.unsubscribe(ReturnCallCallback.class, this);
		mExecutorService.shutdown();
		clear();
	}

	@Override
	public boolean hasApplicationResources() {
		// Reports resources as long as the scheduler still runs or any row remains; after
		// releaseApplicationResources both conditions are false.
		return !mExecutorService.isShutdown() || size() != 0;
	}
	
	private final TypeSafeTable mTable;
	private final ViewableContactDirectory mDirectory;
	private final ConcurrentHashMap<String, ViewableContact> mContacts = new ConcurrentHashMap<String, ViewableContact>();
	private final TableColumn mTimeColumn;
	private final TableColumn mNumberColumn;
	private final TableColumn mWaitingForColumn;
	private final ScheduledExecutorService mExecutorService = new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor());
	private final EventBus mEventBus;
	private static final int TIME_COLUMN_WIDTH = 45;
	private static final int NUMBER_COLUMN_WIDTH = 220;
	private static final int WAITING_FOR_COLUMN_WIDTH = 200;
	
	private static final Comparator<TransferedCall> TRANSFERED_CALL_COMPARATOR = new Comparator<TransferedCall>() {
		@Override
		public int compare(TransferedCall o1, TransferedCall o2) {
			// A descending sort by wait time. With waits of 30 and 10 seconds, comparing 10
			// against 30 gives 10 - 30 = -20, so the 30-second call comes first.
			return o2.getWaitTime() - o1.getWaitTime();
		}
	};
}
