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
package se.valtatix.ida;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.eventbus.DaemonThreadFactory;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.phone.MouseSampler;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ContactDirectoryImpl;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.GlobalShortcuts;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.SystemHelper;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.LogUploader;
import se.valtatix.tdp.debug.ReportingAppender;
import se.valtatix.tdp.debug.UIWatchdog;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.ldap.LDAPSyncLogItem;
import se.valtatix.tdp.ldap.LDAPSynchronizer;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ColorPicker;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.usb.DeviceCallback;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.utils.MemTrace;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;

public final class Ida extends Application implements WinLogin.WinLoginListener {
	private static ReportingAppender REPORTING_APPENDER;
	private static Logger LOGGER;
	/**
	 * Static and volatile so any thread sees the latest value; the suspend detector in exec sets
	 * it back to INITIALIZING.
	 */
	private static volatile ApplicationState sApplicationState;

	private enum ApplicationState {
		INITIALIZING, READY, SHUTTING_DOWN
	}

	private ScheduledExecutorService mExecutorService;

	private ContactDirectory mContactDirectory;
	private ContactAvatarCache mAvatarCache;
	private ColorPicker mColorPicker;
	private ConversationContactAdapter mPersonalContactAdapter;

	private final IdaPreferenceStorage mPreferenceStorage;
	private DesktopConfiguration mConfiguration;

	private LogUploader mLogUploader;

	private final Display mDisplay;
	private Shell mShell;
	private HeadsetController mHeadsetController;
	private ExtensionHandler mExtensionHandler;
	private QueueHandler mQueueHandler;
	private MessagesWaiting mMessagesWaiting;
	private DesktopTabFolder mTabFolder;
	private PersonalExtensionControl mPersonalExtensionControl;
	private BuddyListComposite mBuddyListComposite;
	private DesktopTabFolder.DesktopTabItem mCallhistoryTab;
	/**
	 * Set to true when a system suspend is detected, just before the Top connection is dropped.
	 */
	private final AtomicBoolean mResetSoftphoneOnSyncStop = new AtomicBoolean(false);
	/**
	 * Holds the last mask passed to shutdown; exec reads it after mRunningLatch opens and returns
	 * it.
	 */
	private final AtomicInteger mExitMask = new AtomicInteger(0);

	/**
	 * Needs two countDown calls before the startup watchdog in exec stops waiting; if both have
	 * not arrived within 240000 ms the user is offered a forced exit.
	 */
	private final CountDownLatch mStartupLatch = new CountDownLatch(2);
	/**
	 * Null when there is no softphone call; the headset callbacks and mark-to-dial read it to
	 * decide whether to answer, hang up, mute or refuse a new call.
	 */
	private AtomicReference<Softphone.SoftphoneCall> mActiveCall = new AtomicReference<>();
	private ProgressWindow mProgressWindow;

	private final AtomicBoolean mShuttingDown = new AtomicBoolean(false);
	private ExtensionTracker mExtensionTracker;
	private final AtomicBoolean mGlobalShortcutsEnabled = new AtomicBoolean(false);

	private ApplicationHomeTopClient mHomeTopClient;
	/**
	 * JVM uptime in milliseconds, captured once at the start of exec.
	 */
	private final AtomicLong mUptimeAtBoot = new AtomicLong(0L);
	/**
	 * Must be true before exec is called, or exec throws IllegalStateException.
	 */
	private volatile boolean mHasLoggedIn = false;
	private ApiClient mApiClient;
	private ChatResources mChatResources;
	private ClientDTO mClient;
	private ContactDirectory2 mContactDirectory2;
	private PresenceNotificationHandler mPresenceNotificationHandler;
	private Voicemail mVoicemail;
	private MemTrace mMemTrace;
	private Conferences mConferences;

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
				.newScheduledThreadPool(6, new DaemonThreadFactory("ida"))));

		// Offers a forced exit if start-up has not completed within four minutes
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// await returns false only when the 240000 ms timeout passes before both
					// startup counts arrive; an interrupt ends the task without any prompt.
					if (!mStartupLatch.await(240000L,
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
							ContactDTO loggedInContact = mContactDirectory2
									.getLoggedInExtension().getContact();
							// The country code comes from the fixed number if present, otherwise
							// from the mobile number, otherwise it stays null when the selected
							// text is turned into a number.
							String countryCode = null;
							if (loggedInContact.getFixed() != null) {
								countryCode = loggedInContact.getFixed()
										.getCountryCode();
							} else if (loggedInContact.getMobile() != null) {
								countryCode = loggedInContact.getMobile()
										.getCountryCode();
							}
							PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(
									text, countryCode);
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

	private final CountDownLatch mRunningLatch = new CountDownLatch(1);

	void shutdown(int exitMask) {
		// This mask ends the process at once with the same status, without releasing the latch or
		// any components.
		if (exitMask == 131415) {
			System.exit(131415);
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
		} else if (exitMask == 0 || exitMask == 1) {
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

}
