/*
 * Starts and runs the desktop client. main launches SWT through SWTLauncher. run starts a daemon
 * LisaRunner thread while the calling thread pumps SWT events. The runner loops, creating a fresh
 * Lisa for each session, until the returned code no longer carries the RESTART bit. Each Lisa logs
 * in through auto-login or the login window, both of which call init; init builds the API client,
 * OperatorHomeTopClient, contact directory and UI components in a fixed order. start then builds
 * the main window and push subscriptions, and lisaMain blocks until shutdown. Shutdown is
 * coordinated by an atomic flag, an atomic return code and two latches: the start latch releases
 * lisaMain, and the runner releases the complete latch after cleanup.
 */
package se.valtatix.lisa;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.LoggerFactory;

import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.client.ApiClient.ApiClientException;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.resource.ClientsResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.tpn.AbstractChatNotice;
import se.valtatix.api.internal.tpn.ChatAddUserNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.ChatRemoveUserNotice;
import se.valtatix.api.internal.tpn.ChatUpdateNameNotice;
import se.valtatix.api.internal.tpn.ContactUpdatedNotice;
import se.valtatix.api.internal.tpn.ReachableNotice;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.HomeClient.HomeClientObserver;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Operator.OperatorType;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.hometopclient.HomeTopClient.HomeTopClientException;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.debug.Debug;
import se.valtatix.lisa.gui.LisaProfileActivationWindow;
import se.valtatix.lisa.gui.LisaProgressWindow;
import se.valtatix.lisa.gui.keyboard.KeyMap;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.Branding;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactAvatarCache.AvatarCallback;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.Options;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.PreferenceStorage.PreferenceListener;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.ProfileActivationEvents;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.ReturnCallController;
import se.valtatix.tdp.SWTLauncher;
import se.valtatix.tdp.SystemHelper;
import se.valtatix.tdp.TopLogger;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.WinLogin.ApplicationError;
import se.valtatix.tdp.WinLogin.Error;
import se.valtatix.tdp.WinLogin.WinLoginListener;
import se.valtatix.tdp.debug.ClientUncaughtExceptionHandler;
import se.valtatix.tdp.debug.UIWatchdog;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.BrowserTest;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.CustomMessageBox.CustomMessageBoxButton;
import se.valtatix.tdp.gui.contact.ContactTabFolder;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.messaging.EmailShell;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.tdp.net.Proxy;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.notification.NotificationService.SubscriberNotification;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.utils.MemTrace;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.ClientParams;
import se.valtatix.topclient.ClientParams.ClientParam;
import se.valtatix.topclient.Extension;

/**
 * One instance holds one login session: its components live in the inherited registry and are
 * looked up by class, and a restart always builds a new instance rather than reusing this one.
 */
public class Lisa extends Application {

	/**
	 * Used for the shell title and log lines; the constructor later sets the SWT app name from the
	 * Options key application_name, whose fallback text equals this value.
	 */
	public static final String APP_NAME = "Operator";
	/**
	 * Read timeout given to ApplicationApiClient in init: 6 * 60 * 1000 = 360000 ms, i.e. six
	 * minutes.
	 */
	public static final int API_CLIENT_READ_TIMEOUT_MS = 6 * 60 * 1000;
	public static final String OPTION_QUEUE_CALLS_0_TO_1 = "lisa.qc_0_to_1";

	private static final String USER_AGENT_COMMONPART = "Valtatix " + APP_NAME;
	/**
	 * Built once at class load: the common part, a space and the git SHA, with " (beta)" appended
	 * on beta builds; init appends ", " and the technical number before setting it on the
	 * HomeClient.
	 */
	private static final String HOMECLIENT_USER_AGENT = USER_AGENT_COMMONPART + " " + Utils.getGitSha1() + (Utils.isBeta() ? " (beta)" : "");
	private static final Logger LOGGER = Logger.getLogger(Lisa.class);

	/**
	 * Passed to Utils.setDnsTtl by preInit at the start of every session pass.
	 */
	static final int DNS_TTL = 3600;

	/**
	 * Shared by all instances and incremented in start on the UI thread, so each shell built after
	 * a restart gets a new BotInstrumenter id (0, 1, 2, ...).
	 */
	private static int sInstanceId = 0;

	private final CommandLine mCommandLine;
	/**
	 * True when the JVM was started with the debug system property set to any value; here it only
	 * selects the startup log line.
	 */
	public static final boolean DEBUG = (System.getProperty("debug") != null);
	private Controller mController = new Controller();
	/**
	 * Either passed to the constructor or created in init when still null; init then loads it from
	 * the HomeUser, and opening hours and the SIP checks in push handling read it.
	 */
	private LisaRuntimeConfig mRuntimeConfig;
    private final Display mDisplay;

	private ApiClient mApiClient;
	/**
	 * Set by the registration loop in init; once non-null, later init calls on the same instance
	 * skip registration, and start hands it to ChatResources.
	 */
	private ClientDTO mClient;

	private ChatResources mChatResources;
	/**
	 * Read only by the suspend detector, which reloads chat history only when this is
	 * Boolean.TRUE, so null counts as false.
	 */
	private Boolean mHasChatBeta;

	/**
	 * Attached to the QueueManager by the first init that gets this far on this instance.
	 */
	private IncomingCallAlerter mSoundAlerter;

	/**
	 * LisaRunner calls onStarted on these listeners and componentReady calls onInitComplete on
	 * them; the list is a plain ArrayList, and subscribe keeps it free of duplicates.
	 */
	private List<LisaStateListener> mStateListeners = new ArrayList<LisaStateListener>();

	/**
	 * Lifecycle callbacks: onStarted is called by LisaRunner for each new Lisa before login,
	 * onInitComplete once every LisaComponent has reported ready, and onFinish when the runner
	 * thread ends.
	 */
	public static interface LisaStateListener {
        void onStarted(Lisa lisa);
		void onInitComplete();
		void onShutdown();
		void onFinish();
    }

	/**
	 * Rejects null with IllegalArgumentException and ignores a listener already present by equals,
	 * so each listener is notified once per event.
	 */
	public void subscribe(LisaStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
		if (!mStateListeners.contains ( listener ) ) {
			mStateListeners.add(listener);
		}
    }

	/**
	 * Rejects null; removing a listener that was never added changes nothing.
	 */
	public void unsubscribe ( LisaStateListener listener )
    {
        if ( listener == null )
            throw new IllegalArgumentException();
        mStateListeners.remove ( listener );
    }

	/**
	 * Called when the application is starting
	 *
	 * @param args
	 *			command line arguments
	 */
	public static void main(String[] args) {
		// Parsed once and reused by every session the runner creates, including those after a
		// restart.
		final CommandLine cmdLine = new CommandLine(args);

		Utils.checkAndInitSandboxMode();


		if (!Utils.isRunningFromDmg()) {
			Display.setAppName(APP_NAME);
		}

		// Runs on the thread SWTLauncher picks; creating the Display there makes it the UI thread,
		// and run pumps events on it before the process exits with run's return code.
		Runnable swtMain = new Runnable() {

			public void run() {
                Display display = new Display  ();
				System.exit ( Lisa.run ( cmdLine, display, true, null, null, null, null ) );
			}
		};
		try {
			SWTLauncher.execute(swtMain);
		} catch (Exception e) {
			// Only failures to launch end up here; the normal exit path is the System.exit inside
			// the runnable.
			LOGGER.error("Failed to start application", e);
		}
	}

