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

import com.sun.jna.Pointer;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javax.ws.rs.NotAuthorizedException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Level;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.Library;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.resource.ClientsResource;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.tpn.AbstractChatNotice;
import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ChatAddUserNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.ChatRemoveUserNotice;
import se.valtatix.api.internal.tpn.ChatUpdateNameNotice;
import se.valtatix.api.internal.tpn.DebugNotice;
import se.valtatix.api.internal.tpn.LastQueueMemberNotice;
import se.valtatix.api.internal.tpn.ReachableNotice;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.eventbus.DaemonThreadFactory;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.AppLaunchControl;
import se.valtatix.ida.control.AttendedTransferControl;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.ida.control.DialpadInputControl;
import se.valtatix.ida.control.MenuFactory;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.control.VoicemailListComposite;
import se.valtatix.ida.shell.DetailWindow;
import se.valtatix.ida.shell.LDAPSyncWindow;
import se.valtatix.ida.shell.QueueWindow;
import se.valtatix.ida.shell.SettingsWindow;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.phone.AudioDevice;
import se.valtatix.phone.MouseSampler;
import se.valtatix.phone.Softphone;
import se.valtatix.phone.Softphone.MediaStatistics;
import se.valtatix.phone.Softphone.SoftphoneCall;
import se.valtatix.phone.Softphone.SoftphoneCallAdapter;
import se.valtatix.phone.Softphone.SoftphoneCallDirection;
import se.valtatix.phone.Softphone.SoftphoneCallListener;
import se.valtatix.pjsua.pjsua;
import se.valtatix.tdp.AboutWindow;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.Branding;
import se.valtatix.tdp.CallControlEvents;
import se.valtatix.tdp.CommandLine;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactAvatarCache.AvatarCallback;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ContactDirectoryImpl;
import se.valtatix.tdp.DemoUtils;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.GlobalShortcuts;
import se.valtatix.tdp.JarSingersHardLinker;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.ProfileActivationEvents;
import se.valtatix.tdp.ProfileActivationWindow;
import se.valtatix.tdp.ProfileControlEvents;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.tdp.QueueControlEvents;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.SWTLauncher;
import se.valtatix.tdp.SystemHelper;
import se.valtatix.tdp.SystemUtil;
import se.valtatix.tdp.TopLogger;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.cdr.CDRListComposite;
import se.valtatix.tdp.debug.ClientUncaughtExceptionHandler;
import se.valtatix.tdp.debug.DebugAppender;
import se.valtatix.tdp.debug.LogUploader;
import se.valtatix.tdp.debug.ReportingAppender;
import se.valtatix.tdp.debug.UIWatchdog;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.extension.SortOrder;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.NavigatableList;
import se.valtatix.tdp.gui.ReleaseInfoControl;
import se.valtatix.tdp.gui.ScheduledSimpleMessage;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.UpdateControl;
import se.valtatix.tdp.gui.contact.ContactCompositeListener;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.ldap.LDAPSyncLogItem;
import se.valtatix.tdp.ldap.LDAPSynchronizer;
import se.valtatix.tdp.messaging.ChatHistoryListComposite;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ColorPicker;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.tdp.net.Proxy;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.usb.AlertInfo;
import se.valtatix.tdp.usb.DeviceCallback;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.usb.HeadsetManager;
import se.valtatix.tdp.utils.MemTrace;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.ClientParams;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ExtensionListener;
import se.valtatix.topclient.ExtensionListenerAdapter;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public final class Ida extends Application implements WinLogin.WinLoginListener {

	/**
	 * Read for the popup toggle, the show-profiles flag and the extension sort order; final, so it
	 * is fixed for the object's life.
	 *
	 * Source of every user choice read here: ringtone, mute, audio devices and levels, app launch
	 * command, extension sort order and profile display.
	 */
	private final IdaPreferenceStorage mPreferenceStorage;
	private Shell mShell;
	/**
	 * Counted down when the launcher thread starts a replacement instance, so that this older
	 * instance is released.
	 *
	 * Holds a count of one while the application runs; isRunning reads the count, so counting it
	 * down elsewhere marks the application as exiting.
	 */
	private final CountDownLatch mRunningLatch = new CountDownLatch(1);
	/**
	 * Needs two countDowns before the application-started callback thread reports this instance as
	 * ready.
	 *
	 * Starts at 2, and setupOnce supplies only one countDown after the main window is open and
	 * events are subscribed. Waiters are therefore released only when a second countDown also
	 * happens.
	 *
	 * Needs two countDown calls before awaitApplicationReady can return true.
	 *
	 * Needs two countDown calls before the startup watchdog in exec stops waiting; if both have
	 * not arrived within 240000 ms the user is offered a forced exit.
	 */
	private final CountDownLatch mStartupLatch = new CountDownLatch(2);
	/**
	 * Awaited for at most CLEANUP_TIMEOUT_MS, both after exec returns and by the shutdown
	 * runnable, before the instance is dropped.
	 *
	 * Starts at one and is counted down once, as the very last step of shutdownCleanup, so a
	 * thread waiting on it only wakes after all cleanup has finished.
	 */
	private final CountDownLatch mCleanupLatch = new CountDownLatch(1);

	public static final int MAGIC_UPGRADE_EXITCODE = 131415;
	public static final String APP_NAME = "Desktop";
	private static final int CLEANUP_TIMEOUT_MS = 5000;

	/**
	 * User agent string set on the home client in createHomeTopClient, overriding the one the
	 * client would send otherwise.
	 *
	 * Base user agent for home requests; login appends ", " and the technical number before
	 * setting it on the home client.
	 */
	private static final String HOMECLIENT_USER_AGENT;
	/**
	 * User agent string handed to Softphone.setup when a new softphone is created.
	 */
	private static final String SOFTPHONE_USER_AGENT;
	private static final int DNS_TTL = 3600;
	/**
	 * Taken and cleared by launch after the event loop ends; getAndSet(null) means the softphone
	 * is stopped at most once.
	 *
	 * Shared by every Ida instance in the JVM: the init runnable reuses a softphone stored here
	 * instead of setting up another one, and stores a softphone only after its setup succeeds.
	 *
	 * Holds the shared softphone; it starts empty here, with no value set.
	 */
	private static final AtomicReference<Softphone> PHONE_INSTANCE;

	/**
	 * Told of the user logout as the second-to-last step of shutdownCleanup.
	 */
	private static ReportingAppender REPORTING_APPENDER;
	/**
	 * Static, so one appender serves every instance. It is used only by the Ctrl+Alt+L shortcut to
	 * send a debug report.
	 */
	private static DebugAppender DEBUG_APPENDER;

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
	/**
	 * Static and not final; here it is used only when the user calls from an availability popup,
	 * so it must hold a logger by the time that runnable runs.
	 *
	 * Shared by every method and anonymous listener below, including those that run on executor
	 * and callback threads.
	 *
	 * {@link Logger} instance.
	 */
	private static Logger LOGGER;
	/**
	 * Default {@link Thread.UncaughtExceptionHandler}.
	 */
	private static final ClientUncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = new ClientUncaughtExceptionHandler();
	private static final int STARTUP_TIMEOUT_MS = 240000;

	private static final int TAB_COLLEAUGES = 0;
	private static final int TAB_CDR = 1;
	private static final int TAB_CHAT_OR_VOICEMAIL = 2;
	private static final int TAB_VOICEMAIL = 3;

	/**
	 * Counts every call push since start; it is only incremented here and never reset, and the
	 * atomic increment gives each push its own distinct count.
	 *
	 * Kept atomic because it is read while building the call tab icons and reset to 0 inside the
	 * tab's selection runnable.
	 */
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
	 * The sign bit; it reaches the login window only through the generic error branch.
	 */
	private static final int MASK_FATAL_ERROR = Integer.MIN_VALUE;
	private static final int SIP_RESPONSE_BUSY_HERE = 486;

	/**
	 * Volatile because the UI thread and the launcher threads both write it without locking.
	 *
	 * Static and volatile so any thread sees the latest value; the suspend detector in exec sets
	 * it back to INITIALIZING.
	 *
	 * Static and volatile, so the executor thread and the UI thread both see the latest state when
	 * call() compares it with READY.
	 *
	 * Current application state.
	 */
	private static volatile ApplicationState sApplicationState;

	/**
	 * Lifecycle phases; the constructor sets INITIALIZING, and the field is static and volatile so
	 * any thread sees the latest phase.
	 *
	 * Lifecycle gate for softphone dialing: call() only starts a softphone call while the state is
	 * READY and otherwise shows an information box.
	 *
	 * Application state
	 */
	private enum ApplicationState {
		INITIALIZING,
		READY,
		SHUTTING_DOWN
	}

	/**
	 * Given to the client's uncaught-exception handler by addCrashHandler; it logs a warning and
	 * logs the user out through the application controller.
	 */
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

	/*
	 * Main desktop window class that ties the softphone, the home API client and the SWT views
	 * together. A call-control binding acts on the single call held in mActiveCall, falling back to
	 * the extension tracker when no softphone call exists. A menu controller writes each view option
	 * to mPreferenceStorage and then rebuilds the affected views, or ends the run through shutdown
	 * with an exit code. The phone-initialization runnable creates or reuses one Softphone per JVM,
	 * registers it when SIP credentials allow, and always releases one count of mStartupLatch.
	 */

	/**
	 * Call actions driven by the UI; every method that acts on a call reads mActiveCall at the
	 * moment of the call and only logs a warning when it is empty.
	 */
	private final CallControlBinding mCallControlBinding = new CallControlBinding() {
		// Always reports not holding, whatever the state of the softphone call.
		@Override public boolean isHolding() { return false; }

		@Override
		public boolean isCallMuted() {
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null)
				return call.isMuted();

			return false;
		}

		@Override
		public void toggle() {
			LOGGER.info("Call toggle transfer started");
			// Asks the home user for a new transfer and toggles it; both exception types are only
			// logged, so the user gets no status message when the request throws.
			try {
				if (mHomeTopClient.getHomeUser().newTransfer().toggle())
					setStatusMessage(StatusMessageType.INFO, I18nString.Transfer_Call.toString(), true);
				else
					setStatusMessage(StatusMessageType.ERROR, I18nString.Call_Transfer_Failed.toString(), true);
			} catch (HomeClient.HomeClientException e) {
				LOGGER.error("Error sending toggle transfer", e);
			} catch (HomeClient.HomeClientAuthenticationException e) {
				LOGGER.error("Error sending toggle transfer", e);
			}
		}

		@Override
		public boolean hangup() {
			LOGGER.info("Hanging up call");
			// getAndSet clears the active call before hanging up, so a second hangup running at
			// the same time finds null instead of the same call; the reference stays cleared even
			// when the hangup fails.
			Softphone.SoftphoneCall call = mActiveCall.getAndSet(null);

			boolean success = false;
			if (call != null) {
				if (call.hangup()) {
					success = true;
					mHeadsetController.terminateCall();
					LOGGER.info("Call was hung up");
				} else {
					// On a failed softphone hangup the channels are hung up through the extension
					// tracker, but the method still returns false.
					LOGGER.warn("Failed to hang up call, attempting to hang up through Top instead");
					mExtensionTracker.hangupChannels();
				}
			} else {
				// With no softphone call there is nothing local to fail, so success is reported
				// and the hangup goes through the extension tracker.
				success = true;
				mExtensionTracker.hangupChannels();
			}

			return success;
		}

		@Override
		public boolean answer() {
			LOGGER.info("Answering call");
			boolean success = false;

			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null) {
				// Softphone controls are enabled before answering, so they show even if
				// call.answer() then returns false.
				mPersonalExtensionControl.setSoftphoneControlsEnabled(true);

				// The headset is told before the call is answered: an auto-answered call is
				// reported to it as incoming with the remote number and a true flag, while a
				// manual answer uses answerCall. The returned value comes only from call.answer().
				if (call.getAutoAnswer())
					mHeadsetController.incomingCall(call.getRemoteNumber(), true);
				else
					mHeadsetController.answerCall();

				success = call.answer();
			} else
				LOGGER.warn("No call to answer");

			return success;
		}

		@Override
		public void sendDTMF(CallControlBinding.DTMFType dtmfType) {
			LOGGER.info("Sending DTMF digit");
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null) {
				// The digit comes from the DTMF type; a failed send is only logged.
				if (!call.sendDTMF(dtmfType.getDigit()))
					LOGGER.warn("Failed to send DTMF digit");
			} else
				LOGGER.warn("No call to transmit DTMF digit on");
		}

		@Override
		public void hold() {
			LOGGER.info("Holding call");
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null) {
				if (!call.hold())
					LOGGER.warn("Failed to put call on hold");
			} else
				LOGGER.warn("No call to put on hold");
		}

		@Override
		public void unhold() {
			LOGGER.info("Unholding call");
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null) {
				if (!call.unhold())
					LOGGER.warn("Unable to unhold call");
			} else
				LOGGER.warn("No call to unhold");
		}

		@Override
		public void mute() {
			LOGGER.info("Muting call");
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null) {
				// The headset mute state changes only after the softphone mute succeeds, which
				// keeps the headset and the call in step; unmute below follows the same rule.
				if (call.mute())
					mHeadsetController.muteCall(true);
				else
					LOGGER.warn("Failed to mute call");
			} else
				LOGGER.warn("No call to mute");
		}

		@Override
		public void unmute() {
			LOGGER.info("Unmuting call");
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null) {
				if (call.unmute())
					mHeadsetController.muteCall(false);
				else
					LOGGER.warn("Failed to unmute call");
			} else
				LOGGER.warn("No call to unmute");
		}

		@Override
		public boolean showSoftphoneControls() {
			// True only when the outgoing-softphone preference is on and a call is active; for
			// example, with the preference on but the call already hung up, mActiveCall is null
			// and the result is false.
			return mPreferenceStorage.getSoftPhoneOutgoing() && mActiveCall.get() != null;
		}

		@Override
		public boolean showToggleControl() {
			return mConfiguration.hasMobileExtension();
		}

		@Override
		public boolean showCallInfoBalloon() {
			return mPreferenceStorage.getNotification();
		}

		@Override
		public <T> void showContact(T uniqueIdentifier) {
			mDesktopActionBinding.showContact(uniqueIdentifier);
		}

		@Override
		public void addCallListener(Softphone.SoftphoneCallListener listener) {
			// The listener is added to the current call only and is not kept anywhere, so calls
			// that start later do not get it; a null call or listener is ignored.
			Softphone.SoftphoneCall call = mActiveCall.get();
			if (call != null && listener != null)
				call.addListener(listener);
		}
	};

	/**
	 * Runs runOnOtherThread work and moves answer-control updates off the SIP callback thread.
	 */
	private ScheduledExecutorService mExecutorService;

	/**
	 * Contact directory containing {@link Contact}s.
	 */
	private ContactDirectory mContactDirectory;
	/**
	 * Supplies contact avatars for chat and availability popups, both as an immediate image and
	 * through a later callback.
	 *
	 * Avatar cache {@link Image}s.
	 */
	private ContactAvatarCache mAvatarCache;
	private ColorPicker mColorPicker;
	private ConversationContactAdapter mPersonalContactAdapter;
	/**
	 * hasSIP decides whether availability popups offer a call action, and hasTightBlf decides the
	 * buddy-list view mode.
	 */
	private DesktopConfiguration mConfiguration;
	private final Image mVendorLogo;
	/**
	 * Consumed with getAndSet in setupOnce, so a held Shift triggers the settings reset at most
	 * once per set.
	 *
	 * Set to true by the display-wide key filter when SHIFT goes down and cleared when it is
	 * released.
	 */
	private final AtomicBoolean mShiftIsBeingPressed = new AtomicBoolean(false);

	private BotInstrumenter mBotInstrumenter;

	private LogUploader mLogUploader;

	private final Display mDisplay;
	private HeadsetController mHeadsetController;
	/*
	 * Communication blocks
	 */
	/**
	 * Extension handler.
	 */
	private ExtensionHandler mExtensionHandler;
	private QueueHandler mQueueHandler;
	private MessagesWaiting mMessagesWaiting;

	private DesktopTabFolder mTabFolder;
	private PersonalExtensionControl mPersonalExtensionControl;
	private UpdateControl mUpdateControl;
	/*
	 * Tab page controls
	 */
	/**
	 * Rebuilt whenever new conferences arrive.
	 */
	private BuddyListComposite mBuddyListComposite;
	private CDRListComposite mCDRListComposite;
	private ChatHistoryListComposite mChatHistoryListComposite;
	private VoicemailListComposite mVoicemailListComposite;
	private DesktopTabFolder.DesktopVoicemailTabItem mVoicemailTab;
	private DesktopTabFolder.DesktopTabItem mChatHistoryTab;
	/**
	 * Its icons are repainted to show the missed-call count after each call push.
	 */
	private DesktopTabFolder.DesktopTabItem mCallhistoryTab;
	/*
	 * Application controls
	 */
	private Text mSearchBar;
	private Label mStatusBar;
	private DesktopTabFolder.DesktopDialpadControl mDialpadControl;
	private DialpadInputControl mDialpadInputControl;
	private Image mSplashLogo;

	/*
	 * Latches that gate startup, cleanup and buddy-list population; mStartupLatch waits for two
	 * count-downs, and the phone runnable below supplies one of them.
	 */
	/**
	 * When set, the next onSyncStop resets the softphone and notifies the state callback;
	 * getAndSet(false) there makes each request cause exactly one reset.
	 *
	 * Set to true when a system suspend is detected, just before the Top connection is dropped.
	 */
	private final AtomicBoolean mResetSoftphoneOnSyncStop = new AtomicBoolean(false);
	/**
	 * Written by setUnreadMessages, which may be called from any thread.
	 */
	private final AtomicInteger mUnreadMessageCount = new AtomicInteger(0);
	/**
	 * Cleared to 0 at the start of setupOnce so that no earlier shutdown state carries into the
	 * new session.
	 *
	 * Holds the last mask passed to shutdown; exec reads it after mRunningLatch opens and returns
	 * it.
	 */
	private final AtomicInteger mExitMask = new AtomicInteger(0);
	/**
	 * setupOnce waits on this latch for up to 240 seconds before loading call records and opening
	 * the main window.
	 *
	 * Count of 1, so any waiter is released by the first completed buddy list population and later
	 * countDowns change nothing.
	 */
	private final CountDownLatch mPopulateBuddyListLatch = new CountDownLatch(1);
	/**
	 * False from onSyncStart until onSyncStop finds the user's extension, so a "refused"
	 * connection error before that shuts down, while one after it only shows the reconnecting
	 * notice.
	 *
	 * Cleared near the end of shutdownCleanup, after the phone account has been destroyed.
	 */
	private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
	/** The Softphone instance. May be null. */
	private Softphone mPhone;
	/**
	 * Set by the call-when-available action just before callOrTransfer(null) and read back for the
	 * log line; atomic because it is written from a popup callback.
	 *
	 * Stores the telephone number that will be called when user presses the call button.
	 * It may be changed from several threads, hence the AtomicReference.
	 *
	 * Number used as the destination by call, transferAttended and transferBlind; it is only read
	 * in these paths, never cleared, and each path treats null as "nothing to dial".
	 *
	 * The call label only dials when this holds a non-empty string. Both call paths set it back to
	 * null once a call connects.
	 *
	 * The number that can be called. Typically from the search bar.
	 */
	private final AtomicReference<String> mCallableNumber = new AtomicReference<>();
	/**
	 * The single softphone call being tracked; incoming calls replace it atomically and account
	 * setup clears it.
	 *
	 * Null when there is no softphone call; the headset callbacks and mark-to-dial read it to
	 * decide whether to answer, hang up, mute or refuse a new call.
	 *
	 * Written by the executor thread after a successful dial and cleared by the hangup listener,
	 * which is why it is an atomic reference.
	 *
	 * The current active phone call. Null when there is no active call.
	 */
	private AtomicReference<Softphone.SoftphoneCall> mActiveCall = new AtomicReference<>();
	/**
	 * While true, every incoming softphone call is rejected as busy instead of being stored.
	 *
	 * Whether an outgoing call is pending.
	 *
	 * Set only by compareAndSet in call() and reset in the executor task's finally block, so at
	 * most one dial is in flight at a time.
	 */
	private AtomicBoolean mPendingOutgoingCall = new AtomicBoolean(false);
	private ProgressWindow mProgressWindow;
	/**
	 * Wall-clock milliseconds taken on the UI thread just before the progress window is opened.
	 */
	private long mProgressWindowOpenTime;
	/**
	 * Provides the logged-in extension's A-number, which is used to internationalize numbers from
	 * availability pushes.
	 */
	private ExtensionTracker mExtensionTracker;
	/**
	 * Only isActive and requestAttention are used here, to decide whether a new message should
	 * flag the conversation window.
	 */
	private ConversationShell2 mConversationShell2;
	private InfoTooltip mInfoTooltip;
	/**
	 * One cached window per kind. A null or disposed entry means a fresh window is built, and the
	 * queue window's dispose listener resets its entry to null.
	 *
	 * These window references can be touched from several threads; closing code takes ownership
	 * with getAndSet(null) so each window is closed once.
	 */
	private AtomicReference<QueueWindow> mQueueWindowRef = new AtomicReference<>();
	private AtomicReference<SettingsWindow> mSettingsWindowRef = new AtomicReference<>();
	private AtomicReference<AboutWindow> mAboutWindowRef = new AtomicReference<>();
	private AtomicReference<LDAPSyncWindow> mLDAPSyncWindowRef = new AtomicReference<>();
	/**
	 * Read by the modifier+digit shortcut. While it holds null, that shortcut only moves focus and
	 * activates nothing.
	 *
	 * Holds the profile list most recently fetched by refetchProfileInformation.
	 */
	private AtomicReference<List<Profile>> mCurrentProfilesRef = new AtomicReference<List<Profile>>();
	private final AtomicBoolean mShuttingDown = new AtomicBoolean(false);
	/**
	 * True from ringing or connection of a softphone call until its hangup, as set by the listener
	 * from createCallListener.
	 */
	private final AtomicBoolean mGlobalShortcutsEnabled = new AtomicBoolean(false);
	private final boolean mFirstStart;
	/**
	 * Each row is written as one line of the boot-time report that setupOnce logs when startup is
	 * slow.
	 *
	 * Emptied on every completed sync; the copy-on-write list lets other threads iterate over it
	 * while it is being cleared.
	 */
	private final CopyOnWriteArrayList<String> mExecTimesList = new CopyOnWriteArrayList<>();
	/**
	 * Instance count within this VM.
	 */
	private static volatile int VM_INSTANCE_COUNT = 0;
	/**
	 * Takes the static counter's value when the instance is created and then increments it, so the
	 * first instance in the JVM gets 0 and the next gets 1.
	 *
	 * Each instance takes the shared counter's current value and advances it, so instances created
	 * in one VM get distinct, increasing numbers.
	 */
	private final int mVMInstanceNumber = VM_INSTANCE_COUNT++;
	private ApplicationHomeTopClient mHomeTopClient;
	/**
	 * Holds a JVM uptime reading in milliseconds; setupOnce subtracts it from the current uptime
	 * to get the boot time after login.
	 *
	 * JVM uptime in milliseconds, captured at the start of each sync.
	 *
	 * JVM uptime in milliseconds, captured once at the start of exec.
	 */
	private final AtomicLong mUptimeAtBoot = new AtomicLong(0);

	/**
	 * Collects media statistics per call through onCallStatistics; at hangup they are purged into
	 * JSON and uploaded.
	 */
	private final CallQualityCollector mCallQualityCollector;
	private RingtoneService mRingtoneService;
	/**
	 * Volatile so other threads see the login result; cleared at the start of every login attempt
	 * and set only after every step succeeds.
	 *
	 * Must be true before exec is called, or exec throws IllegalStateException.
	 */
	private volatile boolean mHasLoggedIn = false;
	private ApiClient mApiClient;
	/**
	 * Holds chat sessions and unread counts; the chat push listener forwards every parsed notice
	 * to it.
	 */
	private ChatResources mChatResources;
	/**
	 * Number of register attempts, fixed at 5.
	 */
	private static final int nbrRegisterAttempts = 5;
	private ClientDTO mClient;
	/**
	 * Resolves the logged-in extension, maps chat users to extensions and looks up contacts by
	 * number.
	 */
	private ContactDirectory2 mContactDirectory2;
	/**
	 * Its presence notification is deleted once the watched extension reports itself reachable.
	 */
	private PresenceNotificationHandler mPresenceNotificationHandler;
	/**
	 * Its push subscription is started inside addSubscriptions, before the voice message callback
	 * is subscribed.
	 */
	private Voicemail mVoicemail;
	private MemTrace mMemTrace;
	private Conferences mConferences;

	/*
	 * Menu-bar
	 */
	private DesktopApplicationMenu mAppMenu;
	/**
	 * Menu callbacks; each view option stores the new preference first and then calls
	 * repopulateExtensionControl, so the rebuild reads the new value.
	 */
	private DesktopApplicationMenu.ApplicationController mApplicationController = new DesktopApplicationMenu.ApplicationController() {

		@Override
		public void onShowSettings() {
			openSettingsWindow();
		}

		@Override
		public void onShowQueueMonitor(boolean fullscreen) {
			openQueueWindow(fullscreen);
			
		}

		@Override
		public void onShowAbout() {
			openAboutWindow();
		}

		@Override
		public void onShowPersonalContact() {
			openContactWindow(mPersonalContactAdapter.getContact(), false, false);
		}

		@Override
		public void onQuit() {
			// Quit ends with exit code 0; logout below uses 1 and a profile-activation
			// authentication error uses 17.
			shutdown(MASK_NONE);
		}

		@Override
		public void onLogout() {
			// Auto-login and the stored password are cleared and flushed before shutdown so the
			// next start asks for a login again.
			mPreferenceStorage.setAutoLogin(false);
			mPreferenceStorage.setPassword("");
			mPreferenceStorage.flush();
			shutdown(MASK_RESTART);
		}

		@Override
		public void onDisplayPersonalContacts(boolean enabled) {
			mPreferenceStorage.setShowPersonalContacts(enabled);
			repopulateExtensionControl();
		}

		@Override
		public void onDisplaySharedContacts(boolean enabled) {
			mPreferenceStorage.setShowSharedContacts(enabled);
			repopulateExtensionControl();
		}

		@Override
		public void onGroupBlf(boolean enabled) {
			mPreferenceStorage.setExtensionGrouping(enabled);
			repopulateExtensionControl();
		}

		@Override
		public void onExpandedBlf(boolean enabled) {
			mPreferenceStorage.setShowProfiles(enabled);
			repopulateExtensionControl();
			// The expanded view setting also affects call history, so CDRs are reloaded as well as
			// the extension control.
			reloadCDRs();
		}

		@Override
		public void onSortBlf(SortOrder sortOrder) {
			mPreferenceStorage.setExtensionSortOrder(sortOrder);
			repopulateExtensionControl();
		}

		@Override
		public void onPbxNumbers(IdaPreferenceStorage.PbxNumbersDisplay pnd) {
			mPreferenceStorage.setPbxNumbersDisplay(pnd);
			repopulateExtensionControl();
		}

		@Override
		public void onActivateProfile(final Profile.Activation pa) {
			// The profile request runs off the calling thread. On success the profile information
			// is fetched again; a false reply or a client error shows an error status; an
			// authentication error shuts the application down with code 17.
			runOnOtherThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mHomeTopClient.getHomeUser().activateProfile(pa)) {
							refetchProfileInformation();
						} else{
							setStatusMessage(StatusMessageType.ERROR, I18nString.An_error_occured_when_activating_profile.toString(), true);
						}
					} catch (HomeClient.HomeClientAuthenticationException e) {
						LOGGER.warn("Authentication error", e);
						shutdown(17);
					} catch(HomeClient.HomeClientException e) {
						LOGGER.warn("An error occurred when activating profile", e);
						setStatusMessage(StatusMessageType.ERROR, I18nString.An_error_occured_when_activating_profile.toString(), true);
					}
				}
			});
		}

		@Override
		public DesktopApplicationMenu.MenuState getState() {
			// A new MenuState is built on each call, and its getters read preferences and
			// configuration when they are called, so the menu sees current values rather than a
			// copy taken at creation.
			return new DesktopApplicationMenu.MenuState() {

				@Override
				public boolean isShowingSharedContacts() {
					return mPreferenceStorage.getShowSharedContacts();
				}

				@Override
				public boolean isShowingPersonalContacts() {
					return mPreferenceStorage.getShowPersonalContacts();
				}

				@Override
				public boolean isShowExpandedView() {
					return mPreferenceStorage.getShowProfiles();
				}

				@Override
				public boolean isGroupBlf() {
					return mPreferenceStorage.getExtensionGrouping();
				}

				@Override
				public boolean hasTightBlf() {
					return mConfiguration.hasTightBlf();
				}

				@Override
				public boolean hasQueueMonitor() {
					return mConfiguration.hasQueueStatistics();
				}

				@Override
				public boolean hasOpeningHours() {
					return mConfiguration.hasOpeningHours();
				}

				@Override
				public boolean hasGroupBlf() {
					return mConfiguration.hasGroupBlf();
				}

				@Override
				public boolean hasExternalContacts() {
					return mConfiguration.hasExternalContacts();
				}

				@Override
				public SortOrder getSortOrder() {
					return mPreferenceStorage.getExtensionSortOrder();
				}

				
				@Override
				public IdaPreferenceStorage.PbxNumbersDisplay getPbxNumbersDisplay() {
					return mPreferenceStorage.getPbxNumbersDisplay();
				}
				
			};
		}
	};

	/**
	 * Phone setup task; the finally block counts down mStartupLatch on every path, including the
	 * early returns and a failed setup.
	 */
	private final Runnable mInitializePhoneRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Nothing is created when the configuration does not load a softphone or pjsua is
				// not supported, and mPhone then stays as it was.
				if (!mConfiguration.hasLoadSoftphone())
					return;

				if (!pjsua.isSupported())
					return;

				mPhone = PHONE_INSTANCE.get();
				if (mPhone == null) {
					mPhone = new Softphone();
					// The country code is derived from the personal contact's ANUMBER field, read
					// with an empty-string default, and passed to Softphone.setup.
					String phoneNumber = mPersonalContactAdapter.getContact().getField(Contact.CommonFields.ANUMBER).getValue("");
					PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(phoneNumber, null);
					String countryCode = valtatixNumber.getCountryCode();
					// When setup fails, mPhone is cleared and nothing is stored in PHONE_INSTANCE,
					// so a later run of this task tries a fresh setup.
					if (!mPhone.setup(mPreferenceStorage.getDefaultSipPort(), SOFTPHONE_USER_AGENT, true, countryCode)) {
						LOGGER.error("Error setting up soft phone");
						mPhone = null;
						return;
					}

					PHONE_INSTANCE.set(mPhone);
				}

				// Audio devices are set up for both a newly created softphone and one reused from
				// PHONE_INSTANCE.
				setupSoftphoneAudioDevices(true);

				// Registration happens only with SIP credentials present and the softphone feature
				// enabled; without them the phone exists but is left unregistered.
				if (mConfiguration.getSipCredentials() != null && mPhone != null) {
					if (mConfiguration.hasSoftphone()) {
						setupSoftphone();
						setupSoftphoneRegistration();
					}
				}
			} finally {
				mStartupLatch.countDown(); //Counter must be decremented no matter what in order to prevent anyone else from blocking.
			}
		}
	};

    /*
     * Runs the desktop client's one-time setup after login and routes event-bus requests to the phone,
     * queue and profile services. setupOnce wires extension-state listeners to the personal, dialpad
     * and tab controls, registers headset and updater components and subscribes contact-invalidation
     * handling. It then waits for the buddy list to fill, swaps the progress window for the main
     * window and calls setupEvents before loading chat history and voicemails. Widget work is handed
     * to UI.syncExec or UI.asyncExec, since SWT widgets may only be touched on the display thread. The
     * startup latches, exit mask and preference storage are shared between these steps.
     */

    /**
     * Always returns true. Blocking steps, namely the UI syncExec calls and the buddy-list wait,
     * run on the calling thread, so the order below decides what the user sees and when.
     */
    private boolean setupOnce() {

        // With Shift held, preferences are cleared and a dialog is shown whose action and cancel
        // callbacks both call shutdown(0). Setup itself still continues past this block.
        if (mShiftIsBeingPressed.getAndSet(false)) {
            mPreferenceStorage.clear(false);

            UI.syncExec(new UI.UIRunnable(mShell) {
                @Override
                public void run() {
                    CustomMessageBox msgBox = new CustomMessageBox(mShell);
                    msgBox.setCallback(new CustomMessageBox.CustomMessageBoxCallback() {
                        @Override
                        public void onAction(boolean hideForever) {
                            shutdown(MASK_NONE);
                        }

                        @Override
                        public void onCancel() {
                            shutdown(MASK_NONE);
                        }
                    });
                    msgBox.setMessage(I18nString.Your_settings_are_now_restored_and_the_program_will_be_terminated_Please_start_the_program_again  .toString());
                    msgBox.setTitle(I18nString.Settings            .toString() );
                    msgBox.open();
                }
            });
        }

        mExitMask.set(0); //reset any shutdown events..

        refetchProfileInformation();

        // The name comes from the logged-in extension through ContactDirectory2 before the control
        // is registered as a tracker listener, so it is shown before any state update arrives.
        mPersonalExtensionControl.setName(ContactDirectory2.getDisplayName(mContactDirectory2.getLoggedInExtension(), true));
        mExtensionTracker.addListener(mPersonalExtensionControl);
        mExtensionTracker.addListener(mStateBinding);
        mExtensionTracker.addListener(mAppMenu);
        mExtensionTracker.addListener(new ExtensionTrackerListenerAdapter() {
            @Override
            public void onNewExtensionState(final ExtensionState state) {
                UI.asyncExec(new UI.UIRunnable(mDialpadInputControl, mTabFolder, mSearchBar) {
                    @Override
                    public void run() {
                        // BUSY or RINGING disables the dialpad, hides its input and shows the
                        // inactive answer icon. AVAILABLE re-enables the call label, hiding it
                        // when the search bar is empty and otherwise showing the active icon. Any
                        // other state leaves the widgets unchanged.
                        if (state.equals(ExtensionState.BUSY) || state.equals(ExtensionState.RINGING)) {
                            mDialpadControl.inactivate();
                            UIHelper.setGridDataVisibility(mDialpadInputControl, false);
                            mDialpadInputControl.layout();
                            mTabFolder.getCallLabel().setImage(ResourceHolder.Images.PHONE_ANSWER_INACTIVE_22x22 .getImage());
                            mTabFolder.setCallLabelActive(false);
                        }
                        else if (state.equals(ExtensionState.AVAILABLE)) {
                            if (mSearchBar.getText().isEmpty()) {
                                UIHelper.setGridDataVisibility(mTabFolder.getCallLabel(), false);
                            } else {
                                mTabFolder.getCallLabel().setImage(ResourceHolder.Images.PHONE_ANSWER_22x22 .getImage());
                            }
                            mTabFolder.setCallLabelActive(true);
                        }
                    }
                });
            }
        });

        mDialpadControl.setExtensionTracker(mExtensionTracker);
        // Called after the tracker is handed to the dialpad control and all listeners are
        // attached.
        repopulateExtensionControl();

        mHeadsetController = registerComponent(new HeadsetManager());

        final ApplicationUpdater applicationUpdater = registerComponent(new ApplicationUpdater(ApplicationType.DESKTOP, mHomeTopClient.getHomeUser().getUsername(), mPreferenceStorage.getIsBetaUser().get()));

        // The updater starts only when the tvx.msi system property is set and the reporting
        // appender reports no other running instance. In every other case it is registered but
        // never started.
        if (System.getProperty("tvx.msi", null) != null) {
            if (!REPORTING_APPENDER.existingInstances()) {
                applicationUpdater.start(getEventBus());
            }
            else {
                LOGGER.warn("Not starting application updater since there were other application instances running");
            }
        }


        getEventBus().subscribe(ControlEvents.class, new ControlEvents() {
            @Override
            public void invalidateContact(Contact contact) {
                mContactDirectory.invalidate(contact);
                // Avatars are evicted only for all-digit ids other than the exact string "0". For
                // example, "0042" passes the check and evicts key 42, while "abc" or null skips
                // eviction. Directory invalidation, extension repopulation and CDR reload happen
                // in every case.
                if (contact != null && contact.getId() != null && contact.getId().matches("[0-9]+") && !contact.getId().equals("0")) {
                    mAvatarCache.evict(new ContactEntityKey(Integer.parseInt(contact.getId())));
                }
                repopulateExtensionControl();
                reloadCDRs();
            }
        });

        getEventBus().subscribe(ProfileActivationEvents.class, new ProfileActivationEvents.ProfileActivator(this));

        UI.asyncExec(new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                // Shown only on Windows with a reported bitwidth of "64", and only while the
                // stored acknowledgement is false. Dismissing the dialog does not store anything,
                // so it shows again on the next start.
                if (OSDetect.isWindows() && "64".equals(OSDetect.getBitwidth())) {

                    //Warn once when running on 64-bit Windows
                    boolean acked = mPreferenceStorage.getWin64Ack();
                    if (!acked) {
                        CustomMessageBox warn = new CustomMessageBox(mShell);
                        CustomMessageBox.CustomMessageBoxCallback cb = new CustomMessageBox.CustomMessageBoxCallback() {
                            @Override
                            public void onCancel() {
                                LOGGER.info("Windows 64-bit warning dialog was dismissed");
                            }

                            @Override
                            public void onAction(boolean hideForever) {
                                LOGGER.info("A button was pressed. Hide forever? " + hideForever);

                                // Only the action button with hide-forever checked persists the
                                // acknowledgement.
                                if (hideForever) {
                                    mPreferenceStorage.setWin64Ack(true);
                                }
                            }
                        };
                        warn.setCallback(cb);
                        warn.setHideForeverEnabled(true);
                        warn.setTitle(I18nString.Warning_windows_32bit_text.toString());
                        warn.setMessage(I18nString.Warning_windows_32bit_message.toString());
                        warn.open();
                    }
                }


            }
        });

        setupUSBDevices();
        setupGlobalShortcuts();

        LOGGER.info("Application started.");

        // For example, an uptime of 95000 ms with 20000 ms stored at boot gives 75000 ms. That is
        // over the 60000 ms limit, so the report is logged, provided at least one timing row
        // exists.
        final long bootTime = ManagementFactory.getRuntimeMXBean().getUptime() - mUptimeAtBoot.get();

        if (bootTime > 60000 && mExecTimesList.size() > 0) {
            StringBuilder sb = new StringBuilder("Boot-up time report - Boot following login took " + bootTime + "ms.\r\n\r\n");
            for (String row : mExecTimesList) {
                sb.append(row).append("\r\n");
            }
            LOGGER.warn(sb.toString());
        }

        setStatusMessage(StatusMessageType.INFO, "", false);

        // Lays out the controls synchronously before blocking on the buddy-list latch, so they are
        // sized once their content arrives.
        UI.syncExec(new UI.UIRunnable(mPersonalExtensionControl, mBuddyListComposite, mShell) {
            @Override
            public void run() {
                mPersonalExtensionControl.layout();
                mBuddyListComposite.layout();
                mShell.layout();
            }
        });


        try {
            // The boolean result is ignored, so after a timeout startup continues with whatever
            // the buddy list holds. An interrupt is logged, and the interrupt flag is not
            // restored.
            mPopulateBuddyListLatch.await(240_000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            LOGGER.warn("Interrupted while waiting for population of BuddyListComposite");
        }


        reloadCDRs();

        // The progress window closes and the main window opens in one UI task, so the two windows
        // never appear together. This happens only after the CDR reload has returned.
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                mProgressWindow.close();
                openMainWindow();
            }
        });

        // Call, queue and profile handlers are subscribed only once the main window is open, and
        // the startup latch is counted down after that.
        setupEvents();

        mStartupLatch.countDown();

        // Chat history and voicemails load after the latch is released, so they do not delay the
        // main window.
        reloadChatHistory();

        reloadVoicemails();

        // Opens the queue monitor whenever the kioskmode system property is present, whatever its
        // value.
        if (System.getProperty("kioskmode") != null) {
            UI.asyncExec(new UI.UIRunnable() {
                @Override
                public void run() {
                    mApplicationController.onShowQueueMonitor(true);
                }

            });
        }

        return true;

    }

    /**
     * Subscribes handlers for call, queue, profile and debug push events.
     */
    private void setupEvents() {

        // Each handler first rewrites the number relative to the extension's A-number and stores
        // it with setCallableNumber. The following Ida call depends on that stored number, so the
        // two steps must stay in this order.
        getEventBus().subscribe(CallControlEvents.class, new CallControlEvents() {
            @Override
            public void transferBlind(String number) {
                setCallableNumber(Utils.getInternationalizedNumber(number, mExtensionTracker.getExtension().getAnumber()));
                Ida.this.transferBlind();
            }

            @Override
            public void transferAttended(String number) {
                setCallableNumber(Utils.getInternationalizedNumber(number, mExtensionTracker.getExtension().getAnumber()));
                // An attended transfer also passes the tracker's linked call.
                Ida.this.transferAttended(mExtensionTracker.getLinkedCall());
            }

            @Override
            public void call(String number, Softphone.SoftphoneCallListener listener) {
                setCallableNumber(Utils.getInternationalizedNumber(number, mExtensionTracker.getExtension().getAnumber()));
                Ida.this.call(listener);
            }
        });

        getEventBus().subscribe(QueueControlEvents.class, new QueueControlEvents() {

            // Returns the entry with the smallest position, or null for an empty queue. With
            // positions 3, 1 and 2 it returns the entry at position 1; on equal positions the
            // first one iterated is kept.
            private QueueEntry getFirstCall(Queue queue) {
                QueueEntry firstCall = null;
                for (QueueEntry qe : queue.getQueueEntries().values()) {
                    if (firstCall == null || qe.getPosition() < firstCall.getPosition()) {
                        firstCall = qe;
                    }
                }
                return firstCall;
            }

            @Override
            public void pickFirstCall(Queue queue) {
                final QueueEntry firstCall = getFirstCall(queue);
                if (firstCall != null) {
                    final boolean autoAnswer;
                    // Auto-answer applies when both the fixed-phone-outgoing and auto-answer
                    // preferences are set, or when soft-phone-incoming is set on its own.
                    if (mPreferenceStorage.getFixedPhoneOutgoing() && mPreferenceStorage.getAutoAnswer()) {
                        autoAnswer = true;
                    }
                    else if (mPreferenceStorage.getSoftPhoneIncoming()) {
                        autoAnswer = true;
                    }
                    else {
                        autoAnswer = false;
                    }
                    LOGGER.info("Picking queue call: " + firstCall.getCallerId() + " (auto-answer: " + autoAnswer + ")");
                    // A null result from pick is treated as failure and only logged.
                    if (mExtensionTracker.pick(firstCall, autoAnswer) == null) {
                        LOGGER.error("Unable to pick first queue call");
                    }
                }
                else {
                    LOGGER.info("Failed to find any call to pick");
                }
            }
        });

        getEventBus().subscribe(ProfileControlEvents.class, new ProfileControlEvents() {
            // Keeps a reference to this handler, because inside the nested ProfileActivator
            // callbacks below `this` names that inner object instead.
            private final ProfileControlEvents _self = this;
            @Override
            public void activateUntil(String number, int plusid, String operatornote, Date until) {
                final Profile.Activation activation = new Profile.Activation(number, plusid);
                if (operatornote != null) {
                    activation.setOperatorNote(operatornote);
                }
                // A null end date activates the profile indefinitely; activateIndefinite relies on
                // this by passing null.
                if (until == null) {
                    activation.setIndefinite();
                }
                else {
                    activation.setEnd(until);
                }
                try {
                    // A false result and client exceptions are only logged, and nothing is
                    // returned to the caller.
                    if (!mHomeTopClient.getHomeUser().activateProfile(activation)) {
                        LOGGER.error("Failed to activate profile");
                    }
                }
                catch (HomeClient.HomeClientAuthenticationException e) {
                    LOGGER.error("Authentication failed when activating profile", e);
                }
                catch (HomeClient.HomeClientException e) {
                    LOGGER.error("Client error when activating profile", e);
                }
            }

            @Override
            public void activateIndefinite(String number, int profileid, String operatornote) {
                activateUntil(number, profileid, operatornote, null);
            }

            @Override
            public void customizeProfile(final String number, final int plusid) {
                try {
                    // Profiles are fetched on the calling thread and captured for the UI task. The
                    // selection is the first profile whose plusid matches, or null when none does.
                    final List<Profile> profiles = mHomeTopClient.getHomeUser().getProfiles(number);
                    final AtomicReference<Profile> selected = new AtomicReference<>(null);
                    for (Profile p : profiles) {
                        if (p.getPlusid() == plusid) {
                            selected.set(p);
                            break;
                        }
                    }
                    UI.asyncExec(new UI.UIRunnable(mShell) {
                        @Override
                        public void run() {
                            ProfileActivationWindow paw = new ProfileActivationWindow(mShell, SWT.SHELL_TRIM);

                            // Both window callbacks route back through the handler's own activate
                            // methods, so window activations use the same request building and
                            // error logging.
                            paw.open(profiles, selected.get(), new ProfileActivationWindow.ProfileActivator() {
                                @Override
                                public void activateIndefinite(Profile profile, String operatornote) {
                                    final Profile p = profile;
                                    _self.activateIndefinite(number, p.getPlusid(), operatornote);
                                }

                                @Override
                                public void activateEndDate(Profile profile, DateTime endDate, String operatornote) {
                                    final Profile p = profile;
                                    _self.activateUntil(number, p.getPlusid(), operatornote, endDate.toDate());
                                }
                            }, false);
                        }
                    });
                }
                catch (HomeClient.HomeClientAuthenticationException e) {
                    LOGGER.warn("Authentication error", e);
                    // An authentication failure here shuts the application down with status 17,
                    // while other client errors are only logged.
                    shutdown(17);
                }
                catch (HomeClient.HomeClientException e) {
                    LOGGER.error("Client error", e);
                }
            }
        });

        getEventBus().subscribe(PushProxy.DebugPushListener.class, new PushProxy.DebugPushListener() {
            @Override
            public void onPush(DebugNotice debugNotice) {
                if (debugNotice.getDebugMode() == DebugNotice.DebugMode.ENABLE) {
                }
            }
        });


        // Runs after the handlers above are subscribed.
        addSubscriptions();
    }

    /*
     * Turns server pushes and chat, voicemail and conference events into desktop reactions: tab
     * badges, popup notifications, buddy-list rebuilds and status-bar errors. Each listener is
     * subscribed on the application event bus and paired with a registered ApplicationComponent whose
     * release unsubscribes that same instance, so releasing application resources removes every
     * listener. The listeners share the missed-call counter, the callable number and the collaborator
     * fields, and they read those fields without null checks. Widget changes are posted through
     * UI.asyncExec, and the presence cleanup and buddy-list rebuild are handed to runOnOtherThread.
     */
    /*
     * The collaborator fields below are read inside the listeners with no null checks, so each must be
     * assigned before addSubscriptions runs and before any event is published.
     */

    /**
     * Subscribes seven listeners, each followed at once by a component that undoes it, and ends
     * with the conference setup; calling it twice would subscribe duplicate listeners and register
     * duplicate components.
     */
    private void addSubscriptions() {
        final EventBus eventBus = getEventBus();

        // Every call notice is treated as a missed call; the notice's own content is not
        // inspected.
        final PushProxy.CallPushListener callPushListener = new PushProxy.CallPushListener() {
            @Override
            public void onPush(CallNotice callNotice) {
                // The count is taken before posting, so each UI runnable paints the value from its
                // own push rather than reading the field again later.
                final int numberMissedCalls = mNumberMissedCalls.incrementAndGet();

                UI.asyncExec(new UI.UIRunnable() {
                    @Override
                    public void run() {
                        // The unselected, pressed and selected icons are chosen by the count, with
                        // a transparent 37x22 image as the fourth image.
                        mCallhistoryTab
                                .setImages(ResourceHolder.CallListIcons.getUnselected(numberMissedCalls),
                                        ResourceHolder.CallListIcons.getPressed(numberMissedCalls),
                                        ResourceHolder.CallListIcons.getSelected(numberMissedCalls),
                                        ResourceHolder.Images.TRANSPARENT_37x22.getImage());
                    }
                });
            }
        };
        // Subscriptions are keyed by listener interface, so the unsubscribe must pass the same
        // class and the same instance.
        eventBus.subscribe(PushProxy.CallPushListener.class, callPushListener);
        // The flag only reports state: after release hasApplicationResources returns false, but a
        // second release would still call unsubscribe again.
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(PushProxy.CallPushListener.class, callPushListener);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Dispatches on the concrete notice type; keys arrive as strings and are parsed with
        // fromString, and any other notice subtype is ignored.
        PushProxy.ChatPushListener chatPushListener = new PushProxy.ChatPushListener() {
            @Override
            public void onPush(AbstractChatNotice abstractChatNotice) {
                if (abstractChatNotice instanceof ChatNewMessageNotice) {
                    ChatNewMessageNotice chatNewMessageNotice = (ChatNewMessageNotice) abstractChatNotice;
                    ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(chatNewMessageNotice.getSessionKey());
                    ChatMessageEntityKey messageKey = ChatMessageEntityKey.fromString(chatNewMessageNotice.getMessageKey());
                    // The silent flag is passed through, so the chat resources decide whether a
                    // silent message raises a notification.
                    mChatResources.updateMessages(sessionKey, messageKey, chatNewMessageNotice.isSilent());
                } else if (abstractChatNotice instanceof ChatMessageReadNotice) {
                    ChatMessageReadNotice cmrn = (ChatMessageReadNotice) abstractChatNotice;
                    ChatMessageEntityKey messageKey = ChatMessageEntityKey.fromString(cmrn.getMessageKey());
                    ChatSessionEntityKey chatSessionKey = ChatSessionEntityKey.fromString(cmrn.getSessionKey());
                    // Parsed in message-then-session order here, but passed to onMessageRead as
                    // session first.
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
                    // Name changes carry their session key on the base notice type, so no cast is
                    // needed until the new name is read.
                    ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(abstractChatNotice.getSessionKey());
                    mChatResources.updateChatGroupNameLocally(sessionKey, ((ChatUpdateNameNotice) abstractChatNotice).getName());
                }
            }
        };
        eventBus.subscribe(PushProxy.ChatPushListener.class, chatPushListener);
        registerComponent(new Application.ApplicationComponent() {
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

        // Extends AbstractImpl, so only the overridden callbacks react and the rest keep the base
        // behaviour.
        ChatResources.ChatResourcesCallback.AbstractImpl chatResourcesCallback = new ChatResources.ChatResourcesCallback.AbstractImpl() {
            @Override
            public void onNewMessageNotification(final ChatSessionDTO chatSession, final ChatMessageDTO message) {
                UI.asyncExec(new UI.UIRunnable() {
                    @Override
                    public void run() {
                        // Looked up on the UI thread at run time; getLoggedInExtension must return
                        // non-null or the sender comparison fails.
                        final ExtensionDTO ownExtension = mContactDirectory2.getLoggedInExtension();
                        final ChatUserEntityKey senderKey = (ChatUserEntityKey) message.getFrom().getKey();
                        // Messages the user sent, or that arrive while the conversation window is
                        // active, raise neither attention nor a popup.
                        if (!mConversationShell2.isActive() && !senderKey.equals(ownExtension.getChatUserKey())) {
                            // A null chat-room flag counts as a one-to-one chat, so only rooms
                            // skip the attention request.
                            if (chatSession.getIsChatRoom() == null || !chatSession.getIsChatRoom()) {
                                mConversationShell2.requestAttention(true);
                            }
                            // The preference gates only the popup; the attention request above
                            // happens regardless.
                            if (mPreferenceStorage.getNotification()) {
                                final ExtensionDTO contactExtension = mContactDirectory2.getContactExtensionFromChatUserKey(senderKey);
                                // A sender with no known extension gets no popup at all.
                                if (contactExtension != null) {
                                    // Null-safe reading of the room flag: null or false both mean
                                    // a one-to-one chat, so the title becomes the sender's display
                                    // name.
                                    final boolean isChatRoom = chatSession.getIsChatRoom() != null && chatSession.getIsChatRoom();
                                    final String description;
                                    if (isChatRoom) {
                                        description = chatSession.getDescription();
                                    } else {
                                        description = ContactDirectory2.getDisplayName(contactExtension, false);
                                    }

                                    // The body is the message text, a newline, then for rooms
                                    // "from" lowercased plus the sender's name; with message "hi"
                                    // from sender X in a room it reads "hi\nfrom X", and a
                                    // one-to-one chat ends after the newline.
                                    final NotificationService.MessageNotification mn = NotificationService.newMessageNotification(description, message.getMessage() + "\n" + (isChatRoom ? I18nString.From.toString().toLowerCase() + " " + ContactDirectory2.getDisplayName(contactExtension, false) : ""), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clicking clears every popup, not just this one, then
                                            // opens the session with a MANUAL cause.
                                            NotificationService.clearAll();
                                            mChatResources.switchToChat(chatSession, ChatResources.Cause.MANUAL);
                                        }
                                    });

                                    if (contactExtension.getContact() != null) {
                                        // The avatar returned at once is shown immediately and
                                        // replaced when the callback delivers a non-null image;
                                        // the last argument is true only when the contact has an
                                        // avatar resource.
                                        mn.setAvatar(mAvatarCache.retrieveAvatar((ContactEntityKey) contactExtension.getContact().getKey(), new ContactAvatarCache.AvatarCallback() {
                                            @Override
                                            public void onAvatar(Image image) {
                                                if (image != null) {
                                                    mn.setAvatar(image);
                                                }
                                            }
                                        }, contactExtension.getContact().getAvatarResource() != null));
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onMessageRead(ChatSessionDTO chatSession) {
                // The unread total is recomputed from the chat resources rather than adjusted, so
                // duplicate read events cannot drive it below the real count.
                setUnreadMessages(mChatResources.getTotalNumberOfUnreadMessages());
            }

            @Override
            public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
                // Only membership changes that concern the logged-in user rebuild the buddy list;
                // changes for other members are ignored.
                if (mContactDirectory2.getLoggedInExtension().getChatUserKey().equals(chatUserKey)) {
                    updateBuddyList();
                }
            }

            @Override
            public void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
                if (mContactDirectory2.getLoggedInExtension().getChatUserKey().equals(chatUserKey)) {
                    updateBuddyList();
                }
            }

            @Override
            public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
                // Any group rename rebuilds the buddy list so the new name appears.
                updateBuddyList();
            }

            @Override
            public void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions) {
                // After a history reload the unread badge is recomputed from all sessions.
                setUnreadMessages(mChatResources.getTotalNumberOfUnreadMessages());
            }
        };
        eventBus.subscribe(ChatResources.ChatResourcesCallback.class, chatResourcesCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(ChatResources.ChatResourcesCallback.class, chatResourcesCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        ChatResources.ChatResourceLoadCallback chatResourceLoadCallback = new ChatResources.ChatResourceLoadCallback() {
            @Override
            public void onLaterMessagesLoaded(ChatSessionDTO chatSession, List<ChatMessageDTO> messages) {
                // Newly loaded messages may be unread, so the total is refreshed.
                setUnreadMessages(mChatResources.getTotalNumberOfUnreadMessages());
            }

            // Older messages are left alone here, since they do not change the unread total.
            @Override
            public void onOlderMessagesLoaded(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages) {
            }
        };
        eventBus.subscribe(ChatResources.ChatResourceLoadCallback.class, chatResourceLoadCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(ChatResources.ChatResourceLoadCallback.class, chatResourceLoadCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Only failed chat switches are handled; edit-session and email-chat switches do nothing.
        ChatResources.ChatGUISwitch chatGUISwitch = new ChatResources.ChatGUISwitch() {
            @Override
            public void switchToEditSession(ChatSessionDTO chatSession) {
            }

            @Override
            public void switchToChat(ChatSessionDTO chatSession, ChatResources.Cause cause, String message) {
                // A null session means the chat could not be opened; failures with cause OTHER are
                // not reported to the user.
                if (chatSession == null && cause != ChatResources.Cause.OTHER) {
                    setStatusMessage(StatusMessageType.ERROR, I18nString.Failed_to_open_chat.toString(), true);
                }
            }

            @Override
            public void switchToEmailChat(String email, String message) {
            }
        };
        eventBus.subscribe(ChatResources.ChatGUISwitch.class, chatGUISwitch);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(ChatResources.ChatGUISwitch.class, chatGUISwitch);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Shows an "is available" popup for watched numbers and always clears the matching
        // presence notification.
        final PushProxy.ReachablePushListener reachablePushListener = new PushProxy.ReachablePushListener() {
            @Override
            public void onPush(final ReachableNotice reachableNotice) {
                // Silent notices skip the popup but still fall through to the presence cleanup
                // below.
                if (!reachableNotice.isSilent()) {
                    final String TITLE = I18nString.Person_is_available.toString();
                    final String number = reachableNotice.getNumber();
                    // The popup first shows the raw number; the async lookup below may replace it
                    // with the contact's name.
                    final NotificationService.SubscriberNotification sn = NotificationService.newSubscriberNotification(TITLE, number);

                    Runnable callRunnable = null;
                    // Without SIP the call runnable stays null, so the popup is created with no
                    // call action.
                    if (mConfiguration.hasSIP()) {
                        callRunnable = new Runnable() {
                            @Override
                            public void run() {
                                sn.clear();
                                // The pushed number is internationalized against the user's own
                                // A-number before being stored as the number to call.
                                setCallableNumber(
                                        Utils.getInternationalizedNumber(number, mExtensionTracker.getExtension().getAnumber())
                                );
                                LOGGER.info("User chose to call when '" + mCallableNumber.get() + "' became available");
                                // Called with null so the stored callable number is the only
                                // input.
                                callOrTransfer(null);
                            }
                        };
                    }

                    sn.setCallRunnable(callRunnable);
                    // Unsubscribing here only dismisses the popup.
                    sn.setUnsubscribeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            sn.clear();
                        }
                    });

                    // If a contact matches, the title is kept and the number is replaced by the
                    // display name; with no match the number stays.
                    mContactDirectory2.lookupBestMatchAsync(number, new ContactDirectory2.LookupSingleContactCallable() {
                        @Override
                        public void onResult(ContactDTO contact) {
                            if (contact != null) {
                                String displayName = ContactDirectory2.getDisplayName(contact, true);
                                sn.setTexts(TITLE, displayName);
                                if (contact.getKey() != null) {
                                    // Same pattern as chat popups: immediate avatar, replaced when
                                    // the callback supplies a non-null image, and a lookup only
                                    // when the contact has a key.
                                    sn.setAvatar(mAvatarCache.retrieveAvatar((ContactEntityKey) contact.getKey(), new ContactAvatarCache.AvatarCallback() {
                                        @Override
                                        public void onAvatar(Image image) {
                                            if (image != null) {
                                                sn.setAvatar(image);
                                            }
                                        }
                                    }, contact.getAvatarResource() != null));
                                }
                            }
                        }
                    });
                }
                // Runs off the current thread; the extension key string is parsed, with true and
                // null as the remaining arguments.
                runOnOtherThread(new Runnable() {
                    @Override
                    public void run() {
                        mPresenceNotificationHandler.deletePresenceNotification(
                                ExtensionEntityKey.fromString(reachableNotice.getExtensionKey()),
                                true,
                                null
                        );
                    }
                });
            }
        };
        eventBus.subscribe(PushProxy.ReachablePushListener.class, reachablePushListener);
        registerComponent(new Application.ApplicationComponent() {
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

        // Reports that the last member has logged out of a queue; this popup is not gated by the
        // notification preference.
        final PushProxy.LastQueueMemeberPushListener lastQueueMemeberPushListener = new PushProxy.LastQueueMemeberPushListener() {
            @Override
            public void onPush(LastQueueMemberNotice lastQueueMemberNotice) {
                final String description;
                // A missing description falls back to the queue name.
                if (lastQueueMemberNotice.getDescription() == null) {
                    description = lastQueueMemberNotice.getQueue();
                } else {
                    description = lastQueueMemberNotice.getDescription();
                }

                // The current time is formatted short in the app locale and inserted into the
                // translated pattern, so a logout at 14:05 yields that pattern with "14:05" filled
                // in.
                final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, I18n.getLocale());
                final String details = String.format(I18nString.Last_person_logged_out_from.toString(), timeFormat.format(new Date()));

                NotificationService.newLastQueueMemberNotification(description, details);
            }
        };
        eventBus.subscribe(PushProxy.LastQueueMemeberPushListener.class, lastQueueMemeberPushListener);
        registerComponent(new Application.ApplicationComponent() {
            private boolean mReleased = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(PushProxy.LastQueueMemeberPushListener.class, lastQueueMemeberPushListener);
                mReleased = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !mReleased;
            }
        });

        // The push subscription is started before the callback below is subscribed.
        mVoicemail.startPushSubscription();
        Voicemail.VoiceMessageCallback voiceMessageCallback = new Voicemail.VoiceMessageCallback() {
            @Override
            public void onNewVoiceMessage(final boolean isSilent, final String callerId) {
                // Silent messages and a disabled notification preference both suppress the popup.
                if (!isSilent) {
                    if (mPreferenceStorage.getNotification()) {
                        UI.asyncExec(new UI.UIRunnable() {
                            @Override
                            public void run() {
                                // A null caller id shows the unknown-contact text; clicking only
                                // clears all popups and opens nothing.
                                final NotificationService.MessageNotification mn = NotificationService
                                        .newMessageNotification(I18nString.You_have_a_new_voice_message.toString(),
                                                callerId != null ? callerId : I18nString.Unknown_Contact.toString(),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        NotificationService.clearAll();
                                                    }
                                                }
                                        );
                                // The contact lookup runs only when a caller id exists; its result
                                // updates the popup already shown.
                                if (callerId != null) {
                                    mContactDirectory2.lookupBestMatchAsync(callerId, new ContactDirectory2.LookupSingleContactCallable() {
                                        @Override
                                        public void onResult(ContactDTO contact) {
                                            updateVoiceMessageNotificationWithContact(mn, contact);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onUpdatedVoicemails() {
                // Forwards to mVoicemailCallback, which must be set before voicemail updates
                // arrive.
                mVoicemailCallback.updateVoicemails();
            }

            @Override
            public void onFetchVoicemailError() {
                // Fetch failures surface only as a status-bar error.
                setStatusMessage(StatusMessageType.ERROR, I18nString.An_error_occurred_when_fetching_voicemessages.toString(), true);
            }
        };
        eventBus.subscribe(Voicemail.VoiceMessageCallback.class, voiceMessageCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(Voicemail.VoiceMessageCallback.class, voiceMessageCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Conference listeners are registered last, with the same subscribe-and-register pattern.
        conferencesNotificationSetup();
    }

    /**
     * Subscribes the conference callback and registers a component that unsubscribes it when
     * application resources are released.
     */
    private void conferencesNotificationSetup() {
        final EventBus eventBus = getEventBus();

        Conferences.ConferencesCallback.Adapter conferencesCallback = new Conferences.ConferencesCallback.Adapter() {
            @Override
            public void onNewConferences() {
                // The rebuild runs off the calling thread, and each new-conferences event triggers
                // a full recreate.
                runOnOtherThread(new Runnable() {
                    @Override
                    public void run() {
                        // Simplifies to "not tight BLF, or show profiles": without tight BLF the
                        // view is always expanded, and with it the profiles preference decides.
                        boolean expandedView = !mConfiguration.hasTightBlf() || (mConfiguration.hasTightBlf() && mPreferenceStorage.getShowProfiles());
                        // Recreated from mBuddyGroupBinding with the stored sort order and the
                        // computed view mode; the last argument is always false here.
                        mBuddyListComposite.recreate(mBuddyGroupBinding, mPreferenceStorage.getExtensionSortOrder(), expandedView, false);
                    }
                });
            }

            @Override
            public void onConferencesError(Conferences.ConferenceAction action) {
                // Actions other than GET and UPDATE keep the generic error text.
                String msg = I18nString.An_error_occured.toString();
                switch (action) {
                    case GET:
                        msg =  I18nString.An_error_occurred_when_fetching_conferences.toString();
                        break;
                    case UPDATE:
                        msg = I18nString.An_error_occurred_when_updating_the_conference.toString();
                        break;
                }

                // Every conference failure is shown as an ERROR status message with the final flag
                // set to true.
                setStatusMessage(StatusMessageType.ERROR, msg, true);
            }
        };
        eventBus.subscribe(Conferences.ConferencesCallback.class, conferencesCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(Conferences.ConferencesCallback.class, conferencesCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });
    }

    /*
     * Wires a desktop telephony client together: a client connected to Top drives startup through its
     * sync callbacks, a softphone account accepts or rejects incoming SIP calls, and audio devices,
     * ringtones and headset alerts are set from saved preferences. Control starts in the callbacks of
     * createHomeTopClient. onSyncStart clears the started flag and records uptime, and the first
     * onSyncStop runs setupOnce and hands phone initialization to the executor. Later syncs can
     * rebuild the softphone through resetSoftphone. Call and lifecycle state is held in atomics
     * because callbacks arrive on the UI thread, executor threads and client threads.
     */

    /**
     * Severity passed to setStatusMessage: INFO is used for progress texts such as softphone
     * registration, ERROR for the reconnecting notice.
     *
     * Severity passed to setStatusMessage; the transfer toggle picks INFO or ERROR from the
     * server's boolean reply.
     *
     * Severity passed to setStatusMessage; the listeners here only ever report ERROR.
     *
     * Kind of status message shown to the user
     *
     * Chooses the status bar colour in setStatusMessage: ERROR and SUCCESS use ResourceHolder
     * colours, and INFO falls through to the display's system black.
     *
     * Severity passed to setStatusMessage; the code shown uses only INFO and ERROR.
     */
    public enum StatusMessageType {
        SUCCESS,
        ERROR,
        INFO
    }

    /**
     * Runs on the UI thread and does nothing for a null contact. Otherwise it sets the
     * voice-message title and the contact's display name, then sets whatever avatar the cache
     * returns immediately. The callback replaces it later only if a non-null image arrives. The
     * last argument tells the cache whether the contact has an avatar resource.
     */
    private void updateVoiceMessageNotificationWithContact(final NotificationService.MessageNotification notification, final ContactDTO contact) {
        UI.asyncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                if (contact != null) {
                    String title = I18nString.You_have_a_new_voice_message.toString();
                    String display = ContactDirectory2.getDisplayName(contact, true);
                    notification.setTexts(title, display);
                    if (contact.getKey() != null) {
                        notification.setAvatar(mAvatarCache.retrieveAvatar(
                                (ContactEntityKey) (Object) contact.getKey(),
                                new ContactAvatarCache.AvatarCallback() {
                                    @Override
                                    public void onAvatar(Image image) {
                                        if (image != null) {
                                            notification.setAvatar(image);
                                        }
                                    }
                                },
                                contact.getAvatarResource() != null));
                    }
                }
            }
        });
    }

    /**
     * The expanded view is used when the configuration lacks tight BLF or the user chose to show
     * profiles; for example, tight BLF with profiles hidden gives the compact view.
     */
    private void updateBuddyList() {
        boolean expandedView = !mConfiguration.hasTightBlf() || mPreferenceStorage.getShowProfiles();
        mBuddyListComposite.recreate(mBuddyGroupBinding, mPreferenceStorage.getExtensionSortOrder(), expandedView, true);
    }

    /**
     * Wraps the task so an Exception is logged rather than held unseen in the returned Future.
     * Once the application is exiting, such exceptions are dropped silently. Errors are not
     * caught.
     */
    private Future<?> runOnOtherThread(final Runnable runnable) {
        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    if (isRunning()) {// Don't print exceptions if we are exiting
                        LOGGER.error("Exception in executor thread", e);
                    }
                }
            }
        });
    }

    private boolean isRunning() {
        return mRunningLatch.getCount() > 0;
    }

    /**
     * Each guard below logs and returns, leaving the softphone disabled: an existing account, an
     * unsupported native library, a missing feature, an unloaded phone, or missing credentials. On
     * success it drops any stale call and installs the incoming-call listener on the account.
     */
    private void setupSoftphone() {
        // The account is a singleton, so this early return is why resetSoftphone must destroy the
        // account before calling here again.
        if (PhoneAccount.getInstance().hasAccount()) {
            // Already setup, do nothing
            return;
        }
        if (!pjsua.isSupported()) {
            LOGGER.warn("The sofpthone library has not been loaded");
            return;
        }
        if (!mConfiguration.hasSoftphone()) {
            LOGGER.warn("User does not have needed softphone feature");
            return;
        }

        if (mPhone == null) {
            LOGGER.error("Soft phone cannot be set up because it has not been loaded");
            return;
        }
        SIPCredentials sipCredentials = mConfiguration.getSipCredentials();
        if (sipCredentials == null) {
            LOGGER.error("SIP credentials was not set when setting up soft phone. Continuing with soft phone disabled.");
            return;
        }
        // The mute preference is applied before the account exists, so the very first incoming
        // call already respects it.
        mPhone.muteIncomingRingtone(mPreferenceStorage.getMuteRingtone());
        setStatusMessage(StatusMessageType.INFO, I18nString.Registering_softphone_account.toString(), false);
        // The server FQDN and user credentials come from the configuration, while the domain is a
        // fixed string. The status message shown above is cleared whatever the result.
        boolean result = PhoneAccount.getInstance().createAccount(
                mPhone,
                sipCredentials.getServerFQDN(),
                "sip-domain.example",
                sipCredentials.getUsername(),
                sipCredentials.getPassword());
        clearStatusMessage();
        if (result) {
            LOGGER.info("Successfully created soft phone account");
            // getAndSet(null) detaches a call left from an earlier account before it is hung up,
            // so no new listener can pick it up.
            Softphone.SoftphoneCall prevcall = mActiveCall.getAndSet(null);
            if (prevcall != null) {
                LOGGER.info("Found active call when setting up softphone. Hanging up and removing.");
                prevcall.hangup();
            }
            PhoneAccount.getInstance().addListener(new Softphone.SoftphoneAccountAdapter() {

                @Override
                public void onIncomingCall(Softphone.SoftphoneCall call) {
                    if (mPendingOutgoingCall.get()) {
                        LOGGER.info("Hanging up incoming call because we are waiting for an outgoing call to start");
                        // 486 Busy Here
                        call.hangup(SIP_RESPONSE_BUSY_HERE);
                    } else {
                        LOGGER.debug("Got incoming call: " + call.toString());
                        final boolean autoAnswer = call.getAutoAnswer();
                        Softphone.SoftphoneCall lastCall = mActiveCall.get();
                        if (lastCall != null) {
                            // Only the log level differs here: an auto-answer call replacing a
                            // call without media is expected, anything else is logged as an error.
                            // In both cases the old call is hung up.
                            if (!lastCall.hasMedia() && autoAnswer) {
                                LOGGER.info("Got an autoanswer call, hanging up previous call");
                            } else {
                                LOGGER.error("Hanging up and over-writing previously existing call");

                            }
                            if (lastCall.hangup()) {
                                LOGGER.info("Hang-up completed successfully");
                            } else {
                                LOGGER.error("Hang-up failed");
                            }
                        }
                        // The call is stored and given a listener before it is answered or rung,
                        // so it stays tracked even if auto-answer fails.
                        mActiveCall.set(call);
                        call.addListener(createCallListener());
                        // Auto-answer calls are answered at once with no headset alert. Other
                        // calls alert the headset with the remote number and send a ringing
                        // response.
                        if (autoAnswer) {
                            if (mCallControlBinding.answer()) {
                                LOGGER.info("Call was auto-answered successfully");
                            } else {
                                LOGGER.warn("Unable to auto-answer call");
                            }

                        } else {
                            mHeadsetController.incomingCall(call.getRemoteNumber(), false);
                            call.sendRinging();
                        }
                        // The answer control is updated on the executor rather than on this
                        // callback thread.
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                mPersonalExtensionControl.activateSoftphoneAnswerControl(autoAnswer);
                            }
                        });
                    }
                }
            });
        } else {
            LOGGER.error("Failed to create soft phone account");
        }
    }

    /**
     * Without the incoming-call preference the account exists but is never registered.
     */
    private void setupSoftphoneRegistration() {
        if (mPreferenceStorage.getSoftPhoneIncoming()) {
            PhoneAccount.getInstance().register();
        }
    }

    /**
     * Order matters: the account is destroyed first because setupSoftphone returns early while one
     * exists. Then the phone is reset and rebuilt, registered, given its audio devices without
     * dialogs, and USB devices are set up and reset. Nothing happens if no phone is loaded.
     */
    private void resetSoftphone() {
        if (mPhone != null) {
            LOGGER.info("Resetting soft phone");
            PhoneAccount.getInstance().destroyAccount(mPhone);
            mPhone.reset();
            setupSoftphone();
            setupSoftphoneRegistration();
            setupSoftphoneAudioDevices(false);
            setupUSBDevices();
            resetUSBDevices();
        }
    }

    /**
     * Creates a fresh RingtoneService on each call, then looks up the saved capture, playback and
     * secondary ringtone devices by name in the phone's device list. Levels and the ringtone are
     * applied afterwards whether or not device selection worked.
     */
    private void setupSoftphoneAudioDevices(boolean showDialog) {
        if (mPhone != null) {
            mRingtoneService = new RingtoneService(this, mPhone);
            String defaultCaptureDevice = mPreferenceStorage.getDefaultCaptureDevice();
            String defaultPlaybackDevice = mPreferenceStorage.getDefaultPlaybackDevice();
            String secondaryPlaybackDevice = mPreferenceStorage.getSecondaryRingtoneDevice();
            setStatusMessage(StatusMessageType.INFO, I18nString.Initializing_audio_device.toString(), false);
            List<AudioDevice> devices = mPhone.listAudioDevices();
            AudioDevice primaryInputDevice = PhoneHelper.findInputDevice(devices, defaultCaptureDevice);
            AudioDevice primaryOutputDevice = PhoneHelper.findOutputDevice(devices, defaultPlaybackDevice);
            AudioDevice secondaryOutputDevice = PhoneHelper.findOutputDevice(devices, secondaryPlaybackDevice);
            // Devices are applied only when both primary devices are found; headset alerts for
            // that pair are shown first, one dialog each.
            if (primaryInputDevice != null && primaryOutputDevice != null) {
                List<AlertInfo> alertInfoList = mHeadsetController.getAlertInfo(primaryInputDevice, primaryOutputDevice);
                for (AlertInfo alertInfo : alertInfoList) {
                    CustomMessageBox.showInfoDialog(mShell, alertInfo.getHeader(), alertInfo.getDetailed());
                }
                if (PhoneHelper.applyAudioDevices(mPhone, primaryInputDevice, primaryOutputDevice)) {
                    LOGGER.info("Successfully set the audio devices. Input: " + defaultCaptureDevice + ", Output: " + defaultPlaybackDevice);
                    // A false result is logged only when a secondary device was actually found, so
                    // having no secondary device stays silent.
                    if (PhoneHelper.applySecondaryRingtone(mPhone, primaryOutputDevice, secondaryOutputDevice)) {
                        LOGGER.info("Successfully set the secondary output device");
                    } else if (secondaryOutputDevice != null) {
                        LOGGER.warn("Secondary output device: " + secondaryPlaybackDevice + " was not set");
                    }
                } else {
                    LOGGER.warn("Failed to set audio devices. Input: " + defaultCaptureDevice + ", Output: " + defaultPlaybackDevice);
                }
            } else if (defaultCaptureDevice != null && primaryInputDevice == null) {
                if (showDialog) {
                    LOGGER.warn("Previously saved input device (" + defaultCaptureDevice + ") was not found, alerting user.");
                    IdaUtility.verifyAudioDeviceChange(mShell);
                } else {
                    LOGGER.warn("Previously saved input device (" + defaultCaptureDevice + ") was not found, NOT alerting user.");
                }
            } else if (defaultPlaybackDevice != null && primaryOutputDevice == null) {
                if (showDialog) {
                    LOGGER.warn("Previously saved output device (" + defaultPlaybackDevice + ") was not found, alerting user.");
                    IdaUtility.verifyAudioDeviceChange(mShell);
                } else {
                    LOGGER.warn("Previously saved output device (" + defaultPlaybackDevice + ") was not found, NOT alerting user.");
                }
            }
            // Transmit, receive and ringtone levels are applied after device selection, including
            // when it failed.
            mPhone.setTXLevel(mPreferenceStorage.getTransmitLevel());
            mPhone.setRXLevel(mPreferenceStorage.getReceiveLevel());
            mPhone.setRingtoneLevel(mPreferenceStorage.getIncomingRingtoneLevel());
            mPhone.applyAudioLevels();
            mPhone.applyRingtoneLevel();
            mRingtoneService.setRingtone(mPreferenceStorage.getRingtone());
            clearStatusMessage();
        }
    }

    /**
     * Builds the anonymous client whose callbacks drive the application lifecycle. mIsExiting lets
     * connection errors request a shutdown at most once. _mIsFirstBoot makes the first completed
     * sync the only one that runs setupOnce.
     */
    private ApplicationHomeTopClient createHomeTopClient(final ApplicationStateCallback stateCallback) {
        ApplicationHomeTopClient homeTopClient = new ApplicationHomeTopClient(Ida.this) {
            private final AtomicBoolean mIsExiting = new AtomicBoolean(false);
            private final AtomicBoolean _mIsFirstBoot = new AtomicBoolean(true);

            @Override
            public void onConnectionError(String reason, String message) {
                super.onConnectionError(reason, message);
                LOGGER.info(String.format("Failed to connect to Top (reason: %s, message: %s)", reason, message));
                // "hosterror" always shuts down, and "refused" shuts down only before the first
                // completed sync, each at most once thanks to getAndSet. Every other case, such as
                // "refused" after startup, shows the reconnecting notice and marks the extension
                // handler disconnected.
                if ("hosterror".equals(reason) && !mIsExiting.getAndSet(true)) {
                    // Shutdown runs synchronously on the UI thread, and each cause passes its own
                    // distinct code.
                    UI.syncExec(new UI.UIRunnable() {
                        @Override
                        public void run() {
                            Ida.this.shutdown(3);
                        }
                    });
                } else if (!mIsStarted.get() && "refused".equals(reason) && !mIsExiting.getAndSet(true)) {
                    UI.syncExec(new UI.UIRunnable() {
                        @Override
                        public void run() {
                            Ida.this.shutdown(5);
                        }
                    });
                } else {
                    Ida.this.setStatusMessage(StatusMessageType.ERROR, I18nString.Reconnecting.toString() + "...", false);
                    mExtensionHandler.setConnected(false);
                }
            }

            @Override
            public void onDisconnect() {
                super.onDisconnect();
                LOGGER.info("We got disconnected from Top");
            }

            // Sync stop requires the user's own extension, otherwise the application shuts down.
            // Any exception during setup prints to stderr and shuts down with Integer.MIN_VALUE.
            // If setupOnce returns false, the method returns before marking the handler connected.
            @Override
            public void onSyncStop() {
                super.onSyncStop();
                final Extension e = mHomeTopClient.getMyExtension();
                if (e != null) {
                    try {
                        mIsStarted.set(true);
                        // The flag is cleared before setupOnce runs, so a failed setup is not
                        // retried on later syncs.
                        if (_mIsFirstBoot.getAndSet(false)) {
                            if (!Ida.this.setupOnce()) {
                                return;
                            }
                            Ida.this.runOnOtherThread(mInitializePhoneRunnable);
                        }
                        if (mResetSoftphoneOnSyncStop.getAndSet(false)) {
                            Ida.this.resetSoftphone();
                            stateCallback.onApplicationReady(null);
                        }
                        // The exec-times list is emptied on every completed sync, before the
                        // handler is marked connected.
                        mExecTimesList.clear();
                        mExtensionHandler.setConnected(true);
                    } catch (Exception ex) {
                        System.err.println("Unrecoverable error occurred during setup, shut down...");
                        ex.printStackTrace();
                        Ida.this.shutdown(Integer.MIN_VALUE);
                    }
                } else {
                    LOGGER.warn("Didn't find the logged in extension, shutting down...");
                    Ida.this.shutdown(9);
                }
            }

            @Override
            public void onSyncStart() {
                mHomeTopClient.getTopConnection().debug();
                LOGGER.info("Connection established for "
                        + mHomeTopClient.getHomeUser().getUsername() + "...");
                mIsStarted.set(false);
                mUptimeAtBoot.set(ManagementFactory.getRuntimeMXBean().getUptime());
            }

            @Override
            public void onNewCallgroup(Callgroup callgroup) {
            }

            // Every extension goes to the handler, but only one whose anumber or mobile equals the
            // username becomes the personal tracker; a null anumber or mobile simply fails the
            // comparison.
            @Override
            public void onNewExtension(Extension extension) {
                String anumber = extension.getAnumber();
                String mobile = extension.getMobile();
                String username = mHomeTopClient.getHomeUser().getUsername();
                ExtensionTracker et = Ida.this.mExtensionHandler.addExtension(extension);
                if (username.equals(anumber) || username.equals(mobile)) {
                    mExtensionHandler.setPersonalExtensionTracker(et);
                    // Authentication and client errors are only logged, and the tracker is still
                    // marked as the user's and given logging.
                    try {
                        et.setHomeTopClient(this, false);
                    } catch (HomeClient.HomeClientAuthenticationException e) {
                        LOGGER.error("Auth", e);
                    } catch (HomeClient.HomeClientException e) {
                        LOGGER.error("Client", e);
                    }
                    et.setUserExtensionTracker(true);
                    et.setLoggingEnabled(true);
                    mExtensionTracker = et;
                    mExtensionTracker.addListener(new ExtensionTrackerListenerAdapter() {
                        @Override
                        public void onNewCall(Call call) {
                            // The app-launch feature and preference are checked when each call
                            // appears, so later preference changes affect only new calls.
                            if (mConfiguration.hasAppLaunch() && mPreferenceStorage.getAppLaunchActive()) {
                                call.addListener(new CallListenerAdapter() {
                                    @Override
                                    public void onLink(Call c) {
                                        // The listener removes itself on the first link, so the
                                        // command is launched at most once per call and only for
                                        // inbound calls.
                                        c.removeListener(this);
                                        if (c.getDirection() == Call.Direction.IN) {
                                            String cmd = mPreferenceStorage.getAppLaunchCommand();
                                            // A null prepared command is logged together with the
                                            // raw command and the caller id instead of being
                                            // launched.
                                            String prep = AppLaunchControl.prepareCommand(cmd, c);
                                            if (prep != null) {
                                                Utils.launch(prep);
                                            } else {
                                                LOGGER.error("Failed to prepare command: '" + cmd + "' for '" + c.getCallerId() + "'");
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    final ExtensionListener listener = new ExtensionListenerAdapter() {
                        // Stores the day of year so a redirect change on a new day refetches the
                        // profile; for example, a stored 45 against a current 46 triggers a
                        // refetch and stores 46.
                        final AtomicInteger mLastDayOfYear = new AtomicInteger(new DateTime().getDayOfYear());

                        @Override
                        public void onNewRedirects(Extension extension) {
                            int dayOfYear = new DateTime().getDayOfYear();
                            if (dayOfYear != mLastDayOfYear.getAndSet(dayOfYear)) {
                                Ida.this.refetchProfileInformation();
                            }
                            // Queue members are refreshed on every redirect change, and the app
                            // menu gets the active profile if the menu exists.
                            mHomeTopClient.refreshQueueMembers();
                            if (mAppMenu != null) {
                                mAppMenu.onNewPersonalProfile(extension.getActiveProfile());
                            }
                        }
                    };
                    extension.addExtensionListener(listener);
                    // Registered on the UI thread so that closing the shell removes the extension
                    // listener added above.
                    UI.syncExec(new UI.UIRunnable(Ida.this.mShell) {
                        @Override
                        public void run() {
                            // 12 is SWT.Dispose
                            mShell.addListener(12, new Listener() {
                                @Override
                                public void handleEvent(Event event) {
                                    extension.removeExtensionListener(listener);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onNewQueue(Queue queue) {
                mQueueHandler.addQueue(queue);
            }

            @Override
            public void onNewRefer(Refer refer) {
            }

            // A reconnect marks the handler connected, blanks the status text with an empty INFO
            // message and resets the full state.
            @Override
            public void onReconnect() {
                LOGGER.info("A new connection has been established with Top");
                mExtensionHandler.setConnected(true);
                Ida.this.setStatusMessage(StatusMessageType.INFO, "", false);
                Ida.this.resetFullState();
            }

            @Override
            public void onRemovedCallgroup(Callgroup callgroup) {
            }

            @Override
            public void onRemovedExtension(Extension extension) {
            }

            @Override
            public void onRemovedQueue(Queue queue) {
            }

            @Override
            public void onRemovedRefer(Refer refer) {
            }

            @Override
            public void releaseApplicationResources() {
                // Not implemented in Ida.
            }

            @Override
            public boolean hasApplicationResources() {
                // Not implemented in Ida.
                return false;
            }

            @Override
            public void setSetting(String key, String value) {
                // Not implemented in Ida.
            }
        };
        // Override the user agent name for IDA
        homeTopClient.getHomeUser().getHomeClient().setUserAgent(HOMECLIENT_USER_AGENT);
        // The desktop feature identifier is set, and the client's log is routed to a named slf4j
        // logger through TopLogger.
        homeTopClient.getHomeUser().setFeatureIdentifier(HomeUser.FeatureIdentifier.DESKTOP);
        homeTopClient.setLog(new TopLogger(
                LoggerFactory.getLogger("se.valtatix.topclient")));

        return homeTopClient;
    }

    /**
     * Installs the crash runnable only when the default uncaught-exception handler is the client's
     * own handler; otherwise nothing is changed.
     */
    private void addCrashHandler() {
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (uncaughtExceptionHandler != null && uncaughtExceptionHandler instanceof ClientUncaughtExceptionHandler) {
            ((ClientUncaughtExceptionHandler) uncaughtExceptionHandler).setCrashRunnable(this, mCrashRunnable);
        }
    }

    /*
     * Runs a desktop client application: the constructor registers preferences, configuration and
     * network clients as releasable components, then builds the main SWT shell on the UI thread. login
     * authenticates against the internal API and initialises the home user. It then fills the contact
     * directory and registers this desktop client, trying up to five times. A successful login opens a
     * progress window with a seasonal image and marks the instance logged in. setupContent later wires
     * the shell's listeners, display-wide filters and layout. State is shared through the static
     * application state, the startup latch callers may wait on, and the API client and client record
     * that login sets.
     */

    /**
     * Login using specified parameters
     * @return One of {@link WinLogin.ApplicationError}
     */
    @Override
    public synchronized WinLogin.ApplicationError login(final String username, String password, String language) {
        // Cleared first so a failed attempt never leaves an earlier success visible.
        mHasLoggedIn = false;
        LOGGER.info("Authenticating as '" + username + "'...");
        // Proxy settings are read from preferences before any request is built, so the new API
        // client uses them.
        Proxy.initProxySettings(mPreferenceStorage);

        ApplicationApiClient apiClient = new ApplicationApiClient(
                username, password, ClientDTO.ClientType.DESKTOP);
        mApiClient = registerComponent(apiClient);

        // Logs every API request on start and on end with its duration in milliseconds.
        mApiClient.setRequestListener(new ApiClient.RequestListener() {
            public void onRequestStart(String request) {
                LOGGER.info("API > " + request);
            }

            public void onRequestEnd(String request, long timeMs) {
                LOGGER.info("API < " + request + " TOOK " + timeMs + "ms");
            }
        });

        SessionDTO sessionDTO = null;
        // Defaults to LOGIN_ERROR; the callback and the catch blocks below can only narrow it to a
        // more specific reason. An AtomicReference lets the anonymous callback write it.
        final AtomicReference<WinLogin.ApplicationError> error = new AtomicReference<>(WinLogin.ApplicationError.LOGIN_ERROR);
        try {
            sessionDTO = mApiClient.execute(new ApiClient.InternalApiRunnable<SessionResource, SessionDTO>() {
                @Override
                public SessionDTO run(SessionResource resource) {
                    return resource.getLoggedInSession(RequestConfig.ABBREVIATED);
                }

                public void onError(ApiClient.ApiClientException e) {
                    LOGGER.warn("Failed to log in", e);
                    // Walks the whole cause chain, so a ConnectException nested several levels
                    // deep still maps to LOGIN_ERROR_HOME_HOST.
                    for (Throwable exception = e.getCause(); exception != null; exception = exception.getCause()) {
                        if (exception instanceof ConnectException || exception instanceof UnknownHostException) {
                            error.set(WinLogin.ApplicationError.LOGIN_ERROR_HOME_HOST);
                            break;
                        }
                    }
                }
            }).get();
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while logging in", e);
        } catch (ExecutionException e) {
            // A NotAuthorizedException cause means the server rejected the credentials, reported
            // as an authentication failure instead of a generic error.
            if (e.getCause() instanceof NotAuthorizedException) {
                LOGGER.warn("Entered credentials were not authorized", e);
                error.set(WinLogin.ApplicationError.LOGIN_FAILURE_AUTHENTICATION);
            } else {
                LOGGER.warn("Error while logging in", e);
            }
        }

        // Any failure above leaves sessionDTO null, so this returns the most specific error
        // recorded.
        if (sessionDTO == null) {
            LOGGER.warn("Login failed, no session was found");
            return error.get();
        }

        // The Boolean may be null, so it is checked before unboxing; when true, the reporting
        // appender accepts log events of every level.
        if (sessionDTO.getDebugLevelLogging() != null && sessionDTO.getDebugLevelLogging()) {
            REPORTING_APPENDER.setThreshold(Level.ALL);
        }

        // The extension's top route key serves as the technical number for home login and for the
        // user agent.
        String technicalNumber = sessionDTO.getExtension().getTopRouteKey();
        try {
            ClientParams topParams = new ClientParams();
            topParams.add(ClientParams.ClientParam.INCLUDE_EXTENSIONS_WITHOUT_SIP_USER, "true");
            topParams.add(ClientParams.ClientParam.SKIP_EXTENSION_PROFILES, "true");
            topParams.add(ClientParams.ClientParam.OPERATOR_CLIENT_TYPE, "desktop");
            // A false result, without an exception, means the home credentials were rejected.
            if (mHomeTopClient.initHomeUser(
                    Operator.OperatorType.IDA,
                    technicalNumber,
                    password,
                    language,
                    topParams)) {
                mContactDirectory2 = registerComponent(new ContactDirectory2(
                        EntityFilter.DESKTOP,
                        mApiClient,
                        mConfiguration));
                // On failure both newly registered components are unregistered so a later login
                // can start over.
                if (!mContactDirectory2.populate()) {
                    LOGGER.warn("Failed to populate contact directory");
                    unregisterComponent(mContactDirectory2);
                    unregisterComponent(apiClient);
                    return WinLogin.ApplicationError.ERROR_GENERIC;
                }

                // Makes at most five attempts with no delay and stops as soon as mClient is set.
                // The condition reads the field, so a client kept from an earlier call skips
                // registration.
                for (int i = 0; mClient == null && i < 5; i++) {
                    try {
                        mClient = mApiClient.execute(
                                new ApiClient.InternalApiRunnable<ClientsResource, ClientDTO>() {
                                    @Override
                                    public ClientDTO run(ClientsResource resource) {
                                        // Without a logged-in extension run returns null, and that
                                        // attempt counts as a failure.
                                        ExtensionDTO extension = mContactDirectory2.getLoggedInExtension();
                                        ClientDTO client = null;
                                        if (extension != null) {
                                            client = new ClientDTO();
                                            client.setClientType(ClientDTO.ClientType.DESKTOP);
                                            // The extension key's string form becomes the client
                                            // token, and the same key is cast to register the
                                            // client under that extension.
                                            client.setToken(extension.getKey().toString());
                                            client.setDescription(Utils.getVersionDescription());
                                            client.setVersion(Utils.getGitShortSha1() + " (" + Utils.getTypedAppVersion() + ")");
                                            client = resource.register((ExtensionEntityKey) extension.getKey(), client);
                                        }
                                        return client;
                                    }

                                    public void onError(ApiClient.ApiClientException e) {
                                        LOGGER.warn("Failed to register account client", e);
                                    }
                                }).get();
                    } catch (InterruptedException e) {
                        LOGGER.warn("Interrupted while registering client", e);
                    } catch (ExecutionException e) {
                        LOGGER.warn("While registering client", e);
                    }

                    if (mClient == null) {
                        LOGGER.warn("Failed to register client (" + i + ")");
                        // With i counting from 0, the fifth failed attempt (i = 4) gives up and
                        // releases the directory and API client.
                        if ((i + 1) == 5) {
                            LOGGER.info("Unable to register client");
                            unregisterComponent(mContactDirectory2);
                            unregisterComponent(apiClient);
                            return WinLogin.ApplicationError.ERROR_GENERIC;
                        }
                    }
                }

                // The top connection's uncaught exceptions go to the process-wide default handler.
                mHomeTopClient.getTopConnection().setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
                I18n.setLocale(language);
                LOGGER.info("Authentication successful");
                mHomeTopClient.getHomeUser().getHomeClient().setUserAgent(HOMECLIENT_USER_AGENT + ", " + technicalNumber);
                // Opens the progress window before the logged-in flag is set and the crash handler
                // is added.
                setupProgressWindow();
                mHasLoggedIn = true;
                addCrashHandler();
                return WinLogin.ApplicationError.NO_ERROR;
            } else {
                LOGGER.warn("Authentication failed");
                return WinLogin.ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
            }
        } catch (HomeClient.HomeClientAuthenticationException e) {
            LOGGER.warn("Error authenticating", e);
            return WinLogin.ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
        } catch (HomeTopClient.HomeTopClientException e) {
            LOGGER.warn("Client error", e);
            return WinLogin.ApplicationError.LOGIN_FAILURE_CONFIGURATION;
        } catch (HomeClient.HomeClientException e) {
            LOGGER.warn("Client error", e);
            // Only the direct cause is inspected here: UnknownHostException means no network,
            // HttpHostConnectException means the home host cannot be reached, and anything else is
            // a plain login error.
            if (e.getCause() instanceof UnknownHostException) {
                return WinLogin.ApplicationError.LOGIN_ERROR_NO_NETWORK;
            } else if (e.getCause() instanceof HttpHostConnectException) {
                return WinLogin.ApplicationError.LOGIN_ERROR_HOME_HOST;
            } else {
                return WinLogin.ApplicationError.LOGIN_ERROR;
            }
        }
    }

    BotInstrumenter getBotInstrumenter() {
        return mBotInstrumenter;
    }

    public Ida(final Display display, IdaPreferenceStorage preferenceStorage, Image vendorLogo, final ApplicationStateCallback stateCallback) {
        // The phase is static, so creating a second instance resets it to INITIALIZING.
        sApplicationState = ApplicationState.INITIALIZING;
        mDisplay = display;
        mPreferenceStorage = registerComponent(preferenceStorage);
        mVendorLogo = vendorLogo;
        mCallQualityCollector = registerComponent(new CallQualityCollector());
        mMessagesWaiting = registerComponent(new MessagesWaiting());
        mConfiguration = registerComponent(new DesktopConfiguration());
        // Notifications appear top right on macOS and bottom right elsewhere.
        NotificationService.init(
                OSDetect.isMac() ?
                        NotificationService.NotificationPosition.TOP_RIGHT :
                        NotificationService.NotificationPosition.BOTTOM_RIGHT);
        // The flag is read and cleared straight away, so only the first run ever sees true;
        // mFirstStart keeps the value for this session.
        mFirstStart = mPreferenceStorage.getFirstStart();
        if (mFirstStart) {
            mPreferenceStorage.setFirstStart(false);
        }

        LOGGER.info("=======[ Starting Desktop " + Utils.getVersion() + " ]=======");
        Branding.logBrandingInfo();

        mHomeTopClient = registerComponent(createHomeTopClient(stateCallback));

        // Logs queued and completed home requests with their outcome, duration and queue length.
        final HomeClient.HomeClientObserver hco = new HomeClient.HomeClientObserver() {
            public void requestStarted(final String request, final int numOutstanding) {
                LOGGER.debug("Home-request started: '" + request + "' (queued requests: " + numOutstanding + ")");
            }

            public void requestCompleted(final String request, final boolean success, final int numOutstanding, final long timeMs) {
                LOGGER.info("Home-request '" + request + "' was " + (success ? "SUCCESSFUL" : "NOT SUCCESSFUL") + " and took " + timeMs + "ms to execute (queued requests: " + numOutstanding + ")");
            }
        };
        mHomeTopClient.getHomeUser().getHomeClient().addHomeClientObserver(hco);
        // A component exists only to detach the observer when application resources are released;
        // after that hasApplicationResources reports false.
        registerComponent(new ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                mHomeTopClient.getHomeUser().getHomeClient().removeHomeClientObserver(hco);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Create swt UI
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                // ON_TOP is added only when the buddy list is set to stay on top.
                int style = SWT.CLOSE | SWT.MIN | SWT.RESIZE;
                if (mPreferenceStorage.getBuddyListAlwaysOnTop()) {
                    style |= SWT.ON_TOP;
                }
                mShell = Toolkit.getPlatformToolkit().createShell(mDisplay, style);

                mShell.addListener(SWT.Close, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        Shell shell = (Shell) event.widget;

                        // Vetoing the close keeps the shell alive. Clearing the type makes SWT
                        // skip the Close listeners that follow this one.
                        event.doit = false;
                        event.type = SWT.NONE;

                        // Closing only hides the window, and the application keeps running.
                        shell.setVisible(false);

                        // To begin with, show a PopUp about this
                        if (!mPreferenceStorage.getExitOnCloseAck()) {
                            CustomMessageBox messageBox = new CustomMessageBox(mShell);
                            messageBox.setTitle(I18nString.Exit.toString());
                            messageBox.setMessage(I18nString.Exit_on_close.toString());
                            messageBox.setCallback(new CustomMessageBox.CustomMessageBoxCallback() {
                                @Override
                                public void onAction(boolean hideForever) {
                                    // Any confirmation records the acknowledgement, whatever
                                    // hideForever holds; cancelling leaves it unset, so the popup
                                    // returns next time.
                                    mPreferenceStorage.setExitOnCloseAck(true);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            messageBox.open();
                        }
                    }
                });
            }
        });
    }

    int getVMInstanceNumber() {
        return mVMInstanceNumber;
    }

    /**
     * Returns true once the latch reaches zero, or false if the timeout passes first.
     */
    boolean awaitApplicationReady(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return mStartupLatch.await(timeout, timeUnit);
    }

    private void setupProgressWindow() {
        Calendar calendar = Calendar.getInstance();
        // Checks December and day-of-month before the Easter window, so the December image wins in
        // that window.
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER &&
                calendar.get(Calendar.DATE) < 25) {
            mSplashLogo = ResourceHolder.Images.BUBBLEBOY_SANTA.getImage();
        } else {
            // The window runs from 7 × 86,400,000 = 604,800,000 ms before Easter day to 86,400,000
            // ms after it. Both products stay below the int limit.
            Calendar easter = Utils.getEasterDay(calendar.get(Calendar.YEAR));
            long easterStart = easter.getTimeInMillis() - (1000 * 60 * 60 * 24 * 7); // One week before easter starts
            long easterStop = easter.getTimeInMillis() + (1000 * 60 * 60 * 24); // One day after easter
            long now = calendar.getTimeInMillis();

            // Just in case..
            try {
                if (now >= easterStart && now <= easterStop) {
                    mSplashLogo = ResourceHolder.Images.BUBBLEBOY_EASTER.getImage();
                }
            } catch (Exception e) {
            }
        }

        // Used when neither seasonal window matched.
        if (mSplashLogo == null) {
            // Fallback when no seasonal image applies
            mSplashLogo = ResourceHolder.Images.STATUS_AVAILABLE_HUGE.getImage();
        }

        // The window is created and opened on the UI thread, and syncExec waits for that to
        // finish.
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                mProgressWindowOpenTime = System.currentTimeMillis();
                mProgressWindow = new ProgressWindow(mDisplay, SWT.NONE);
                mProgressWindow.open(mSplashLogo);
            }
        });
    }

    private void setupContent() {
        // The instrumenter is created for this shell and this instance's VM number, then tags the
        // shell as MAIN_SHELL.
        mBotInstrumenter = BotInstrumenter.createInstrumenter(mShell, mVMInstanceNumber);
        mBotInstrumenter.setId(mShell, BotID.MAIN_SHELL);
        final Listener shiftKeyFilter = new Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                if(event.keyCode == SWT.SHIFT) {
                    mShiftIsBeingPressed.set(event.type == SWT.KeyDown);
                }
            }
        };
        // Calls shutdown(0) when a shellClosed event reaches this adapter.
        mShell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent event) {
                super.shellClosed(event);
                shutdown(MASK_NONE);
            }
        });

        // Closes the info tooltip on any key press, mouse move, wheel or click.
        final Listener dismissTooltipFilter = new Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                mInfoTooltip.close();
            }
        };
        // Filters on the Display see events for every widget, not just this shell, before normal
        // listeners do.
        mShell.getDisplay().addFilter(SWT.KeyDown, shiftKeyFilter);
        mShell.getDisplay().addFilter(SWT.KeyUp, shiftKeyFilter);
        mShell.getDisplay().addFilter(SWT.KeyDown, dismissTooltipFilter);
        mShell.getDisplay().addFilter(SWT.MouseMove, dismissTooltipFilter);
        mShell.getDisplay().addFilter(SWT.MouseWheel, dismissTooltipFilter);
        mShell.getDisplay().addFilter(SWT.MouseDown, dismissTooltipFilter);

        // Display filters outlive the shell, so they are removed on dispose to stop them touching
        // a disposed shell or tooltip.
        mShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                mShell.getDisplay().removeFilter(SWT.KeyDown, shiftKeyFilter);
                mShell.getDisplay().removeFilter(SWT.KeyUp, shiftKeyFilter);
                mShell.getDisplay().removeFilter(SWT.KeyDown, dismissTooltipFilter);
                mShell.getDisplay().removeFilter(SWT.MouseMove, dismissTooltipFilter);
                mShell.getDisplay().removeFilter(SWT.MouseWheel, dismissTooltipFilter);
                mShell.getDisplay().removeFilter(SWT.MouseDown, dismissTooltipFilter);
            }
        });

        // A single-column layout with a 5-pixel bottom margin.
        GridLayout shellGridLayout = UIHelper.createGridLayout(1, false);
        shellGridLayout.marginBottom = 5;
        mShell.setLayout(shellGridLayout);

        // Change shell text depending on build flavor
        if (Utils.isBeta()) {
            mShell.setText("Desktop (beta)");
        } else {
            mShell.setText("Desktop");
        }
    }

	/*
	 * Runs the desktop client from a completed login to exit. exec loads the runtime configuration,
	 * starts a pool of daemon threads and registers the contact, avatar, chat, voicemail, conference
	 * and queue components with the Application base. It then builds the SWT window on the display
	 * thread, starts the home/Top client and blocks on mRunningLatch until shutdown releases it.
	 * shutdown records an exit mask that exec returns; a mask with the sign bit set also forces the
	 * Display to be disposed. Headset buttons and global shortcuts read mActiveCall and act through
	 * the call-control binding, and a watchdog task offers a forced exit if mStartupLatch is not
	 * released within 240000 ms.
	 */

	/**
	 * Blocks the calling thread until shutdown counts down mRunningLatch, then disposes the shell,
	 * releases resources and returns the exit mask, or Integer.MIN_VALUE if the wait is
	 * interrupted.
	 */
	int exec() {
		if (!mHasLoggedIn) {
			throw new IllegalStateException("Login has not been completed");
		}

		// Passing false keeps the current home login. On failure shutdown(33) opens mRunningLatch,
		// so the later await returns at once and exec returns 33 once the rest of the setup has
		// run.
		if (!loadHomeSettings(false)) {
			LOGGER.warn("Failed to load runtimeconfig");
			shutdown(33);
		}

		mUptimeAtBoot.set(ManagementFactory.getRuntimeMXBean().getUptime());

		// Six daemon threads, so the pool never keeps the JVM alive on its own; registering the
		// wrapper ties the pool to the application's component release.
		mExecutorService = registerComponent(new ExecutorWrapper(Executors
				.newScheduledThreadPool(NUM_EXECUTOR_THREADS, new DaemonThreadFactory("ida"))));

		// Offers a forced exit if start-up has not completed within four minutes
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// await returns false only when the 240000 ms timeout passes before both
					// startup counts arrive; an interrupt ends the task without any prompt.
					if (!mStartupLatch.await(STARTUP_TIMEOUT_MS,
							TimeUnit.MILLISECONDS)) {
						UI.syncExec(new UI.UIRunnable(mShell) {
							@Override
							public void run() {
								String errorMessage = "The application did not start in allotted time and was force closed by user interaction (timeout: 240000ms).";

								LOGGER.warn(errorMessage);
								final CustomMessageBox message = new CustomMessageBox(
										mShell);
								message.setIcon(SWT.ICON_ERROR);
								message.setTitle(I18nString.An_error_occured
										.toString());
								message.setMessage(I18nString.format(
										I18nString.An_error_occurred_when_starting,
										"Desktop"));
								// Both confirming and cancelling call shutdown(Integer.MIN_VALUE),
								// which takes the forced path and disposes the Display.
								message.setCallback(new CustomMessageBox.CustomMessageBoxCallback() {
									@Override
									public void onAction(boolean hideForever) {
										shutdown(Integer.MIN_VALUE);
									}

									@Override
									public void onCancel() {
										shutdown(Integer.MIN_VALUE);
									}
								});
								message.open();
							}
						});
					}
				} catch (InterruptedException e) {
					// Ignore me
				}
			}
		});

		mMemTrace = registerComponent(new MemTrace());
		mMemTrace.start();

		HomeUser homeUser = mHomeTopClient.getHomeUser();

		mLogUploader = new LogUploader(this, homeUser);
		// Log roll-overs are reported to the uploader, which was built for the logged-in home
		// user.
		REPORTING_APPENDER.setRollOverListener(mLogUploader);

		mContactDirectory = registerComponent(new ContactDirectoryImpl(
				mHomeTopClient.getHomeUser()));

		mProgressWindow.progress(I18nString.Fetching_contacts.toString() + "...");

		// Looks up the logged-in user's own contact before the full sync; an interrupt is only
		// logged and startup continues without it.
		try {
			mContactDirectory.lookupBestMatch(mHomeTopClient.getHomeUser()
					.getUsername(), true);
		} catch (InterruptedException ex) {
			LOGGER.error("Interrupted while looking up personal contact", ex);
		}

		mContactDirectory.syncAllContacts();
		mContactDirectory2.syncAllContacts();

		mAvatarCache = registerComponent(new ContactAvatarCache(mApiClient));

		mExtensionHandler = registerComponent(new ExtensionHandler(
				getEventBus()));

		mChatResources = registerComponent(new ChatResources(mApiClient,
				mClient, this));

		mPresenceNotificationHandler = registerComponent(new PresenceNotificationHandler(
				this, mApiClient));

		mVoicemail = registerComponent(new Voicemail(this, mApiClient));

		mConferences = registerComponent(new Conferences(this, mApiClient));

		// The listener is subscribed only when the configuration has LDAP sync; it records the
		// time of each finished sync in the preferences.
		if (mConfiguration.hasLDAPSync()) {
			getEventBus().subscribe(
					LDAPSynchronizer.EventListener.class,
					new LDAPSynchronizer.EventListener() {

						@Override
						public void onSyncStarted() {
							// Ignore me
						}

						@Override
						public void onSyncFinished() {
							mPreferenceStorage.setLDAPLastSyncDate(new Date());
						}

						@Override
						public void onLog(LDAPSyncLogItem logItem) {
							// Ignore me
						}
					});
		}

		// Stays 0 when interval statistics are turned off. For example, with the preference off
		// the handler is built as QueueHandler(0, serviceInterval).
		int statisticsInterval = 0;
		if (mPreferenceStorage.getQueueStatisticsUseInterval()) {
			statisticsInterval = mPreferenceStorage
					.getQueueStatisticsInterval();
		}

		mQueueHandler = registerComponent(new QueueHandler(statisticsInterval,
				mPreferenceStorage.getQueueServiceInterval()));

		mPersonalContactAdapter = createPersonalContactAdapter();

		// SWT widgets must be created on the display thread; syncExec waits until the window and
		// its content exist, so the steps below can use mShell. An SWTException here ends the
		// process with status 1.
		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				try {
					mColorPicker = registerComponent(new ColorPicker(mDisplay));
					setupContent();
					createContents();
					setupSupportingWindows();
				} catch (SWTException ex) {
					LOGGER.error("Boot-up error", ex);
					System.exit(1);
					throw new RuntimeException("Boot-up error", ex);
				}
			} // end run
		});

		final SystemHelper systemHelper = registerComponent(new SystemHelper());
		systemHelper.start();
		// On suspend the state returns to INITIALIZING, the softphone-reset flag is set and the
		// Top connection is dropped before the network goes away.
		systemHelper.addSuspendDetector(new Runnable() {
			@Override
			public void run() {
				LOGGER.info("System suspend detected, dropping Top "
						+ "connection preemptively.");
				sApplicationState = ApplicationState.INITIALIZING;
				mResetSoftphoneOnSyncStop.set(true);
				mHomeTopClient
						.getTopConnection()
						.dropConnection();
			}
		});

		// Returned unchanged if the wait below is interrupted.
		int retCode = Integer.MIN_VALUE;

		// Cleared before the home client starts so that a new run begins in the not-shutting-down
		// state.
		mShuttingDown.set(false);
		mHomeTopClient.start();
		try {
			// Blocks here for the whole session; only shutdown counts this latch down.
			mRunningLatch.await();

			// The shell must be disposed on the UI thread, so this thread waits for that before
			// reading the exit mask.
			UI.syncExec(new UI.UIRunnable(mShell) {
				@Override
				public void run() {
					mShell.dispose();
				}
			});

			retCode = mExitMask.get();
		} catch (InterruptedException ex) {
			LOGGER.error("Application was interrupted", ex);
		}

		// Cleanup runs while the home client is still running; the client is stopped and the
		// reference cleared afterwards.
		shutdownCleanup();

		mHomeTopClient.stop();
		mHomeTopClient = null;

		return retCode;
	}

	/**
	 * Resets the whole view (and re-synchronizes data)
	 */
	private void resetFullState() {
		// The queue statistics and buddy list are rebuilt off the calling thread. The view is
		// expanded unless the BLF is tight and profiles are hidden: tight BLF with show-profiles
		// off gives a compact list.
		runOnOtherThread(new Runnable() {
			@Override
			public void run() {
				mQueueHandler.clearStatistics();

				boolean expandedView = !mConfiguration.hasTightBlf()
						|| mPreferenceStorage.getShowProfiles();
				mBuddyListComposite.recreate(mBuddyGroupBinding,
						mPreferenceStorage.getExtensionSortOrder(),
						expandedView, true);
			}
		});

		refetchProfileInformation();

		reloadChatHistory();

		// Call records are reloaded only when the call-history tab is the one on show.
		if (mTabFolder.isSelectedTab(mCallhistoryTab)) {
			reloadCDRs();
		}

		reloadVoicemails();

		Utils.ensureShellIsOnScreen(mShell);
	}

	/**
	 * Creates the contact adapter for the logged-in user
	 * 
	 * @return the personal contact adapter
	 */
	private ConversationContactAdapter createPersonalContactAdapter() {
		return new ConversationContactAdapter() {

			@Override
			public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
				// Only all-digit ids can be parsed into a ContactEntityKey, so an id of "42"
				// fetches an avatar while "abc" or a null contact gets the unknown-contact image.
				// Each getContact call does a fresh directory lookup.
				if (getContact() != null && getContact().getId() != null
						&& getContact().getId().matches("[0-9]+")) {
					return mAvatarCache.retrieveAvatar(
							new ContactEntityKey(Integer.parseInt(getContact()
									.getId())), avatarCallback, getContact()
									.hasAvatar());
				} else {
					return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
				}
			}

			@Override
			public Contact getContact() {
				Contact contact = null;
				try {
					// Returns null until ContactDirectory2 knows the logged-in extension; an
					// interrupted lookup is logged and also gives null.
					if (mContactDirectory2 != null
							&& mContactDirectory2.getLoggedInExtension() != null) {
						contact = mContactDirectory
								.lookupBestMatch(mContactDirectory2.getLoggedInExtension()
										.getTopRouteKey());
					}
				} catch (InterruptedException e) {
					LOGGER.error("Failed to retrieve personal contact", e);
				}

				return contact;
			}

			@Override
			public Extension getExtension() {
				ExtensionTracker et = mExtensionHandler
						.getPersonalExtensionTracker();
				// Null when no personal extension tracker has been set up yet.
				return et != null ? et.getExtension() : null;
			}
		};
	}

	/**
	 * Sets up the USB device listening for headset and phone buttons
	 */
	private void setupUSBDevices() {
		mHeadsetController.addDeviceCallback(new DeviceCallback() {

			@Override
			public DeviceCallback.HookState getNextHookState() {
				// Reports OFF_HOOK only for an active incoming call that has no media yet, meaning
				// it is still ringing; every other case, including no call, reports ON_HOOK.
				Softphone.SoftphoneCall call = mActiveCall.get();
				if (call != null) {
					if (call.getDirection().equals(Softphone.SoftphoneCallDirection.INCOMING)
							&& call.isActive() && !call.hasMedia()) {
						return DeviceCallback.HookState.OFF_HOOK;
					}
				}

				return DeviceCallback.HookState.ON_HOOK;
			}

			@Override
			public boolean onHeadsetHook(DeviceCallback.HookState hookState) {
				// Returning false tells the device layer the button was not handled while headset
				// controls are turned off.
				if (!mPreferenceStorage.getUseHeadsetControls())
					return false;

				boolean retValue = false;

				Softphone.SoftphoneCall softphoneCall = mActiveCall.get();
				if (softphoneCall != null) {
					// Off-hook answers only a ringing call that will not be auto-answered; an
					// on-hook press hangs up whatever the current call is.
					if (hookState.equals(DeviceCallback.HookState.OFF_HOOK)) {
						if (softphoneCall.isActive() && !softphoneCall.hasMedia()
								&& !softphoneCall.getAutoAnswer()) {
							LOGGER.info("Answering call using headset hook-button");
							retValue = mCallControlBinding.answer();
						}
					} else {
						LOGGER.info("Hanging up call using headset hook-button");
						retValue = mCallControlBinding.hangup();
					}
				}

				return retValue;
			}

			@Override
			public boolean onHeadsetMute(boolean mute) {
				if (!mPreferenceStorage.getUseHeadsetControls())
					return false;

				Softphone.SoftphoneCall softphoneCall = mActiveCall.get();
				// Muting only applies to a call with media; the extension control is then reloaded
				// so the window shows the new mute state.
				if (softphoneCall != null && softphoneCall.hasMedia()) {
					if (mute) {
						mCallControlBinding.mute();
					} else {
						mCallControlBinding.unmute();
					}

					mPersonalExtensionControl.reloadFromBinding();
					return true;
				} else {
					return false;
				}
			}
		});

		// The device is probed only when headset controls are enabled, though the callback is
		// always attached.
		if (mPreferenceStorage.getUseHeadsetControls()) {
			mHeadsetController.probe(true);
		}
	}

	private void resetUSBDevices() {
		mHeadsetController.terminateCall();
	}

	private void setupGlobalShortcuts() {
		Runnable phoneRunnable = new Runnable() {

			@Override
			public void run() {
				// Ignored while shortcuts are disabled. RINGING answers and BUSY hangs up; any
				// other extension state does nothing.
				if (mGlobalShortcutsEnabled.get()) {
					LOGGER.info("Global answer/hangup short cut activated");
					ExtensionState state = mExtensionTracker
							.getCurrentState();
					if (state == ExtensionState.RINGING) {
						LOGGER.info("Answering call using global shortcut");
						mCallControlBinding.answer();
					} else if (state == ExtensionState.BUSY) {
						LOGGER.info("Hanging up call using global shortcut");
						mCallControlBinding.hangup();
					} else {
						LOGGER.info("Not acting on short cut");
					}
				}
			}
		};

		final Runnable markToDialRunnable = new Runnable() {

			@Override
			public void run() {
				// Both the configuration and the user's preference must allow mark-to-dial; a call
				// already in progress blocks a new one.
				if (mConfiguration.hasMarkToDial()
						&& mPreferenceStorage.getUseMarkToDial()) {
					LOGGER.info("Mark-to-dial activated");
					if (mActiveCall.get() == null) {
						String text = Toolkit.getPlatformToolkit()
								.getSelectedText();
						if ((text == null) || !(text.trim().length() == 0)) {
							LOGGER.info("Mark-to-dial executed for '" + text
									+ "'");
							PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(
									text, getOwnCountryCode());
							setCallableNumber(valtatixNumber.getNumber());

							// The window is brought to the front only when the call was started;
							// failing to raise it is only logged.
							if (call(null) && !Toolkit.getPlatformToolkit().bringToFront(
									mShell, true)) {
								LOGGER.warn("Failed to bring Desktop to the front");
							}
						} else {
							LOGGER.info("Invalid mark-to-dial content");
						}
					} else {
						LOGGER.info("Not starting new call when there already is an existing call");
					}
				} else {
					LOGGER.warn("Mark-to-dial not active. Doing nothing.");
				}
			}
		};

		GlobalShortcuts.MouseReporter mouseReporter = new GlobalShortcuts.MouseReporter() {

			@Override
			public void update(int x, int y, boolean leftButtonPressed) {
				MouseSampler.update(x, y, leftButtonPressed);
			}
		};

		GlobalShortcuts.turnLoggingOff();

		GlobalShortcuts gs = GlobalShortcuts.getInstance();
		gs.setMouseReporter(mouseReporter);
		gs.setPhoneControlCallback(phoneRunnable);
		gs.setMarkToDialCallback(markToDialRunnable);
		gs.setPhoneControlShortcut(mPreferenceStorage.getAnswerHangupKey());
		int key = GlobalShortcuts.getNativeKey(mPreferenceStorage
				.getMarkToDialKey());
		// Mac uses the meta modifier set and other systems the ctrl set for the mark-to-dial key.
		int[] modifiers = OSDetect.isMac() ? GlobalShortcuts.META_MODIFIERS
				: GlobalShortcuts.CTRL_MODIFIERS;
		gs.setMarkToDialShortcut(key, modifiers);

		// On Unix the enable flags are never set here, so both shortcuts keep the library's
		// default state.
		if (!OSDetect.isUnix()) {
			gs.setPhoneControlEnabled(mPreferenceStorage
					.getUseAnswerHangupShortcut());
			gs.setMarkToDialEnabled(mPreferenceStorage.getUseMarkToDial());
		}

		// Releases notifications and the global shortcut hook once when components are released;
		// afterwards hasApplicationResources reports false.
		registerComponent(new Application.ApplicationComponent() {
			private boolean released = false;

			@Override
			public void releaseApplicationResources() {
				NotificationService.clearAll();
				GlobalShortcuts.getInstance().shutdown();
				released = true;
			}

			@Override
			public boolean hasApplicationResources() {
				return !released;
			}
		});
	}

	// ------------------------------------------------------------------------------------------------
	// Below are exit/cleanup methods
	// ------------------------------------------------------------------------------------------------

	void shutdown(int exitMask) {
		// This mask ends the process at once with the same status, without releasing the latch or
		// any components.
		if (exitMask == MAGIC_UPGRADE_EXITCODE) {
			System.exit(MAGIC_UPGRADE_EXITCODE);
		}

		mExitMask.set(exitMask);
		mRunningLatch.countDown();
		// Tests the sign bit. Integer.MIN_VALUE and -2147483647 both have it set and take the
		// forced path; 33, 0 and 1 do not.
		if ((exitMask & Integer.MIN_VALUE) != 0) {
			LOGGER.info("Force disposing Display");
			// Disposal is queued with asyncExec so a caller on a worker thread does not wait for
			// the UI thread; thread stacks are then dumped.
			if (!mDisplay.isDisposed()) {
				mDisplay.asyncExec(new Runnable() {
					@Override
					public void run() {
						mDisplay.dispose();
					}
				});
			}
			UIWatchdog.dumpThreads();
		} else if (exitMask == MASK_NONE || exitMask == MASK_RESTART) {
			if (mMessagesWaiting.getMessagesWaiting() > 0) {
				LOGGER.warn("Shutting down with unread messages");
			}
		}
		LOGGER.info("Shutting down with exit code " + exitMask);
	}

	/**
	 * Empties the contact directory cache only; other components keep their state.
	 */
	private void resetContent() {
		mContactDirectory.clear();
	}

	// ----------------------------------------------------------------------------------------------
	// Below are preference methods/functions
	// ----------------------------------------------------------------------------------------------

	private boolean loadHomeSettings(boolean flush) {
		// With flush true the home user is logged out first, then the configuration is loaded
		// again. A HomeClientException calls shutdown(-2147483647), Integer.MIN_VALUE plus one,
		// whose sign bit selects the forced exit, and false is returned.
		boolean hasLoaded = false;

		try {
			if (flush) {
				mHomeTopClient.getHomeUser().logout();
			}

			if (!mConfiguration.load(mHomeTopClient.getHomeUser())) {
				LOGGER.warn("Failed to load runtime configuration "
						+ "(flush=" + flush + ")");
			} else {
				hasLoaded = true;
			}
		} catch (HomeClient.HomeClientException ex) { // Shutdown
			LOGGER.error("Client error when loading settings", ex);
			shutdown(-2147483647);
		}

		return hasLoaded;
	}

	/*
	 * Turns what the user picks in the desktop UI into calls, transfers, chats, contact windows and
	 * tooltips, and keeps call history fresh as calls end. mStateBinding listens to the
	 * ExtensionTracker: it attaches a listener to every new call and reloads call records when a call
	 * finishes, and it also reacts to voicemail and profile changes. mDesktopActionBinding is the
	 * callback set the UI invokes with an item of any type, and each method dispatches on the item's
	 * runtime class. The call and transfer paths always hand the target to setCallableNumber first and
	 * only then start the action, so mCallableNumber is the shared state those steps depend on.
	 * transferAttended reads that number back and opens the attended-transfer dialog.
	 */

	/**
	 * Reacts to events from mExtensionTracker. Each new call gets its own CallListenerAdapter
	 * instance, so state kept inside it applies to that one call only.
	 */
	private final ExtensionTrackerListenerAdapter mStateBinding = new ExtensionTrackerListenerAdapter() {
		@Override
		public void onNewCall(Call call) {
			call.addListener(new CallListenerAdapter() {
				// Set by onLink and never cleared, so it records whether this call was ever linked
				// (answered) during its life.
				private boolean mAnswered;

				@Override
				public void onNewCallState(Call call, CallState newState, CallState oldState) {
					Call linkedCall = call.getExtensionTracker().getLinkedCall();
					// Records are reloaded only when a call reaches FINISHED while the tracker has
					// no other linked call, so a call ending during a transfer does not trigger a
					// reload.
					if (linkedCall == null && newState == CallState.FINISHED) {
						if (call.isQueueCall()) {
							// A queue call that was offered but never linked finishes without a
							// reload, while every non-queue call that finishes triggers one.
							if (mAnswered) {
								reloadCDRs();
							}
						} else {
							reloadCDRs();
						}
					}
				}

				@Override
				public void onLink(Call call) {
					mAnswered = true;
				}
			});
		}

		@Override
		public void onVoicemailChanged(ExtensionTracker extensionTracker) {
			// A voicemail change both refreshes the mailboxes and reloads call records, so the
			// history view reflects new messages too.
			mVoicemail.updateMailboxes();
			reloadCDRs();
		}

		@Override
		public void onProfileUpdated(ExtensionTracker extensionTracker) {
			refetchProfileInformation();
		}
	};

	/**
	 * Entry points the UI calls with whatever item the user acted on, such as an Extension,
	 * LoggedCallDTO, Contact, Voicemail message, Queue, Refer or plain String. Types a method does
	 * not handle are ignored, except where a branch logs or clears the number.
	 */
	private final ActionBinding mDesktopActionBinding = new ActionBinding() {
		@Override
		public <T> void select(T data) {
			// The logged-in extension's own number is passed to getInternationalizedNumber as the
			// reference, so numbers taken from extensions, call logs and voicemail are normalised
			// against it.
			String myNumber = mExtensionTracker.getExtension().getAnumber();
			if (data != null) {
				if (data instanceof Extension) {
					setCallableNumber(Utils.getInternationalizedNumber(Utils.replaceTechnicalNumber(data), myNumber));
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
				} else if (data instanceof Voicemail.VoiceMessage) {
					setCallableNumber(Utils.getInternationalizedNumber(((Voicemail.VoiceMessage) data).getNumber(), myNumber));
				} else if (data instanceof Contact) {
					// Contact numbers go through replaceTechnicalNumber only and are not
					// internationalised, unlike the other item types.
					setCallableNumber(Utils.replaceTechnicalNumber(data));
				} else if (data instanceof Queue) {
					setCallableNumber(Utils.getInternationalizedNumber(((Queue) data).getAnumber(), myNumber));
				} else if (data instanceof Refer) {
					setCallableNumber(Utils.getInternationalizedNumber(((Refer) data).getAnumber(), myNumber));
				} else if (data instanceof String) {
					setCallableNumber((String) data);
				} else {
					// A non-null item of an unhandled type clears the callable number, so a later
					// call cannot reuse a stale target.
					setCallableNumber(null);
				}
			} else {
				// A null selection means the user is typing. Focus returns to the search bar, and
				// its trimmed text is parsed as a number with the user's own country code.
				mSearchBar.setFocus();
				PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(mSearchBar.getText().trim(), getOwnCountryCode());
				setCallableNumber(valtatixNumber.getNumber());
			}
		}

		@Override
		public <T> void callFixed(T data) {
			// Each handled type sets the callable number and immediately calls
			// callOrTransfer(null). Other types do nothing at all.
			String myNumber = mExtensionTracker.getExtension().getAnumber();
			if (data != null) {
				if (data instanceof Extension) {
					setCallableNumber(Utils.getInternationalizedNumber(((Extension) data).getAnumber(), myNumber));
					callOrTransfer(null);
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
					callOrTransfer(null);
				} else if (data instanceof Contact) {
					setCallableNumber(((Contact) data).getField(Contact.CommonFields.ANUMBER).getValue(""));
					callOrTransfer(null);
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					callOrTransfer(null);
				} else if (data instanceof Voicemail.VoiceMessage) {
					Voicemail.VoiceMessage voiceMessage = (Voicemail.VoiceMessage) data;
					// Voice messages from an unknown caller have no usable number, so the call is
					// refused and only a warning is logged.
					if (!voiceMessage.isUnknown()) {
						setCallableNumber(Utils.getInternationalizedNumber(voiceMessage.getNumber(), myNumber));
						callOrTransfer(null);
					} else {
						LOGGER.warn("Tried to call unknown");
					}
				}
			}
		}

		@Override
		public <T> void callMobile(T data) {
			// Only Extension, Contact and String are handled. An Extension's mobile is
			// internationalised, while a Contact's MOBILE field is used as stored.
			if (data != null) {
				if (data instanceof Extension) {
					setCallableNumber(Utils.getInternationalizedNumber(((Extension) data).getMobile(), mExtensionTracker.getExtension().getAnumber()));
					callOrTransfer(null);
				} else if (data instanceof Contact) {
					setCallableNumber(((Contact) data).getField(Contact.CommonFields.MOBILE).getValue(""));
					callOrTransfer(null);
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					callOrTransfer(null);
				}
			}
		}

		@Override
		public <T> void openMessageWindow2(T item) {
			// Without chat resources no chat can open, so every item type only logs a warning.
			if (mChatResources != null) {
				if (item instanceof ChatSessionDTO) {
					ChatSessionDTO chatSession = (ChatSessionDTO) item;
					if (chatSession != null) {
						mChatResources.switchToChat(chatSession, ChatResources.Cause.MANUAL);
					}
				} else if (item instanceof Extension) {
					// An Extension opens a chat only when its number maps to an ExtensionDTO that
					// has a chat user key. Otherwise nothing happens and nothing is logged.
					ExtensionDTO extension = mContactDirectory2.getExtensionDTOFromNumber(((Extension) item).getAnumber());
					if (extension != null && extension.getChatUserKey() != null) {
						List<ChatUserEntityKey> chatUserKeys = new ArrayList<>();
						chatUserKeys.add(extension.getChatUserKey());
						mChatResources.switchToChatWithMembers(chatUserKeys, ChatResources.Cause.MANUAL);
					}
				} else {
					// Other items are reduced to a phone number, and the chat is opened with no
					// chat user keys and that number as the only member.
					String mobileNumber = null;
					if (item instanceof Contact) {
						mobileNumber = ((Contact) item).getField(Contact.CommonFields.MOBILE).getValue();
					} else if (item instanceof LoggedCallDTO) {
						mobileNumber = ((LoggedCallDTO) item).getTelephoneNumber().getNumber();
					} else if (item instanceof String) {
						mobileNumber = (String) item;
					}
					if (mobileNumber != null) {
						List<String> chatUsers = new ArrayList<>();
						chatUsers.add(mobileNumber);
						mChatResources.switchToChatWithMembers(new ArrayList<ChatUserEntityKey>(), chatUsers, ChatResources.Cause.MANUAL);
					} else {
						LOGGER.info("Not switching to chat because no number was found for " + item);
					}
				}
			} else {
				LOGGER.warn("Trying to open chat when there are no chat resources");
			}
		}

		@Override
		public <T> void showContact(T data) {
			// String, Extension, call-log and voicemail items are resolved to a number and then
			// looked up asynchronously. Contact and ContactAdapter leave number null and open
			// directly without a lookup.
			if (data != null) {
				String number = null;
				if (data instanceof String) {
					number = (String) data;
				} else if (data instanceof Extension) {
					number = ((Extension) data).getAnumber();
				} else if (data instanceof LoggedCallDTO) {
					number = ((LoggedCallDTO) data).getNumber();
				} else if (data instanceof Voicemail.VoiceMessage) {
					number = ((Voicemail.VoiceMessage) data).getNumber();
				}
				if (number != null) {
					// number is assigned in several branches, so it is not effectively final; the
					// anonymous callback below needs this final copy.
					final String numberCopy = number;
					mContactDirectory.asyncLookupBestMatch(number, new ContactDirectory.AsyncContactLookupRunnable<Contact>() {
						@Override
						public void postResult(Contact result) {
							if (result != null) {
								openContactWindow(result, false, false);
							} else {
								// When no contact matches, a new PERSONAL contact holding just the
								// number is created. It is the only case opened with the second
								// flag set to true.
								openContactWindow(ContactDirectory.createContact(numberCopy, Contact.ContactType.PERSONAL), true, false);
							}
						}
					});
				} else if (data instanceof Contact) {
					openContactWindow((Contact) data, false, false);
				} else if (data instanceof ContactAdapter) {
					Contact contact = ((ContactAdapter) data).getContact();
					if (contact != null) {
						openContactWindow(contact, false, false);
					} else {
						LOGGER.warn("Unable to show non-existent contact");
					}
				}
			}
		}

		@Override
		public <T> void showProfiles(T item) {
			// Only Extension items are handled. If the lookup finds no contact, no window opens.
			if (item instanceof Extension) {
				mContactDirectory.asyncLookupBestMatch(((Extension) item).getAnumber(), new ContactDirectory.AsyncContactLookupRunnable<Contact>() {
					@Override
					public void postResult(Contact result) {
						if (result != null) {
							openContactWindow(result, false, true);
						}
					}
				});
			}
		}

		@Override
		public <T> void callPickup(T data) {
			if (data != null && data instanceof Extension) {
				Channel pickupChannel = null;
				for (Channel channel : ((Extension) data).getChannels()) {
					// Picks the first channel found in state 5
					if (channel.getState() == 5) {
						pickupChannel = channel;
						break;
					}
				}
				// When no channel is in the required state, the pickup is skipped silently.
				// Otherwise the pickup is made to this user's own number and honours the
				// auto-answer preference.
				if (pickupChannel != null) {
					pickupChannel.pickup(mHomeTopClient.getMyExtension().getAnumber(), false, mPreferenceStorage.getAutoAnswer());
				}
			}
		}

		@Override
		public <T> void transferBlind(T data, boolean toMobile) {
			// toMobile chooses the extension's or contact's mobile instead of its main number.
			// Call-log entries and strings ignore it, and contact numbers are not
			// internationalised.
			if (data != null) {
				String myNumber = mExtensionTracker.getExtension().getAnumber();
				if (data instanceof Extension) {
					String number = (toMobile ? ((Extension) data).getMobile() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(Utils.getInternationalizedNumber(number, myNumber));
					Ida.this.transferBlind();
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
					Ida.this.transferBlind();
				} else if (data instanceof Contact) {
					String number = (toMobile ? ((Contact) data).getField(Contact.CommonFields.MOBILE).getValue() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(number);
					Ida.this.transferBlind();
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					Ida.this.transferBlind();
				}
			}
		}

		@Override
		public <T> void transferAttended(T data, boolean toMobile) {
			if (data != null) {
				String myNumber = mExtensionTracker.getExtension().getAnumber();
				if (data instanceof Extension) {
					String number = (toMobile ? ((Extension) data).getMobile() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(Utils.getInternationalizedNumber(number, myNumber));
					Ida.this.transferAttended();
				} else if (data instanceof LoggedCallDTO) {
					setCallableNumber(Utils.getInternationalizedNumber(((LoggedCallDTO) data).getNumber(), myNumber));
					Ida.this.transferAttended();
				} else if (data instanceof Contact) {
					String number = (toMobile ? ((Contact) data).getField(Contact.CommonFields.MOBILE).getValue() : Utils.replaceTechnicalNumber(data));
					setCallableNumber(number);
					Ida.this.transferAttended();
				} else if (data instanceof String) {
					setCallableNumber((String) data);
					Ida.this.transferAttended();
				}
			}
		}

		// The tooltip opens only when contactDTO is non-null. A null contact, including a failed
		// lookup, shows nothing.
		private void populateTooltip(final InfoTooltip tooltip, final Event event, final ContactDTO contactDTO, final Extension extension) {
			if (contactDTO != null) {
				tooltip.populate(new ConversationContactAdapter() {
					// The DTO is wrapped into a Contact once, when the adapter is built, and every
					// getContact call returns that same object.
					private final Contact wrappedContact = ContactDirectory2.wrapContactDTOinContact(contactDTO);

					@Override
					public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
						if (contactDTO != null) {
							// The last argument tells the avatar cache whether the contact has an
							// avatar resource at all.
							return mAvatarCache.retrieveAvatar((ContactEntityKey) (Object) contactDTO.getKey(), avatarCallback, contactDTO.getAvatarResource() != null);
						} else {
							return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
						}
					}

					@Override
					public Extension getExtension() {
						return extension;
					}

					@Override
					public Contact getContact() {
						return wrappedContact;
					}
				});
				tooltip.openRelative(event);
			}
		}

		@Override
		public <T> void showTooltip(final Event event, final T data) {
			// A ContactDTO is handled synchronously, and its extension is found by mapping the
			// DTO's top route key through mExtensionHandler.
			if (data instanceof ContactDTO) {
				final ContactDTO contact = (ContactDTO) data;
				// Look up the extension coupled to the contact, if any
				ExtensionDTO ext = mContactDirectory2.getExtensionDTOFromContact(contact);
				Extension extension = null;
				if (ext != null) {
					extension = mExtensionHandler.getExtension(ext.getTopRouteKey());
				}
				populateTooltip(mInfoTooltip, event, contact, extension);
			} else if (data instanceof Extension) {
				final Extension extension = (Extension) data;
				// An Extension needs an asynchronous contact lookup by number. Only the first
				// match is used, and an empty result shows no tooltip.
				mContactDirectory2.lookupAsync(extension.getAnumber(), new ContactDirectory2.LookupCallable() {
					@Override
					public void onResult(List<ContactDTO> contacts) {
						ContactDTO contactDto = contacts.isEmpty() ? null : contacts.get(0);
						populateTooltip(mInfoTooltip, event, contactDto, extension);
					}
				});
			} else {
				// Any other item passes nulls, which opens no tooltip.
				populateTooltip(mInfoTooltip, event, null, null);
			}
		}

		@Override
		public boolean hasActiveCall() {
			// True as soon as this user's extension has at least one call, whatever the state of
			// that call.
			return mHomeTopClient.getMyExtension().getCallCount() > 0;
		}

		@Override
		public boolean hasContactInformation(String number) {
			try {
				// Blocks the caller until the directory answers. An interrupt is logged and
				// reported as no contact information.
				return mContactDirectory.lookupBestMatch(number) != null;
			} catch (InterruptedException e) {
				LOGGER.error("Interrupted while looking up contact", e);
				return false;
			}
		}

		@Override
		public <T> void email(T item) {
			String email = "";

			// The address starts empty, so an unhandled item type launches nothing. A non-empty
			// address opens the system mail handler through a mailto URI.
			if (item instanceof String) {
				email = (String) item;
			} else if (item instanceof Extension) {
				email = ((Extension) item).getEmail();
			} else if (item instanceof Contact) {
				email = ((Contact) item).getField(Contact.CommonFields.EMAIL).getValue("");
			}

			if (email.length() > 0) {
				Program.launch("mailto:" + email);
			}
		}

		@Override
		public boolean updateProfile(Profile.Activation profileActivation) {
			boolean success = false;
			try {
				// On success the profile information is fetched again so the UI shows the new
				// activation. An authentication failure shuts the application down with code 17,
				// while other client errors are only logged and return false.
				success = mHomeTopClient.getHomeUser().updateProfile(profileActivation);

				if (success) {
					refetchProfileInformation();
				}

				return success;
			} catch (HomeClient.HomeClientAuthenticationException e) {
				LOGGER.error("Authentication error", e);
				shutdown(17);
			} catch (HomeClient.HomeClientException e) {
				LOGGER.error("Client error", e);
			}
			return false;
		}

		@Override
		public boolean toggleNotifyMonitor(final Extension extension) {
			final ExtensionDTO extensionDTO = mContactDirectory2.getExtensionDTOFromNumber(extension.getAnumber());
			if (extensionDTO != null) {
				PresenceNotificationHandler handler = mPresenceNotificationHandler;
				if (PresenceNotificationHandler.hasNotification(extensionDTO)) {
					final AtomicReference<Boolean> removed = new AtomicReference<>(true);
					// The delete runs through runOnOtherThread. Its failure callback shows the
					// error dialog through UI.asyncExec, because SWT widgets must be created on
					// the UI thread.
					runOnOtherThread(new Runnable() {
						@Override
						public void run() {
							mPresenceNotificationHandler.deletePresenceNotification((ExtensionEntityKey) (Object) extensionDTO.getKey(), false,
								new Runnable() {
									@Override
									public void run() {
										UI.asyncExec(new UI.UIRunnable() {
											@Override
											public void run() {
												CustomMessageBox messageBox = new CustomMessageBox(mShell);
												messageBox.setIcon(SWT.ICON_ERROR);
												messageBox.setMessage(I18nString.Failed_to_remove_presence_notification.toString());
												messageBox.open();
											}
										});
									}
								});
						}
					});

					return !removed.get();
				}
			}

			// Reached when the extension has no presence notification yet. One is created in the
			// background, with the same error-dialog pattern on failure.
			if (extensionDTO != null) {
				runOnOtherThread(new Runnable() {
					@Override
					public void run() {
						mPresenceNotificationHandler.createPresenceNotification((ExtensionEntityKey) (Object) extensionDTO.getKey(), new Runnable() {
							@Override
							public void run() {
								UI.asyncExec(new UI.UIRunnable() {
									@Override
									public void run() {
										CustomMessageBox messageBox = new CustomMessageBox(mShell);
										messageBox.setIcon(SWT.ICON_ERROR);
										messageBox.setMessage(I18nString.Failed_to_create_presence_notification.toString());
										messageBox.open();
									}
								});
							}
						});
					}
				});
			}

			return false;
		}

		@Override
		public <T> ContactAdapter lookupContactAdapter(T item) {
			// Only String items are supported, and they are resolved as an extension through
			// mExtensionHandler. An unknown string returns null without logging, and any other
			// type is logged and returns null.
			if (item instanceof String) {
				Extension extension = mExtensionHandler.getExtension((String) item);
				if (extension != null) {
					return createContactAdapter(extension, null);
				}
			} else {
				LOGGER.warn("Finding contact adapter using " + item.getClass().getName() + " is unsupported");
			}
			return null;
		}

		@Override
		public boolean hasPendingOutgoingCall() {
			return mPendingOutgoingCall.get();
		}

		@Override
		public void restartApplication() {
			shutdown(MASK_RESTART);
		}
	};

	/**
	 * Reads the number that the preceding setCallableNumber call left in mCallableNumber. It
	 * returns true only when the transfer dialog opened, not when the transfer completed.
	 */
	private boolean transferAttended() {
		boolean success = false;
		String number = mCallableNumber.get();
		if (number == null) {
			LOGGER.warn("Trying to transfer to null phone number");
		} else {
			AttendedTransfer attendedTransfer = mExtensionTracker.attendedTransfer(number);
			// A null result from attendedTransfer means there was no linked channel to transfer.
			// The user gets an error status message and the method returns false.
			if (attendedTransfer != null) {
				LOGGER.info("Attended transfer started to '" + number + "'");
				new AttendedTransferControl(mShell, 18528).open(attendedTransfer, number);
				success = true;
			} else {
				LOGGER.warn("There was no link channel to transfer (attended)");
				setStatusMessage(StatusMessageType.ERROR, I18nString.Call_Transfer_Failed.toString(), true);
			}
		}
		return success;
	}

    /*
     * Runs the desktop client's main window and its calls. Outgoing calls go either through the
     * softphone account on a background executor or through the extension tracker. When a linked call
     * exists, the chosen number is used for an attended or blind transfer instead. The target number
     * is shared through mCallableNumber, while mActiveCall and mPendingOutgoingCall stop a second
     * softphone call from starting. A listener attached to each softphone call toggles global
     * shortcuts, resets the call controls on hangup and uploads collected quality statistics off the
     * calling thread. Secondary windows are created on demand and cached in atomic references, so
     * later requests reuse or focus them.
     */

    /**
     * Returns true only when the linked call yields an AttendedTransfer and the control dialog is
     * opened. A null number or null call only logs, while a null transfer also shows an error
     * status.
     */
    private boolean transferAttended(Call call) {
        boolean success = false;
        String number = mCallableNumber.get();
        if (number == null) {
            LOGGER.warn("Trying to transfer to null phone number");
        } else if (call != null) {
            AttendedTransfer at = call.attendedTransfer(number);
            if (at != null) {
                LOGGER.info("Attended transfer started to '" + number + "'");
                // The dialog takes over the transfer from here; it is owned by mShell and styled
                // ON_TOP so it stays above the main window.
                new AttendedTransferControl(mShell, SWT.DIALOG_TRIM | SWT.ON_TOP).open(at, number);
                success = true;
            } else {
                LOGGER.warn("There was no link channel to transfer (attended)");
                setStatusMessage(StatusMessageType.ERROR, I18nString.Call_Transfer_Failed.toString(), true);
            }
        } else {
            LOGGER.warn("Cannot transfer a call that is null");
        }
        return success;
    }

    /**
     * Redirects the tracker's linked call to the chosen number, passing both boolean flags as
     * false. Failure shows an error status; a missing call or number is only logged, with no
     * result returned.
     */
    private void transferBlind() {
        String number = mCallableNumber.get();

        if (number == null) {
            LOGGER.warn("Trying to blind-transfer to null number");
            return;
        }

        Call call = mExtensionTracker.getLinkedCall();
        if (call != null) {
            if (call.redirect(number, false, false)) {
                LOGGER.info("Blind transfer started to '" + number + "'");
            } else {
                LOGGER.error("Failed to start blind transfer to '" + number + "'");
                setStatusMessage(StatusMessageType.ERROR, I18nString.Call_Transfer_Failed.toString(), true);
            }
        } else {
            LOGGER.warn("No active call found when starting blind transfer to '" + number + "'");
        }
    }

    /**
     * Empties the active-call slot first if it still holds this call, so call() can start another
     * softphone call, then resets the extension control. Busy and invite-error notices are shown
     * only for outgoing calls.
     */
    private void clearActiveCall(SoftphoneCall call) {
        mActiveCall.compareAndSet(call, null);
        mPersonalExtensionControl.reset();

        // Display information on rejected or busy softphone calls:
        if (call.getDirection() == SoftphoneCallDirection.OUTGOING) {
            if (call.gotBusy()) {
                setStatusMessage(StatusMessageType.INFO, I18nString.Busy.toString(), true);
            } else if (call.inviteError()) {
                setStatusMessage(StatusMessageType.INFO, I18nString.Number_cannot_be_reached.toString(), true);
            }
        }
    }

    /**
     * Returns true only when a softphone dial was handed to the executor, not when it connects.
     * The extension-tracker path, every rejected case and the not-ready dialog all return false.
     */
    private boolean call(SoftphoneCallListener listener) {
        boolean success = false;

        // Without SIP configuration nothing is dialed; the method only logs and returns false.
        if (mConfiguration.hasSIP()) {
            final String number = mCallableNumber.get();

            if (!IdaUtility.isCallableNumber(number)) {
                // Appends the number when it is non-null, so an invalid "abc" is shown as the
                // invalid-number text followed by " abc"; a null number shows the text alone.
                setStatusMessage(StatusMessageType.ERROR, I18nString.Invalid_phone_number.toString() + (number != null ? " " + number : ""), true);
                LOGGER.warn("Invalid destination '" + number + "'");
            } else if (mPreferenceStorage.getSoftPhoneOutgoing()) {

                if (sApplicationState == ApplicationState.READY) {
                    setupSoftphone();
                    if (mPhone != null && PhoneAccount.getInstance().hasAccount()) {
                        if (mConfiguration.getSipCredentials() == null) {
                            setStatusMessage(StatusMessageType.ERROR, I18nString.Call_failed.toString(), true);
                            LOGGER.error("Unable to start SIP call - missing SIP credentials");
                        } else {
                            // Two guards run in order: an existing active call rejects the
                            // request, then compareAndSet lets only the first of two rapid
                            // requests claim the pending flag.
                            if (mActiveCall.get() != null) {
                                LOGGER.warn(String.format("Tried to start new outgoing call to %s while an active call exists", number));
                                return success;
                            }

                            final boolean noPendingOutgoingCall = mPendingOutgoingCall.compareAndSet(false, true);

                            if (!noPendingOutgoingCall) {
                                LOGGER.warn(String.format("Tried to start new outgoing call to %s while a pending call exists", number));
                                return success;
                            }

                            // Dialing runs on the executor, so the caller is not blocked while the
                            // account sets the call up.
                            mExecutorService.submit(() -> {
                                SoftphoneCall call;
                                ScheduledSimpleMessage scheduledMessage = null;
                                try {
                                    LOGGER.info("Starting outgoing softphone call to '" + number + "'");
                                    long SCHEDULED_MESSAGE_DELAY_IN_SEC = 6;
                                    // Started before the blocking account call and always
                                    // cancelled in the finally block, so the message lives only as
                                    // long as the dialing attempt.
                                    scheduledMessage = new ScheduledSimpleMessage(mShell, I18nString.Outgoing_Call.toString(), I18nString.format(I18nString.Call_start_delayed_fmt, number), SCHEDULED_MESSAGE_DELAY_IN_SEC);
                                    scheduledMessage.start();
                                    call = PhoneAccount.getInstance().call(number);
                                    if (call != null) {
                                        // The internal listener is added before the caller's
                                        // listener, and the call is stored as active only after a
                                        // non-null result.
                                        call.addListener(createCallListener());
                                        if (listener != null) {
                                            call.addListener(listener);
                                        }
                                        mHeadsetController.outgoingCall(number);
                                        mActiveCall.set(call);
                                        mPersonalExtensionControl.setCallControlVisible(true);
                                    } else {
                                        // A null call from the account is reported with the same
                                        // unknown-failure text as a generic CallFailureException.
                                        notifyCallFailure(I18nString.Call_failure_unknown.toString(), null);
                                    }
                                } catch (Softphone.CallFailureDeviceException e) {
                                    // Each failure kind maps to its own user-facing text, and the
                                    // exception message goes only to the log.
                                    notifyCallFailure(I18nString.Call_failure_lost_headset.toString(), e.getMessage());
                                } catch (Softphone.CallFailureDriverException e) {
                                    notifyCallFailure(I18nString.Call_failure_driver.toString(), e.getMessage());
                                } catch (Softphone.CallFailureException e) {
                                    notifyCallFailure(I18nString.Call_failure_unknown.toString(), e.getMessage());
                                } finally {
                                    // Cleared in finally so a failed, null or thrown attempt never
                                    // leaves the pending flag stuck, which would block every later
                                    // call.
                                    mPendingOutgoingCall.set(false);
                                    if (scheduledMessage != null) {
                                        scheduledMessage.cancel();
                                    }
                                }
                            });
                            success = true;
                        }
                    } else {
                        setStatusMessage(StatusMessageType.ERROR, I18nString.Internal_error.toString(), true);
                        LOGGER.error("Phone has not been initialized when starting call (Phone:" + mPhone + ", Account:" + (PhoneAccount.getInstance().hasAccount() ? "true" : "false") + ", hasSoftphoneFeature: " + mConfiguration.hasSoftphone() + ")");
                    }
                } else {
                    UI.asyncExec(new UIRunnable(mShell) {
                        @Override
                        public void run() {
                            CustomMessageBox messageBox = new CustomMessageBox(mShell);
                            messageBox.setIcon(SWT.ICON_INFORMATION);
                            messageBox.setTitle(I18nString.Failed_to_start_call.toString());
                            messageBox.setMessage(I18nString.Application_not_ready_to_make_call.toString());
                            messageBox.open();
                        }
                    });
                }
            } else {
                // MEX-only follows its own preference, while auto-answer needs both the
                // fixed-phone-outgoing and auto-answer preferences to be set.
                boolean onlyMex = mPreferenceStorage.getMEXOutgoing();
                boolean autoAnswer = mPreferenceStorage.getFixedPhoneOutgoing() && mPreferenceStorage.getAutoAnswer();
                mExtensionTracker.placeCall(number, false, false, onlyMex, autoAnswer);
            }
        } else {
            LOGGER.info("Could not make call - user has no SIP information");
        }

        return success;
    }

    /**
     * The status bar gets the generic failure text, the message box gets the specific message, and
     * the log gets the detail, which prints as "null" when absent.
     */
    private void notifyCallFailure(String message, String log) {
        LOGGER.warn("Call failure: " + log);
        setStatusMessage(StatusMessageType.ERROR, I18nString.Failed_to_start_call.toString(), true);
        UI.asyncExec(new UIRunnable(mShell) {
            @Override
            public void run() {
                CustomMessageBox messageBox = new CustomMessageBox(mShell);
                messageBox.setIcon(SWT.ICON_WARNING);
                messageBox.setTitle(I18nString.Failed_to_start_call.toString());
                messageBox.setMessage(message);
                messageBox.open();
            }
        });
    }


    /**
     * A linked call takes precedence and turns the request into an attended transfer. Otherwise a
     * call is made only when the tracker allows one, and the method returns false when neither
     * applies.
     */
    private boolean callOrTransfer(SoftphoneCallListener listener) {
        Call call = mExtensionTracker.getLinkedCall();

        if (call != null) {
            return transferAttended(call);
        }

        if (mExtensionTracker.canPlaceCall()) {
            return call(listener);
        }

        return false;
    }

    private SoftphoneCallAdapter createCallListener() {
        return new SoftphoneCallAdapter() {
            @Override
            public void onRinging(SoftphoneCall call) {
                // Shortcuts are enabled as soon as the call rings, before it connects.
                mGlobalShortcutsEnabled.set(true);
            }

            @Override
            public void onCallConnected(SoftphoneCall call) {
                mPersonalExtensionControl.setSoftphoneControlsEnabled(true);
                mGlobalShortcutsEnabled.set(true);
            }

            @Override
            public void onHangup(final SoftphoneCall call) {
                // Order on hangup: free the active slot, end the headset call and disable
                // shortcuts; then statistics are uploaded separately.
                clearActiveCall(call);
                mHeadsetController.terminateCall();
                mGlobalShortcutsEnabled.set(false);

                // The upload runs on another thread. A null purge result means nothing was
                // collected, so nothing is sent.
                runOnOtherThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject purgeToJson = mCallQualityCollector.purgeToJson(call);
                        if (purgeToJson != null) {
                            try {
                                mHomeTopClient.getHomeUser().dumpData("callstatistics", purgeToJson);

                            } catch (HomeClientAuthenticationException e) {
                                LOGGER.error("Authentication error", e);
                                // An authentication failure during upload shuts the application
                                // down, while other client errors are only logged.
                                shutdown(17);

                            } catch (HomeClientException e) {
                                LOGGER.warn("Client error", e);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCallStatistics(SoftphoneCall call, MediaStatistics mediaStatistics) {
                mCallQualityCollector.register(call, mediaStatistics);
            }
        };
    }

    /**
     * All widget work is posted to the UI thread. When a timeout is requested, the text is cleared
     * after 5000 ms only if it still equals this message. Example: A is posted at 0 s and B at 2
     * s; at 5 s the bar shows B, so A's timer leaves it alone.
     */
    public void setStatusMessage(final StatusMessageType type, final String message, final boolean clearAfterTimeout) {
        UI.asyncExec(new UIRunnable(mShell, mStatusBar) {
            @Override
            public void run() {
                mStatusBar.setText(message);
                if (type == StatusMessageType.ERROR) {
                    mStatusBar.setForeground(ResourceHolder.Colors.ERROR.getColor());
                } else if (type == StatusMessageType.SUCCESS) {
                    mStatusBar.setForeground(ResourceHolder.Colors.SUCCESS.getColor());
                } else {
                    mStatusBar.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                }

                if (clearAfterTimeout) {
                    mShell.getDisplay().timerExec(5000, new Runnable() {
                        @Override
                        public void run() {
                            if (!mStatusBar.isDisposed() && mStatusBar.getText().equals(message)) {
                                mStatusBar.setText("");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears at once, whatever message or timer is pending; a later timer finds different text and
     * does nothing.
     */
    void clearStatusMessage() {
        UI.asyncExec(new UIRunnable(mStatusBar) {
            @Override
            public void run() {
                mStatusBar.setText("");
            }
        });
    }

    /**
     * A minimized shell is just restored. An unfocused shell goes through a hide, minimize,
     * activate, restore and show sequence to come to the front. An already focused shell is left
     * alone.
     */
    private void bringShellToFront() {
        if (mShell.getMinimized()) {
            mShell.setMinimized(false);
        } else if (!mShell.isFocusControl()) {
            mShell.setVisible(false);
            mShell.setMinimized(true);
            mShell.setActive();
            mShell.setFocus();
            mShell.setMinimized(false);
            mShell.setVisible(true);
        }
    }

    private void openMainWindow() {
        // Uses syncExec, so the caller waits until the window is positioned and opened.
        UI.syncExec(new UIRunnable(mShell) {
            @Override
            public void run() {
                mShell.setMinimumSize(mShell.computeSize(MINIMUM_WIDTH, MINIMUM_HEIGHT));
                // Stored position defaults to the primary monitor's origin and stored size
                // defaults to 240x500. Snapping and on-screen correction run before open so the
                // first frame is already placed.
                int posx = mPreferenceStorage.getPosX(mShell.getDisplay().getPrimaryMonitor().getBounds().x);
                int posy = mPreferenceStorage.getPosY(mShell.getDisplay().getPrimaryMonitor().getBounds().y);
                LOGGER.info("Setting main window position and size to (" + "(" + posx + "," + posy + "), (" + mPreferenceStorage.getWidth(DEFAULT_WIDTH) + "x" + mPreferenceStorage.getHeight(DEFAULT_HEIGHT) + "))");
                mShell.setBounds(posx, posy, mPreferenceStorage.getWidth(DEFAULT_WIDTH), mPreferenceStorage.getHeight(DEFAULT_HEIGHT));
                IdaUtility.makeShellSnapToScreenEdge(mShell);
                Utils.ensureShellIsOnScreen(mShell);
                mShell.open();
                bringShellToFront();
            }
        });
    }

    /**
     * An open settings window is reused and raised. Otherwise a new one is built with CLOSE|TITLE
     * style, plus ON_TOP when the buddy list is set to always on top.
     */
    public void openSettingsWindow() {
        SettingsWindow settingsWindow = mSettingsWindowRef.get();
        if (settingsWindow == null || settingsWindow.isDisposed()) {
            int style = SWT.CLOSE | SWT.TITLE;
            if (mPreferenceStorage.getBuddyListAlwaysOnTop()) {
                style |= SWT.ON_TOP;
            }
            // A disposed shell or null home client is only logged; construction still continues.
            if (mShell.isDisposed()) {
                LOGGER.error("Shell is disposed!");
            } else if (mHomeTopClient == null) {
                LOGGER.error("HomeTopClient is null!");
            }

            settingsWindow = registerComponent(new SettingsWindow(this, mDisplay, style, mPhone, mExtensionTracker, mDesktopActionBinding));
            mSettingsWindowRef.set(settingsWindow);

            // The LDAP sync entry point is wired only when the configuration has LDAP sync.
            if (mConfiguration.hasLDAPSync()) {
                mSettingsWindowRef.get().setOpenLDAPSyncWindowRunnable(new Runnable() {
                    @Override
                    public void run() {
                        openLDAPSyncWindow();
                    }
                });
            }

            // Runs after settings are applied and pushes the new preferences to live components.
            // The statistics interval is 0 unless interval use is enabled, for example 0 rather
            // than a stored 30 when it is disabled.
            settingsWindow.open(new Runnable() {
                @Override
                public void run() {
                    int interval = 0;
                    if (mPreferenceStorage.getQueueStatisticsUseInterval()) {
                        interval = mPreferenceStorage.getQueueStatisticsInterval();
                    }

                    mQueueHandler.setIntervals(interval, mPreferenceStorage.getQueueServiceInterval());
                    QueueWindow queueWindow = mQueueWindowRef.get();
                    if (queueWindow != null) {
                        queueWindow.setAlwaysOnTop(mPreferenceStorage.getQueueStatisticsAlwaysOnTop());
                        queueWindow.setServiceWarningLevel(mPreferenceStorage.getQueueServiceWarningWorkingLevel());
                    }
                    // Always-on-top is reapplied to the main shell and settings window only on
                    // macOS and Windows.
                    if (OSDetect.isMac() || OSDetect.isWindows()) {
                        Toolkit.getPlatformToolkit().setAlwaysOnTop(mShell, mPreferenceStorage.getBuddyListAlwaysOnTop());
                        mSettingsWindowRef.get().setAlwaysOnTop(mPreferenceStorage.getBuddyListAlwaysOnTop());
                    }
                }
            });

        } else {
            settingsWindow.bringToFront();
        }
    }

    /**
     * Synchronized so concurrent requests create only one AboutWindow. It is built once and then
     * reopened each time, since nothing here resets the reference.
     */
    private synchronized void openAboutWindow() {
        if (mAboutWindowRef.get() == null) {
            mAboutWindowRef.set(new AboutWindow(mDisplay, "Desktop", ResourceHolder.Images.STATUS_AVAILABLE_LARGE.getImage()));
        }
        mAboutWindowRef.get().open();
    }

    private void openLDAPSyncWindow() {
        LDAPSyncWindow window = mLDAPSyncWindowRef.get();
        // A null or disposed window is replaced by a newly registered one before opening.
        if (window == null || window.isDisposed()) {
            window = registerComponent(new LDAPSyncWindow(mDisplay, 116, mPreferenceStorage, mContactDirectory, mHomeTopClient, getEventBus()));
            mLDAPSyncWindowRef.set(window);
        }
        window.open();
    }

    private void openQueueWindow(final boolean fullscreen) {
        // Needs at least one queue; with none, an error box explains that the group must contain
        // queues.
        if (mHomeTopClient.getQueues().size() > 0) {
            if (mQueueWindowRef.get() == null) {
                QueueWindow queueWindow = registerComponent(new QueueWindow(mShell.getDisplay(), mPreferenceStorage.getQueueStatisticsAlwaysOnTop(), this, mVendorLogo, mPreferenceStorage.getQueueServiceWarningWorkingLevel()));

                // The dispose listener resets the cached reference, so closing the window lets the
                // next request build a new one.
                queueWindow.open(new DisposeListener() {
                    @Override
                    public void widgetDisposed(DisposeEvent event) {
                        mQueueWindowRef.set(null);
                    }
                });

                // Fullscreen is applied only to a newly created window; an existing window is just
                // focused.
                if (fullscreen) {
                    queueWindow.toggleFullscreen();
                }

                mQueueWindowRef.set(queueWindow);
            }

            mQueueWindowRef.get().setFocus();
        } else {
            CustomMessageBox messageBox = new CustomMessageBox(mShell);
            messageBox.setIcon(SWT.ICON_ERROR);

            messageBox.setTitle(I18nString.Queue_Monitor.toString());
            messageBox.setMessage(I18nString.To_view_queue_statistics_your_group_needs_to_contains_queues.toString());

            messageBox.open();
        }
    }

    /**
     * A null contact is logged with a stack trace and ignored. The adapter is built on another
     * thread and the window is created on the UI thread.
     */
    private void openContactWindow(final Contact contact, final boolean editMode, final boolean showProfiles) {
        if (contact == null) {
            LOGGER.warn("Unable to open contact window for non existent contact", new Exception());
            return;
        }

        runOnOtherThread(new Runnable() {

            @Override
            public void run() {
                ContactAdapter contactAdapter;
                contactAdapter = new ConversationContactAdapter() {
                    @Override
                    public Image getAvatar(AvatarCallback avatarCallback) {
                        Contact c = getContact();
                        ContactAvatarCache cache = mAvatarCache;
                        if (cache != null && c != null) {
                            String id = c.getId();
                            // Only all-digit ids become an entity key for the avatar cache. For
                            // example, "123" looks up key 123, while "abc" or a missing cache
                            // falls back to the unknown-contact image.
                            if (id != null && id.matches("[0-9]+")) {
                                return cache.retrieveAvatar(new ContactEntityKey(Integer.parseInt(id)), avatarCallback, c.hasAvatar());
                            }
                        }
                        return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
                    }

                    @Override
                    public Extension getExtension() {
                        String anumber = getAnumber();
                        // An extension is returned only when the handler already monitors the
                        // contact's A-number; otherwise it is null, so the tracker is also null.
                        if (mExtensionHandler.isMonitoring(anumber)) {
                            return mExtensionHandler.getExtension(getAnumber());
                        }
                        return null;
                    }

                    @Override
                    public ExtensionTracker getExtensionTracker() {
                        Extension extension = getExtension();
                        if (extension != null) {
                            return mExtensionHandler.getExtensionTracker(getExtension());
                        }
                        return null;
                    }

                    @Override
                    public Contact getContact() {
                        return contact;
                    }

                    private String getAnumber() {
                        return contact.getField(Contact.CommonFields.ANUMBER).getValue("");
                    }

                };

                UI.asyncExec(new UIRunnable(mShell) {
                    @Override
                    public void run() {
                        // Each request opens a new DetailWindow, since detail windows are not
                        // cached like the other windows.
                        DetailWindow detailWindow = new DetailWindow(mDisplay, SWT.CLOSE | SWT.MIN | SWT.TITLE | SWT.MAX, Ida.this);
                        detailWindow.open(contactAdapter, mContactCompositeListener);
                        // The profile is focused only after the window has opened with the adapter
                        // and listener.
                        if (showProfiles) {
                            detailWindow.focusOnProfile();
                        }
                    }
                });
            }
        });
    }

    /*
     * Builds the main window of a desktop telephony client and wires its widgets to the application's
     * controllers. The menu bar, update banner, personal extension control, dialpad input, a tab
     * folder with colleague, call, chat and voicemail lists, and a status bar are all created on
     * mShell. The missed-call count, unread-message count, current profile list and callable number
     * sit in atomic holders, so background threads and the UI thread can share them. Work from other
     * threads reaches widgets only through UI.asyncExec. A display-wide key filter and the search
     * field's listeners turn keystrokes into tab navigation, filtering, list movement, profile
     * activation, calls and debug reports.
     */
    /*
     * Methods that touch widget fields assume createContents has already run, since every widget
     * reference is assigned only there.
     */

    /**
     * Identifiers handed to mBotInstrumenter.setId so automation can find widgets. createContents
     * tags the search field and status bar at its very end.
     *
     * Identifiers handed to BotInstrumenter so UI test bots can find the main shell, search text
     * and status bar label.
     */
    public enum BotID implements BotInstrumenter.SWTBotID {
        MAIN_SHELL,
        SEARCH_TEXT,
        STATUSBAR_LABEL,
    }

    /**
     * Sets the primary group on the calling thread, using an empty string when the department is
     * null. It then rebuilds the list on a worker thread.
     */
    private void repopulateExtensionControl() {
        String myDepartment = mContactDirectory2.getLoggedInExtension().getContact().getDepartment();
        mBuddyListComposite.setPrimaryGroup(myDepartment != null ? myDepartment : "");

        runOnOtherThread(new Runnable() {
            @Override
            public void run() {
                // Compact view only when the configuration has tight BLF and the user has not
                // asked to show profiles. For example, hasTightBlf true and showProfiles false
                // gives false; any other combination gives true.
                boolean expandedView = !mConfiguration.hasTightBlf() || mPreferenceStorage.getShowProfiles();
                mBuddyListComposite.recreate(mBuddyGroupBinding, mPreferenceStorage.getExtensionSortOrder(), expandedView, true);
                // Released only after recreate returns, so a waiter on the latch always sees a
                // populated list.
                mPopulateBuddyListLatch.countDown();
                // The list's size has changed, so the scrollbars are recalculated afterwards on
                // the UI thread rather than from the worker.
                UI.asyncExec(new UI.UIRunnable(mTabFolder) {

                    @Override
                    public void run() {
                        mTabFolder.recalculateScrollbars();
                    }
                });
            }
        });
    }

    private void initApplicationMenuBar() {
        // Must run before anything uses mAppMenu; createContents calls it first because
        // registerProfileMenu and setUnreadMessages depend on it.
        mAppMenu = registerComponent(new DesktopApplicationMenu(mShell, this, mApplicationController));
    }

    private void setupSupportingWindows() {
        int style = 524528;
        // Both windows go through registerComponent, whose return value is kept as the field.
        mConversationShell2 = registerComponent(new ConversationShell2(this, mDisplay, style, mPreferenceStorage));
        mInfoTooltip = registerComponent(new InfoTooltip(mShell));
    }

    /**
     * Updates the menu synchronously on the caller's thread but changes the chat tab icons only
     * through the UI queue. It needs mAppMenu and mChatHistoryTab, so it must not be called before
     * createContents.
     */
    public void setUnreadMessages(final int nbrUnreadMessages) {
        mUnreadMessageCount.set(nbrUnreadMessages);
        mAppMenu.setUnreadMessages(mUnreadMessageCount.get());

        UI.asyncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                // Uses the captured parameter, not the atomic, so each queued update shows the
                // count it was posted with, and the last one posted wins.
                mChatHistoryTab.setImages(
                        ResourceHolder.ChatHistoryTabIcons.getUnselected(nbrUnreadMessages),
                        ResourceHolder.ChatHistoryTabIcons.getPressed(nbrUnreadMessages),
                        ResourceHolder.ChatHistoryTabIcons.getSelected(nbrUnreadMessages),
                        ResourceHolder.Images.TRANSPARENT_37x22.getImage());
            };
        });
    }

    /**
     * Create contents of the shell.
     */
    private void createContents() {

        //
        // MENU
        //

        initApplicationMenuBar();

        //
        // UPDATE
        //

        mUpdateControl = new UpdateControl(mShell, 0);
        // Created hidden; it becomes visible only when an update is reported ready.
        mUpdateControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        UIHelper.setGridDataVisibility(mUpdateControl, false);

        // Update callbacks can come from any thread, so every widget change in them is queued to
        // the UI thread.
        getEventBus().subscribe(ApplicationUpdater.MSICallback.class, new ApplicationUpdater.MSICallback() {
            @Override
            public void onUpdateReady(ReleaseDTO releaseDTO) {
                LOGGER.info("Application update available. Presenting update UI.");
                UI.asyncExec(new UI.UIRunnable(mUpdateControl) {
                    @Override
                    public void run() {
                        // The action handlers are attached before the banner is made visible, so
                        // the banner is never shown without them.
                        mUpdateControl.initialize(new UpdateControl.UpdateAction() {
                            @Override
                            public void upgrade() {
                                LOGGER.info("User update action: Application update will be installed immediately");
                                // Upgrade leaves through shutdown with this fixed code. Dismiss
                                // only hides the banner again.
                                shutdown(MAGIC_UPGRADE_EXITCODE);
                            }

                            @Override
                            public void dismiss() {
                                LOGGER.info("User update action: Application update will be installed next time the user restarts");
                                UIHelper.setGridDataVisibility(mUpdateControl, false);
                            }
                        });
                        UIHelper.setGridDataVisibility(mUpdateControl, true);
                    }
                });
            }

            @Override
            public void onUpdateStarted(ReleaseDTO releaseDTO) {
                LOGGER.info("UPDATE STARTED: " + releaseDTO);
            }

            // Progress is ignored; the banner is not updated while a download runs.
            @Override
            public void onUpdateProgress(ReleaseDTO releaseDTO, long bytes) {
            }

            @Override
            public void onUpdateFailed(ReleaseDTO releaseDTO) {
                LOGGER.warn("UPDATE FAILED: " + releaseDTO);
            }
        });

        //
        // PERSONAL EXTENSION
        //

        mPersonalExtensionControl = new PersonalExtensionControl(mShell, 1048576, mPersonalContactAdapter, mDesktopActionBinding, mCallControlBinding, this);
        // registerProfileMenu links this control to the menu bar, which initApplicationMenuBar has
        // already built.
        mPersonalExtensionControl.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        mAppMenu.registerProfileMenu(mPersonalExtensionControl);

        //
        // DIALPAD INPUT
        //

        mDialpadInputControl = new DialpadInputControl(mShell, 0, this);
        // Visibility is set later from the dialpad toggle's state.
        mDialpadInputControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        //
        // TABFOLDER
        //

        mTabFolder = new DesktopTabFolder(mShell, SWT.NONE);
        mTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The search field belongs to the tab folder. The dialpad input receives the same instance
        // so both edit one text.
        mSearchBar = mTabFolder.getSearchBar();
        mSearchBar.setMessage(I18nString.CallSearch.toString());
        mDialpadInputControl.setSearchBar(mSearchBar);
        // The tooltip names the same shortcut the key filter below accepts: Command-F on macOS,
        // Ctrl-F elsewhere.
        if (OSDetect.isMac()) {
            mSearchBar.setToolTipText(I18nString.CallSearch.toString() + " (⌘-F)");
        } else {
            mSearchBar.setToolTipText(I18nString.CallSearch.toString() + " (Ctrl-F)");
        }

        MenuFactory menuFactory = new MenuFactory(this, mDesktopActionBinding);
        // All four lists are children of the tab folder and share one MenuFactory and the same
        // action binding.
        mBuddyListComposite = new BuddyListComposite(mTabFolder, SWT.NONE, mExtensionHandler, menuFactory, mContactDirectory, mDesktopActionBinding, this, mCallControlBinding);
        mCDRListComposite = new CDRListComposite(mTabFolder, SWT.NONE, mExtensionHandler, menuFactory, this, mDesktopActionBinding);
        mChatHistoryListComposite = new ChatHistoryListComposite(mTabFolder, SWT.NONE, this, mTabFolder.getScrolledComposite(), false);
        mVoicemailListComposite = new VoicemailListComposite(mTabFolder, SWT.NONE, this, mDesktopActionBinding);

        DesktopTabFolder.DesktopTabItem rosterTab = new DesktopTabFolder.DesktopTabItem(mTabFolder);
        rosterTab.setControl(mBuddyListComposite);
        rosterTab.setToolTipText(I18nString.Colleagues.toString());

        mCallhistoryTab = new DesktopTabFolder.DesktopTabItem(mTabFolder);
        mCallhistoryTab.setControl(mCDRListComposite);
        mCallhistoryTab.setToolTipText(I18nString.Calls.toString());
        // Selecting the call tab clears the missed count, reloads the call list and switches to
        // the zero-count icon set.
        mCallhistoryTab.setSelectionRunnable(new Runnable() {
            @Override
            public void run() {
                mNumberMissedCalls.set(0);
                reloadCDRs();
                mCallhistoryTab.setImages(
                        ResourceHolder.CallListIcons.getUnselected(0),
                        ResourceHolder.CallListIcons.getPressed(0),
                        ResourceHolder.CallListIcons.getSelected(0),
                        ResourceHolder.Images.TRANSPARENT_37x22.getImage());
            };
        });

        mChatHistoryTab = new DesktopTabFolder.DesktopTabItem(mTabFolder);
        mChatHistoryTab.setControl(mChatHistoryListComposite);
        mChatHistoryTab.setToolTipText(I18nString.Chat_history.toString());
        mChatHistoryTab.setImages(
                ResourceHolder.Images.NEW_TABITEM_CHATS.getImage(),
                ResourceHolder.Images.NEW_TABITEM_CHATS_PRESSED.getImage(),
                ResourceHolder.Images.NEW_TABITEM_CHATS_SELECTED.getImage(),
                ResourceHolder.Images.TRANSPARENT_37x22.getImage());

        mVoicemailTab = new DesktopTabFolder.DesktopVoicemailTabItem(mTabFolder);
        mVoicemailTab.setControl(mVoicemailListComposite);
        mVoicemailTab.setToolTipText(I18nString.Voicemail.toString());
        // The voicemail tab observes mMessagesWaiting, so its display is updated from there rather
        // than from this class.
        mMessagesWaiting.addObserver(mVoicemailTab);

        rosterTab.setImages(
                ResourceHolder.Images.NEW_TABITEM_COLLEAGUES.getImage(),
                ResourceHolder.Images.NEW_TABITEM_COLLEAGUES_PRESSED.getImage(),
                ResourceHolder.Images.NEW_TABITEM_COLLEAGUES_SELECTED.getImage(),
                ResourceHolder.Images.TRANSPARENT_37x22.getImage());

        // Initial icons reflect any missed calls counted before the window was built. For example,
        // 3 selects the icon variants for count 3.
        int numberMissedCalls = mNumberMissedCalls.get();

        mCallhistoryTab.setImages(
                ResourceHolder.CallListIcons.getUnselected(numberMissedCalls),
                ResourceHolder.CallListIcons.getPressed(numberMissedCalls),
                ResourceHolder.CallListIcons.getSelected(numberMissedCalls),
                ResourceHolder.Images.TRANSPARENT_37x22.getImage());

        mVoicemailTab.setImages(
                ResourceHolder.Images.NEW_TABITEM_VOICEMAILS.getImage(),
                ResourceHolder.Images.NEW_TABITEM_VOICEMAILS_PRESSED.getImage(),
                ResourceHolder.Images.NEW_TABITEM_VOICEMAILS_SELECTED.getImage(),
                ResourceHolder.Images.TRANSPARENT_37x22.getImage());

        mDialpadControl = mTabFolder.getDesktopDialpadControl();

        // The dialpad input's visibility follows the toggle's active state at startup and again
        // after every mouse-up on it.
        UIHelper.setGridDataVisibility(mDialpadInputControl, mDialpadControl.getActive());
        mDialpadControl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                boolean active = mDialpadControl.getActive();
                UIHelper.setGridDataVisibility(mDialpadInputControl, active);
                // Re-layout after the visibility change so the layout is recomputed for the new
                // state.
                mDialpadInputControl.layout();
            }
        });

        //
        // STATUS BAR
        //

        mStatusBar = new Label(mShell, SWT.CENTER);
        mStatusBar.setFont(ResourceHolder.Fonts.STANDARD_SMALL.getFont());
        mStatusBar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

        // Added to the Display, so it sees key presses whatever widget has focus. It therefore
        // first returns unless the main shell is the active shell, which leaves other windows
        // untouched.
        final Listener filterListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (mShell != mShell.getDisplay().getActiveShell()) {
                    return;
                }

                // With the platform modifier, PageDown/PageUp switch tabs; without it they scroll
                // a page. For example, Ctrl+PageDown on Windows calls nextTab, but on macOS it
                // only pages down, because there Command is required.
                if (event.keyCode == SWT.PAGE_DOWN) {
                    if (OSDetect.isMac() && (event.stateMask & SWT.COMMAND) != 0) {
                        mTabFolder.nextTab();
                    } else if (!OSDetect.isMac() && (event.stateMask & SWT.CTRL) != 0) {
                        mTabFolder.nextTab();
                    } else {
                        mTabFolder.pageDown();
                    }
                } else if (event.keyCode == SWT.PAGE_UP) {
                    if (OSDetect.isMac() && (event.stateMask & SWT.COMMAND) != 0) {
                        mTabFolder.previousTab();
                    } else if (!OSDetect.isMac() && (event.stateMask & SWT.CTRL) != 0) {
                        mTabFolder.previousTab();
                    } else {
                        mTabFolder.pageUp();
                    }
                } else if (event.keyCode == SWT.ESC) {
                    // Clears the search, refocuses it and calls filterOn with no terms.
                    if (event.display.getActiveShell() == mShell) {
                        mSearchBar.setFocus();
                        mSearchBar.setText("");
                        filterOn();
                    }
                } else if (!OSDetect.isMac() && (event.stateMask & SWT.CTRL) != 0 && event.keyCode == 'f') {
                    // ctrl-f focuses the search field
                    mSearchBar.setFocus();
                } else if (OSDetect.isMac() && (event.stateMask & SWT.COMMAND) != 0 && event.keyCode == 'f') {
                    // cmd-f focuses the search field
                    mSearchBar.setFocus();
                } else if (event.keyCode == SWT.HOME) {
                    mTabFolder.scrollToTop();
                } else if (event.keyCode == SWT.END) {
                    mTabFolder.scrollToBottom();
                } else if (event.keyCode == SWT.F1) {
                    openAboutWindow();
                } else if ((event.stateMask & (SWT.COMMAND | SWT.CTRL)) != 0 && ((event.keyCode >= '0' && event.keyCode <= '9') || (event.keyCode >= SWT.KEYPAD_0 && event.keyCode <= SWT.KEYPAD_9))) {

                    // modifier + digit activates the profile with that plus id
                    mPersonalExtensionControl.setFocus();

                    // A top-row digit gives keyCode - '0', and a keypad digit gives keyCode -
                    // KEYPAD_0; for example '3' gives 3. Either Command or Ctrl is accepted on
                    // every platform. The first profile whose plus id matches is activated, and
                    // when none matches nothing happens.
                    int plusId;
                    List<Profile> profiles = mCurrentProfilesRef.get();

                    if (profiles != null) {
                        if (event.keyCode >= '0' && event.keyCode <= '9') {
                            plusId = event.keyCode - '0';
                        } else {
                            plusId = event.keyCode - SWT.KEYPAD_0;
                        }

                        for (Profile profile : profiles) {
                            if (profile.getPlusid() == plusId) {
                                mApplicationController.onActivateProfile(new Profile.Activation(profile));
                                break;
                            }
                        }
                    }
                } else if (Utils.isBeta() && (event.stateMask & SWT.CTRL) != 0 && (event.stateMask & SWT.SHIFT) != 0 && event.keyCode == 's') {
                    // Beta builds only: Ctrl+Shift+S resets the softphone. Because of the else-if
                    // order, keys already matched above never reach this check.
                    resetSoftphone();
                } else if ((event.stateMask & SWT.CTRL) != 0 && (event.stateMask & SWT.ALT) != 0 && event.keyCode == 'l') {
                    // Ctrl+Alt+L gathers memory and class-loader details and sends the report off
                    // the UI thread. Its completion callback queues the confirmation box back onto
                    // the UI thread.
                    runOnOtherThread(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.info("Sending user initiated debug report");
                            MemTrace.print(true);
                            LOGGER.info("Class-loaders (relative Ida):\n{}", Utils.serializeClassLoaders(Ida.class.getClassLoader()));
                            DEBUG_APPENDER.sendDebugReport(mHomeTopClient.getHomeUser(), Ida.this, new Runnable() {

                                @Override
                                public void run() {
                                    UI.asyncExec(new UI.UIRunnable() {

                                        @Override
                                        public void run() {
                                            CustomMessageBox msgBox = new CustomMessageBox(mShell);
                                            msgBox.setMessage(I18nString.Report_has_been_sent.toString());
                                            msgBox.open();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        };

        // The filter is removed when the shell is disposed, so the display stops calling a
        // listener that refers to disposed widgets.
        mShell.getDisplay().addFilter(SWT.KeyDown, filterListener);
        mShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                mShell.getDisplay().removeFilter(SWT.KeyDown, filterListener);
            }
        });

        // Verify fires before the text changes, so filtering is queued to read the updated text.
        // The whole text is lowercased and trimmed, then split on commas. For example, " Anna,Bo "
        // gives ["anna", "bo"], while "anna, bo" gives ["anna", " bo"].
        mSearchBar.addListener(SWT.Verify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                // Only a default branch exists, so every key that alters the text triggers
                // refiltering.
                switch (e.keyCode) {
                    default:
                        UI.asyncExec(new UI.UIRunnable(mSearchBar) {
                            @Override
                            public void run() {
                                filterOn(mSearchBar.getText().toLowerCase().trim().split(","));
                            }
                        });
                        break;
                }
            }
        });

        // Up and down arrows move the selection in the list. Clearing doit and the event type
        // keeps the keystroke from moving the caret in the field.
        mSearchBar.addListener(SWT.KeyDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                switch (e.keyCode) {
                    case SWT.ARROW_UP:
                        navigateUp();
                        e.type = SWT.None;
                        e.doit = false;
                        break;
                    case SWT.ARROW_DOWN:
                        navigateDown();
                        e.type = SWT.None;
                        e.doit = false;
                        break;
                    default:
                        break;
                }
            }
        });

        // On Return, built-in commands are tried first, and only when none handles the text is a
        // call or transfer started.
        mSearchBar.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    if (!handleBuiltinCommands()) {
                        Softphone.SoftphoneCallListener listener = new Softphone.SoftphoneCallAdapter() {
                            public void onCallConnected(Softphone.SoftphoneCall call) {
                                // After connect, the callable number is cleared on the softphone's
                                // thread and the search reset is queued to the UI thread.
                                setCallableNumber(null);
                                UI.asyncExec(new UI.UIRunnable() {
                                    @Override
                                    public void run() {
                                        mSearchBar.setText("");
                                        mSearchBar.setFocus();
                                        filterOn();
                                    }
                                });
                            }
                        };
                        callOrTransfer(listener);
                    }
                }
            }
        });

        // The search field reports its cancel icon through widgetDefaultSelected, with ICON_CANCEL
        // set in the detail field.
        mSearchBar.addSelectionListener(new SelectionAdapter() {
            // triggered by the cancel icon of the search field
            public void widgetDefaultSelected(SelectionEvent event) {
                if ((event.detail & SWT.ICON_CANCEL) == SWT.ICON_CANCEL) {
                    mSearchBar.setText("");
                    filterOn();
                }
            }
        });

        mTabFolder.getCallLabel().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Dials only when the call label is active and a non-empty number is stored.
                if (mTabFolder.getCallLabelActive() && mCallableNumber.get() != null && !mCallableNumber.get().isEmpty()) {
                    Softphone.SoftphoneCallListener listener = new Softphone.SoftphoneCallAdapter() {
                        public void onCallConnected(Softphone.SoftphoneCall call) {
                            setCallableNumber(null);
                            UI.asyncExec(new UI.UIRunnable() {
                                @Override
                                public void run() {
                                    mSearchBar.setText("");
                                    mSearchBar.setFocus();
                                    filterOn();
                                }
                            });
                        }
                    };
                    LOGGER.info("User pressed call button to call: " + mCallableNumber.get());
                    call(listener);
                }
            }
        });

        // Switching tabs always empties the search and refilters, so a filter never carries over
        // to another list.
        mTabFolder.setTabChangeRunnable(new Runnable() {
            @Override
            public void run() {
                mSearchBar.setText("");
                filterOn();
            }
        });

        // Tags are applied last, once both widgets exist.
        mBotInstrumenter.setId(mSearchBar, BotID.SEARCH_TEXT);
        mBotInstrumenter.setId(mStatusBar, BotID.STATUSBAR_LABEL);
    }

	/*
	 * Main window controller of the desktop calling client. It handles search-bar text: "!" commands,
	 * filtering the list on the selected tab and working out a callable number. It also reloads the
	 * call log, voicemail, chat history and profiles, plays voicemail through the softphone, and tears
	 * everything down on shutdown. Worker threads and the UI thread share state through
	 * AtomicReference and AtomicBoolean fields. Slow or network work runs through runOnOtherThread or
	 * the ApiClient, and widget updates are posted back with UI.asyncExec, UI.syncExec or
	 * Display.asyncExec.
	 */

	/**
	 * Returns true for any text starting with "!", even an unknown command, and then always clears
	 * the search bar. For example, "!foo" does nothing, empties the bar and returns true, while
	 * "foo" returns false and leaves the text in place.
	 */
	private boolean handleBuiltinCommands() {
		boolean handled = false;
		final String text = mSearchBar.getText();

		if (text != null && text.startsWith("!")) {
			LOGGER.info("User issued command: '" + text + "'");

			if ("!reset".equals(text)) {
				resetFullState();
			} else if ("!threads".equals(text)) {
				UIWatchdog.dumpThreads();
			} else if ("!disconnect".equals(text)) {
				mHomeTopClient.getTopConnection().dropConnection();
			} else if ("!resync".equals(text)) {
				mHomeTopClient.resync();
			} else if ("!memory".equals(text)) {
				Utils.logMemoryUsage();
			} else if ("!nativecrash".equals(text)) {
				// Deliberately writes to address 0 to crash natively
				final Pointer inaccessible = new Pointer(0L);
				inaccessible.write(0L, new byte[] { 6, 6, 6 },
						0, 1);
			} else if ("!uicrash".equals(text)) {
				((Object)null).toString();
			} else if ("!classloaders".equals(text)) {
				LOGGER.info("Class-loaders (relative Ida):\n{}",
						Utils.serializeClassLoaders(Ida.class.getClassLoader()));
			} else if (text.matches("^!sipport [0-9]+$")) {
				final String[] tokens = text.split(" ");
				try {
					mPreferenceStorage.setDefaultSipPort(Integer.valueOf(tokens[1]));
					
					final CustomMessageBox cmb = new CustomMessageBox(
							mShell, SWT.SHELL_TRIM);

					cmb.setMessage("RESTART FOR EFFECT");
					cmb.setTitle("RESTART");

					cmb.open();
				}
				catch (final Exception e) {
					LOGGER.warn("Failed to set default SIP port", e);
				}
			} else if ("!crash".equals(text)) {
				// Runs on its own named thread, so the NullPointerException is uncaught on that
				// thread rather than on the UI thread.
				new Thread() {
					{
						setName("application-crasher-thread");
					}
					public void run() {
						((Object) null).toString();
					}
				}.start();
			} else if (text.startsWith("!exit ")) {
				// The text after the first space must parse as an integer. There is no catch here,
				// so "!exit x" throws NumberFormatException out of this method, while "!exit 3"
				// calls shutdown(3).
				shutdown(Integer.valueOf(text.split(" ")[1]));
			} else if (text.equals("!update")) {
				getComponent(ApplicationUpdater.class).checkForUpdate();
			} else if (text.equals("!check")) {
				// Opens a 640x480 child window that shows the release information control for this
				// application.
				final Shell shell = Toolkit.getPlatformToolkit().createShell(mShell, SWT.SHELL_TRIM);
				new ReleaseInfoControl(shell, SWT.NONE, Ida.this);
				shell.setLayout(new FillLayout());
				shell.setSize(640, 480);
				shell.open();
			} else if (text.equals("!memtrace")) {
				MemTrace.print(true);
			}

			// Runs for every "!" command, including unknown ones, so the command text never gets
			// filtered as a search term.
			mSearchBar.setText("");

			handled = true;
		}

		return handled;
	}

	/**
	 * The order matters. Preferences are written first, then windows are closed synchronously on
	 * the UI thread, then the active call is hung up, component resources are released,
	 * notifications are stopped and the phone account is destroyed. Only after all of that is the
	 * started flag cleared, the appender notified and the latch released.
	 */
	private void shutdownCleanup() {
		LOGGER.info("Cleaning up...");

		mPreferenceStorage.writeAllPreferences();
		mProgressWindow.close();
		disposeContent();

		// getAndSet(null) takes the call out of the shared reference, so it is hung up at most
		// once even if another thread clears it at the same time.
		final Softphone.SoftphoneCall activeCall = mActiveCall.getAndSet(null);
		if (activeCall != null) {
			activeCall.hangup();
		}

		// A false result does not stop cleanup; it only logs a dump of the application state, and
		// the remaining steps still run.
		if (!releaseComponentResources()) {
			LOGGER.warn("Some application resources were not reclaimed:\n" + dumpApplicationState());
		}

		NotificationService.shutdown();

		if (mPhone != null) {
			PhoneAccount.getInstance().destroyAccount(mPhone);
			mPhone.clearListeners();
		}

		mIsStarted.set(false);

		LOGGER.info("Cleanup complete.");

		REPORTING_APPENDER.onUserLogout();
		mCleanupLatch.countDown();
	}

	private void disposeContent() {
		// syncExec blocks this thread until the UI thread has closed the windows, so the resources
		// released afterwards are no longer in use by open windows.
		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				if (mQueueWindowRef.get() != null) {
					// getAndSet(null) clears the reference as the window is closed.
					mQueueWindowRef.getAndSet(null).close();
				}

				if (mConversationShell2 != null) {
					mConversationShell2.close();
				}
				
				final SettingsWindow settingsWindow = mSettingsWindowRef
						.getAndSet(null);
				if (settingsWindow != null) {
					settingsWindow.dispose();
				}

				resetContent();
			}
		});
	}

	/**
	 * The country code of the logged-in contact's fixed number, else of its mobile number, else
	 * null.
	 */
	private String getOwnCountryCode() {
		final ContactDTO loggedInContact = mContactDirectory2.getLoggedInExtension().getContact();
		if (loggedInContact.getFixed() != null) {
			return loggedInContact.getFixed().getCountryCode();
		} else if (loggedInContact.getMobile() != null) {
			return loggedInContact.getMobile().getCountryCode();
		}
		return null;
	}

	/**
	 * Tab indexes map as 0 buddy list, 1 call log, 2 chat history and 3 voicemail. Any other index
	 * leaves the lists unfiltered, leaves the callable number as it was and sends no resize.
	 */
	private void filterOn(final String... terms) {
		NavigatableList contentComposite = null;
		
		if (mTabFolder.getSelectionIndex() == TAB_COLLEAUGES) {
			contentComposite = mBuddyListComposite;
		} else if (mTabFolder.getSelectionIndex() == TAB_CDR) {
			contentComposite = mCDRListComposite;
		} else if (mTabFolder.getSelectionIndex() == TAB_VOICEMAIL) {
			contentComposite = mVoicemailListComposite;
		} else if (mTabFolder.getSelectionIndex() == TAB_CHAT_OR_VOICEMAIL) {
			contentComposite = mChatHistoryListComposite;
		}
		
		if (contentComposite != null) {
			contentComposite.filter(terms);
			
			if (mSearchBar.getText() != null) {
				// The trimmed search text is parsed with the user's own country code, so a
				// local-format number can become callable.
				final PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(mSearchBar.getText().trim(), getOwnCountryCode());
				setCallableNumber(valtatixNumber.getNumber());
			}
			
			// The synthetic Resize event makes the shell lay out again after the list contents
			// have changed size.
			mShell.notifyListeners(SWT.Resize, null);
		}
	}

	/**
	 * Uses the same tab-index mapping as filterOn; an index outside 0 to 3 does nothing.
	 */
	private void navigateDown() {
		final int selectionIndex = mTabFolder.getSelectionIndex();
		if (selectionIndex == TAB_COLLEAUGES) {
			mBuddyListComposite.selectNext();
		} else if (selectionIndex == TAB_CDR) {
			mCDRListComposite.selectNext();
		} else if (selectionIndex == TAB_CHAT_OR_VOICEMAIL) {
			mChatHistoryListComposite.selectNext();
		} else if (selectionIndex == TAB_VOICEMAIL) {
			mVoicemailListComposite.selectNext();
		}
	}

	private void navigateUp() {
		final int selectionIndex = mTabFolder.getSelectionIndex();
		if (selectionIndex == TAB_COLLEAUGES) {
			mBuddyListComposite.selectPrevious();
		} else if (selectionIndex == TAB_CDR) {
			mCDRListComposite.selectPrevious();
		} else if (selectionIndex == TAB_CHAT_OR_VOICEMAIL) {
			mChatHistoryListComposite.selectPrevious();
		} else if (selectionIndex == TAB_VOICEMAIL) {
			mVoicemailListComposite.selectPrevious();
		}
	}

	/**
	 * mCallableNumber is non-null only while a prompt is on show. With a linked call, the prompt
	 * offers an announced transfer. Otherwise it offers a call only if the tracker can place calls
	 * and the configuration has SIP. In every other case, including an uncallable number, the
	 * number is cleared and the status text emptied.
	 */
	private void setCallableNumber(final String number) {
		final String sanitizedNumber = Utils.getSanitizedCallableNumber(number);

		if (!IdaUtility.isCallableNumber(sanitizedNumber)) {
			mCallableNumber.set(null);
			setStatusMessage(StatusMessageType.INFO, "", false);
		} else {
			mCallableNumber.set(sanitizedNumber);
			final Call call = mExtensionTracker.getLinkedCall();
			if (call != null) {
				setStatusMessage(StatusMessageType.INFO, I18nString.Enter_Announced_transfer_to.toString() + " " + DemoUtils.getDemoExtension(sanitizedNumber), false);
			} else if (mExtensionTracker.canPlaceCall() && mConfiguration.hasSIP()) {
				setStatusMessage(StatusMessageType.INFO, I18nString.Enter_Call_to.toString() + " " + DemoUtils.getDemoExtension(sanitizedNumber), false);
			} else {
				setStatusMessage(StatusMessageType.INFO, "", false);
				mCallableNumber.set(null);
			}
		}
	}

	private void reloadCDRs() {
		mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, List<LoggedCallDTO>>()
		{
			@Override
			public List<LoggedCallDTO> run(final ExtensionsResource resource) {
				final ContactDirectory2 cd2 = getComponent(ContactDirectory2.class);
				final ExtensionDTO loggedIn = cd2.getLoggedInExtension();

				// Passes the logged-in extension's key with three null arguments to fetch that
				// extension's logged calls.
				return resource.getLoggedCalls(loggedIn.getKey(),
						null, null, null);
			}

			@Override
			public void onResult(final List<LoggedCallDTO> result) {
				Collections.sort(result, new Comparator<LoggedCallDTO>()
				{
					@Override
					public int compare(final LoggedCallDTO o1, final LoggedCallDTO o2) {
						// The arguments are compared in reverse order, so the list is sorted
						// newest first: a call starting later is placed before one starting
						// earlier.
						return o2.getStartTime().compareTo(o1.getStartTime());
					}
				});

				UI.asyncExec(new UI.UIRunnable(mShell, mCDRListComposite) {
					@Override
					public void run() {
						// Profiles are shown in the call log unless the configuration has tight
						// BLF and the user has turned profile display off.
						mCDRListComposite.recreate(
								result,
								!mConfiguration.hasTightBlf() ||
								mPreferenceStorage.getShowProfiles());
						
						// The resize is posted as a separate task after recreate, so the layout
						// runs once the new rows exist.
						UI.asyncExec(new UI.UIRunnable(mCDRListComposite, mShell) {
							@Override
							public void run() {
								mShell.notifyListeners(SWT.Resize, null);
							}
						});
					}
				});
			}

			public void onError(final ApiClient.ApiClientException e) {
				LOGGER.warn("Failed to retrieve logged calls",
						e);
				setStatusMessage(StatusMessageType.ERROR, I18nString.An_error_occurred_when_fetching_call_list.toString(), true);
			}
		});
	}

	/** Fetches a voicemail and plays it back through the softphone. */
	private final class VoicemailRunnable implements Runnable
	{
		/**
		 * Each playback gets its own instance. mIsRunning is cleared by stopPlayback so that a
		 * stop arriving while the file is still downloading keeps the player from starting, and
		 * mIsDone is set once the fetch and any start have finished.
		 */
		private final Voicemail.VoiceMessage mVoiceMessage;
		private final Runnable mStoppedRunnable;
		private final AtomicReference<Softphone.SoftphonePlayer> mPlayer =
				new AtomicReference<>();
		private final AtomicBoolean mIsRunning = new AtomicBoolean(true);
		private final AtomicBoolean mIsDone = new AtomicBoolean(false);

		public VoicemailRunnable(
				final se.valtatix.tdp.Voicemail.VoiceMessage voiceMessage,
				final Runnable stoppedRunnable) {
			mVoiceMessage = voiceMessage;
			mStoppedRunnable = stoppedRunnable;
		}

		/**
		 * Can be called before any player exists; then only the cleared flag keeps playback from
		 * starting. The stopped callback always runs.
		 */
		public void stopPlayback()
		{
			mIsRunning.set(false);
			final Softphone.SoftphonePlayer player = mPlayer.get();
			if (player != null) {
				player.stopPlayback();
			}
			mStoppedRunnable.run();
		}

		public boolean isDone()
		{
			return mIsDone.get();
		}

		@Override
		public void run() {
			try {
				// Runs on a worker thread, since fetching the voicemail file may block. The
				// mailboxes are refreshed once the fetch has finished.
				final File voicemailSound = IdaUtility.fetchVoicemail(
						mVoicemail, mVoiceMessage);
				
				reloadVoicemails();

				final Softphone.SoftphonePlayerListener listener = new Softphone.SoftphonePlayerListener()
				{
					// Clears the player reference on every stop, but refreshes the mailboxes only
					// when playback reached the end of the file.
					public void onStop(final Softphone.SoftphonePlayer player,
							final boolean eof) {
						mPlayer.set(null);
						if (eof) {
							reloadVoicemails();
						}
					}
				};

				// Checked after the download, so a stop requested during the fetch prevents
				// playback.
				if (mIsRunning.get()) {
					mPlayer.set(mPhone.playFile(voicemailSound, listener,
							mPreferenceStorage.getReceiveLevel()));
					// Posted to the display thread because this code runs on a worker thread and
					// the status display is a widget.
					mShell.getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run() {
							setStatusMessage(StatusMessageType.INFO,
									I18nString.Playing_voicemail.toString() + "...", true);
						}
					});
				}

				mIsDone.set(true);
			} catch (final IOException e) {
				LOGGER.error("Player", e);
				clearStatusMessage();
				mStoppedRunnable.run();
			}
		}
	}

	/**
	 * Keeps at most one current VoicemailRunnable. A list update that arrives while one exists is
	 * deferred through mPendingVoicemailReload and applied when playback is stopped.
	 */
	private final VoicemailListComposite.VoicemailCallback mVoicemailCallback = new VoicemailListComposite.VoicemailCallback()
	{
		private final AtomicBoolean mPendingVoicemailReload = new AtomicBoolean(
				false);
		private final AtomicReference<VoicemailRunnable> mCurrentVoicemail = new AtomicReference<VoicemailRunnable>();

		@Override
		public void stopPlayback() {
			LOGGER.info("Stopping playback of voicemail");
			final VoicemailRunnable voicemailRunnable = mCurrentVoicemail
					.getAndSet(null);
			if (voicemailRunnable != null) {
				voicemailRunnable.stopPlayback();
				// The pending reload is consumed only when there was a runnable to stop; otherwise
				// the flag stays as it is.
				if (mPendingVoicemailReload.getAndSet(false)) {
					recreateVoicemailGUI();
				}
			}
		}

		@Override
		public void startPlayback(final Voicemail.VoiceMessage voiceMessage,
				final Runnable playbackStopped) {
			// Stops any previous playback first, which also runs that playback's stopped callback
			// before the new one is registered.
			stopPlayback();
			LOGGER.info("Starting playback of voicemail "
					+ voiceMessage.getUniqueId() + " (duration: "
					+ voiceMessage.getDurationInSeconds() + ")");
			setStatusMessage(StatusMessageType.INFO, I18nString.Fetching_voicemail.toString() + "...", false);
			final VoicemailRunnable voicemailRunnable = new VoicemailRunnable(
					voiceMessage, playbackStopped);
			mCurrentVoicemail.set(voicemailRunnable);
			runOnOtherThread(voicemailRunnable);
		}

		@Override
		public void updateVoicemails() {
			// The voicemail list is not rebuilt while a playback is current; the rebuild waits for
			// stopPlayback.
			final VoicemailRunnable voicemailRunnable = mCurrentVoicemail.get();
			if (voicemailRunnable != null) {
				mPendingVoicemailReload.set(true);
			} else {
				recreateVoicemailGUI();
			}
		}

		@Override
		public void deleteVoicemail(final Voicemail.VoiceMessage voiceMessage) {
			// Both steps run off the UI thread, and playback is stopped before the message is
			// removed.
			runOnOtherThread(new Runnable()
			{
				@Override
				public void run() {
					stopPlayback();
					mVoicemail.removeVoiceMessage(voiceMessage);
				}
			});
		}
	};

	private void reloadChatHistory() {
		runOnOtherThread(new Runnable()
		{
			@Override
			public void run() {
				mChatResources.reloadChatHistory();
			}
		});
	}

	private void reloadVoicemails() {
		mVoicemail.updateMailboxes();
	}

	/**
	 * The mailboxes are read and the waiting-message count is set on the calling thread; only the
	 * list rebuild is posted to the UI thread. Playback controls are enabled only when the
	 * configuration has both a softphone and softphone loading.
	 */
	private void recreateVoicemailGUI() {
		final Map<String, List<Voicemail.VoiceMessage>> voicemails = mVoicemail
				.getMailboxes();

		setMWI(voicemails);

		UI.asyncExec(new UI.UIRunnable(mVoicemailListComposite) {
			@Override
			public void run() {
				mVoicemailListComposite.recreate(voicemails,
						mConfiguration.hasSoftphone() && mConfiguration.hasLoadSoftphone(), mVoicemailCallback);
			}
		});
	}

	/**
	 * Stores the profiles, passes the first active one to the personal extension control and
	 * updates the menu. Queue members are refreshed only if any queues exist. An authentication
	 * failure shuts down with code 17; other client errors are only logged.
	 */
	private void refetchProfileInformation() {
		runOnOtherThread(new Runnable()
		{
			@Override
			public void run() {
				try {
					final List<Profile> profiles = mHomeTopClient.getHomeUser().getProfiles();

					mCurrentProfilesRef.set(profiles);

					for (final Profile profile : profiles) {
						if (profile.isActive()) {
							mPersonalExtensionControl.setProfile(
									profile);
							break;
						}
					}

					mAppMenu.updateProfiles(profiles);

					if (!mHomeTopClient.getQueues().isEmpty()) {
						mHomeTopClient.refreshQueueMembers();
					}
				} catch (final HomeClient.HomeClientAuthenticationException e) {
					LOGGER.warn("Authentication error when fetching profiles",
							e);

					shutdown(17);
				} catch (final HomeClient.HomeClientException e) {
					LOGGER.warn("An error occurred when fetching profiles", e);
				}
			}
		});
	}

	/**
	 * Counts unread messages across all mailboxes; for example, two mailboxes with 2 and 1 unread
	 * messages give 3.
	 */
	private void setMWI(final Map<String, List<Voicemail.VoiceMessage>> voicemails) {
		int unread = 0;
		for (final String key : voicemails.keySet()) {
			for (final Voicemail.VoiceMessage voiceMessage : voicemails.get(key)) {
				if (voiceMessage.getState().equals(
						VoiceMessageDTO.VoiceMessageState.unread)) {
					unread++;
				}
			}
		}
		mMessagesWaiting.setMessagesWaiting(unread);
	}

	/**
	 * Forwards contact actions to the desktop action binding. SMS opens a message window only when
	 * the adapter has a contact, otherwise it logs a warning, and calls always go through
	 * callFixed.
	 */
	private final ContactCompositeListener mContactCompositeListener = new ContactCompositeListener() {
		@Override
		public void onSMS(final ContactAdapter contactAdapter, final String value) {
			if(contactAdapter != null && contactAdapter.getContact() != null) {
				mDesktopActionBinding.openMessageWindow2(contactAdapter.getContact());
			} else {
				LOGGER.warn("Unable to send SMS");
			}
		}
		
		@Override
		public void onEmail(final String email) {
			mDesktopActionBinding.email(email);
		}

		@Override
		public void onCall(final String number) {
			mDesktopActionBinding.callFixed(number);
		}
	};

	/**
	 * Grouping needs both the group-BLF configuration and the user preference. Personal and shared
	 * contacts each need the external-contacts configuration as well as their own preference.
	 */
	private BuddyListComposite.BuddyGroupBinding mBuddyGroupBinding = new BuddyListComposite.BuddyGroupBinding()
	{
		@Override
		public boolean isGroupingEnabled() {
			return mConfiguration.hasGroupBlf() && mPreferenceStorage.getExtensionGrouping();
		}

		@Override
		public boolean isGroupOpen(final String groupname) {
			return mPreferenceStorage.isGroupOpen(groupname);
		}

		@Override
		public void setGroupOpen(final String groupname, final boolean open) {
			mPreferenceStorage.setGroupOpen(groupname, open);	
		}

		@Override
		public boolean showPersonalContacts() {
			return mConfiguration.hasExternalContacts() && mPreferenceStorage.getShowPersonalContacts();
		}

		@Override
		public boolean showSharedContacts() {
			return mConfiguration.hasExternalContacts() && mPreferenceStorage.getShowSharedContacts();
		}

		@Override
		public IdaPreferenceStorage.PbxNumbersDisplay getPbxNumbersDisplay() {
			return mPreferenceStorage.getPbxNumbersDisplay();
		}
	}; 

	/*
	 * Application class for the desktop client. Its two static blocks run in textual order at class
	 * load. The first sets sandbox mode and builds the two user-agent strings. The second sets the DNS
	 * TTL, the SWT display name and version, the catch-all exception handler and the INITIALIZING
	 * state. createContactAdapter links a conversation to a contact through the instance's contact
	 * directory, avatar cache and extension handler, so those fields must be set before any adapter
	 * method runs.
	 */

	/* Ida properties below */

	static {
		// Runs before the Git hash and beta checks below read build information.
		Utils.checkAndInitSandboxMode();
		PHONE_INSTANCE = new AtomicReference<>();
		String gitSha1 = Utils.getGitShortSha1();
		// Gives the product name, the full Git hash and " (beta)" only on beta builds.
		HOMECLIENT_USER_AGENT = "Valtatix Desktop " + Utils.getGitSha1() + (Utils.isBeta() ? " (beta)" : "");
		// The format yields "<product> <version> (<short hash>)", with " beta" added inside the
		// parentheses on beta builds.
		SOFTPHONE_USER_AGENT = String.format("%s %s (%s%s)", "Valtatix Desktop", Utils.getTypedAppVersion(), gitSha1, Utils.isBeta() ? " beta" : "");
	}

	static {

		// Set at class load, so it is in place before this class does anything else.
		Utils.setDnsTtl(DNS_TTL);
		Display.setAppName("Desktop");
		Display.setAppVersion(Utils.getVersion());

		// Install the catch-all, root, last-resort exception handler here.
		Thread.setDefaultUncaughtExceptionHandler(DEFAULT_UNCAUGHT_EXCEPTION_HANDLER);

		// The field is volatile, so other threads see state changes without locking.
		sApplicationState = ApplicationState.INITIALIZING;

		VM_INSTANCE_COUNT = 0;
	}


	/**
	 * The adapter keeps only the extension and the fallback SMS number. It caches no contact, so
	 * every getter queries the directory again.
	 */
	private ConversationContactAdapter createContactAdapter(final Extension extension, final String defaultSmsNumber) {
		return new ConversationContactAdapter() {

			private final Extension _mExtension = extension;
			private final String _mDefaultSmsNumber = defaultSmsNumber;

			@Override
			public Extension getExtension() {
				return _mExtension;
			}

			@Override
			public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
				// Only an all-digit id is turned into a ContactEntityKey. A null contact, a null
				// id or a non-numeric id gets the unknown-contact image.
				if (getContact() != null && getContact().getId() != null && getContact().getId().matches("[0-9]+")) {
					return mAvatarCache.retrieveAvatar(
							new ContactEntityKey(Integer.parseInt(getContact().getId())), avatarCallback, getContact().hasAvatar());
				} else {
					return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
				}
			}

			@Override
			public Contact getContact() {
				Contact contact = null;
				try {
					// An extension's A-number takes priority; without an extension, the SMS number
					// is used for the lookup.
					if (_mExtension != null) {
						contact = mContactDirectory.lookupBestMatch(_mExtension.getAnumber());
					} else {
						contact = mContactDirectory.lookupBestMatch(getSmsNumber());
					}
				} catch (InterruptedException e) {
					// On interruption the lookup gives up, and the method returns null.
					LOGGER.warn("Interrupted while looking up contact", e);
				}
				return contact;
			}

			@Override
			public String getDisplayName() {
				// Falls back in order: contact display name, extension display name, SMS number,
				// then "<?>".
				Contact contact = getContact();
				if (contact != null) {
					return ContactDirectory.createDisplayName(contact);
				} else if (_mExtension != null) {
					return ExtensionHandler.createDisplayName(_mExtension);
				} else {
					String smsnumber = getSmsNumber();
					if (smsnumber != null) {
						return smsnumber;
					}
				}
				return "<?>";
			}

			@Override
			public String getSmsNumber() {
				// The mobile column comes first, then the extension's mobile, then the default
				// number given at creation.
				String mobile = getValueForColumn(Contact.CommonFields.MOBILE, null);
				if (mobile != null) {
					return mobile;
				} else if (_mExtension != null && _mExtension.getMobile() != null) {
					return _mExtension.getMobile();
				}
				return _mDefaultSmsNumber;
			}

			@Override
			public ExtensionHandler.ExtensionObservable getExtensionObservable() {
				// Returns an observable only while the handler is monitoring this A-number;
				// otherwise it returns null.
				if (_mExtension != null && mExtensionHandler.isMonitoring(_mExtension.getAnumber())) {
					return mExtensionHandler.getObservable(_mExtension.getAnumber());
				}
				return null;
			}

			@Override
			public String toString() {
				// Triggers several live directory lookups, so calling it is not free.
				return "extension: " + _mExtension + ", contact: " + getContact() + ", number: " + getSmsNumber() + ", displayname: " + getDisplayName();
			}

		};

	}


	/* ***** CALLBACK INTERFACES BELOW **** */

	/**
	 * Application state listener.
	 *
	 * onApplicationReady is invoked from onSyncStop after a requested softphone reset has
	 * finished.
	 *
	 * Callback passed on to createHomeTopClient to report readiness and shutdown.
	 */
	public interface ApplicationStateCallback {

		/**
		 * Invoked when {@link Ida} is ready.
		 *
		 * @param instance
		 *            Ida instance
		 */
		void onApplicationReady(Ida instance);

		/**
		 * Invoked when {@link Ida} shuts down.
		 */
		void onApplicationShutdown();
	}

	/**
	 * Event bus interface for contact events.
	 */
	public interface ControlEvents {

		/**
		 * Invalidates a contact.
		 *
		 * @param invalidate
		 *            the contact to invalidate
		 */
		@EventBus.Callback
		void invalidateContact(Contact invalidate);
	}

}
