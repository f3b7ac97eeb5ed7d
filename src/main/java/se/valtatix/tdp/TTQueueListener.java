/*
 * Mirrors the entries of one Queue as a set, keeps hold-time statistics from join and leave
 * events, and forwards every queue event to the subclass's updateView on the SWT display thread.
 * The constructor copies the current entries, then registers itself on the queue; it unregisters
 * when the optional widget is disposed. Join events refresh the server clock offset, and leave
 * events add the finished call's hold time to the handled totals. Every event ends in a blocking
 * syncExec to the UI thread. Hold times are in seconds, computed from local time corrected by that
 * offset.
 */
package se.valtatix.tdp;

import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListener;
import se.valtatix.topclient.QueueMember;

/**
 * 
 * Class with the purpose of simplifying use of the QueueListener interface
 * 
 *         Listener supports basic statistics and delegation of
 *         QueueListener methods.
 * 
 *         Abstract updateView() method has to be implemented
 * 
 *         updateView() is run on UI-thread
 * 
 *         TTQueueListener instance has to be disposed prior to exit
 *         
 */
public abstract class TTQueueListener implements QueueListener {
    private final Queue queue;
    /**
     * Holds the entries currently waiting; a copy-on-write set lets updateView iterate it without
     * locking while events add or remove entries.
     */
    private CopyOnWriteArraySet<QueueEntry> queue_calls;

    // stats
    private Long serverTimeOffset = 0L;
    /**
     * Sum in seconds and count of calls that left the queue while this listener was registered;
     * entries copied at construction count here only when they leave.
     */
    private int aggregateHoldTime = 0;
    private int callCount = 0;
    
    // UI
    private final Display mDisplay;

    /**
     * Create a new QueEntry listener that will mirror the queue entries in the queue supplied as parameter.
     * When the given widget is disposed the listener will unregister itself so that it does not cause problems when
     * accessing resources that are no longer available (i.e. during shutdown).
     */
    public TTQueueListener(final Display display, final Queue q, final Widget widget) {
        mDisplay = display;
        queue = q;
        queue_calls = new CopyOnWriteArraySet<QueueEntry>();
        for (final QueueEntry qe : queue.getQueueEntries().values()) {
            queue_calls.add(qe);
        }
        registerAsEventListener();
        if (widget != null) {
        	// SWT widget methods may only be called on the display thread, so the dispose listener
        	// is added via syncExec, which blocks the constructor until it has run.
        	mDisplay.syncExec(new Runnable() {
				@Override
				public void run() {
		            widget.addDisposeListener(new DisposeListener() {
		            	@Override
		            	public void widgetDisposed(final DisposeEvent de) {
		            		unregisterAsEventListener();
		            	}
		            });				
				}
			});
        }
    }

    public TTQueueListener(final Display display, final Queue q) {
    	this(display, q, null);
    }

    /**
     * @return
     *         The average holding time [s] (return value: -1, if no queue is
     *         used)
     * 
     *         Only refers to how long calls has been in queue before answered
     */
    public final int getAverageHoldTimeCurrentCalls() {
        int averageHoldTime = -1;
        final int aggregateHoldTimeCurrentCalls = getAggregateHoldTimeCurrentCalls();
        if (aggregateHoldTimeCurrentCalls != -1) {
            // With an empty set the aggregate stays at its starting -1, so the division by zero
            // entries is never reached and -1 is returned.
            averageHoldTime = aggregateHoldTimeCurrentCalls
                    / nbrInQueue();
        }
        return averageHoldTime;
    }

    /**
     * @return aggregated hold time for currently alive calls, i.e. the sum of
     *         all hold times
     */
    public final int getAggregateHoldTimeCurrentCalls() {
        int aggregateHoldTimeCurrentCalls = queue_calls.isEmpty() ? -1 : 0;
        for (final QueueEntry queueEntry : queue_calls) {
            aggregateHoldTimeCurrentCalls += getCorrectedHoldTime(queueEntry);
        }
        return aggregateHoldTimeCurrentCalls;
    }

    /**
     * @return The average holding time for served calls [s] (return value: -1,
     *         if no queue or call is used)
     * 
     *         Only referrers to how long calls has been in queue before
     *         answered
     */
    public final int getAverageHoldTimeHandledCalls() {
        int averageHoldTime = -1;
        if (callCount != 0) {
            // Integer division truncates: 3 handled calls totalling 100 s give 33.
            averageHoldTime = aggregateHoldTime / callCount;
        }
        return averageHoldTime;
    }

    /**
     * @return
     *         The average holding time [s] (return value: -1, if no queue is
     *         used)
     * 
     *         Only refers to how long calls has been in queue before answered
     */
    public final int getAverageHoldTime() {
        int averageHoldTime = -1;
        int aggregateHoldTimeTotal = 0;
        int callCountTotal = 0;

        // Handled and waiting calls are pooled before dividing, so every call weighs equally; the
        // result is -1 only when neither kind exists.
        if (callCount != 0) {
            aggregateHoldTimeTotal += aggregateHoldTime;
            callCountTotal += callCount;
        }
        if (nbrInQueue() != 0) {
            aggregateHoldTimeTotal += getAggregateHoldTimeCurrentCalls();
            callCountTotal += nbrInQueue();
        }

        if (callCountTotal != 0) {
            averageHoldTime = aggregateHoldTimeTotal / callCountTotal;
        }

        return averageHoldTime;
    }

