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
package se.valtatix.ida;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.slf4j.Logger;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.AttendedTransferControl;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.shell.DetailWindow;
import se.valtatix.ida.shell.LDAPSyncWindow;
import se.valtatix.ida.shell.QueueWindow;
import se.valtatix.ida.shell.SettingsWindow;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.phone.Softphone;
import se.valtatix.phone.Softphone.MediaStatistics;
import se.valtatix.phone.Softphone.SoftphoneCall;
import se.valtatix.phone.Softphone.SoftphoneCallAdapter;
import se.valtatix.phone.Softphone.SoftphoneCallDirection;
import se.valtatix.phone.Softphone.SoftphoneCallListener;
import se.valtatix.tdp.AboutWindow;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactAvatarCache.AvatarCallback;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.ScheduledSimpleMessage;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.ExtensionTracker;

public final class Ida extends Application implements WinLogin.WinLoginListener {

    /**
     * Lifecycle gate for softphone dialing: call() only starts a softphone call while the state is
     * READY and otherwise shows an information box.
     */
    private enum ApplicationState {
        INITIALIZING, READY, SHUTTING_DOWN
    }

    /**
     * Chooses the status bar colour in setStatusMessage: ERROR and SUCCESS use ResourceHolder
     * colours, and INFO falls through to the display's system black.
     */
    public enum StatusMessageType {
        SUCCESS, ERROR, INFO
    }

    private static Logger LOGGER;
    /**
     * Static and volatile, so the executor thread and the UI thread both see the latest state when
     * call() compares it with READY.
     */
    private static volatile ApplicationState sApplicationState;

    private ScheduledExecutorService mExecutorService;
    private ContactDirectory mContactDirectory;
    private ContactAvatarCache mAvatarCache;
    private final IdaPreferenceStorage mPreferenceStorage;
    private DesktopConfiguration mConfiguration;
    private final Image mVendorLogo;
    private final Display mDisplay;
    private Shell mShell;
    private HeadsetController mHeadsetController;
    private ExtensionHandler mExtensionHandler;
    private QueueHandler mQueueHandler;
    private PersonalExtensionControl mPersonalExtensionControl;
    private Label mStatusBar;
    private Softphone mPhone;
    /**
     * Number used as the destination by call, transferAttended and transferBlind; it is only read
     * in these paths, never cleared, and each path treats null as "nothing to dial".
     */
    private final AtomicReference<String> mCallableNumber = new AtomicReference<>();

    private ExtensionTracker mExtensionTracker;
    /**
     * One cached window per kind. A null or disposed entry means a fresh window is built, and the
     * queue window's dispose listener resets its entry to null.
     */
    private AtomicReference<QueueWindow> mQueueWindowRef = new AtomicReference<>();
    private AtomicReference<SettingsWindow> mSettingsWindowRef = new AtomicReference<>();
    private AtomicReference<AboutWindow> mAboutWindowRef = new AtomicReference<>();
    private AtomicReference<LDAPSyncWindow> mLDAPSyncWindowRef = new AtomicReference<>();

    /**
     * True from ringing or connection of a softphone call until its hangup, as set by the listener
     * from createCallListener.
     */
    private final AtomicBoolean mGlobalShortcutsEnabled = new AtomicBoolean(false);

    private ApplicationHomeTopClient mHomeTopClient;
    /**
     * Collects media statistics per call through onCallStatistics; at hangup they are purged into
     * JSON and uploaded.
     */
    private final CallQualityCollector mCallQualityCollector;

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
     * Empties the active-call slot first so call() can start another softphone call, then resets
     * the extension control. Busy and invite-error notices are shown only for outgoing calls.
     */
    private void clearActiveCall(SoftphoneCall call) {
        mActiveCall.set(null);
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

    /**
     * Written by the executor thread after a successful dial and cleared by the hangup listener,
     * which is why it is an atomic reference.
     */
    private AtomicReference<SoftphoneCall> mActiveCall = new AtomicReference<>();
    /**
     * Set only by compareAndSet in call() and reset in the executor task's finally block, so at
     * most one dial is in flight at a time.
     */
    private AtomicBoolean mPendingOutgoingCall = new AtomicBoolean(false);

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
                mShell.setMinimumSize(mShell.computeSize(240, 300));
                // Stored position defaults to the primary monitor's origin and stored size
                // defaults to 240x500. Snapping and on-screen correction run before open so the
                // first frame is already placed.
                int posx = mPreferenceStorage.getPosX(mShell.getDisplay().getPrimaryMonitor().getBounds().x);
                int posy = mPreferenceStorage.getPosY(mShell.getDisplay().getPrimaryMonitor().getBounds().y);
                LOGGER.info("Setting main window position and size to (" + "(" + posx + "," + posy + "), (" + mPreferenceStorage.getWidth(240) + "x" + mPreferenceStorage.getHeight(500) + "))");
                mShell.setBounds(posx, posy, mPreferenceStorage.getWidth(240), mPreferenceStorage.getHeight(500));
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

}