	/**
	 * When dispatch is true, turns the calling thread into the SWT event loop until the display is
	 * disposed, then returns the runner's exit code. With dispatch false, it returns -1 right away
	 * and the caller must pump events itself. Without a working browser, no runner is started and
	 * the result stays -1.
	 */
	public  static int run ( final CommandLine commandLine, final Display display, boolean dispatch, LisaStateListener listener, EventBus eventBus, LisaRuntimeConfig runtimeConfig, List<ApplicationComponent> components )
    {
        int retCode = -1;
        Debug.preinit(false);
        LOGGER.info(String.format("%s %s (%s %s) java.version = %s, starting up....", APP_NAME, Utils.getVersion(), Utils.getBuild(), Utils.isBeta() ? "beta" : "release", System.getProperty("java.version", "")));
		if ( DEBUG ) {
			LOGGER.info("Starting in debug mode");
		} else {
			LOGGER.info("Starting in normal mode");
		}
		Branding.logBrandingInfo();

        LisaRunner lisaRunner = null;
		final Display shellDisplay = display;
        UIWatchdog watchdog = null;
		// The client is started only when an embedded browser works; otherwise only the error
		// dialog below is shown.
		if (BrowserTest.hasWorkingBrowser()) {
			// The UI watchdog is skipped when the JVM input arguments contain -Xdebug, so it does
			// not run under a debugger.
			boolean isDebug = ManagementFactory.
                      getRuntimeMXBean().getInputArguments()
                      .toString().indexOf("-Xdebug") > 0;
			if (! isDebug) {
				watchdog = new UIWatchdog(display);
				watchdog.setReportingAppender(Debug.REPORT_LOGGER);
				watchdog.setDebugAppender(Debug.DEBUG_APPENDER);
				watchdog.start();
			}

            // Made a daemon so it never keeps the JVM alive on its own; the display disposal in
            // its finally block is what ends the dispatch loop below.
            lisaRunner = new LisaRunner (  commandLine, display, dispatch, listener, eventBus, runtimeConfig, components );
            Thread t = new Thread(lisaRunner);
			t.setName("lisa-runner");
			t.setDaemon(true);
			t.start();
        } else {
			LOGGER.error ( "System does not have a working browser" );
			// run is normally called on the display's own thread, where syncExec runs the dialog
			// directly before returning.
			display.syncExec(new Runnable() {
				public void run() {
					Shell shell = Toolkit.getPlatformToolkit().createShell(shellDisplay, SWT.NONE);
					CustomMessageBox messageBox = new CustomMessageBox(shell);
					messageBox.setIcon(SWT.ICON_ERROR);
					messageBox.setTitle(I18nString.Error.toString());
					messageBox.setMessage(I18nString.System_missing_libwebkitgtk.toString());
					messageBox.open();
				}
			});
		}

        // dispatchEvents returns only once the display is disposed; await then waits for the
        // runner to finish and collects its final code.
        if ( dispatch ) {
            dispatchEvents ( display );
            if (lisaRunner != null) {
				retCode = lisaRunner.await ( );
            }
        }
		// Stopped only after the event loop has ended and the runner's code has been collected.
		if (watchdog != null) {
			watchdog.stop();
		}
		return retCode;
    }

    /**
     * Runs a computation once and publishes its result through an AtomicReference and a one-shot
     * latch, so another thread can block in await until it completes. The latch is counted down in
     * finally, which releases waiters even if runTask throws; in that case the stored result stays
     * null. A task is single-use because the latch cannot be reset.
     */
    static abstract class LisaTask<T> implements Runnable {
        @Override
        public void run(){
            try {
                T status = runTask ( );
                assert(status != null);
                mStatus.set( status );
            } finally {
                mTaskDone.countDown();
            }
        }

        /**
         * Runs synchronously on the calling thread; the following await returns at once because
         * run counts the latch down before returning.
         */
        T exec() {
            try {
                run();
                mTaskDone.await();
            } catch  ( InterruptedException ex) {
                LOGGER.warn(ex);
            }
            return mStatus.get();
        }

        /**
         * Blocks until run has finished on some thread; if interrupted, it logs and returns
         * whatever result is set, possibly null.
         */
        T await ( ) {
            try {
                mTaskDone.await();
            } catch  ( InterruptedException ex ) {
                LOGGER.warn(ex);
            }
            return mStatus.get();
        }

        abstract T runTask ( );

        private final AtomicReference<T> mStatus = new AtomicReference<T>();
        private final CountDownLatch mTaskDone = new CountDownLatch(1);
    }

    /**
     * Session loop run on the lisa-runner thread. Each pass builds a new Lisa that shares the
     * display, event bus, runtime config and preset components, logs in, runs main and releases
     * components. It repeats while the returned code has the RESTART bit.
     */
    static class LisaRunner extends LisaTask<Integer> {
        /**
         * disposeDisplayOnExit receives run's dispatch flag, so the runner disposes the display
         * only when run owns the event loop.
         */
        LisaRunner( final CommandLine commandLine, final Display display, final boolean disposeDisplayOnExit, LisaStateListener listener, EventBus eventbus, LisaRuntimeConfig runtimeConfig, List<ApplicationComponent> components  ) {
            mCommandLine = commandLine;
            mDisplay = display;
            mDisposeDisplayOnExit = disposeDisplayOnExit;
            mLisaStateListener = listener;
            mEventBus = eventbus;
            mRuntimeConfig = runtimeConfig;
            mLisaComponents = components;
        }

        @Override
		Integer runTask() {
			int retCode = 0;
			try {
				LOGGER.info("Operator main started");
				// Example: the crash handler calls shutdown(Error.RESTART), so clearReturnCode
				// returns the RESTART bit and the loop repeats. login then receives that code and
				// shows the login window instead of auto-logging in.
				do {
					Lisa lisa = new Lisa(mDisplay, mCommandLine, mLisaStateListener, mEventBus, mRuntimeConfig, mLisaComponents);

					boolean initOK = lisa.preInit();
					// A false preInit ends the runner with -1; the finally block still notifies
					// the listener and disposes the display.
					if (!initOK) {
						return -1;
					} else if ((retCode == 0) || (retCode == Error.RESTART.getBit())) {
						if (retCode == Error.RESTART.getBit()) {
							LOGGER.info("Restarting");
						}
					} else {
						Error[] setErrors = WinLogin.getSetErrors(retCode);
						if (setErrors.length != 0) {
							StringBuilder errorOutput = new StringBuilder("Errors:\r\n");
							for (Error error : setErrors) {
								errorOutput.append(" (" + error.getBit() + ") " + error.getMsg() + "\r\n");
							}
							LOGGER.warn(errorOutput.toString());
						}
					}
					// Called on the runner thread, once per pass, with the new instance before
					// login starts.
					for (LisaStateListener listener : lisa.mStateListeners) {
						listener.onStarted(lisa);
					}
					// A successful login still takes the else branch if shutdown began during
					// login, for example when shutdown closed the login window.
					if (lisa.login(retCode) && !lisa.isShuttingDown()) {
						LOGGER.info("User logged in, starting main");
						lisa.lisaMain();
						LOGGER.info("Main completed, cleaning up");
						lisa.releaseComponentResources();
					} else {
						LOGGER.info("No login, shutting down");
						lisa.releaseComponentResources();
						lisa.shutdown();
					}
					// Reads and resets the code; the value decides whether the loop repeats and is
					// passed to the next login.
					retCode = lisa.clearReturnCode();
					// Released only after the session's components are freed, so waitForShutdown
					// callers see a finished session.
					lisa.mShutdownCompleteLatch.countDown();
				} while ((retCode & Error.RESTART.getBit()) != 0);
				LOGGER.info(String.format("Shutting down with status %d", retCode));
				LOGGER.info("Operator main done");
				Debug.finish();
			} catch (Throwable t) {
				// Any throwable from a session goes to the default uncaught handler; retCode keeps
				// its last value, so the runner still returns normally.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
			} finally {
				if ( mLisaStateListener != null ) {
					mLisaStateListener.onFinish();
				}
				// Disposal runs on the UI thread through syncExec, and it is what ends
				// dispatchEvents in run.
				if (mDisposeDisplayOnExit) {
					if (!mDisplay.isDisposed()) {
						LOGGER.info("Shutting down and disposing display");
						mDisplay.syncExec(new Runnable() {

							public void run() {
								mDisplay.dispose();
							}
						});
					}
				} else {
					LOGGER.info("Shutting down without disposing display");
				}
			}
			return retCode;
		}
		final EventBus mEventBus;
        final LisaRuntimeConfig mRuntimeConfig;
        final List<ApplicationComponent> mLisaComponents;
        final LisaStateListener mLisaStateListener;
        final Display mDisplay;
        final Boolean mDisposeDisplayOnExit;
        final CommandLine mCommandLine;
    }

