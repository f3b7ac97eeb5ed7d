/*
 * Stand-in for the maker's event bus library (not the maker's code). Creates daemon threads named
 * "<prefix>-<n>", so executors built on it never keep the JVM alive.
 */
package se.valtatix.eventbus;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DaemonThreadFactory implements ThreadFactory
{
    private final String mNamePrefix;
    private final AtomicInteger mCount = new AtomicInteger();

    public DaemonThreadFactory(String namePrefix)
    {
        mNamePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, mNamePrefix + "-" + mCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
