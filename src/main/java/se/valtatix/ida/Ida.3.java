/*
 * Runs the desktop client's one-time setup after login and routes event-bus requests to the phone,
 * queue and profile services. setupOnce wires extension-state listeners to the personal, dialpad
 * and tab controls, registers headset and updater components and subscribes contact-invalidation
 * handling. It then waits for the buddy list to fill, swaps the progress window for the main
 * window and calls setupEvents before loading chat history and voicemails. Widget work is handed
 * to UI.syncExec or UI.asyncExec, since SWT widgets may only be touched on the display thread. The
 * startup latches, exit mask and preference storage are shared between these steps.
 */
package se.valtatix.ida;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.slf4j.Logger;

import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.tpn.DebugNotice;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.ida.control.DialpadInputControl;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.CallControlEvents;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ProfileActivationEvents;
import se.valtatix.tdp.ProfileActivationWindow;
import se.valtatix.tdp.ProfileControlEvents;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.tdp.QueueControlEvents;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.ReportingAppender;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.usb.HeadsetManager;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public final class Ida extends Application implements WinLogin.WinLoginListener {

    private static ReportingAppender REPORTING_APPENDER;
    private static Logger LOGGER;

    public interface ControlEvents {
        @EventBus.Callback
        void invalidateContact(Contact contact);
    }

    public enum StatusMessageType { SUCCESS, ERROR, INFO };

    private ContactDirectory mContactDirectory;
    private ContactAvatarCache mAvatarCache;

    private final IdaPreferenceStorage mPreferenceStorage;
    /**
     * Consumed with getAndSet in setupOnce, so a held Shift triggers the settings reset at most
     * once per set.
     */
    private final AtomicBoolean mShiftIsBeingPressed = new AtomicBoolean(false);
    private Shell mShell;

    private HeadsetController mHeadsetController;
    private DesktopTabFolder mTabFolder;
    private PersonalExtensionControl mPersonalExtensionControl;

    private BuddyListComposite mBuddyListComposite;
    private Text mSearchBar;

    private DesktopTabFolder.DesktopDialpadControl mDialpadControl;
    private DialpadInputControl mDialpadInputControl;

    /**
     * Cleared to 0 at the start of setupOnce so that no earlier shutdown state carries into the
     * new session.
     */
    private final AtomicInteger mExitMask = new AtomicInteger(0);

    /**
     * Starts at 2, and setupOnce supplies only one countDown after the main window is open and
     * events are subscribed. Waiters are therefore released only when a second countDown also
     * happens.
     */
    private final CountDownLatch mStartupLatch = new CountDownLatch(2);
    /**
     * setupOnce waits on this latch for up to 240 seconds before loading call records and opening
     * the main window.
     */
    private final CountDownLatch mPopulateBuddyListLatch = new CountDownLatch(1);

    private ProgressWindow mProgressWindow;

    private ExtensionTracker mExtensionTracker;


    /**
     * Each row is written as one line of the boot-time report that setupOnce logs when startup is
     * slow.
     */
    private final CopyOnWriteArrayList<String> mExecTimesList= new CopyOnWriteArrayList<String>();

    private ApplicationHomeTopClient mHomeTopClient;

    /**
     * Holds a JVM uptime reading in milliseconds; setupOnce subtracts it from the current uptime
     * to get the boot time after login.
     */
    private final AtomicLong mUptimeAtBoot = new AtomicLong(0);

    private ContactDirectory2 mContactDirectory2;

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
                            shutdown(0);
                        }

                        @Override
                        public void onCancel() {
                            shutdown(0);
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

    private DesktopApplicationMenu mAppMenu;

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

}
