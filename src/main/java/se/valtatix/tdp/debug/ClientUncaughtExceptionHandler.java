/*
 * Handles uncaught throwables for threads by logging the failure with the crashing thread's class
 * loaders and a memory trace, then moving the buffered debug log rows into the crash log. It then
 * either runs a one-shot recovery callback or halts the JVM with status 1. setAppenders must be
 * called before a crash for buffered rows to be forwarded, and setCrashRunnable arms recovery. The
 * callback and its release share mCrashRunnableLock.
 */
package se.valtatix.tdp.debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.Application;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.utils.MemTrace;

public class ClientUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientUncaughtExceptionHandler.class);
	private ReportingAppender mReportingAppender;
	private DebugAppender mDebugAppender;
	/**
	 * Recovery callback armed by setCrashRunnable. It is cleared after one use or when the
	 * registered component releases its resources, and after that a later crash halts.
	 */
	private Runnable mOnCrashRunnable;
	private final Object mCrashRunnableLock = new Object();
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Without a logger, the crash report goes to stderr instead.
		if (LOGGER != null) {
			MemTrace.print(true);
			
			String classloaders = "Class loaders (relative crashing thread context): ";
			// A failure while serializing class loaders is appended to the message, so the
			// throwable itself is still logged below.
			try {
				classloaders += Utils.serializeClassLoaders(thread.getContextClassLoader());
			} catch(Exception e) {
				classloaders += " Failed (" + e.getMessage() + ")";
			}
			LOGGER.info(classloaders);
			
			LOGGER.error("**** Uncaught throwable on thread '" + thread.getName() + "'", throwable);
		} else {
			MemTrace.print(false);
			System.err.println(" **** Uncaught exception on thread '" + thread.getName() + "': " + throwable);
			throwable.printStackTrace();
		}
		
		if (mReportingAppender != null && mDebugAppender != null) { // Add stored logging to the crash log
			mReportingAppender.appendCrashLog(mDebugAppender.drainLoggingEvents());
		}
		
		onCrash(throwable);
		
	}

	public void setAppenders(ReportingAppender reportingAppender, DebugAppender debugAppender) {

		mReportingAppender = reportingAppender;
		mDebugAppender = debugAppender;
		
	}
	
	private void onCrash(Throwable t) {
		// Errors and SecurityException halt at once. Runtime.halt skips shutdown hooks, so nothing
		// else runs after it.
		if (!(t instanceof Exception) || (t instanceof SecurityException)) {
			// no sensible recovery possible
			Runtime.getRuntime().halt(1);
			return;
		}
		
		synchronized (mCrashRunnableLock) {
			if (mOnCrashRunnable != null) {
				try {
					mOnCrashRunnable.run();
				} catch (Exception e) {
					if (LOGGER != null) {
						LOGGER.error("Exception when handling crash - stopping application", e);
					}
					Runtime.getRuntime().halt(1);
				}
				mOnCrashRunnable = null;
			} else {
				// not ready to recover => exit
				Runtime.getRuntime().halt(1);
			}
		}
	}
	
	public void setCrashRunnable(Application application, final Runnable crashRunnable) {
		synchronized (mCrashRunnableLock) {
			mOnCrashRunnable = crashRunnable;
			application.registerComponent(new Application.ApplicationComponent() {
				
				// Makes the component report resources until it is released, after which the
				// callback can no longer fire.
				boolean released = false;
				
				@Override
				public void releaseApplicationResources() {
					synchronized (mCrashRunnableLock) {
						mOnCrashRunnable = null;
						released = true;
					}
				}
				
				@Override
				public boolean hasApplicationResources() {
					return !released;
				}
			});
		}
	}

}
