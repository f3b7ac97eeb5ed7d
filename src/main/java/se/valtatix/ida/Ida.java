/*
 * Starts and runs the desktop client: main sets up logging and a per-instance native library
 * directory, then runs launch on the SWT UI thread. launch runs the SWT event loop while
 * startDesktop's launcher thread creates Ida instances, logs in automatically or through WinLogin,
 * and calls exec. The launcher thread repeats this while the exec result has the restart bit set,
 * and maps the result's other bits to the error shown on the next login window. The static
 * appenders, LOGGER, sApplicationState and PHONE_INSTANCE are shared across these threads. When
 * the display is disposed, launch runs the returned shutdown runnable, stops the softphone and
 * schedules a forced exit.
 */
package se.valtatix.ida;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.log4j.Level;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.Library;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.Branding;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.JarSingersHardLinker;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.SWTLauncher;
import se.valtatix.tdp.SystemUtil;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.ClientUncaughtExceptionHandler;
import se.valtatix.tdp.debug.DebugAppender;
import se.valtatix.tdp.debug.ReportingAppender;
import se.valtatix.tdp.debug.UIWatchdog;

public final class Ida extends Application implements WinLogin.WinLoginListener {

	private final IdaPreferenceStorage mPreferenceStorage;
	private Shell mShell;
	/**
	 * Counted down when the launcher thread starts a replacement instance, so that this older
	 * instance is released.
	 */
	private final CountDownLatch mRunningLatch = new CountDownLatch(1);
	/**
	 * Needs two countDowns before the application-started callback thread reports this instance as
	 * ready.
	 */
	private final CountDownLatch mStartupLatch = new CountDownLatch(2);
	/**
	 * Awaited for at most CLEANUP_TIMEOUT_MS, both after exec returns and by the shutdown
	 * runnable, before the instance is dropped.
	 */
	private final CountDownLatch mCleanupLatch = new CountDownLatch(1);

	public interface ApplicationStateCallback {
		void onApplicationReady(Ida ida);

		void onApplicationShutdown();
	}

	public static final int MAGIC_UPGRADE_EXITCODE = 131415;
	public static final String APP_NAME = "Desktop";
	private static final int CLEANUP_TIMEOUT_MS = 5000;

	private static final String HOMECLIENT_USER_AGENT;
	private static final String SOFTPHONE_USER_AGENT;
	private static final int DNS_TTL = 3600;
	/**
	 * Taken and cleared by launch after the event loop ends; getAndSet(null) means the softphone
	 * is stopped at most once.
	 */
	private static final AtomicReference<Softphone> PHONE_INSTANCE;

	private static ReportingAppender REPORTING_APPENDER;
	private static DebugAppender DEBUG_APPENDER;

	public enum BotID implements BotInstrumenter.SWTBotID {
		MAIN_SHELL,
		SEARCH_TEXT,
		STATUSBAR_LABEL
	}

	// Rolls over the reporting log when the JVM exits
	private static Thread LOG_ROLLOVER_SHUTDOWN_HOOK = new Thread() {
		@Override
		public void run() {
			LOGGER.info("Executing shutdown hook");
			if (REPORTING_APPENDER != null) {
				LOGGER.info("Rolling over log from shutdown hook");
				REPORTING_APPENDER.onUserLogout();
			}
			shutdownLogger();
		}
	};
	private static int MS_TO_KEEP_DEBUG_LOG = 300000;
	private static Logger LOGGER;
	private static final ClientUncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = new ClientUncaughtExceptionHandler();
	private static final int STARTUP_TIMEOUT_MS = 240000;

	private static final int TAB_COLLEAUGES = 0;
	private static final int TAB_CDR = 1;
	private static final int TAB_CHAT_OR_VOICEMAIL = 2;
	private static final int TAB_VOICEMAIL = 3;

	private final AtomicInteger mNumberMissedCalls = new AtomicInteger(0);
	private static final int MINIMUM_WIDTH = 240;
	private static final int MINIMUM_HEIGHT = 300;
	private static final int DEFAULT_WIDTH = 240;
	private static final int DEFAULT_HEIGHT = 500;
	private static final int NUM_EXECUTOR_THREADS = 6;