    /**
     * @param queueEntry
     * @return
     *         The corrected holding time [s] associated with supplied
     *         QueueEntry.
     */
    public final long getCorrectedHoldTime(final QueueEntry queueEntry) {
        // System time may differ from server thus correcting for it
        return System.currentTimeMillis() / 1000
                - queueEntry.getJoinTime() - getLocalTimeOffset();
    }

    /**
     * Called by registered QueueEntry when a call joins a queue
     */
    @Override
    public final void onQueueJoin(final QueueEntry qe) {
        // The offset is refreshed before the entry is stored, so the view update below already
        // measures against the new clock difference.
        updateLocalTimeOffset(qe.getJoinTime());
        queue_calls.add(qe);
        updateViewFromModel();
    }

    /**
     * Called by registered QueueEntry when a call leaves a queue
     */
    @Override
    public final void onQueueLeave(final QueueEntry qe) {
        // Hold time is taken when the leave event arrives, before removal; the long result is
        // narrowed to int by the compound assignment.
        aggregateHoldTime += getCorrectedHoldTime(qe);
        callCount++;
        queue_calls.remove(qe);
        updateViewFromModel();
    }

    /**
     * Called by registered QueueEntry when a new queue member joins or
     * registers
     */
    @Override
    public final void onNewQueueMember(final QueueMember qm) {
        updateViewFromModel();
    }

    /**
     * Called by registered QueueMember when its state is updated
     */
    @Override
    public final void onQueueMemberUpdate(final QueueMember qm) {
        updateViewFromModel();
    }

    /**
     * Called by registered QueueMember when it leaves a queue
     */
    @Override
    public final void onRemovedQueueMember(final QueueMember qm) {
        updateViewFromModel();
    }

    /**
     * Method that needs to be supplied by the user
     */
    public abstract void updateView();

    /**
     * For use when there is a need to update the view from the model (i.e. when an update occurs in the queue) and be sure that 
     * the updating occurs in the UI-thread
     */
    public final void updateViewFromModel() {
    	// syncExec blocks the calling thread until updateView has finished on the display thread;
    	// when called on that thread it runs directly.
    	mDisplay.syncExec(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
    }

    /**
     * Update local time variable from server time
     */
    public final void updateLocalTimeOffset(final int serverTime) {
        // Offset is local seconds minus server seconds. Example: an entry that joined at server
        // time 1000 is reported when the local clock reads 1100, so the offset is 100; at local
        // time 1130 getCorrectedHoldTime gives 1130 - 1000 - 100 = 30 s. Only the latest join sets
        // it, and it is 0 until then.
        serverTimeOffset = System.currentTimeMillis() / 1000 - serverTime;
    }

    /**
     * 
     * @return
     *         The local time offset to server [s]
     */
    public final Long getLocalTimeOffset() {
        return serverTimeOffset;
    }

    /**
     * Should be used inside updateView override to extract supplied stats
     * 
     * @return
     *         The queue entries that are registered to this object
     */
    protected final CopyOnWriteArraySet<QueueEntry> getQueueEntries() {
        return queue_calls;
    }

    /**
     * @return
     *         Number of actors in queue
     */
    public final int nbrInQueue() {
        return queue_calls.size();
    }

    /**
     * @return
     *         Number of agents that are logged in
     */
    public final int nbrOfActiveAgents() {
        int members = 0;
        // Reads the queue's live member list rather than anything kept by this listener.
        for (final QueueMember qm : queue.getMembers()) {
            if (qm.isLoggedin()) {
                members++;
            }
        }
        return members;
    }
    
    /**
     * @return
     *         Total number of agents (whether they are logged in or not)
     */
    protected final int nbrOfAgents() {
        return queue.getMembers().size();
    }

    /**
     * Regardless of state, register listener..
     */
    private final void registerAsEventListener() {
        queue.addQueueListener(this);
    }

    /**
     * Unregister listener..
     */
    private final void unregisterAsEventListener() {
        queue.removeQueueListener(this);
    }

    public final QueueEntry getLongestHeldQueueEntry() {
        QueueEntry longestHeldQueueEntry = null;
        // Scans the queue's own entry map rather than the mirrored set; the strict comparison
        // keeps the first-seen entry on ties, and null is returned when the queue is empty.
        for (final QueueEntry qe : queue.getQueueEntries().values()) {
            if (longestHeldQueueEntry == null
                    || qe.getJoinTime() < longestHeldQueueEntry
                            .getJoinTime()) {
                longestHeldQueueEntry = qe;
            }
        }
        return longestHeldQueueEntry;
    }

    public final QueueEntry getFirstQueueEntry() {
        QueueEntry firstQueueEntry = null;
        // The smallest position wins, and null is returned for an empty queue.
        for (final QueueEntry qe : queue.getQueueEntries().values()) {
            if (firstQueueEntry == null
                    || qe.getPosition() < firstQueueEntry
                            .getPosition()) {
                firstQueueEntry = qe;
            }
        }
        return firstQueueEntry;
    }

    public Queue getQueue() {
        return queue;
    }
}
