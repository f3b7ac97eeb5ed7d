/*
 * Detects that the machine has been suspended by watching for gaps in a periodic timer, then runs
 * the registered detectors on a separate thread. The "sleep-checker" thread calls poke every 2.5 s
 * and releases the current latch when the gap is too long. The "sleep-notifier" thread waits on
 * that latch, runs every detector in registration order, then installs a fresh latch. start begins
 * both threads, and releaseApplicationResources clears the detectors and stops them.
 */
package se.valtatix.tdp;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Detect sleep/hibernate.
 */
public class SystemHelper implements Application.ApplicationComponent {

	private static final long THREAD_SLEEP_INTERVAL_MS = 2500L;
	/**
	 * A wakeup is reported only when a poke arrives more than 15000 ms after the previous one, six
	 * times the normal interval, so ordinary scheduling delays stay below it.
	 */
	private static final long INTERVAL_TOLERANCE_MS = 3L * 5000L;

	private final AtomicLong mLastPoke = new AtomicLong(System.currentTimeMillis());
	private final CopyOnWriteArrayList<Runnable> mSleepDetectors = new CopyOnWriteArrayList<Runnable>();
	private final AtomicReference<CountDownLatch> mExecutorLatchRef = new AtomicReference<CountDownLatch>(new CountDownLatch(1));

	/**
	 * Add detection of suspend (resume detector will be called on wakeup).
	 */
	public void addSuspendDetector(final Runnable runnable) {
		mSleepDetectors.add(runnable);
	}

	private void clearSuspendDetectors() {
		mSleepDetectors.clear();
	}

	private final AtomicBoolean mIsShuttingDown = new AtomicBoolean(false);

	private void shutdown() {
		// Set before interrupting so both threads treat the resulting InterruptedException as a
		// normal stop instead of rethrowing it.
		mIsShuttingDown.set(true);
		mDetectorThread.interrupt();
		mExecutorThread.interrupt();
		try {
			mDetectorThread.join(250);
		}
		catch (final InterruptedException ignored) {
		}
		try {
			mExecutorThread.join(250);
		}
		catch (final InterruptedException ignored) {
		}
	}

	private final Thread mDetectorThread = new Thread() {
		{
			setDaemon(true);
			setName("sleep-checker");
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					Thread.sleep(THREAD_SLEEP_INTERVAL_MS);
					poke();
				}
			}
			catch (final InterruptedException interruptedException) {
				if (!mIsShuttingDown.get()) {
					throw new RuntimeException(interruptedException);
				}
			}
		}
	};

	private final Thread mExecutorThread = new Thread() {
		{
			setDaemon(true);
			setName("sleep-notifier");
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					mExecutorLatchRef.get().await();
					for (final Runnable runnable : mSleepDetectors) {
						runnable.run();
					}
					// A counted-down latch stays at zero, so a new one is needed for the next
					// await to block; countdowns made while detectors run land on the old latch.
					mExecutorLatchRef.set(new CountDownLatch(1));
				}
			}
			catch (final InterruptedException interruptedException) {
				if (!mIsShuttingDown.get()) {
					throw new RuntimeException(interruptedException);
				}
			}
		}
	};

	@Override
	public boolean hasApplicationResources() {
		return !mIsShuttingDown.get();
	}

	@Override
	public void releaseApplicationResources() {
		clearSuspendDetectors();
		shutdown();
	}

	/**
	 * Start the checker/notifier threads.
	 */
	public void start() {
		mExecutorThread.start();
		mDetectorThread.start();
	}

	private void poke() {
		final long now = System.currentTimeMillis();
		// Example: after a 60 s suspend, getAndSet returns a time about 60000 ms old, delta
		// exceeds 15000 and the notifier is released.
		final long delta = now - mLastPoke.getAndSet(now);
		if (delta > INTERVAL_TOLERANCE_MS) {
			mExecutorLatchRef.get().countDown();
		}
	}
}
