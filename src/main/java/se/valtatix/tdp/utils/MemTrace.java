/*
 * Logs a periodic snapshot of JVM heap use and the Windows GUI object count for as long as the
 * application component is active. start() launches one daemon thread that calls print(true) every
 * five minutes while mRunning is true. releaseApplicationResources() stops it by clearing that
 * flag and interrupting the sleep. print can also be called directly, writing to standard error
 * instead of the log.
 */
package se.valtatix.tdp.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.Application;

public class MemTrace implements Application.ApplicationComponent {

    private static final Logger LOG = LoggerFactory.getLogger(MemTrace.class);

    private static final int MB = 1024*1024;

    private TraceThread mTraceThread = new TraceThread();

    private AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * Heap figures come from Runtime: used is the allocated heap minus its free part, and total
     * free also counts heap not yet allocated up to the max. For example, max 1024MB, total 512MB
     * and free 128MB give used 384, free 128 and total free 640. Division by MB truncates, so
     * values under 1MB print as 0.
     */
    public static void print(boolean log) {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long free = rt.freeMemory();
        long totalFree = (rt.maxMemory() - used);
        long guiObjectCount = SysInfo.getGuiObjectCount();
        String memTrace = String.format(
            "===== Used mem: %dMB, free mem: %dMB, total free mem: %dMB, GUI object handles (Win only): %d =====",
            used / MB, free / MB, totalFree / MB, guiObjectCount
        );
        if (log) {
            LOG.info(memTrace);
        } else {
            System.err.println(memTrace);
        }
    }

    /**
     * getAndSet makes only the first call start the thread, because a Thread object can be started
     * only once.
     */
    public void start() {
        // start only once
        if (!mRunning.getAndSet(true)) {
            mTraceThread.start();
        }
    }

    private class TraceThread extends Thread {

        // Note: Use this thread just to get some point of time traces to the log. Thus, a coarse check interval is ok.
        private static final long TRACE_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes

        /**
         * Daemon, so the trace thread never keeps the JVM from exiting.
         */
        private TraceThread() {
            setDaemon(true);
            setName("memtrace-thread");
        }

        @Override
        public void run() {
            try {
                LOG.info("MemTrace thread started");
                while (mRunning.get()) {
                    print(true);
                    Thread.sleep(TRACE_INTERVAL_MS);
                }
            } catch (InterruptedException e) {
                // interrupt ends the trace loop; the interrupt status is not restored
            } finally {
                LOG.info("MemTrace thread stopped");
            }

        }
    }

    /**
     * The flag is cleared before the interrupt so the loop ends on its next check even when the
     * interrupt lands while print is running rather than during sleep.
     */
    @Override
    public void releaseApplicationResources() {
        mRunning.set(false);
        mTraceThread.interrupt();
    }

    @Override
    public boolean hasApplicationResources() {
        return mRunning.get();
    }
}
