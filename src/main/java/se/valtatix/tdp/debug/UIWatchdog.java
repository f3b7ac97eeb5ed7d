/*
 * Detects a stalled SWT UI thread by repeatedly posting a tiny task to it and waiting for that
 * task to run. A daemon watchdog thread calls trigger, which clears the shared flag and queues the
 * worker with asyncExec. The worker then sets the flag and notifies under the flag's monitor. If
 * the timeout passes with the flag still clear, the UI thread's stack is sampled and compared with
 * the previous sample. Repeated identical stacks are logged, and past the limit every thread is
 * dumped, the log goes to the crash reporter and the process exits.
 */
package se.valtatix.tdp.debug;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

import se.valtatix.tdp.UI;

public class UIWatchdog {
	public UIWatchdog(final Display display) {
		mDisplay = display;
	}

	/**
	 * Uses syncExec so mUiThread is recorded before the watchdog thread starts, because the loop
	 * reads its stack trace without a null check.
	 */
	public void start() {
		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				mUiThread = Thread.currentThread();
			}
		});

		mWatchdogThread.start();
	}

	/**
	 * Notifying under mFlag wakes a waiting watchdog at once, so it sees keepGoing false and exits
	 * instead of sleeping out the timeout.
	 */
	public void stop() {
		mEnabled.set(false);

		synchronized (mFlag) {
			mFlag.notify();
		}
	}

	/**
	 * The flag is cleared before queuing the worker. In the other order the worker could set it
	 * first and the clear would make a responsive UI look hung.
	 */
	private void trigger() {
		mFlag.set(false);
		UI.asyncExec(mWorker);
	}
	
	public void setReportingAppender(final ReportingAppender reportingAppender) {
		mReportingAppender = reportingAppender;
	}
	
	public void setDebugAppender(final DebugAppender debugAppender) {
		mDebugAppender = debugAppender;
	}

	public long getTimeout() {
		return mTimeout;
	}

	public void setTimeout(final long timeout) {
		mTimeout = timeout;
	}

	public long getMaxRepetitionCount() {
		return mMaxRepetitonCount;
	}

	public void setMaxRepetitionCount(final long maxRepetitionCount) {
		mMaxRepetitonCount = maxRepetitionCount;
	}

	private boolean keepGoing() {
		return mEnabled.get() && !mDisplay.isDisposed();
	}

	private final Thread mWatchdogThread = new Thread("watchdog") {

		{
			setDaemon(true);
		}

		@Override
		public void run() {
			LOGGER.info("Watchdog starting up...");
			String previousCallStack = null;
			int repeatCount = 0;
			long timeOfLastPing = System.currentTimeMillis();

			// Ends on stop, on giveUp, or once the display is disposed.
			while (keepGoing()) {
				trigger();

				final long start = System.currentTimeMillis();
				long timeLeft = 0;

				// Remaining time is recomputed on every pass, so an early wakeup only waits out
				// the rest: with a 1000 ms timeout and a wakeup at 300 ms, it waits 700 ms more.
				// The flag is rechecked inside the lock so a notify sent between the loop test and
				// wait is not missed.
				while (keepGoing() &&
						(timeLeft = mTimeout - (System.currentTimeMillis() - start)) > 0 &&
						!mFlag.get()) {
					synchronized (mFlag) {
						if (!mFlag.get()) {
							try {
								mFlag.wait(timeLeft);
							} catch (final InterruptedException ignore) {
								; // ignore
							}
						}
					}
				}
				
				if (!keepGoing()) {
					break;
				}

				// The first timed-out sample is only stored, and the second identical one logs the
				// full hang. Later ones warn with a count. With the default limit of 20, giveUp
				// runs on the 22nd consecutive identical sample, about 22 seconds at the default
				// timeout. A ping that gets answered resets both the stored stack and the count.
				if (!mFlag.get()) {
					final String callStack = stackTraceToString(null, mUiThread.getStackTrace());
					if (callStack.equals(previousCallStack)) {
						if (repeatCount == 0) {
							logHang(callStack);
						} else if (repeatCount == mMaxRepetitonCount) {
							giveUp();
						} else {
							LOGGER.warn("Detected (potentially) hanged ui thread (repeated " + repeatCount + " times)");
						}
						++repeatCount;
					} else {
						previousCallStack = callStack;
						repeatCount = 0;
					}
				} else {
					previousCallStack = null;
					repeatCount = 0;
				}

				// A positive timeLeft means the UI answered early. Sleeping the remainder keeps
				// pings about one timeout apart, while after a timeout the next ping goes out at
				// once.
				if (timeLeft > 0) {
					try {
						Thread.sleep(timeLeft);
					} catch (final InterruptedException ignore) {
						// ignore
					}
				}
				
				// Heartbeat logged at most once per ten minutes.
				if ((System.currentTimeMillis() - timeOfLastPing) > PING_INTERVAL) {
					LOGGER.info("PING");
					timeOfLastPing = System.currentTimeMillis();
				}
			}
		}
	};
	
	private void logHang(final String callStack) {
		final StringBuilder sb = new StringBuilder();
		sb.append("  ").append(mUiThread.getState().getClass().getCanonicalName()).append(": ").append(mUiThread.getState()).append(NL);
		final String message = "Detected (potentially) hanged ui thread:" + NL +
							   sb.toString() +
							   callStack;
		LOGGER.warn(message);
	}

	/**
	 * Clears mEnabled so the loop also stops, then dumps threads and flushes the debug log to the
	 * reporting appender when both are set, and exits with status 123.
	 */
	private void giveUp() {
		LOGGER.error("Ok, we definitly hanged ourselfs. So long and thanks for all the fish...");
		mEnabled.set(false);
		dumpThreads();
		
		if (mReportingAppender != null && mDebugAppender != null) {
			// flush application log, it will be attached to a crash report
			mReportingAppender.appendCrashLog(mDebugAppender.drainLoggingEvents());
		}
		
		System.exit(123);
	}

	/**
	 * Runs on the UI thread, and its notify releases the watchdog's timed wait early.
	 */
	private final UI.UIRunnable mWorker = new UI.UIRunnable() {
		@Override
		public void run() {
			synchronized (mFlag) {
				mFlag.set(true);
				mFlag.notify();
			}
		}
	};

	/**
	 * Writes deadlocked thread ids first, then every live thread with its locks and frames in
	 * thread-dump style.
	 */
	public static void dumpThreads() {
		final StringBuilder sb = new StringBuilder();
		final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		dumpDeadLocks(sb, bean);
		dumpThreads(sb);
		LOGGER.warn("Thread dump:" + NL + sb.toString());
	}

	private static void dumpDeadLocks(final StringBuilder sb, final ThreadMXBean bean) {
		// findDeadlockedThreads returns null when there are none.
		final long[] deadlocked = bean.findDeadlockedThreads();
		if (deadlocked != null && deadlocked.length > 0) {
			sb.append(String.format("Found %d deadlocked threads" + NL, deadlocked.length));
			for (final long id : deadlocked) {
				sb.append(String.format("   Deadlocked: <0x%012x>" + NL, id));
			}
		}
	}

	private static void dumpThreads(final StringBuilder sb) {
		final Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		for (final Thread t : map.keySet()) {
			sb.append(dumpThread(t, map.get(t)));
			sb.append(NL);
		}
	}

	private static String dumpThread(final Thread thread, final StackTraceElement[] stack) {
		final StringBuilder sb = new StringBuilder();
		final ThreadMXBean thbean = ManagementFactory.getThreadMXBean();

		// Asks for locked monitors and synchronizers too. A thread that ended after
		// getAllStackTraces yields a null entry and is emitted as an empty string.
		final ThreadInfo[] threadInfo = thbean.getThreadInfo(new long[] { thread.getId() }, true, true);

		if ((threadInfo != null) && (threadInfo.length == 1) && (threadInfo[0] != null)) {
			final ThreadInfo info = threadInfo[0];
			sb.append(String.format("\"%s\"", info.getThreadName()));
			if (thread.isDaemon()) {
				sb.append(" daemon");
			}
			sb.append(" prio=").append(thread.getPriority());
			sb.append(String.format(" tid=0x%012x", info.getThreadId()));
			sb.append(NL);

			dumpLockedSynchronizers(sb, info);

			sb.append("  ").append(thread.getState().getClass().getCanonicalName()).append(": ").append(thread.getState()).append(NL);

			sb.append(stackTraceToString(info, stack));
		}

		return sb.toString();
	}

	private static void dumpLockedSynchronizers(final StringBuilder sb, final ThreadInfo info) {
		final LockInfo[] lockedSynchronizers = info.getLockedSynchronizers();
		if (lockedSynchronizers != null && lockedSynchronizers.length > 0) {
			sb.append("  Locked synchronizers: count=").append(lockedSynchronizers.length).append(NL);
			for (final LockInfo lockInfo : lockedSynchronizers) {
				sb.append("\t- ").append(lockInfo).append(NL);
			}
		}
	}

	/**
	 * The watchdog passes a null info, so the text holds only frames and stays comparable between
	 * samples. With info, the lock being waited on is printed once, after the top frame.
	 */
	private static String stackTraceToString(final ThreadInfo info, final StackTraceElement[] stack) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (final StackTraceElement element : stack) {
			sb.append("\tat ").append(element.toString()).append(NL);

			if (info != null) {
				if (first) {
					dumpLockInfo(sb, info);
				}
				dumpLockedMonitors(sb, info, element);
			}
			first = false;
		}
		return sb.toString();
	}

	private static void dumpLockInfo(final StringBuilder sb, final ThreadInfo info) {
		if (info.getLockInfo() != null) {
			// BLOCKED means contending for a monitor, and any other state with a lock means
			// waiting on an object.
			final String message = info.getThreadState() == Thread.State.BLOCKED ? "waiting to lock" : "waiting on";
			sb.append(String.format("\t- %s <0x%012x>", message, info.getLockInfo().getIdentityHashCode()));
			sb.append(String.format(" (a %s)" + NL, info.getLockInfo().getClassName()));
		}
	}

	private static void dumpLockedMonitors(final StringBuilder sb, final ThreadInfo info, final StackTraceElement element) {
		if (info == null || info.getLockedMonitors() == null) {
			return;
		}
		for (final MonitorInfo mi : info.getLockedMonitors()) {
			final boolean hasLockedStackFrame = mi != null && mi.getLockedStackFrame() != null;
			// Each held monitor is printed under the frame that acquired it, matched by
			// StackTraceElement equality.
			if (hasLockedStackFrame && mi.getLockedStackFrame().equals(element)) {
				sb.append(String.format("\t- locked <0x%012x> (a %s)" + NL, mi.getIdentityHashCode(), mi.getClassName()));
			}
		}
	}

	/**
	 * Milliseconds to wait for the worker before sampling the UI stack.
	 */
	private long mTimeout = 1000;
	private long mMaxRepetitonCount = 20;
	private Thread mUiThread;
	private final AtomicBoolean mFlag = new AtomicBoolean(false);
	private final static Logger LOGGER = Logger.getLogger(UIWatchdog.class);
	private final Display mDisplay;
	private final AtomicBoolean mEnabled = new AtomicBoolean(true);
	private final static long PING_INTERVAL = TimeUnit.MINUTES.toMillis(10);
	private ReportingAppender mReportingAppender = null;
	private DebugAppender mDebugAppender = null;

	private static String NL = System.getProperty("line.separator", "\r\n");
}