	/**
	 * Sets the DNS cache TTL before each login cycle and reports success; LisaRunner aborts with
	 * -1 on false.
	 */
	boolean  preInit() {
		Utils.setDnsTtl(DNS_TTL);
		return Boolean.TRUE;
	}

	/**
	 * Returns true when a session was initialised. Auto-login is tried only when it is enabled and
	 * the previous pass ended with the NONE code. A failed init, or any other previous code, falls
	 * back to the login window, whose listener retries init with what the user enters.
	 */
	boolean login(int previousReturnCode) {
		final LisaPreferenceStorage prefs = getComponent(LisaPreferenceStorage.class);

		boolean success = false;

		boolean showLoginWindow = !prefs.getAutoLogin();
		if (!showLoginWindow && previousReturnCode == Error.NONE.getBit()) {
			String username = prefs.getUsername();
			String password = prefs.getPassword();
			String language = prefs.getLanguage();
			ApplicationError status = init(username, password, language);
			if (status != ApplicationError.NO_ERROR) {
				showLoginWindow = true;
			} else {
				// Always return true to signal success if logged in with autologin
				mDisplay.wake();
				success = true;
			}
		}

		// Also taken after a failed auto-login, because showLoginWindow was set to true above.
		if (showLoginWindow || previousReturnCode != Error.NONE.getBit()) {
			// Logo priority: the branding logo in an MSI install, then the command-line logo URL,
			// then the vendorlogo system property; otherwise null.
			Image vendorLogo = null;
			if (System.getProperty("tvx.msi") != null) { // in MSI environment, use logo from branding
				vendorLogo = Branding.getLogo();
			} else if (mCommandLine.getLogoUrl() != null) {
				vendorLogo = Utils.downloadImage(mCommandLine.getLogoUrl(), null);
			} else if (System.getProperty("vendorlogo", null) != null) {
				vendorLogo = Utils.downloadImage(System.getProperty("vendorlogo"), null);
			}
			// Kept in a field so that shutdown, called from another thread, can close the window,
			// which makes run return.
			mWinLogin = new WinLogin(mDisplay, getComponent(LisaPreferenceStorage.class), OperatorType.LISA, vendorLogo);
				Error error = null;

				// Picks the Error shown in the window from the previous code; when several bits
				// match, the last matching value in enum order wins. NONE is skipped, so a clean
				// previous pass shows no error.
				for (Error e : Error.values()) {
					if (e != Error.NONE && e.matches(previousReturnCode)) {
						error = e;
					}
				}
				// Blocks until the window closes; for each attempt, the listener applies proxy
				// settings from the stored preferences and then runs init.
				success = mWinLogin.run(new WinLoginListener() {

					@Override
					public ApplicationError login(String username, String password, String language) {
						Proxy.initProxySettings(prefs);
						return init(username, password, language);
					}
				}, null, error);
				// Cleared so a later shutdown does not try to close a finished window.
				mWinLogin = null;
			}

			// Wake up so that program can restart
			if (!mDisplay.isDisposed()) {
				mDisplay.wake();
			}

			return success;
	}

	/**
	 * Ties mCrashRunnable to the default uncaught-exception handler, but only when that handler is
	 * a ClientUncaughtExceptionHandler; otherwise crashes are not linked to this instance.
	 */
	private void addCrashHandler() {
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (uncaughtExceptionHandler != null && uncaughtExceptionHandler instanceof ClientUncaughtExceptionHandler) {
			((ClientUncaughtExceptionHandler) uncaughtExceptionHandler).setCrashRunnable(this, mCrashRunnable);
		}
	}

	/**
	 * On a crash, turns off auto-login and blanks the stored password before asking for a restart,
	 * so the next LisaRunner pass shows the login window instead of logging in again
	 * automatically.
	 */
	private final Runnable mCrashRunnable = new Runnable() {
		public void run() {
			LOGGER.warn("Logging out because of error");

			LisaPreferenceStorage preferences = getComponent(LisaPreferenceStorage.class);
			preferences.setAutoLogin(false);
			preferences.setPassword("");
			preferences.flush();

			shutdown(Error.RESTART);
		}
	};

	/**
	 * Blocks the calling thread while a modal box on the UI thread asks about the registered
	 * terminal. The loop repeats until Try again finds a terminal, the user presses OK, or chooses
	 * to run anyway. Returns true for a registered terminal or run-anyway, and false only after
	 * OK.
	 */
	private boolean checkRegisteredTerminal()
	{
		// Atomics, because the button runnables set these flags on the UI thread while the loop
		// thread reads them.
		final AtomicBoolean hasRegisteredTerminal = new AtomicBoolean(Utils.hasRegisteredUserAgent(getSessionDTO().getExtension().getSipInfo()));
		final AtomicBoolean giveUp = new AtomicBoolean(false);
		final AtomicBoolean ignore = new AtomicBoolean(false);

		while(!hasRegisteredTerminal.get() && !giveUp.get() && !ignore.get()) {
			LOGGER.info("Checking registered terminal");
			UI.syncExec(new UIRunnable() {
				@Override
				public void run() {
					Shell shell = Toolkit.getPlatformToolkit().createShell(getDisplay(), SWT.NONE);
					CustomMessageBox messageBox = new CustomMessageBox(shell, SWT.PRIMARY_MODAL);
					messageBox.setIcon(SWT.ICON_WARNING);
					messageBox.setMessage(I18nString.No_registered_terminal_message.toString());

					CustomMessageBoxButton okButton = new CustomMessageBoxButton(I18nString.OK.toString(), new Runnable() {
						public void run() {
							LOGGER.info("User pressed OK on register terminal check");
							giveUp.set(true);
						}
					});

					CustomMessageBoxButton tryAgainButton = new CustomMessageBoxButton(I18nString.Try_again.toString(), new Runnable() {
						public void run() {
							LOGGER.info("User pressed Try-again on register terminal check");
							// Try again fetches the session again and rechecks its SIP info; if
							// still unregistered, the loop shows the box again.
							hasRegisteredTerminal.set(Utils.hasRegisteredUserAgent(getSessionDTO().getExtension().getSipInfo()));
						}
					});

					CustomMessageBoxButton ignoreButton = new CustomMessageBoxButton(I18nString.Ok_run_anyway.toString(), new Runnable() {
						public void run() {
							LOGGER.info("User choosed to start without registered terminal");
							ignore.set(true);
						}
					});

					List<CustomMessageBoxButton> buttons = new ArrayList<CustomMessageBoxButton>();
					buttons.add(tryAgainButton);
					buttons.add(okButton);
					buttons.add(ignoreButton);
					messageBox.setButtons(buttons);
					messageBox.open();
				}
			});
		}
		return (hasRegisteredTerminal.get() || ignore.get());
	}

