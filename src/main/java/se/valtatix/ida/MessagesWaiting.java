/*
 * Holds the count of waiting messages and tells registered observers the new value whenever the
 * count is set, incremented or cleared. The count is atomic, while the observer list is guarded by
 * its own monitor.
 */
package se.valtatix.ida;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import se.valtatix.tdp.Application;

/**
 * This class enables observation of changes in the number of messages waiting for the
 * user.
 */
public final class MessagesWaiting implements Application.ApplicationComponent
{
    public int getMessagesWaiting()
    {
        return mCount.get();
    }

    public void setMessagesWaiting(int count)
    {
        synchronized (mObservers) {
            mCount.set(count);
            notifyObservers(count);
        }
    }

    public void incrementMessagesWaiting()
    {
        // Observers get the value produced by this increment, so concurrent increments each report
        // a distinct count.
        synchronized (mObservers) {
            notifyObservers(mCount.incrementAndGet());
        }
    }

    public void clearMessagesWaiting()
    {
        synchronized (mObservers) {
            mCount.set(0);
            notifyObservers(0);
        }
    }

    public interface MessageWaitingObserver
    {
        void onMessageWaiting(int count);
    }

    public void addObserver(MessageWaitingObserver o)
    {
        synchronized (mObservers) {
            mObservers.add(o);
        }
    }

    public boolean deleteObserver(MessageWaitingObserver o)
    {
        synchronized (mObservers) {
            return mObservers.remove(o);
        }
    }

    /**
     * Observers run on the caller's thread while the list lock is held, so other threads cannot
     * add or remove observers during a notification.
     */
    private void notifyObservers(int count)
    {
        synchronized (mObservers) {
            for (MessageWaitingObserver o : new ArrayList<MessageWaitingObserver>(mObservers)) {
                o.onMessageWaiting(count);
            }
        }
    }

    @Override
    public void releaseApplicationResources()
    {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    @Override
    public boolean hasApplicationResources()
    {
        // True while any observer is still registered.
        return !mObservers.isEmpty();
    }

    private final AtomicInteger mCount = new AtomicInteger(0);
    private final ArrayList<MessageWaitingObserver> mObservers
        = new ArrayList<MessageWaitingObserver>();
}
