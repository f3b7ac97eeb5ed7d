/*
 * Main desktop window class that ties the softphone, the home API client and the SWT views
 * together. A call-control binding acts on the single call held in mActiveCall, falling back to
 * the extension tracker when no softphone call exists. A menu controller writes each view option
 * to mPreferenceStorage and then rebuilds the affected views, or ends the run through shutdown
 * with an exit code. The phone-initialization runnable creates or reuses one Softphone per JVM,
 * registers it when SIP credentials allow, and always releases one count of mStartupLatch.
 */
package se.valtatix.ida;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.ida.control.DialpadInputControl;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.control.VoicemailListComposite;
import se.valtatix.ida.shell.LDAPSyncWindow;
import se.valtatix.ida.shell.QueueWindow;
import se.valtatix.ida.shell.SettingsWindow;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.phone.Softphone;
import se.valtatix.pjsua.pjsua;
import se.valtatix.tdp.AboutWindow;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.cdr.CDRListComposite;
import se.valtatix.tdp.debug.LogUploader;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.extension.SortOrder;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.UpdateControl;
import se.valtatix.tdp.messaging.ChatHistoryListComposite;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ColorPicker;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.utils.MemTrace;
import se.valtatix.topclient.facade.ExtensionTracker;

public final class Ida extends Application implements WinLogin.WinLoginListener {
	/**
	 * User agent string handed to Softphone.setup when a new softphone is created.
	 */
	private static final String SOFTPHONE_USER_AGENT;
	/**
	 * Shared by every Ida instance in the JVM: the init runnable reuses a softphone stored here
	 * instead of setting up another one, and stores a softphone only after its setup succeeds.
	 */
	private static final AtomicReference<Softphone> PHONE_INSTANCE;

	/**
	 * Severity passed to setStatusMessage; the transfer toggle picks INFO or ERROR from the
	 * server's boolean reply.
	 */
	public static enum StatusMessageType {
		SUCCESS,
		ERROR,
		INFO
	}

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

	private static Logger LOGGER;

	private ScheduledExecutorService mExecutorService;

	private ContactDirectory mContactDirectory;
	private ContactAvatarCache mAvatarCache;
	private ColorPicker mColorPicker;
	private ConversationContactAdapter mPersonalContactAdapter;
	private final IdaPreferenceStorage mPreferenceStorage;
	private DesktopConfiguration mConfiguration;
	private final Image mVendorLogo;
	private final AtomicBoolean mShiftIsBeingPressed = new AtomicBoolean(false);

	private BotInstrumenter mBotInstrumenter;

	private LogUploader mLogUploader;

	private final Display mDisplay;
	private Shell mShell;
	private HeadsetController mHeadsetController;
	private ExtensionHandler mExtensionHandler;
	private QueueHandler mQueueHandler;
	private MessagesWaiting mMessagesWaiting;
	
	private DesktopTabFolder mTabFolder;
	private PersonalExtensionControl mPersonalExtensionControl;
	private UpdateControl mUpdateControl;
	private BuddyListComposite mBuddyListComposite;
	private CDRListComposite mCDRListComposite;
	private ChatHistoryListComposite mChatHistoryListComposite;
	private VoicemailListComposite mVoicemailListComposite;
	private DesktopTabFolder.DesktopVoicemailTabItem mVoicemailTab;
	private DesktopTabFolder.DesktopTabItem mChatHistoryTab;
	private DesktopTabFolder.DesktopTabItem mCallhistoryTab;
	private Text mSearchBar;
	private Label mStatusBar;
	private DesktopTabFolder.DesktopDialpadControl mDialpadControl;
	private DialpadInputControl mDialpadInputControl;
	private Image mSplashLogo;

	/**
	 * Latches that gate startup, cleanup and buddy-list population; mStartupLatch waits for two
	 * count-downs, and the phone runnable below supplies one of them.
	 */
	private final AtomicBoolean mResetSoftphoneOnSyncStop = new AtomicBoolean(false);
	private final AtomicInteger mUnreadMessageCount = new AtomicInteger(0);
	private final AtomicInteger mExitMask = new AtomicInteger(0);
	private final CountDownLatch mRunningLatch = new CountDownLatch(1);
	private final CountDownLatch mStartupLatch = new CountDownLatch(2);
	private final CountDownLatch mCleanupLatch = new CountDownLatch(1);
	private final CountDownLatch mPopulateBuddyListLatch = new CountDownLatch(1);
	private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
	private Softphone mPhone;
	private final AtomicReference<String> mCallableNumber = new AtomicReference<>();
	private AtomicReference<Softphone.SoftphoneCall> mActiveCall = new AtomicReference<>();
	private AtomicBoolean mPendingOutgoingCall = new AtomicBoolean(false);
	private ProgressWindow mProgressWindow;
	private long mProgressWindowOpenTime;
	private ExtensionTracker mExtensionTracker;
	private ConversationShell2 mConversationShell2;
	private InfoTooltip mInfoTooltip;
	private AtomicReference<QueueWindow> mQueueWindowRef = new AtomicReference<>();
	private AtomicReference<SettingsWindow> mSettingsWindowRef = new AtomicReference<>();
	private AtomicReference<AboutWindow> mAboutWindowRef = new AtomicReference<>();
	private AtomicReference<LDAPSyncWindow> mLDAPSyncWindowRef = new AtomicReference<>();
	private AtomicReference<List<Profile>> mCurrentProfilesRef = new AtomicReference<List<Profile>>();
	private final AtomicBoolean mShuttingDown = new AtomicBoolean(false);
	private final AtomicBoolean mGlobalShortcutsEnabled = new AtomicBoolean(false);
	private final boolean mFirstStart;
	private final CopyOnWriteArrayList<String> mExecTimesList = new CopyOnWriteArrayList<>();
	private static volatile int VM_INSTANCE_COUNT = 0;
	/**
	 * Takes the static counter's value when the instance is created and then increments it, so the
	 * first instance in the JVM gets 0 and the next gets 1.
	 */
	private final int mVMInstanceNumber = VM_INSTANCE_COUNT++;
	private ApplicationHomeTopClient mHomeTopClient;
	private final AtomicLong mUptimeAtBoot = new AtomicLong(0);

	private final CallQualityCollector mCallQualityCollector;
	private RingtoneService mRingtoneService;
	private volatile boolean mHasLoggedIn = false;
	private ApiClient mApiClient;
	private ChatResources mChatResources;
	/**
	 * Number of register attempts, fixed at 5.
	 */
	private static final int nbrRegisterAttempts = 5;
	private ClientDTO mClient;
	private ContactDirectory2 mContactDirectory2;
	private PresenceNotificationHandler mPresenceNotificationHandler;
	private Voicemail mVoicemail;
	private MemTrace mMemTrace;
	private Conferences mConferences;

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
			shutdown(0);
		}

		@Override
		public void onLogout() {
			// Auto-login and the stored password are cleared and flushed before shutdown so the
			// next start asks for a login again.
			mPreferenceStorage.setAutoLogin(false);
			mPreferenceStorage.setPassword("");
			mPreferenceStorage.flush();
			shutdown(1);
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
}