	/**
	 * Fetches the logged-in session with an abbreviated request and blocks on the future.
	 * Interruption or an execution failure is logged and yields null, which init treats as bad
	 * credentials.
	 */
	private SessionDTO getSessionDTO()
	{
		SessionDTO sessionDTO = null;
		try {
			sessionDTO = mApiClient.execute(new ApiClient.InternalApiRunnable<SessionResource, SessionDTO>() {
				@Override
				public SessionDTO run(SessionResource resource) {
					return resource.getLoggedInSession(RequestConfig.ABBREVIATED);
				}

				public void onError(ApiClientException e) {
					LOGGER.warn("Failed to log in", e);
				}
			}).get();
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted while logging in", e);
		} catch (ExecutionException e) {
			LOGGER.warn("Error while logging in", e);
		}
		return sessionDTO;
	}

	/**
	 * Builds a full session for the given credentials and returns NO_ERROR or the ApplicationError
	 * of the first step that fails. It can run several times on one Lisa, once per login attempt,
	 * so it replaces the OperatorHomeTopClient and MainView each time and creates other components
	 * only when absent. Steps run in order: session check, HomeUser, terminal check, runtime
	 * config, contact directory, client registration, and then the UI and notification components
	 * that use them.
	 */
	ApplicationError init(String username, String password, String language) {
		try {
			// A client left by an earlier attempt is unregistered and released, so its state does
			// not carry into this attempt.
			OperatorHomeTopClient homeTopClient = findComponent(OperatorHomeTopClient.class);
			if ( homeTopClient != null ) {
				unregisterComponent(homeTopClient);
				homeTopClient.releaseApplicationResources();
			}
			homeTopClient = registerComponent(new OperatorHomeTopClient(getEventBus(), this));
			if ( findComponent(LisaExtensionTracker.class) == null ) {
				registerComponent( new LisaExtensionTracker(this, getEventBus()));
			}

			// Registered so it is released with the other components, and kept in mApiClient for
			// getSessionDTO and later calls.
			final ApplicationApiClient apiClient = new ApplicationApiClient(username, password, API_CLIENT_READ_TIMEOUT_MS, ClientDTO.ClientType.OPERATOR);
			mApiClient = registerComponent(apiClient);
			mApiClient.setRequestListener(new ApiClient.RequestListener() {
				public void onRequestStart(String request) {
					LOGGER.info("API > " + request);
				}

				public void onRequestEnd(String request, long timeMs) {
					LOGGER.info("API < " + request + " TOOK " + timeMs + "ms");
				}
			});
			SessionDTO sessionDTO = getSessionDTO();

			// validates user and pass, API returns sessionDTO if user and pass is ok.
			if (sessionDTO == null) {
				LOGGER.warn("Login failed, no session was found");
				return ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
			}

			// A true server-side flag raises the report logger to log everything for this session.
			if ( Debug.REPORT_LOGGER != null && sessionDTO.getDebugLevelLogging() != null && sessionDTO.getDebugLevelLogging() ) {
				Debug.REPORT_LOGGER.setThreshold(Level.ALL);
			}

			// The extension's top route key serves as the HomeUser login name, together with the
			// same password.
			String technicalNumber = sessionDTO.getExtension().getTopRouteKey();

			ClientParams topParams = new ClientParams();
			topParams.add(ClientParam.INCLUDE_EXTENSIONS_WITHOUT_SIP_USER, "true");
			topParams.add(ClientParam.SKIP_EXTENSION_PROFILES, "true");
			topParams.add(ClientParam.OPERATOR_CLIENT_TYPE, "operator");

			if (homeTopClient.initHomeUser(OperatorType.LISA, technicalNumber, password, language, topParams)) {
				// Checked only after HomeUser init succeeded; declining fails login with
				// LOGIN_FAILURE_NO_REGISTERED_TERMINAL, so the login window can be shown again.
				if (!checkRegisteredTerminal()) {
					return ApplicationError.LOGIN_FAILURE_NO_REGISTERED_TERMINAL;
				}

				if ( getRuntimeConfig() == null ) {
					mRuntimeConfig = registerComponent ( new LisaRuntimeConfig () );
				}

				// Populated synchronously; on failure, the directory and API client are
				// unregistered before ERROR_GENERIC is returned.
				final ContactDirectory2 contactDirectory = registerComponent(new ContactDirectory2 (  EntityFilter.OPERATOR, mApiClient, mRuntimeConfig ));
				if (!contactDirectory.populate()) {
					LOGGER.warn("Failed to populate contact directory");
					unregisterComponent(contactDirectory);

					unregisterComponent(apiClient);
					return ApplicationError.ERROR_GENERIC;
				}

				// Up to five registration tries with no delay between them: i runs from 0 to 4,
				// and a try at i = 4 that still yields no client aborts. A null logged-in
				// extension makes run return null, which counts as a failed try. The loop is
				// skipped when mClient was set by an earlier successful init on this instance.
				int nbrRegisterAttempts = 5;
				int i = 0;
				while (mClient == null && i < nbrRegisterAttempts) {
					try {
						mClient = mApiClient.execute(new ApiClient.InternalApiRunnable<ClientsResource, ClientDTO>() {
							@Override
							public ClientDTO run(ClientsResource resource) {
								ExtensionDTO extension = contactDirectory.getLoggedInExtension();

								ClientDTO client = null;
								if (extension != null) {

									client = new ClientDTO();
									client.setClientType(ClientDTO.ClientType.OPERATOR);
									// The extension key's string form doubles as the client token.
									client.setToken(extension.getKey().toString());
									client.setDescription(Utils.getVersionDescription());
									client.setVersion(Utils.getGitShortSha1() + " (" + Utils.getTypedAppVersion() + ")");
									return resource.register(extension.getKey(), client);
								}
								return client;
							}

							public void onError(ApiClientException e) {

							}
						}).get();
					} catch (InterruptedException e) {
						LOGGER.warn("Interrupted while registering client", e);
					} catch (ExecutionException e) {
						LOGGER.warn("While registering client", e);
					}

					if (mClient == null) {
                        LOGGER.warn("Failed to register client (" + i + ")");
						if (i + 1 == nbrRegisterAttempts) {
							LOGGER.warn("Unable to register client");
							unregisterComponent(contactDirectory);
							unregisterComponent(apiClient);
							return ApplicationError.ERROR_GENERIC;
						}
					}
					i++;
				}

				// Set correct language


                I18n.setLocale(language);
				// Set HomeClient useragent
				homeTopClient.getHomeUser().getHomeClient().setUserAgent(HOMECLIENT_USER_AGENT + ", " + technicalNumber);
				// Captures the UI thread once, so the observer can compare it with the thread that
				// starts a request.
				final AtomicReference<Thread> uiThread = new AtomicReference<Thread>();
				UI.syncExec(new UIRunnable() {

					@Override
					public void run() {
						uiThread.set(Thread.currentThread());
					}
				});
				// Only completed requests with a duration are logged; the other callbacks have no
				// effect.
				homeTopClient.getHomeUser().getHomeClient().addHomeClientObserver(new HomeClientObserver() {

					public void requestStarted(String request, int numOutstanding) {
						if (Thread.currentThread() == uiThread.get()) {
						}
					}

					public void requestCompleted(String request, boolean success, int numOutstanding) {
					}

					public void init(int numOutstanding) {
					}

					public void requestCompleted(String request, boolean success, int numOutstanding, long timeMs) {
						LOGGER.info("Home-request \'" + request + "\' was " + (success ? "SUCCESSFUL" : "NOT SUCCESSFUL") + " and took " + timeMs + "ms to execute");
					}
				});

				// QueueManager is created once per instance, and a single IncomingCallAlerter is
				// attached to it once per instance.
				if ( findComponent(QueueManager.class) == null ) {
					registerComponent( new QueueManager( this ) );
				}

				if (mSoundAlerter == null) {
					mSoundAlerter = registerComponent(new IncomingCallAlerter(this));
					getComponent(QueueManager.class).addListener(mSoundAlerter);
				}

				// MainView is always rebuilt for the new OperatorHomeTopClient, so earlier
				// instances are unregistered first.
				if ( findComponent(MainView.class) != null ) {
					unregisterComponentsOfClass ( MainView.class );
				}

				registerComponent( new MainView( this, mActionBinding), getComponent(OperatorHomeTopClient.class));

				if ( findComponent(ExtensionHandler.class) == null ) {
					LOGGER.info ( "Creating ExtensionHandler");
					registerComponent(new ExtensionHandler( getEventBus()), getComponent(OperatorHomeTopClient.class));
				}

				if ( findComponent(ContactAvatarCache.class) == null ) {
					registerComponent ( new ContactAvatarCache (  mApiClient ) );
				}

				if (getRuntimeConfig() != null) {
					boolean successfulLoad = mRuntimeConfig.load(homeTopClient.getHomeUser());
					// A failed load of the runtime config ends login with LOGIN_ERROR.
					if (!successfulLoad) {
						LOGGER.warn("Failed to load runtime configuration");
						return ApplicationError.LOGIN_ERROR;
					}
				}

				// Depends on the loaded config: OpeningHours is created only when the config
				// reports opening hours.
				if ( findComponent(OpeningHours.class) == null && mRuntimeConfig.hasOpeningHours.get()) {
					registerComponent(new OpeningHours(getComponent(OperatorHomeTopClient.class)));
				}

				if ( findComponent(ViewableContactDirectory.class ) == null ) {
					registerComponent( new ViewableContactDirectory ( this ), getComponent(ExtensionHandler.class));
				}

				final EventBus profileEventBus = getEventBus();
				final ProfileActivationEvents.ProfileActivator profileActivator = new ProfileActivationEvents.ProfileActivator ( this );
				profileEventBus.subscribe(ProfileActivationEvents.class, profileActivator);
				registerComponent(new ApplicationComponent() {
					private boolean released = false;

					@Override
					public void releaseApplicationResources() {
						profileEventBus.unsubscribe(ProfileActivationEvents.class, profileActivator);
						released = true;
					}

					@Override
					public boolean hasApplicationResources() {
						return !released;
					}
				});

				homeTopClient.getHomeUser().setFeatureIdentifier(HomeUser.FeatureIdentifier.OPERATOR);

				homeTopClient.setLog(new TopLogger(LoggerFactory.getLogger("se.valtatix.topclient")));

				// From here on, uncaught exceptions seen by a ClientUncaughtExceptionHandler run
				// mCrashRunnable for this instance.
				addCrashHandler();

				final LisaPreferenceStorage preferenceStorage = getComponent(LisaPreferenceStorage.class);
				// Starts with the current preference value and follows later changes through the
				// preference subscription.
				final CallNotificationController callNotificationController = registerComponent(new CallNotificationController(this, preferenceStorage.showNotification.get()));
				preferenceStorage.showNotification.subscribe(new PreferenceListener<Boolean>() {

					@Override
					public void onPreferenceChanged(Boolean newValue) {
						callNotificationController.setShowNotifications(newValue);
					}
				});

				registerComponent(new PresenceNotificationHandler(this, mApiClient));
                ApplicationUpdater applicationUpdater = registerComponent(new ApplicationUpdater(ApplicationType.OPERATOR, homeTopClient.getHomeUser().getUsername(), getComponent(PreferenceStorage.class).getIsBetaUser().get() ) );

				// The updater starts only in MSI installs, and only when Debug.REPORT_LOGGER, if
				// created, reports no other running instances.
				if (System.getProperty("tvx.msi", null) != null) {
                    if (Debug.REPORT_LOGGER == null || !Debug.REPORT_LOGGER.existingInstances()) {
                        applicationUpdater.start(getEventBus());
                    } else {
                        LOGGER.warn("Not starting application updater since there were other application instances running");
                    }
                }

				SystemHelper systemHelper = registerComponent(new SystemHelper());
				systemHelper.start();
				// On a detected suspend, chat history is reloaded only when mHasChatBeta is TRUE
				// and chat resources exist.
				systemHelper.addSuspendDetector(new Runnable() {
					@Override
					public void run() {
						LOGGER.info("System suspend detected");
						if (Boolean.TRUE.equals(mHasChatBeta) && mChatResources != null) {
							mChatResources.reloadChatHistory();
						}
					}
				});

				return ApplicationError.NO_ERROR;
			} else {
				LOGGER.warn("Failed to authenticate");
				return ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
			}
		} catch (HomeClientAuthenticationException e) {
			LOGGER.warn("Authentification failed", e);
			return ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
		} catch (HomeTopClientException e) {
			LOGGER.warn("Failed to get configuration when logging in", e);
			return ApplicationError.LOGIN_FAILURE_CONFIGURATION;
		} catch (HomeClientException e) {
			LOGGER.warn("Failed to log in", e);
			return ApplicationError.LOGIN_ERROR;
		}
	}

