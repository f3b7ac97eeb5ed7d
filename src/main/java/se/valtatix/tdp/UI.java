/*
 * Wraps the default SWT Display so work runs on the UI thread only while the display and the
 * widgets a task names are alive. Callers subclass UIRunnable with the widgets to guard, and
 * syncExec, asyncExec and timerExec schedule it. The private run method checks disposal just
 * before calling it, so a widget disposed while the task waited makes it a no-op. Runtime
 * exceptions from a task are logged and passed to the current thread's uncaught-exception handler.
 */
package se.valtatix.tdp;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * 
 * UI Helper.
 */
public final class UI {

	private static final boolean DEBUG = false;

	private static final Display DISPLAY;

	static {
		// Display.getDefault creates the display on first use, making the thread that loads this
		// class its UI thread.
		DISPLAY = Display.getDefault();
	}

	/**
	 * UI Runnable (keeps track of widget status before execution).
	 * 
	 */
	public static abstract class UIRunnable {

		private Runnable mRunnable;
		private final Widget[] mWidgets;
		private final String mStack;

		public UIRunnable(final Widget... widgets) {
			super();
			// Passing no widgets gives an empty array, which noneDisposed accepts; only an
			// explicit null array is rejected.
			if (widgets == null) {
				throw new IllegalArgumentException();
			}
			this.mWidgets = widgets;
			this.mStack = null;
		}

		private boolean noneDisposed() {
			for (int i = 0; i < mWidgets.length; i++) {
				// Null entries are skipped, so a task may list widgets that do not exist yet.
				if (mWidgets[i] != null && mWidgets[i].isDisposed()) {
					return false;
				}
			}
			return true;
		}

		public String status() {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mWidgets.length; i++) {
				if (mWidgets[i] != null) {
					sb.append(" > ").append(mWidgets[i]).append(" disposed=").append(mWidgets[i].isDisposed()).append("\n");
				}
				else {
					sb.append(" > ").append("<null>").append("\n");
				}
			}
			sb.append(this).append(":").append("\n").append(mStack).append("\n");
			return sb.toString();
		}

		public abstract void run();
	}

	/**
	 * Synchronously execute the specified runnable in the UI/display thread. This version of syncExec is aware of the disposal state of
	 * the display and the specific widgets passed via runnable that might also be disposed.
	 */
	public static void syncExec(final UIRunnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException("Runnable must not be null");
		}
		if (DISPLAY.isDisposed()) {
			sLogger.debug("Event not being handled, Display is disposed");
		}
		else {
			DISPLAY.syncExec(new Runnable() {
				@Override
				public void run() {
					UI.run(runnable);
				}
			});
		}
	}

	/**
	 * Execute the runnable asynchronously but make sure that the widgets in the runnable are not disposed when we actually run it. If the
	 * display it self is disposed asyncExec will not be executed.
	 */
	public static void asyncExec(final UIRunnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException("Runnable must not be null");
		}

		if (DISPLAY.isDisposed()) {
			sLogger.debug("Event not being handled, Display is disposed");
		}
		else {
			DISPLAY.asyncExec(new Runnable() {
				@Override
				public void run() {
					UI.run(runnable);
				}
			});
		}
	}

	/**
	 * Execute the runnable after the specified time interval in the UI-thread.
	 * 
	 * @param timeoutMs
	 *            the delay before execution
	 */
	public static void timerExec(final int timeoutMs, final UIRunnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException("Runnable must not be null");
		}

		if (!DISPLAY.isDisposed()) {
			final Runnable r;
			// Display.timerExec must be called on the display thread, so the call is itself posted
			// with asyncExec; that wrapper names no widgets, and the guard on the real task runs
			// when the timer fires.
			synchronized (runnable) {
				if (runnable.mRunnable == null) {
					r = runnable.mRunnable = new Runnable() {
						@Override
						public void run() {
							UI.run(runnable);
						}
					};
				}
				else {
					r = runnable.mRunnable;
				}
			}
			asyncExec(new UIRunnable() {
				@Override
				public void run() {
					DISPLAY.timerExec(timeoutMs, r);
				}
			});
		}
	}

	public static boolean isDisplayDisposed() {
		return DISPLAY.isDisposed();
	}

	private static void run(final UIRunnable runnable) {
		try {
			// Disposal is checked here on the display thread rather than when scheduling, since a
			// widget can be disposed between the two.
			if (!DISPLAY.isDisposed() && runnable.noneDisposed()) {
				runnable.run();
			}
		}
		catch (final RuntimeException exception) {
			sLogger.warn(exception);
			final Thread thread = Thread.currentThread();
			final Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
			handler.uncaughtException(thread, exception);
		}
	}

	private static Logger sLogger = Logger.getLogger(UI.class);
}
