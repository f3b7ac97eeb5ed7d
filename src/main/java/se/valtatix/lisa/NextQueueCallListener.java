/*
 * Keeps the waiting calls of all watched queues in one list, ordered by join time, and shows the
 * head of the list in the next-caller panel. Queue events add or remove entries, and each change
 * is mirrored into the queue view's waiting line table. After each change onChange pushes the
 * current first entry, or null when the list is empty, to the NextCallerComposite. add and remove
 * are synchronized on the listener because queue events and reads can come from different threads.
 */
package se.valtatix.lisa;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import se.valtatix.lisa.gui.queues.QueueView;
import se.valtatix.lisa.mainview.NextCallerComposite;
import se.valtatix.tdp.Application;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;

public class NextQueueCallListener extends LisaQueueListener.AbstractImpl implements Application.ApplicationComponent
{
    private Logger mLogger = Logger.getLogger(getClass());
    /**
     * Sorted ascending by join time; entries with equal join times keep their arrival order.
     */
    private LinkedList<QueueEntry> mQueueEntries = new LinkedList<QueueEntry>();
    private volatile QueueEntry mFirstEntry;
    private QueueView mQueueView;
    private NextCallerComposite mNextCallerComposite;


    public NextQueueCallListener(final NextCallerComposite ncc, final QueueView queueView)
    {
        mNextCallerComposite = ncc;
        mQueueView = queueView;
    }

    private synchronized int add(final QueueEntry queueEntry)
    {
        // Add it sorted by the time.
        int position = 0;
        final Iterator<QueueEntry> i = mQueueEntries.iterator();
        // Counts the entries that joined at or before the new one, so it goes after them. For join
        // times [10, 20, 20, 30] and a new 20, the count stops at the 30 and the entry is inserted
        // at position 3.
        while (i.hasNext() && i.next().getJoinTime() <= queueEntry.getJoinTime())
        {
            position++;
        }

        mQueueEntries.add(position, queueEntry);
        mFirstEntry = mQueueEntries.peek();
        // Only a new head changes who is next in line, so only then is the panel refreshed here.
        if (position == 0)
        {
            mLogger.debug("New first in line: " + queueEntry);
            onChange();
        }

        // update the queue view.
        mQueueView.getWaitingLineTable().getModel().add(queueEntry);

        return position;
    }

    private synchronized int remove(final QueueEntry queueEntry)
    {
        // The result is -1 when the entry is not in the list; removing it is then a no-op.
        final int position = mQueueEntries.indexOf(queueEntry);
        mQueueEntries.remove(queueEntry);
        mFirstEntry = mQueueEntries.peek();

        // update the queue view.
        mQueueView.getWaitingLineTable().getModel().remove(queueEntry);

        return position;
    }

    @Override
    public final void onQueueJoin(final QueueEntry queueEntry)
    {
        mLogger.info("Got new entry in queue: " + queueEntry.toString());
        add(queueEntry);
        onChange();
    }

    @Override
    public final void onQueueLeave(final QueueEntry queueEntry)
    {
        mLogger.info("Entry left queue: " + queueEntry.toString());
        remove(queueEntry);
        onChange();
    }

    public final QueueEntry getNextQueueEntry()
    {
        // Returns null when no calls are waiting, which onChange passes on to the panel.
        return mFirstEntry;
    }

    @Override
    public final void onQueueAdded(final Queue queue)
    {
        for (QueueEntry qe : queue.getQueueEntries().values())
        {
            mLogger.info("Adding queue entry '" + qe.toString() + "' to the list of calls.");
            add(qe);
        }
    }

    @Override
    public final void onQueueRemoved(final Queue queue)
    {
        for (QueueEntry qe : queue.getQueueEntries().values())
        {
            mLogger.info("Removing queue entry '" + qe.toString() + "' from the list of calls.");
            remove(qe);
        }
        onChange();
    }

    private void onChange()
    {
        final QueueEntry nextInLine = getNextQueueEntry();
        mNextCallerComposite.setQueueEntry(nextInLine);
    }

    @Override
    public void releaseApplicationResources()
    {
    }

    @Override
    public boolean hasApplicationResources()
    {
        return false;
    }
}