	// Exit code bits returned by exec()
	private static final int MASK_NONE = 0;
	private static final int MASK_RESTART = 1;
	private static final int MASK_TOP_HOST_ERROR = 2;
	private static final int MASK_TOP_CONNECTION_ERROR = 4;
	private static final int MASK_MONITORED_EXTENSION_ERROR = 8;
	private static final int MASK_AUTH_REVOKED_ERROR = 16;
	private static final int MASK_ERROR = 32;
	/**
	 * This is Integer.MIN_VALUE, the sign bit; it reaches the login window only through the
	 * generic error branch.
	 */
	private static final int MASK_FATAL_ERROR = -2147483648;
	private static final int SIP_RESPONSE_BUSY_HERE = 486;

	/**
	 * Volatile because the UI thread and the launcher threads both write it without locking.
	 */
	private static volatile ApplicationState sApplicationState;

	private enum ApplicationState {
		INITIALIZING,
		READY,
		SHUTTING_DOWN
	}

	private final Runnable mCrashRunnable = new Runnable() {
		@Override
		public void run() {
			LOGGER.warn("Logging out because of error");
			// mApplicationController is inherited from Application.
			mApplicationController.onLogout();
		}
	};

	/**
	 * Logging must be prepared first, because cleanupAndPrepareForLibraries uses
	 * REPORTING_APPENDER and LOGGER.
	 */
	public static final void main(String[] args) throws Exception {
		final CommandLine commandLine = new CommandLine(args);
		prepareLogger();
		cleanupAndPrepareForLibraries();
		JarSingersHardLinker.makeHardlinks();
		
		try {
			SWTLauncher.execute(new Runnable() {
				@Override
				public void run() {
					launch(commandLine);
				}
			});
		}
		catch (Exception e) {
			LOGGER.error("Failed to launch application", e);
		}
	}
	
	/**
	 * Library directories are named tvxlibdir- plus an instance id from REPORTING_APPENDER, so
	 * leftover directories can be matched to instances.
	 */
	private static void cleanupAndPrepareForLibraries(){
		File basedir = new File(System.getProperty("java.io.tmpdir"));
		
		SystemUtil.cleanupOldInstanceFilesLegacy();
		
		// Legacy cleanup
		File[] files = basedir.listFiles();
		if(files != null){
			for(File file : files){
				// The name must match exactly, so split("-") always yields the id as tokens[1].
				if(file.isDirectory() && file.getName().matches("^tvxlibdir-[0-9a-fA-F]{32}$")){
					String[] tokens = file.getName().split("-");
					
					// Directories of instances that are still running are kept, so a second client
					// does not delete libraries that another client is using.
					if(!REPORTING_APPENDER.isInstanceRunning(tokens[1])){
						LOGGER.info("Cleaning out library files for old instance "+tokens[1] + ".");
						SystemUtil.removeDirectory(file);
					}else{
						LOGGER.info("Not cleaning out instance " + tokens[1] + " library files because it is currently running.");
					}
					
				}
			}
		}
		
		// Set temporary directory for native libraries
		if(System.getProperty("tvx.lib.tmpdir", null) == null){
			String dir = "tvxlibdir-" + REPORTING_APPENDER.getUniqueId();
			File libdir = new File(basedir, dir);
			// deleteOnExit removes the directory only if it is empty when the JVM exits;
			// directories left behind are handled by the cleanup above on a later start.
			libdir.deleteOnExit();
			
			if(libdir.exists() || libdir.mkdirs()){
				System.setProperty("tvx.lib.tmpdir", libdir.getAbsolutePath());
				
				// java.io.tmpdir is redirected as well, so later temporary files in this JVM also
				// go into the instance directory.
				System.setProperty("java.io.tmpdir", libdir.getAbsolutePath());
				LOGGER.info("Libraries will be unpacked in: " + libdir.getAbsolutePath());
			}else{
				LOGGER.error("Failed to create custom library unpack directory");
			}
		}else{
			LOGGER.info("Using overridden directory for unpacking library files: " + System.getProperty("tvx.lib.tmpdir"));
		}
	}
	