	/**
	 * Main phase on the runner thread: start builds the UI and subscriptions, then the thread
	 * blocks until some caller begins shutdown. It returns at once if shutdown began during login.
	 */
	void lisaMain() {
		if (!isShuttingDown()) {
			start();
			waitForShutdownStart();
		}

		LOGGER.info("Shutdown received");
	}

	/**
	 * Normal exit: with the NONE code, the runner loop ends.
	 */
	public void shutdown() {
		shutdown(Error.NONE.getBit());
	}

	public void shutdown(Error error) {
		LOGGER.info("Reason for shut down:");
		LOGGER.info("### " + error.getBit() + ": " + error.getMsg());
		shutdown(error.getBit());
	}

	/**
	 * Combines several errors into one code by OR-ing their bits; the runner restarts if RESTART
	 * is among them.
	 */
	public void shutdown(Error... errors) {
		int errorCode = 0;
		LOGGER.info("Reasons for shut down:");
		for (Error error : errors) {
			LOGGER.info("### " + error.getBit() + ": " + error.getMsg());
			errorCode |= error.getBit();
		}

		shutdown(errorCode);
	}

	/**
	 * The first call wins through getAndSet, and later calls only log, so the stored code is the
	 * first reason given. An exact UPDATE_MSI code skips all of this and exits the process with
	 * that code. The finally block always closes an open login window, which ends WinLogin.run,
	 * and releases lisaMain.
	 */
	private void shutdown(int errorCode) {
		if (errorCode == Error.UPDATE_MSI.getBit()) {
			Debug.onLogout();
			Debug.finish();
			System.exit(Error.UPDATE_MSI.getBit());
		}

		if (!mShuttingDown.getAndSet(true)) {
			try {
				LOGGER.info("Shutting down...");
				// The logout hook runs only for a normal exit or a restart; other codes skip it.
				if (errorCode == Error.NONE.getBit() || errorCode == Error.RESTART.getBit()) {
					Debug.onLogout();
				}
				returnCode.set(errorCode);
			} finally {
				if (mWinLogin != null) {
					mWinLogin.close(true);
				}
				mShutdownStartLatch.countDown();
			}
		} else {
			LOGGER.info("Shutdown called, but we are already shutting down");
		}
	}

