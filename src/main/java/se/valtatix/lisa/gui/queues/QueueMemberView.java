/*
 * Builds a vertical split view that lists the operator's queues on top and shows the members of
 * the selected queue below. The constructor keeps the view hidden from redraws until the contact
 * directory reports ready. At that point it loads all queues, selects the first and marks the
 * application component as ready. Queue add and remove events from the event bus are ignored until
 * that first load is done, and after it they are applied on the UI thread. Only one detail view
 * lives at a time, and a lock guards swapping it.
 */
package se.valtatix.lisa.gui.queues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaComponent;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.gui.queues.QueueList.QueueListListener;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory.OnViewableContactDirectoryReady;
import se.valtatix.tdp.ApplicationListener.NewQueueListener;
import se.valtatix.tdp.ApplicationListener.RemovedQueueListener;
import se.valtatix.tdp.PreferenceStorage.IntegerPreference;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.gui.SimpleSashForm;
import se.valtatix.topclient.Queue;

/**
 * Displays two lists: one with all queues the member is part of and one with all
 * the members of the currently selected queue.
 *
 *
 */
public class QueueMemberView extends SimpleSashForm implements LisaComponent {
	/**
	 * Constructor for QueueMemberView.
	 * @param parent Parent composite.
	 * @param application The current application.
	 */
	public QueueMemberView(Composite parent, Lisa application) {
		// The starting sash offset comes from the stored preference, and addSashListener writes it
		// back whenever the user moves the sash.
		super(parent, SWT.VERTICAL, 0,
				application.getComponent(LisaPreferenceStorage.class).queueInformationSashOffset.get());
		mApplication = application;

		// Disable redraw until the queues have been loaded
		setRedraw(false);

		mDirectory = mApplication.getComponent(ViewableContactDirectory.class);
		mCallHandler = mApplication.getComponent(LisaExtensionTracker.class);
		// Registers this view together with the call handler and directory it uses, so the
		// application can track them as one component.
		mApplication.registerComponent(this, mCallHandler, mDirectory);

		mQueueList = new QueueList(getFirstComposite(), application);
		// Selecting a queue in the top list rebuilds the member view below.
		mQueueList.setListener(new QueueListListener() {
			public void onQueueSelected(Queue queue) {
				QueueMemberView.this.onSelected(queue);
			}
		});
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				QueueMemberView.this.layout(true, true);
			}
		});

		mMembersComposite = new Composite(getSecondComposite(), SWT.NONE);
		FillLayout layout = new FillLayout();
		// Negative margins let the member view spill past the composite's edges, by 3 pixels on
		// each side and 2 at the top and bottom.
		layout.marginHeight = -2;
		layout.marginWidth = -3;
		mMembersComposite.setLayout(layout);
		addSashListener(mApplication.getComponent(LisaPreferenceStorage.class).queueInformationSashOffset);

		// All queues
		final OperatorHomeTopClient homeTopClient = application.getComponent(OperatorHomeTopClient.class);
		// Stays false until the directory-ready load has run, so queue events that arrive earlier
		// are dropped rather than applied twice; the full load reads the current list anyway.
		final AtomicBoolean syncDone = new AtomicBoolean();
		mApplication.getEventBus().subscribe(NewQueueListener.class, new NewQueueListener() {
			public void onNewQueue(final Queue queue) {
				if (syncDone.get() == true) {
					UI.asyncExec(new UIRunnable(QueueMemberView.this) {
						@Override
						public void run() {
							addQueue(queue);
						}
					});
				}
			}
		});
		mApplication.getEventBus().subscribe(RemovedQueueListener.class, new RemovedQueueListener() {
			public void onRemovedQueue(final Queue queue) {
				if (syncDone.get() == true) {
					UI.asyncExec(new UIRunnable(QueueMemberView.this) {
						@Override
						public void run() {
							removeQueue(queue);
						}
					});
				}
			}
		});
		mApplication.getEventBus().subscribe(OnViewableContactDirectoryReady.class, new OnViewableContactDirectoryReady() {
			public void onViewableContactDirectoryReady(ViewableContactDirectory directory) {
				// Runs synchronously on the UI thread, so the bus thread waits until the list is
				// rebuilt and redraw is turned back on.
				UI.syncExec(new UIRunnable(QueueMemberView.this) {
					@Override
					public void run() {
						// Clearing first keeps a repeated ready event from leaving a detail view
						// of a stale queue behind.
						QueueMemberView.this.clear();

						// Copies the client's queue list so the loop and the first-element pick
						// work on a stable snapshot.
						List<Queue> queues = new ArrayList<Queue>(homeTopClient.getQueues());

						for (Queue q : queues) {
							addQueue(q);
						}
						if (queues.isEmpty() == false) {
							onSelected(queues.get(0));
						}
						layout();

						setRedraw(true);
						syncDone.set(true);

						// Reports readiness only the first time; later ready events just reload
						// the list.
						if (mApplication.isReady(QueueMemberView.this) == false) {
							mApplication.componentReady(QueueMemberView.this);
						}
					}
				});
			}
		});
	}

	/**
	 * A queue was selected.
	 * @param queue Selected queue.
	 */
	private void onSelected(Queue queue) {
		// Any current detail view is disposed first. A null queue therefore just empties the lower
		// pane, and a non-null one gets a fresh view that needs a layout pass to appear.
		synchronized (mQueueDetailViewLock) {
			if (mQueueDetailView != null && !mQueueDetailView.isDisposed()) {
				mQueueDetailView.dispose();
			}
			if (queue != null) {
				mQueueDetailView = new QueueDetailView(mMembersComposite, mApplication, mDirectory, mCallHandler, queue);
				mMembersComposite.layout();
			}
		}
	}

	/**
	 * Add a queue to the queue list.
	 * @param queue Queue.
	 */
	private void addQueue(Queue queue) {
		mQueueList.add(queue);
	}

	/**
	 * Remove a queue from the list and dispose the detail view.
	 * @param queue Queue.
	 */
	private void removeQueue(Queue queue) {
		// Whichever queue is removed, the detail view currently shown is disposed.
		mQueueList.remove(queue);

		synchronized (mQueueDetailViewLock) {
			if (mQueueDetailView != null && !mQueueDetailView.isDisposed()) {
				mQueueDetailView.dispose();
			}
		}
	}

	/**
	 * Clear the canvas.
	 */
	void clear() {
		// Disposes the detail view and empties the list, so the reload after a repeated ready
		// event adds each queue once. The nested synchronized block in removeQueue re-enters the
		// same lock, which Java monitors allow.
		synchronized (mQueueDetailViewLock) {
			if (mQueueDetailView != null) {
				removeQueue(mQueueDetailView.mQueue);
			}
		}
		mQueueList.clear();
	}

	@Override
	public void releaseApplicationResources() {}

	@Override
	public boolean hasApplicationResources() {
		// The view holds no application resources, so it reports none and
		// releaseApplicationResources does nothing.
		return false;
	}

	/**
	 * Add a listener of the sash move event to add user preferences.
	 * @param preference The sash offset preference variable.
	 */
	private void addSashListener(final IntegerPreference preference) {
		setSashMovedListener(new SashMovedListener() {
			@Override
			public void sashMoved(int offset) {
				preference.set(offset);
			}
		});
	}
	
	private final Lisa mApplication;
	private final QueueList mQueueList;
	private final Composite mMembersComposite;
	private final ViewableContactDirectory mDirectory;
	private final LisaExtensionTracker mCallHandler;

	private QueueDetailView mQueueDetailView;
	private final Object mQueueDetailViewLock = new Object();
}
