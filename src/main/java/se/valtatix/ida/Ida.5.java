/*
 * Wires a desktop telephony client together: a client connected to Top drives startup through its
 * sync callbacks, a softphone account accepts or rejects incoming SIP calls, and audio devices,
 * ringtones and headset alerts are set from saved preferences. Control starts in the callbacks of
 * createHomeTopClient. onSyncStart clears the started flag and records uptime, and the first
 * onSyncStop runs setupOnce and hands phone initialization to the executor. Later syncs can
 * rebuild the softphone through resetSoftphone. Call and lifecycle state is held in atomics
 * because callbacks arrive on the UI thread, executor threads and client threads.
 */
package se.valtatix.ida;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.AppLaunchControl;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.phone.AudioDevice;
import se.valtatix.phone.Softphone;
import se.valtatix.pjsua.pjsua;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.TopLogger;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.ClientUncaughtExceptionHandler;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.usb.AlertInfo;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ExtensionListener;
import se.valtatix.topclient.ExtensionListenerAdapter;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public final class Ida extends Application implements WinLogin.WinLoginListener {

    /**
     * User agent string set on the home client in createHomeTopClient, overriding the one the
     * client would send otherwise.
     */
    private static final String HOMECLIENT_USER_AGENT;
    /**
     * Shared by every method and anonymous listener below, including those that run on executor
     * and callback threads.
     */
    private static Logger LOGGER;

    /**
     * Severity passed to setStatusMessage: INFO is used for progress texts such as softphone
     * registration, ERROR for the reconnecting notice.
     */
    public enum StatusMessageType {
        SUCCESS,
        ERROR,
        INFO
    }

    /**
     * onApplicationReady is invoked from onSyncStop after a requested softphone reset has
     * finished.
     */
    public interface ApplicationStateCallback {
        void onApplicationReady(Ida ida);

        void onApplicationShutdown();
    }

    /**
     * Source of every user choice read here: ringtone, mute, audio devices and levels, app launch
     * command, extension sort order and profile display.
     */
    private final IdaPreferenceStorage mPreferenceStorage;

    /**
     * Runs runOnOtherThread work and moves answer-control updates off the SIP callback thread.
     */
    private ScheduledExecutorService mExecutorService;
    private ContactAvatarCache mAvatarCache;
    private DesktopConfiguration mConfiguration;
    private Shell mShell;
    private HeadsetController mHeadsetController;
    private ExtensionHandler mExtensionHandler;
    private QueueHandler mQueueHandler;
    private PersonalExtensionControl mPersonalExtensionControl;
    private BuddyListComposite mBuddyListComposite;
    /**
     * When set, the next onSyncStop resets the softphone and notifies the state callback;
     * getAndSet(false) there makes each request cause exactly one reset.
     */
    private final AtomicBoolean mResetSoftphoneOnSyncStop = new AtomicBoolean(false);
    /**
     * Holds a count of one while the application runs; isRunning reads the count, so counting it
     * down elsewhere marks the application as exiting.
     */
    private final CountDownLatch mRunningLatch = new CountDownLatch(1);
    /**
     * False from onSyncStart until onSyncStop finds the user's extension, so a "refused"
     * connection error before that shuts down, while one after it only shows the reconnecting
     * notice.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private Softphone mPhone;
    /**
     * The single softphone call being tracked; incoming calls replace it atomically and account
     * setup clears it.
     */
    private AtomicReference<Softphone.SoftphoneCall> mActiveCall = new AtomicReference<>();
    /**
     * While true, every incoming softphone call is rejected as busy instead of being stored.
     */
    private AtomicBoolean mPendingOutgoingCall = new AtomicBoolean(false);
    private ExtensionTracker mExtensionTracker;
    private ApplicationHomeTopClient mHomeTopClient;
    /**
     * JVM uptime in milliseconds, captured at the start of each sync.
     */
    private final AtomicLong mUptimeAtBoot = new AtomicLong(0L);
    private RingtoneService mRingtoneService;
    private DesktopApplicationMenu mAppMenu;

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
                        call.hangup(486);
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

    /**
     * Emptied on every completed sync; the copy-on-write list lets other threads iterate over it
     * while it is being cleared.
     */
    private final CopyOnWriteArrayList<String> mExecTimesList = new CopyOnWriteArrayList<>();
    /**
     * Given to the client's uncaught-exception handler by addCrashHandler; it logs a warning and
     * logs the user out through the application controller.
     */
    private final Runnable mCrashRunnable = new Runnable() {
        @Override
        public void run() {
            LOGGER.warn("Logging out because of error");
            mApplicationController.onLogout();
        }
    };
}