	public boolean isShuttingDown() {
		return mShuttingDown.get();
	}

	public AtomicInteger getReturnCode() {
		return returnCode;
	}

	/**
	 * Returns the finished session's code and resets it to NONE.
	 */
	public int clearReturnCode() {
		return returnCode.getAndSet(Error.NONE.getBit());
	}

	void waitForShutdownStart() {
		try {
			mShutdownStartLatch.await();
		} catch (InterruptedException ex) {
			LOGGER.error ( "Interrupted when waiting for shutdown start");
		}
	}

	/**
	 * Waits up to timeout milliseconds for the runner to finish this instance's cleanup; returns
	 * false on timeout or interruption.
	 */
	public boolean waitForShutdown(long timeout) {
		boolean shutdown = false;
		try {
			shutdown = mShutdownCompleteLatch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			LOGGER.error ("Interrupted when waiting for shutdown to complete");
		}
		return shutdown;
	}

	/**
	 * Set by the first shutdown call and never reset, since each session uses a new Lisa.
	 */
	private final AtomicBoolean mShuttingDown = new AtomicBoolean(false);
	private final AtomicInteger returnCode = new AtomicInteger(Error.NONE.getBit());
	/**
	 * Released by shutdown and awaited by lisaMain.
	 */
	private final CountDownLatch mShutdownStartLatch = new CountDownLatch(1);
	/**
	 * Released by LisaRunner after the session's components are released, and awaited by
	 * waitForShutdown.
	 */
	private final CountDownLatch mShutdownCompleteLatch = new CountDownLatch(1);
	/**
	 * Non-null only while the login window runs, so shutdown can close it.
	 */
	private WinLogin mWinLogin;
	private LisaProgressWindow mProgressWindow;


	/**
	 * Sets up what login needs. Preset components are registered first, so they take the place of
	 * defaults created here, such as LisaPreferenceStorage and a five-thread scheduled executor.
	 * KeyMap is initialised from the preferences, so the storage must exist before it.
	 */
	public Lisa(Display display, CommandLine commandLine, LisaStateListener listener, EventBus eventBus, LisaRuntimeConfig runtimeConfig, List<ApplicationComponent> components) {
        // Falls back to a new EventBus when none is passed, giving this instance its own bus.
        super(eventBus != null ? eventBus : new EventBus()  );
        mDisplay = display;
        mRuntimeConfig = runtimeConfig;
		mCommandLine = commandLine;
        if ( listener != null ) {
            subscribe ( listener );
        }
        if ( components != null ) {
            for ( ApplicationComponent component : components ) {
                registerComponent(component);
            }
        }
		if (findComponent(LisaPreferenceStorage.class) == null) {
            registerComponent(new LisaPreferenceStorage());
        }
		KeyMap.init( getComponent( LisaPreferenceStorage.class ) );
		if ( findComponent(ExecutorWrapper.class ) == null ) {
            registerComponent ( new ExecutorWrapper( Executors.newScheduledThreadPool( 5 ) ) );
        }



		Display.setAppName( Options.getInstance().getText("application_name", "Operator"));
	}

	/**
	 * Builds the main window and starts the top client, the chat and the push subscriptions.
	 */
	public final void start() {
		// MemTrace is registered anew on every start, and Debug is pointed at this instance.
		MemTrace memTrace = registerComponent( new MemTrace () );
		memTrace.start();
		Debug.init(Lisa.this);

		final AtomicReference<Shell> shellReference = new AtomicReference<Shell>();

		// Creates the shell, instrumenter and progress window on the UI thread and waits for that
		// to finish; the shell comes back through an AtomicReference for the later steps.
		UI.syncExec(new UIRunnable() {
			public void run() {
				final Shell shell = Toolkit.getPlatformToolkit().createShell(mDisplay, SWT.SHELL_TRIM);
				shellReference.set(shell);

				BotInstrumenter.createInstrumenter(shell, sInstanceId++);

				shell.setLayout(new GridLayout(1, false));
				shell.setText(Lisa.APP_NAME);
				// Closing the window disposes the shell, and the dispose listener below turns that
				// into a shutdown.
				shell.addShellListener(new ShellAdapter() {

					@Override
					public void shellClosed(ShellEvent arg0) {
						LOGGER.info(APP_NAME + " window was closed, shutting down...");
						shell.dispose();
					}
				});

				shell.addDisposeListener(new DisposeListener() {

					public void widgetDisposed(DisposeEvent de) {
						// Only a close while the session is running saves the window geometry and
						// shuts down; disposal during shutdown does nothing here.
						if (!isShuttingDown()) {
							// Disposal happens when shell has been closed
							LisaPreferenceStorage preferences = getComponent(LisaPreferenceStorage.class);
							preferences.setWidth(shell.getBounds().width);
							preferences.setHeight(shell.getBounds().height);
							preferences.setPosX(shell.getBounds().x);
							preferences.setPosY(shell.getBounds().y);
							preferences.flush();
							shutdown();
						}
					}
				});

				mProgressWindow = new LisaProgressWindow(getDisplay(), SWT.APPLICATION_MODAL, getEventBus());
			}
		});

		// init registered this client, so start must only run after a successful init.
		final OperatorHomeTopClient homeTopClient = getComponent(OperatorHomeTopClient.class);
		try {
			// Merges the HomeUser settings into the global Options. An authentication failure goes
			// to the client's error handling; other failures are only logged, and start continues.
			Options.getInstance().addOptions(homeTopClient.getHomeUser().getSettings());
		} catch (HomeClientAuthenticationException e) {
			LOGGER.error("Authentication exception wheen trying to get options from HomeUser: ", e);
			homeTopClient.handleError ( e );
		} catch (HomeClientException e) {
			LOGGER.error("Exception when trying to get options from HomeUser: ", e);
		}

		if (findComponent(SoundPlayer.class) == null) {
			registerComponent(new SoundPlayer());
		}

		if (findComponent(LastSpoke.class) == null) {
			registerComponent(new LastSpoke(Lisa.this));
		}

		// No reference to this alerter is kept here; it only receives the tracker, queue manager,
		// sound player and preferences.
		new ParkedCallAlerter ( getComponent(LisaExtensionTracker.class),
                                getComponent(QueueManager.class),
                                getComponent(SoundPlayer.class),
                                getComponent(LisaPreferenceStorage.class));

		final MainView mainView = getComponent(MainView.class);

		try {
			// Opens the splash progress window and builds the main window into the shell on the UI
			// thread. A failure goes to the current thread's uncaught-exception handler, and start
			// continues.
			UI.syncExec(new UIRunnable() {

				@Override
				public void run() {
					mProgressWindow.open(ResourceHolder.Images.SPLASH.getImage());
					mainView.buildWindow(shellReference.get());
				}
			});
		} catch  ( Exception t ) {
			Thread t2 = Thread.currentThread();
			t2.getUncaughtExceptionHandler().uncaughtException(t2, t);
		}

		// Uses composites created by buildWindow, so it must come after it.
		if (findComponent(NextQueueCallListener.class) == null) {
			registerComponent(new NextQueueCallListener(mainView.getNextCallerComposite(), mainView.getQueueView()));
		}

		if (findComponent(ReturnCallController.class) == null) {
			registerComponent(new ReturnCallController(Lisa.this));
		}

		// The top client starts only after the main window has been built.
		homeTopClient.getTopConnection().debug();
		homeTopClient.start();

		if (findComponent(AttentionRequester.class) == null) {
			registerComponent(new AttentionRequester(shellReference.get()));
		}
		// QueueManager already holds the IncomingCallAlerter added in init; these two listeners
		// are added on every start.
		QueueManager queueManager = getComponent(QueueManager.class);
		queueManager.addListener(getComponent(NextQueueCallListener.class));
		queueManager.addListener(getComponent(AttentionRequester.class));

		PreferenceStorage preferenceStorage = getComponent(LisaPreferenceStorage.class);

		int style = 524528;

		// Chat parts are created only when absent. History loads right away, and mChatResources is
		// kept for push handling and the suspend detector.
		if (findComponent(ChatResources.class) == null) {
			mChatResources = registerComponent(new ChatResources(mApiClient, mClient, this));
			registerComponent(new ConversationShell2(this, mDisplay, style, preferenceStorage));
			getComponent(AttentionRequester.class).addChatSubscription(this);
			mChatResources.reloadChatHistory();
		}

		if (findComponent(EmailShell.class) == null) {
			registerComponent(new EmailShell(this, mDisplay, style, preferenceStorage));
		}

		// Subscriptions come last, once ChatResources and the directories they call exist.
		addSubscriptions();
	}