	private static void launch(final CommandLine commandLine) {
		// The Display is created on this thread, which makes it the SWT UI thread; all widget work
		// must be run here.
		Utils.registerUIThread();
		Display display = new Display();
		
		final IdaPreferenceStorage preferences = new IdaPreferenceStorage();

		// The check looks for -Xdebug in the JVM input arguments as a string.
		boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-Xdebug") > 0;
		if (!isDebug) {
			// Watch the UI thread unless a debugger is attached
			UIWatchdog uiWatchdog = new UIWatchdog(display);
			uiWatchdog.setReportingAppender(REPORTING_APPENDER);
			uiWatchdog.setDebugAppender(DEBUG_APPENDER);
			uiWatchdog.start();
		}

		try {
			// The command-line logo URL takes precedence over the vendorlogo system property; with
			// neither, null is passed on.
			String logoUrl = null;
			if (commandLine.getLogoUrl() != null) {
				logoUrl = commandLine.getLogoUrl();
			}
			else if (System.getProperty("vendorlogo",null)!=null){
				logoUrl = System.getProperty("vendorlogo");
			}

			final Runnable applicationRunnable = startDesktop(logoUrl, display, preferences, new Ida.ApplicationStateCallback() {

				@Override
				public void onApplicationShutdown() {
					// Called from the launcher thread, so disposing the display goes through
					// syncExec; the event loop below then ends.
					sApplicationState = ApplicationState.SHUTTING_DOWN;
					if (!display.isDisposed()) {
						display.syncExec(new Runnable() {

							@Override
							public void run() {
								display.dispose();
							}
						});
					}
					shutdownLogger();
				}

				@Override
				public void onApplicationReady(final Ida ida) {
					// Runs on the application-started callback thread, so the listener is added
					// via UI.asyncExec on the UI thread.
					sApplicationState = ApplicationState.READY;
					if (ida != null) {
						UI.asyncExec(new UI.UIRunnable(ida.mShell) {

							@Override
							public void run() {
								ida.mShell.addDisposeListener(new DisposeListener() {

									@Override
									public void widgetDisposed(DisposeEvent event) {
										// Window bounds are saved only when the widget reports it
										// is not yet disposed; flush persists them for the next
										// start.
										if (!event.widget.isDisposed()) {
											Shell shell = (Shell)event.widget;
											Rectangle r = shell.getBounds();
											ida.mPreferenceStorage.setWidth(r.width);
											ida.mPreferenceStorage.setHeight(r.height);
											ida.mPreferenceStorage.setPosX(r.x);
											ida.mPreferenceStorage.setPosY(r.y);
											ida.mPreferenceStorage.flush();
										}
									}
								});
							}
						});
					}
				}
			});

			// Standard SWT loop; sleep yields until new events arrive whenever readAndDispatch had
			// nothing to do.
			while (!display.isDisposed()) {
				try {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
				catch (Exception e) {
					// Exceptions are passed to the default handler instead of propagating, so a
					// failing event does not end the loop.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
			// Shuts down a still-running instance and waits for its cleanup before the softphone
			// is stopped.
			applicationRunnable.run();

			Softphone softphone = PHONE_INSTANCE.getAndSet(null);
			if (softphone != null) {
				softphone.stop();
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Error breaking main thread", e);
		}

		// Daemon thread that calls System.exit(0) after 3000 ms, so leftover non-daemon threads
		// cannot keep the JVM alive; being a daemon, it does not delay an exit that happens
		// sooner.
		new Thread() {

			{
				setName("force-shutdown-thread");
				setDaemon(true);
			}

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				}
				catch (InterruptedException e) {
					LOGGER.error("Force-shutdown-thread was interrupted", e);
				}
				LOGGER.info("Forcing shut down");
				System.exit(0);
			}
		}.start();
	}

	public enum StatusMessageType {
		SUCCESS,
		ERROR,
		INFO
	}
		
	/**
	 * Returns immediately after starting the launcher thread; the returned runnable is meant to
	 * run after the UI loop ends.
	 */
	static Runnable startDesktop(final String logoUrl, final Display display, final IdaPreferenceStorage preferences, final ApplicationStateCallback stateCallback) {
		prepareLogger();

		final AtomicReference<Ida> instance = new AtomicReference<Ida>();
		final Runnable shutdownHook = new Runnable() {

			@Override
			public void run() {
				// getAndSet(null) ensures that only one caller shuts down a given instance.
				Ida ida = instance.getAndSet(null);
				if (ida != null) {
					ida.shutdown(MASK_NONE);
					try {
						ida.mCleanupLatch.await(CLEANUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException e) {
						LOGGER.error("Interrupted while waiting for clean up", e);
					}
				}
			}
		};

		Thread applicationStartThread = new Thread() {

			{
				setName("desktop-launcher-thread");
			}

			@Override
			public void run() {
				try {
					int returnCode = MASK_NONE;
					WinLogin.ApplicationError displayError = WinLogin.ApplicationError.NO_ERROR;
					Image vendorLogo;
					// When tvx.msi is set, the built-in branding logo is used; otherwise the logo
					// is downloaded, with the default image passed as the fallback.
					if (System.getProperty("tvx.msi", null) != null) {
						vendorLogo = Branding.getLogo();
					}
					else {
						vendorLogo = Utils.downloadImage(logoUrl, ResourceHolder.Images.DESKTOP_NONAME_LOGO.getImage());
					}
					// Each pass creates a fresh Ida; the loop continues only while exec's result
					// has MASK_RESTART set.
					do {
						Ida ida = new Ida(display, preferences, vendorLogo, stateCallback);
						Ida old = instance.getAndSet(ida);

						String username = preferences.getUsername();
						String password = preferences.getPassword();
						String language = preferences.getLanguage();
						boolean autoLogin = preferences.getAutoLogin();

						if (REPORTING_APPENDER.existingInstances() && !Utils.isDevMode()) {
							LOGGER.info("Previously existing instance found. Requesting user input to continue...");
							// Continuing clears the stored credentials and auto login, so this
							// pass always shows the login window; declining breaks out with
							// returnCode MASK_NONE.
							if (IdaUtility.verifyContinueWithExistingInstances(ida.mShell)) {
								autoLogin = false;
								username = "";
								password = "";
								LOGGER.info("User chose to start new instance.");
							}
							else {
								LOGGER.info("User chose to terminate without starting a new instance.");
								break;
							}
						}

						if (old != null) {
							LOGGER.error("Old instance exists. Closing...");
							old.mRunningLatch.countDown();
						}

						returnCode = MASK_NONE;
						// The username and password system properties, when both are set, override
						// the stored credentials and force auto login.
						if(System.getProperty("username", null)!=null && System.getProperty("password",null)!=null){
							autoLogin = true;
							username = System.getProperty("username");
							password = System.getProperty("password");
						}
						boolean hasUsername = username != null && username.length() > 0;
						boolean hasPassword = password != null && password.length() > 0;
						boolean hasLoggedIn = false;
						final Ida _ida = ida;
						
						Thread applicationStartedCallbackThread = new Thread(){
							{
								setName("application-started-callback-thread");
								setDaemon(true);
							}
							
							@Override
							public void run() {
								try{
									_ida.mStartupLatch.await();
									stateCallback.onApplicationReady(_ida);
								}catch(InterruptedException ex){
								}
							}
						};
						
						applicationStartedCallbackThread.start();
						
						// Auto login is skipped when the previous pass left an error, so that
						// error is shown in the login window instead.
						if (autoLogin && hasUsername && hasPassword && displayError == WinLogin.ApplicationError.NO_ERROR) {
							displayError = ida.login(username, password, language);
							hasLoggedIn = displayError == WinLogin.ApplicationError.NO_ERROR;
						}

						if (!hasLoggedIn) {
							WinLogin winLogin = new WinLogin(display, preferences, Operator.OperatorType.IDA, vendorLogo);
							if (winLogin.run(ida, displayError)) {
								hasLoggedIn = true;
							}
							else {
								LOGGER.info("Login was abandoned");
							}
							// Both values are reset after the window, so an abandoned login ends
							// the loop without showing the error again.
							returnCode = MASK_NONE;
							displayError = WinLogin.ApplicationError.NO_ERROR;
						}

						if (hasLoggedIn) {
							returnCode = ida.exec();
						}
						
						// Interrupting stops a callback that is still waiting, so
						// onApplicationReady is never reported for an instance that has already
						// ended.
						applicationStartedCallbackThread.interrupt();
						
						if ((returnCode & MASK_AUTH_REVOKED_ERROR) != 0) {
							displayError = WinLogin.ApplicationError.ERROR_HOME_AUTHENTICATION_REVOKED;
						}
						else if ((returnCode & MASK_TOP_HOST_ERROR) != 0) {
							displayError = WinLogin.ApplicationError.ERROR_TOP_HOST_NOT_FOUND;
						}
						else if ((returnCode & MASK_TOP_CONNECTION_ERROR) != 0) {
							displayError = WinLogin.ApplicationError.ERROR_TOP_CONNECTION_REFUSED;
						}
						else if ((returnCode & MASK_MONITORED_EXTENSION_ERROR) != 0) {
							displayError = WinLogin.ApplicationError.ERROR_MONITORING_EXTENSION;
						}
						else if ((returnCode & MASK_ERROR) != 0 || (returnCode & ~MASK_RESTART) != 0) {
							displayError = WinLogin.ApplicationError.ERROR_GENERIC;
						}

						if (hasLoggedIn && !ida.mCleanupLatch.await(CLEANUP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
							LOGGER.warn("Cleanup was not completed");
						}

						instance.set(null);
					}
					while ((returnCode & MASK_RESTART) != 0);

					// onApplicationShutdown is only called when the final result is exactly
					// MASK_NONE; any error bit without restart ends the thread without calling it.
					if (stateCallback != null && returnCode == MASK_NONE) {
						stateCallback.onApplicationShutdown();
					}
				}
				catch (Exception e) {
					LOGGER.error("Unhandled error occurred", e);
					throw new RuntimeException("Unhandled exception", e);
				}

			}
		};
		applicationStartThread.start();
		return shutdownHook;
	}

	/**
	 * Synchronized and guarded by LOGGER, so calls from both main and startDesktop set up the
	 * appenders and the shutdown hook once.
	 */
	private static synchronized void prepareLogger() {
		if (LOGGER != null) {
			return;
		}
		// This property stops log4j from loading its default configuration, so only the appenders
		// added here receive output.
		System.setProperty("log4j.defaultInitOverride", "true");
		org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
		rootLogger.setLevel(Level.ALL);
		Logger logger = LoggerFactory.getLogger(Ida.class);
		try {
			REPORTING_APPENDER = ReportingAppender.create(APP_NAME);
			// The debug appender shares the reporting appender's instance id and keeps
			// MS_TO_KEEP_DEBUG_LOG (300000 ms, five minutes) of log.
			DEBUG_APPENDER = new DebugAppender(REPORTING_APPENDER.getUniqueId(), MS_TO_KEEP_DEBUG_LOG);
			DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.setAppenders(REPORTING_APPENDER, DEBUG_APPENDER);
			rootLogger.addAppender(REPORTING_APPENDER);
			rootLogger.addAppender(DEBUG_APPENDER);
		}
		catch (IOException e) {
			logger.error("Error adding reporting logger", e);
		}
		org.apache.log4j.Logger.getLogger("org.apache.http").setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("se.valtatix.homeapiclient").setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("org.apache.directory").setLevel(Level.INFO);
		logger.info(Utils.getSystemInfo(", ") + ", SWT = " + Library.SWT_VERSION);
		logger.info(Utils.getEnvironment());
		// LOGGER is assigned only after setup finishes, because its non-null value is the guard
		// that marks setup as done.
		LOGGER = logger;
		LOGGER.info("Adding log roll over shutdown hook");
		Runtime.getRuntime().addShutdownHook(LOG_ROLLOVER_SHUTDOWN_HOOK);
	}

	/**
	 * Expects prepareLogger to have run first, because LOGGER is used unchecked.
	 */
	private static synchronized void shutdownLogger() {
		LOGGER.info("Shutting down logger");
		org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
		if (REPORTING_APPENDER != null) {
			REPORTING_APPENDER.close();
			rootLogger.removeAppender(REPORTING_APPENDER);
		}
		if (DEBUG_APPENDER != null) {
			DEBUG_APPENDER.close();
			rootLogger.removeAppender(DEBUG_APPENDER);
		}
	}
}
