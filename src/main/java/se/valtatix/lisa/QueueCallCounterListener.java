/*
 * Keeps a running total of queued calls across every queue it listens to and reports each change
 * to the subclass as an old and new count. Joins and leaves move the total by one, while adding or
 * removing a whole queue moves it by that queue's current entry count.
 */
package se.valtatix.lisa;

import java.util.concurrent.atomic.AtomicInteger;

import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;

public abstract class QueueCallCounterListener extends LisaQueueListener.AbstractImpl {

    /**
     * An AtomicInteger makes each update a single atomic read-modify-write.
     */
    private AtomicInteger count = new AtomicInteger(0);

    public final int getCount() {
        return count.intValue();
    }

    @Override
    public final void onQueueJoin(QueueEntry queueEntry) {
        int oldCount = count.getAndIncrement();
        // newCount is read after the update rather than derived from oldCount.
        onChangedQueueCallsCount(oldCount, count.intValue());
    }

    @Override
    public final void onQueueLeave(QueueEntry queueEntry) {
        int oldCount = count.getAndDecrement();
        onChangedQueueCallsCount(oldCount, count.intValue());
    }

    @Override
    public final void onQueueRemoved(Queue queue) {
        // Subtracts every entry the queue holds now. For example, a total of 7 with a 3-entry
        // queue removed becomes 4.
        int oldCount = count.getAndAdd(-queue.getQueueEntries().size());
        onChangedQueueCallsCount(oldCount, count.intValue());
    }

    @Override
    public final void onQueueAdded(Queue queue) {
        int oldCount = count.getAndAdd(queue.getQueueEntries().size());
        onChangedQueueCallsCount(oldCount, count.intValue());
    }

    public abstract void onChangedQueueCallsCount(int oldCount, int newCount);
}