	/**
	 * Subscribes three push listeners on the event bus. For each, it registers a small
	 * ApplicationComponent whose release unsubscribes the listener, so releasing the session's
	 * components detaches them from a bus that may be shared with later sessions.
	 */
	private void addSubscriptions() {
		final EventBus eventBus = getEventBus();

		// Maps each chat notice type to the matching ChatResources update, parsing session,
		// message and user keys from their string form; other notice types are ignored. It uses
		// mChatResources, which start sets only when it creates ChatResources.
		final PushProxy.ChatPushListener chatPushListener = new PushProxy.ChatPushListener() {
			@Override
			public void onPush(AbstractChatNotice abstractChatNotice) {
				if (abstractChatNotice instanceof ChatNewMessageNotice) {
					ChatNewMessageNotice chatNewMessageNotice = (ChatNewMessageNotice) abstractChatNotice;
					ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(chatNewMessageNotice.getSessionKey());
					ChatMessageEntityKey messageKey = ChatMessageEntityKey.fromString(chatNewMessageNotice.getMessageKey());
					mChatResources.updateMessages(sessionKey, messageKey, chatNewMessageNotice.isSilent());
				} else if (abstractChatNotice instanceof ChatMessageReadNotice) {
					ChatMessageReadNotice cmrn = (ChatMessageReadNotice) abstractChatNotice;
					ChatMessageEntityKey messageKey = ChatMessageEntityKey.fromString(cmrn.getMessageKey());
					ChatSessionEntityKey chatSessionKey = ChatSessionEntityKey.fromString(cmrn.getSessionKey());
					mChatResources.onMessageRead(chatSessionKey, messageKey);
				} else if (abstractChatNotice instanceof ChatAddUserNotice) {
					ChatAddUserNotice caun = (ChatAddUserNotice) abstractChatNotice;
					ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(caun.getSessionKey());
					ChatUserEntityKey chatUserKey = ChatUserEntityKey.fromString(caun.getChatuserKey());
					mChatResources.addMember(sessionKey, chatUserKey);
				} else if (abstractChatNotice instanceof ChatRemoveUserNotice) {
					ChatRemoveUserNotice crun = (ChatRemoveUserNotice) abstractChatNotice;
					ChatSessionEntityKey chatSessionKey = ChatSessionEntityKey.fromString(crun.getSessionKey());
					ChatUserEntityKey chatUserKey = ChatUserEntityKey.fromString(crun.getChatuserKey());
					mChatResources.removeMember(chatSessionKey, chatUserKey);
				} else if (abstractChatNotice instanceof ChatUpdateNameNotice) {
					ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(abstractChatNotice.getSessionKey());
					mChatResources.updateChatGroupNameLocally(sessionKey, ((ChatUpdateNameNotice) abstractChatNotice).getName());
				}
			}
		};
		eventBus.subscribe(PushProxy.ChatPushListener.class, chatPushListener);
		registerComponent(new ApplicationComponent() {
			// Lets the registry ask whether anything is left to release; true until the
			// unsubscribe has run.
			private boolean released = false;

			@Override
			public void releaseApplicationResources() {
				eventBus.unsubscribe(PushProxy.ChatPushListener.class, chatPushListener);
				released = true;
			}

			@Override
			public boolean hasApplicationResources() {
				return !released;
			}
		});

		final PushProxy.ContactPushListener contactPushListener = new PushProxy.ContactPushListener() {
			@Override
			public void onPush(ContactUpdatedNotice contactUpdatedNotice) {
				final ViewableContactDirectory contactDirectory = getComponent(ViewableContactDirectory.class);
				contactDirectory.refreshContactsAsync(null);
			}
		};
		eventBus.subscribe(PushProxy.ContactPushListener.class, contactPushListener);
		registerComponent(new ApplicationComponent() {
			private boolean released = false;

			@Override
			public void releaseApplicationResources() {
				eventBus.unsubscribe(PushProxy.ContactPushListener.class, contactPushListener);
				released = true;
			}

			@Override
			public boolean hasApplicationResources() {
				return !released;
			}
		});

		final PushProxy.ReachablePushListener reachablePushListener = new PushProxy.ReachablePushListener() {
			@Override
			public void onPush(ReachableNotice reachableNotice) {
				// A non-silent notice shows a notification with the raw number, which is refined
				// when the contact lookup returns; a silent one goes straight to removing the
				// presence notification.
				if (!reachableNotice.isSilent()) {
					final String title = I18nString.Person_is_available.toString();
					final String number = reachableNotice.getNumber();
					final SubscriberNotification sn = NotificationService.newSubscriberNotification(title, number);
					final MainView mainView = getComponent(MainView.class);

					// The call action exists only with SIP; until the lookup below replaces it, it
					// calls the raw number as an unknown contact.
					if (mRuntimeConfig.hasSIP()) {
						sn.setCallRunnable(new Runnable() {
							public void run() {
								sn.clear();
								mainView.call(new ViewableContactUnknown(number), number, false, false);
							}
						});
					}

					sn.setUnsubscribeRunnable(new Runnable() {
						public void run() {
							sn.clear();
						}
					});

					// Asynchronous lookup: only the first contact returned is used, and with no
					// match the number-only notification stays as it is.
					getComponent(ContactDirectory2.class).lookupAsync(number, new ContactDirectory2.LookupCallable() {
						@Override
						public void onResult(List<ContactDTO> contacts) {
							if (contacts != null && !contacts.isEmpty()) {
								final ContactDTO contact = contacts.get(0);
								if (contact != null) {
									// Set texts for notification
									sn.setTexts(title, ContactDirectory2.getDisplayName(contact, true));

									// With a known contact key, the call action is redirected to
									// the directory entry and an avatar is requested.
									// retrieveAvatar's return value is shown at once, and a
									// non-null image from onAvatar replaces it later; the last
									// argument tells it whether the contact has an avatar
									// resource.
									if (contact.getKey() != null) {
										if (mRuntimeConfig.hasSIP()) {
											sn.setCallRunnable(new Runnable() {
												public void run() {
													sn.clear();

													// The contact key's numeric id, as a string, selects
													// the matching viewable contact when the call action
													// runs.
													ViewableContact viewableContact = getComponent(ViewableContactDirectory.class).findContactWithId(((Integer) contact.getKey().getId()).toString());
													mainView.call(viewableContact, number, false, false);
												}
											});
										}

										// Attempt to get avatar
										sn.setAvatar(getComponent(ContactAvatarCache.class).retrieveAvatar(contact.getKey(), new AvatarCallback() {
											@Override
											public void onAvatar(Image image) {
												if (image != null) {
													// New avatar image available, set new after load
													sn.setAvatar(image);
												}
											}
										}, contact.getAvatarResource() != null));
									}
								}
							}
						}
					});
				}

				// Runs for silent and non-silent notices alike, removing the presence notification
				// for the extension that became reachable.
				getComponent(PresenceNotificationHandler.class).deletePresenceNotification(ExtensionEntityKey.fromString(reachableNotice.getExtensionKey()), true, null);
			}
		};
		eventBus.subscribe(PushProxy.ReachablePushListener.class, reachablePushListener);
		registerComponent(new ApplicationComponent() {
			private boolean released = false;

			@Override
			public void releaseApplicationResources() {
				eventBus.unsubscribe(PushProxy.ReachablePushListener.class, reachablePushListener);
				released = true;
			}

			@Override
			public boolean hasApplicationResources() {
				return !released;
			}
		});
	}

	/**
	 * Dispatch loop. Dispatches SWT events until the display is disposed.
	 * <p/>
	 * This should be executed in the UI thread of {@code display}.
	 *
	 * @param display
	 *			Display to dispatch events for.
	 */
	public static void dispatchEvents(Display display) {
		// Sleeps when no event is pending. A RuntimeException from a handler is passed to Debug
		// and the loop keeps running, so a throwing handler does not end it.
		while (!display.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (RuntimeException e) {
				Debug.handleUncaughtException(e);
			}
		}
	}

	public Display getDisplay() {
		return mDisplay;
	}

	public LisaRuntimeConfig getRuntimeConfig() {
		return mRuntimeConfig;
	}

	public Controller getController() {
		return mController ;
	}

	/**
	 * Needs the enclosing Lisa to find MainView. One extension focuses the profile tab, more than
	 * one opens the activation window, and an empty list does nothing.
	 */
	public class Controller {
		public void openProfileActivationWindow ( List<Extension> extensions ) {

			if (extensions.size() == 1) {
				getComponent(MainView.class).getContactTabFolder().focusTab(ContactTabFolder.Tab.PROFILE);
			} else if (extensions.size() > 1) {
				(new LisaProfileActivationWindow(getComponent(MainView.class).getShell())).open(extensions, Lisa.this);
			}
		}
	}

	/**
	 * Unchecked cast of the EventBus proxy for the given type.
	 */
	public<E> E getProxy ( Class<E> type ) {
		return (E)getEventBus().getProxy( type );
	}

	/**
	 * Guards onInitComplete so it fires once per instance, even if components report ready again.
	 */
	boolean mInitFired = false;

	/**
	 * Records the component and, the first time every registered LisaComponent is in the set,
	 * notifies listeners with onInitComplete. Example: with three LisaComponents registered, only
	 * the report that completes the set of three triggers it.
	 */
	public void componentReady(LisaComponent component) {
		mReadyComponentes.add(component);
		if ( !mInitFired && allReady() ) {
			mInitFired = true;
			for ( LisaStateListener listener : mStateListeners ) {
                listener.onInitComplete();
            }
		}
	}

	public boolean isReady ( LisaComponent component ) {
		return mReadyComponentes.contains(component);
	}

	/**
	 * True when no LisaComponent is registered at all. Readiness is checked against the live
	 * registry, so a component registered later that has not yet reported keeps the result false.
	 */
	boolean allReady() {
		boolean ready = true;
		for ( ApplicationComponent component : getComponents() ) {
			if ( component instanceof LisaComponent ) {
				LOGGER.debug( "Component ready " + component.getClass().getName() + " " + isReady( (LisaComponent)component ));
				ready &= isReady((LisaComponent)component);
			}
		}
		return ready;
	}

	/**
	 * Duplicate reports of the same component are absorbed by the set.
	 */
	private Set<LisaComponent> mReadyComponentes = new HashSet<LisaComponent>();

	LisaProgressWindow getProgressWindow() {
		return mProgressWindow;
	}

	/**
	 * Binding handed to MainView in init: restartApplication shuts down with RESTART so LisaRunner
	 * starts a new session, while every other method does nothing or returns false or null.
	 */
	private final ActionBinding mActionBinding = new ActionBinding() {

		public <T> void select ( T t ) {

		}

		public <T>void callFixed ( T t ) {

		}

		public <T> void callMobile ( T t ) {

		}

		public <T> void showProfiles ( T t ) {

		}

		public <T> void callPickup ( T t ) {

		}

		public <T> void transferBlind ( T t, boolean toMobile ) {

		}

		public <T> void transferAttended ( T t, boolean toMobile ) {

		}

		public <T> void email ( T t ) {

		}

		public boolean hasContactInformation ( String  number ) {
			return false;
		}

		public boolean hasActiveCall( ) {
			return false;
		}

		public boolean updateProfile (final Profile.Activation profileActivation) {
			return false;
		}

		public boolean toggleNotifyMonitor(Extension t) {
			return false;
		}

		public <T> void showContact ( T t ) {

		}

		public <T> void showTooltip(Event event, T t ) {

		}

		public <T> ContactAdapter lookupContactAdapter( T t ) {
            return null;
		}

        public <T> void openMessageWindow2( T t ) {
        }

		public boolean hasPendingOutgoingCall() {
			return false;
		}

		@Override
		public void restartApplication() {
			Lisa.this.shutdown(Error.RESTART);
		}
	};
}
