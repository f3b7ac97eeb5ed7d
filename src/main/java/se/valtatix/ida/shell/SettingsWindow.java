/*
 * Builds and runs a tabbed SWT settings dialog, backed by IdaPreferenceStorage, for calling
 * method, notifications, shortcuts, audio devices and levels, ringtones, queue statistics,
 * directory sync and an app launcher. open() builds every tab and then loadFromPreferences fills
 * the controls, so open() must run before any other call that touches widgets. Control listeners
 * enable Apply and add a PreferenceType to mSavePreference; Apply or OK runs savePreferences,
 * which writes only the pending sections, flushes storage and runs the change callback. Level and
 * device changes go to the Softphone at once as a preview, and Cancel restores them from stored
 * values. While the sound tab is selected, a single scheduled thread polls call signal levels for
 * its meters.
 */
package se.valtatix.ida.shell;

import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.DesktopConfiguration;
import se.valtatix.ida.IdaPreferenceStorage;
import se.valtatix.ida.IdaUtility;
import se.valtatix.ida.PhoneHelper;
import se.valtatix.ida.RingtoneService;
import se.valtatix.ida.control.AppLaunchControl;
import se.valtatix.phone.AudioDevice;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.GlobalShortcuts;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.gui.settings.NetworkSettingsTab;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.usb.AlertInfo;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.usb.HeadsetManager;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public class SettingsWindow implements Application.ApplicationComponent {
    /**
     * Dialled through ActionBinding.callFixed by the sound tab's echo test button.
     */
    public static final String ECHO_PHONE_NUMBER = "0046000000000";

    private static final Logger LOG = Logger.getLogger(SettingsWindow.class);
    private final Shell mShell;

    /**
     * Sections of pending changes kept in mSavePreference; savePreferences writes one block per
     * section. SOUNDDEVICE_CHANGED is added only when the user picks a device, and it makes the
     * save show headset alerts for the new devices; SOUNDDEVICE on its own, as set when the tab
     * opens, saves without alerts.
     */
    private enum PreferenceType {
        PHONE,
        GENERAL,
        SOUNDDEVICE,
        SOUNDDEVICE_CHANGED,
        SOUNDLEVEL,
        QUEUESTATISTICS,
        ADSYNCHRONIZATION,
        APPLAUNCH
    };

    /**
     * Poll period of the level meters: at 100 ms the bars update ten times a second while the
     * sound tab is selected.
     */
    private static final long VOLUME_SAMPLE_INTERVAL_MS = 100;
    /**
     * One background thread runs the meter polling; releaseApplicationResources shuts it down with
     * shutdownNow.
     */
    private final ScheduledExecutorService mScheduledExecutorService = new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor());
    /**
     * Links the 0..1024 sliders and bars to phone levels. calculateLevel maps a slider as 4 *
     * selection / maximum, and the meters multiply raw call signal levels by 4. Example: slider
     * 256 of 1024 gives level 1.0, and the tab shows a stored level of 1.0 at 256 * 1.0 = 256.
     */
    private static final int SOUND_LEVEL_MULTIPLIER = 4;
    /**
     * Holds the running meter task so the tab listener can cancel it from the UI thread;
     * getAndSet(null) means each task is taken and cancelled at most once.
     */
    private final AtomicReference<ScheduledFuture<?>> mFutureReference = new AtomicReference<>();

    private final DesktopConfiguration mConfiguration;
    private final ExtensionTracker mExtensionTracker;
    private final ActionBinding mActionBinding;
    private final RingtoneService mRingtoneService;

    private Label mStatusBar;

    private Button mOkButton;
    private Button mApplyButton;
    private Scale mMicrophoneScale;
    private Scale mSpeakerScale;
    private Scale mPlayerScale;
    private ProgressBar mProgressBarMic;
    private ProgressBar mProgressBarSpeaker;
    private Button mRefreshDevicesButton;
    private Button mCallEchoButton;

    private TabFolder mTabFolder;
    private TabItem mGeneralItem;
    private TabItem mSoundItem;
    private TabItem mQueueItem;
    private TabItem mADSyncItem;
    private TabItem mAppLaunchItem;


    /**
     * Pending sections: listeners add to it and savePreferences removes each section after writing
     * it. The Cancel button reads SOUNDDEVICE from it to decide whether stored devices must be
     * reapplied.
     */
    private final HashSet<PreferenceType> mSavePreference = new HashSet<PreferenceType>();
    private final HomeUser mHomeUser;
    private final IdaPreferenceStorage mPreferenceStorage;
    private final Softphone mPhone;
    private Combo mPrimaryInputCombo;
    private Combo mPrimaryOutputCombo;
    private Combo mSecondaryOutputCombo;
    private Combo mRingtoneCombo;
    private Button mRingtoneStartStopButton;
    /**
     * True while a ringtone sample plays. It picks the play or stop image and tells a ringtone
     * change to stop the sample first.
     */
    private Boolean mRingtoneSamplePlaying = false;
    private Button mMuteRingtone;
    private Button mFixedPhoneOutgoing;
    private Button mFixedPhoneAutoAnswer;
    private Button mMexPhoneOutgoing;
    private Button mNotification;
    private Button mMarkToDial;
    private Button mPhoneControl;

    private Button mSoftphoneOutgoing;
    private Button mSoftphoneIncoming;
    private Button mQueueServiceWarningCheck;
    private Spinner mQueueServiceInterval;
    private Spinner mQueueServiceWarningLevel;
    private Spinner mQueueIntervalMinute;
    private Spinner mQueueIntervalHour;
    /**
     * Runs after every save, once storage has been flushed.
     */
    private Runnable mOnChangeRunnable;
    private Button mBlfOnTop;
    private Button mUseHeadsetControls;
    private Button mQueueOnTop;
    private Button mUseInterval;
    private Button mSendLogs;
    private Button mBetaUser;
    private Combo mMarkToDialDropdown;
    private Combo mPhoneControlDropdown;
    private Text mADSyncServerIpText, mADSyncServerPortText, mADSyncAdminNodeText, mADSyncAdminPassText, mADSyncUsersNodeText;
    private Button mADSyncUsersCheckbox, mADSyncContactsCheckbox, mADSyncNowButton;
    /**
     * Must be set through setOpenLDAPSyncWindowRunnable before open(), because
     * createADSyncContents attaches the button listener only when this is non-null.
     */
    private Runnable mOpenADSyncWindowRunnable;
    private AppLaunchControl mAppLaunchControl;
    private Application mApplication;

    /**
     * Device names shown in the three device combos, rebuilt by refreshDevices; combo indices line
     * up with positions in these lists.
     */
    ArrayList<String> mPrimaryInputDevices = new ArrayList<>();
    ArrayList<String> mPrimaryOutputDevices = new ArrayList<>();
    ArrayList<String> mSecondaryOutputDevices = new ArrayList<>();
    /**
     * Ringtone names read once in the constructor; the ringtone combo's items and its starting
     * index come from this list.
     */
    List<String> mRingtones;

    /**
     * Creates the shell and gathers collaborators from the application, but builds no widgets, so
     * every control field stays null until open().
     */
    public SettingsWindow(Application application, Display display, int style, Softphone phone, final ExtensionTracker extensionTracker, ActionBinding actionBinding) {
        mApplication = application;
        mShell = Toolkit.getPlatformToolkit().createShell(display, style);
        mHomeUser = mApplication.getComponent(ApplicationHomeTopClient.class).getHomeUser();
        mPreferenceStorage = mApplication.getComponent(IdaPreferenceStorage.class);
        mPhone = phone;
        mConfiguration = mApplication.getComponent(DesktopConfiguration.class);
        mExtensionTracker = extensionTracker;
        mActionBinding = actionBinding;
        mRingtoneService = new RingtoneService(application, phone);
        mRingtones = mRingtoneService.getRingtones();
        // Escape closes the shell; detail NONE and doit false stop SWT from also running its
        // default traversal for the key. This path calls close() and does not run the Cancel
        // button's restore of previewed audio settings.
        mShell.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if(event.detail == SWT.TRAVERSE_ESCAPE) {
                    mShell.close();
                    event.detail = SWT.TRAVERSE_NONE;
                    event.doit = false;
                }
            }
        });
        mShell.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                ScheduledFuture<?> future = mFutureReference.getAndSet(null);
                if (future != null) {
                    future.cancel(true);
                }
                mScheduledExecutorService.shutdownNow();
            }
        });


    }

    public void dispose() {
        mShell.dispose();
    }

    public boolean isDisposed() {
        return mShell.isDisposed();
    }


    /**
     * Does nothing once the shell is disposed, so callers may still hold the window after it
     * closes.
     */
    public void bringToFront() {
        if (!mShell.isDisposed()) {
            mShell.setActive();
            mShell.setFocus();
        }
    }

    /**
     * mSoundItem stays null when the sound tab was not built (no softphone feature or no phone)
     * and before open(), so the guard covers those cases too.
     */
    public void changeToSoundTab() {
        if (!mShell.isDisposed() && mSoundItem != null) {
            mTabFolder.setSelection(mSoundItem);
        }
    }

    /**
     * Delegates to the platform toolkit; the shell exists from the constructor, so this works
     * before open().
     */
    public void setAlwaysOnTop(boolean ontop) {
        Toolkit.getPlatformToolkit().setAlwaysOnTop(mShell, ontop);
    }

    /**
     * Builds the whole dialog. Order matters: the button row creates mApplyButton, which every
     * change listener uses through setDirty, and loadFromPreferences runs after all tabs exist
     * because it reads and writes their controls. The minimum size is taken from the packed
     * preferred size, so the window cannot shrink below its content.
     */
    public void open(Runnable onChangeRunnable) {
        mOnChangeRunnable = onChangeRunnable;
        mShell.setLayout(new GridLayout(2, false));
        mShell.setText(I18nString.Settings.toString());

        mTabFolder = new TabFolder(mShell, SWT.NONE);
        mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
        // Each tab switch first cancels any running meter task, then starts a new one only for
        // index 1. The sound tab is added right after General, so index 1 is the sound tab
        // whenever that tab exists.
        mTabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                TabFolder sourceTabFolder = (TabFolder) event.widget;
                int selectedIndex = sourceTabFolder.getSelectionIndex();

                ScheduledFuture<?> future = mFutureReference.getAndSet(null);
                if (future != null) {
                    future.cancel(true);
                }

                //Meter only visible if index is 1
                if (selectedIndex == 1 && mPhone != null && mSoundItem != null) {
                    // Starts at once (delay 0) and repeats every VOLUME_SAMPLE_INTERVAL_MS on the
                    // executor thread, not the UI thread, so all widget access below goes through
                    // UI.syncExec.
                    mFutureReference.set(mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            final Collection<Softphone.SoftphoneCall> calls = mPhone.getCalls();
                            // Written inside the UI runnable and read after syncExec returns, so
                            // it must be a shared holder rather than a local boolean. It stays
                            // false when there is no call or no levels, and that triggers the
                            // reset to zero below.
                            final AtomicBoolean connectedCall = new AtomicBoolean(false);
                            if (calls.size() > 0) {

                                // syncExec blocks the polling thread until the UI thread has run
                                // the update; with one executor thread, polls therefore never
                                // overlap.
                                UI.syncExec(new UI.UIRunnable(mShell) {
                                    @Override
                                    public void run() {
                                        // The bars can be disposed while a poll is in flight, for
                                        // example when the shell closes, so they are checked
                                        // before use.
                                        if (!mProgressBarMic.isDisposed() && !mProgressBarSpeaker.isDisposed()) {
                                            if (calls.iterator().hasNext()) {
                                                // Only the first call's levels are shown. Index 0
                                                // drives the microphone bar and index 1 the speaker
                                                // bar; a raw level of 100, for example, draws 400 of
                                                // the 1024-wide bar.
                                                final Softphone.SoftphoneCall call = calls.iterator().next();
                                                int[] signalLevels = call.getSignalLevels();
                                                if (signalLevels != null) {
                                                    mProgressBarMic.setSelection(signalLevels[0] * SOUND_LEVEL_MULTIPLIER);
                                                    mProgressBarSpeaker.setSelection(signalLevels[1] * SOUND_LEVEL_MULTIPLIER);
                                                    connectedCall.set(true);
                                                }
                                            } else {
                                                connectedCall.set(false);
                                            }
                                        }
                                    }
                                });
                            }
                            // Clears both bars when no call produced levels, so a finished call
                            // does not leave a frozen reading.
                            if (!connectedCall.get() && mProgressBarMic != null && mProgressBarSpeaker != null) {
                                UI.syncExec(new UI.UIRunnable(mProgressBarMic, mProgressBarSpeaker) {
                                    @Override
                                    public void run() {
                                        mProgressBarMic.setSelection(0);
                                        mProgressBarSpeaker.setSelection(0);
                                    }
                                });

                            }
                        }
                    }, 0, VOLUME_SAMPLE_INTERVAL_MS, TimeUnit.MILLISECONDS));
                }


            }
        });

        // General is always the first tab (index 0); the optional tabs follow in a fixed order.
        mGeneralItem = new TabItem(mTabFolder, SWT.NONE);
        mGeneralItem.setText(I18nString.General.toString());
        mGeneralItem.setControl(createPhoneContents(mTabFolder));

        // The sound tab needs both the softphone feature and a Softphone instance, because its
        // builders call mPhone directly.
        if (mConfiguration.hasSoftphone() && mPhone != null) {
            mSoundItem = new TabItem(mTabFolder, SWT.NONE);
            mSoundItem.setText(I18nString.Sound.toString());
            mSoundItem.setControl(createSoundContents(mTabFolder));
        }

        if (mConfiguration.hasQueueStatistics()) {
            mQueueItem = new TabItem(mTabFolder, SWT.NONE);
            mQueueItem.setText(I18nString.Queue.toString());
            mQueueItem.setControl(createQueueStatisticsContents(mTabFolder));
        }

        if (mConfiguration.hasLDAPSync()) {
            mADSyncItem = new TabItem(mTabFolder, SWT.NONE);
            mADSyncItem.setText(I18nString.LDAP_Settings_Tab.toString());
            mADSyncItem.setControl(createADSyncContents(mTabFolder));
        }

        if (mConfiguration.hasAppLaunch()) {
            // The callback fires on any edit inside the control and marks the APPLAUNCH section
            // pending.
            mAppLaunchControl = new AppLaunchControl(mTabFolder, SWT.NONE, new Runnable() {
                @Override
                public void run() {
                    setDirty(true);
                    mSavePreference.add(PreferenceType.APPLAUNCH);
                }
            });
            mAppLaunchItem = new TabItem(mTabFolder, SWT.NONE);
            mAppLaunchItem.setText(I18nString.Applauncher.toString());
            mAppLaunchItem.setControl(mAppLaunchControl);
        }

        // NetworkSettingsTab builds and wires its own tab and is added last; savePreferences does
        // not touch it.
        new NetworkSettingsTab(mTabFolder, mPreferenceStorage, mActionBinding);

        mStatusBar = new Label(mShell, SWT.NONE);
        mStatusBar.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));
        mStatusBar.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_RED));

        // The button row must exist before loadFromPreferences and before any listener can fire,
        // because setDirty dereferences mApplyButton.
        createButtonsContents(mShell).setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

        mShell.pack();
        mShell.setMinimumSize(mShell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        mShell.layout();


        loadFromPreferences();

        mShell.open();
    }

    /**
     * The Apply button's enabled state is the only dirty flag: it turns on after any edit and off
     * again after Apply. OK and Cancel dispose the shell, so they do not reset it.
     */
    private void setDirty(boolean dirty) {
        mApplyButton.setEnabled(dirty);
    }

    /**
     * Previews unsaved choices on the live phone without writing preferences. With reloadDevices
     * false, only the three levels and the ringtone are pushed, as for slider moves; with true,
     * the device combos are also resolved against a fresh device list. In both cases
     * applyPhoneLevels commits the levels last.
     */
    private void reloadPhoneSettingsFromUI(boolean reloadDevices) {
        if (mPhone != null) {
            mPhone.setRXLevel(calculateLevel(mSpeakerScale));
            mPhone.setTXLevel(calculateLevel(mMicrophoneScale));
            mPhone.setRingtoneLevel(calculateLevel(mPlayerScale));

            mRingtoneService.setRingtone(mRingtoneCombo.getText());

            if (reloadDevices) {
                List<AudioDevice> devices = mPhone.listAudioDevices();

                final AudioDevice primaryInputDevice;
                // A selection index of -1 (nothing selected) falls back to the phone's default
                // capture device. The upper bound also guards combos whose items were replaced.
                if (mPrimaryInputCombo.getSelectionIndex() >= 0 &&
                    mPrimaryInputCombo.getSelectionIndex() < mPrimaryInputCombo.getItemCount()) {
                    primaryInputDevice = PhoneHelper.findInputDevice(devices, mPrimaryInputCombo.getItem(mPrimaryInputCombo.getSelectionIndex()));
                } else {
                    primaryInputDevice = mPhone.getDefaultCaptureDevice();
                }
                final AudioDevice primaryOutputDevice;
                if (mPrimaryOutputCombo.getSelectionIndex() >= 0 &&
                        mPrimaryOutputCombo.getSelectionIndex() < mPrimaryOutputCombo.getItemCount()) {
                    primaryOutputDevice = PhoneHelper.findOutputDevice(devices, mPrimaryOutputCombo.getItem(mPrimaryOutputCombo.getSelectionIndex()));
                } else {
                    primaryOutputDevice = mPhone.getDefaultPlaybackDevice();
                }
                if(PhoneHelper.applyAudioDevices(mPhone, primaryInputDevice, primaryOutputDevice)) {
                    LOG.info("Successfully set the primary audio devices");
                } else {
                    LOG.warn("Failed to set audio devices");
                }

                // Applied only when both the primary and the secondary output resolve to devices;
                // a secondary name that matches no device changes nothing and logs nothing.
                if (mSecondaryOutputCombo.getSelectionIndex() >= 0 &&
                    mSecondaryOutputCombo.getSelectionIndex() < mSecondaryOutputCombo.getItemCount()) {
                    final String secondaryRingtoneDevice = mSecondaryOutputCombo.getItem(mSecondaryOutputCombo.getSelectionIndex());
                    final AudioDevice secondaryOutputDevice = PhoneHelper.findOutputDevice(devices, secondaryRingtoneDevice);
                    if (primaryOutputDevice != null && secondaryOutputDevice != null) {
                        if (PhoneHelper.applySecondaryRingtone(mPhone, primaryOutputDevice, secondaryOutputDevice)) {
                            LOG.info("Successfully set the secondary ringtone device: " + secondaryRingtoneDevice);
                        } else {
                            LOG.warn("Failed to set secondary ringtone device: " + secondaryRingtoneDevice);
                        }
                    } else if (secondaryOutputDevice != null) {
                        LOG.warn("Failed to set secondary ringtone device (" + secondaryRingtoneDevice + ") because primary device was not set");
                    }

                }
            }
            applyPhoneLevels();
        }
    }

    /**
     * Reverse of reloadPhoneSettingsFromUI, used by Cancel to undo the preview. Levels and
     * ringtone come back from storage, and stored device names are reapplied only when the caller
     * passes true.
     */
    private void reloadPhoneSettingsFromPreferences(boolean reloadDevices) {
        if (mPhone != null) {


            mPhone.setRXLevel(mPreferenceStorage.getReceiveLevel());
            mPhone.setTXLevel(mPreferenceStorage.getTransmitLevel());
            mPhone.setRingtoneLevel(mPreferenceStorage.getIncomingRingtoneLevel());

            mRingtoneService.setRingtone(mPreferenceStorage.getRingtone());

            if (reloadDevices) {
                final String defaultCaptureDevice = mPreferenceStorage.getDefaultCaptureDevice();
                final String defaultPlaybackDevice = mPreferenceStorage.getDefaultPlaybackDevice();
                final String secondaryRingtoneDevice = mPreferenceStorage.getSecondaryRingtoneDevice();
                PhoneHelper.applyAudioDevices(mPhone, defaultCaptureDevice, defaultPlaybackDevice, secondaryRingtoneDevice);
            }
            applyPhoneLevels();
        }
    }

    /**
     * Commits the RX, TX and ringtone levels set just before; both reload methods end here so that
     * level changes take effect.
     */
    private void applyPhoneLevels() {
        mPhone.applyAudioLevels();
        mPhone.applyRingtoneLevel();
    }

    /**
     * Copies stored preferences into the controls and derives which controls are enabled. Must run
     * after open() has built all tabs: controls that exist only on some platforms or
     * configurations are null-checked, but the always-built general controls are not.
     */
    private void loadFromPreferences() {
        final boolean hasSIP = mConfiguration.hasSIP();

        // Softphone radios show as checked only when a phone exists and the softphone feature is
        // on, whatever value is stored.
        mSoftphoneOutgoing.setSelection(mPhone != null && mPreferenceStorage.getSoftPhoneOutgoing() && mConfiguration.hasSoftphone());
        mSoftphoneIncoming.setSelection(mPhone != null && mPreferenceStorage.getSoftPhoneIncoming() && mConfiguration.hasSoftphone());
        mFixedPhoneOutgoing.setSelection(mPreferenceStorage.getFixedPhoneOutgoing());
        mFixedPhoneAutoAnswer.setSelection(mPreferenceStorage.getAutoAnswer());
        mMexPhoneOutgoing.setSelection(mPreferenceStorage.getMEXOutgoing());
        mNotification.setSelection(mPreferenceStorage.getNotification());
        mUseHeadsetControls.setSelection(mPreferenceStorage.getUseHeadsetControls());
        mSendLogs.setSelection(mPreferenceStorage.getLogUploaderEnabled().get());

        // Muting disables the ringtone choice, sample button, ringtone slider and extra device,
        // the same as the mute checkbox listener does.
        if (mMuteRingtone != null) {
            mMuteRingtone.setSelection(mPreferenceStorage.getMuteRingtone());
            enableRingtoneControls(!mMuteRingtone.getSelection());
        }

        if (mMarkToDial != null) {
            mMarkToDial.setSelection(mPreferenceStorage.getUseMarkToDial());
            if (!hasSIP) {
                mMarkToDial.setEnabled(false);
            }
        }
        if (mMarkToDialDropdown != null) {
            // Finds the stored key's position in the dropdown. If the key is not listed, i ends
            // equal to the item count, which SWT's Combo.select ignores, leaving nothing selected.
            int i = 0;
            final String saved = mPreferenceStorage.getMarkToDialKey();
            for (final String item : mMarkToDialDropdown.getItems()) {
                if (saved.equals(item)) {
                    break;
                } else {
                    i++;
                }
            }
            mMarkToDialDropdown.select(i);
            // Without SIP the shortcut controls stay disabled; with SIP the dropdown is enabled
            // only while the feature checkbox is on, matching the checkbox listener.
            if (hasSIP) {
                mMarkToDialDropdown.setEnabled(mPreferenceStorage.getUseMarkToDial());
            } else {
                mMarkToDialDropdown.setEnabled(false);
            }
        }

        if (mPhoneControl != null) {
            mPhoneControl.setSelection(mPreferenceStorage.getUseAnswerHangupShortcut());
            if (!hasSIP) {
                mPhoneControl.setEnabled(false);
            }
        }
        if (mPhoneControlDropdown != null) {
            // Same lookup as for mark to dial. An unmatched key leaves the dropdown unselected,
            // and savePreferences then treats that as no key and turns the shortcut off.
            int i = 0;
            final String saved = mPreferenceStorage.getAnswerHangupKey();
            for (final String item : mPhoneControlDropdown.getItems()) {
                if (saved.equals(item)) {
                    break;
                } else {
                    i++;
                }
            }
            mPhoneControlDropdown.select(i);
            if (hasSIP) {
                mPhoneControlDropdown.setEnabled(mPreferenceStorage.getUseAnswerHangupShortcut());
            } else {
                mPhoneControlDropdown.setEnabled(false);
            }
        }

        // Auto answer belongs to the fixed-phone choice, so it starts enabled only when SIP is
        // available and fixed phone outgoing is stored.
        if (hasSIP) {
            mFixedPhoneAutoAnswer.setEnabled(mPreferenceStorage.getFixedPhoneOutgoing());
        } else {
            mFixedPhoneAutoAnswer.setEnabled(false);
        }

        //Disable softphone option(s) if disabled in config or unsupported
        if (mPhone != null) {
            if (!mConfiguration.hasSoftphone()) {
                mSoftphoneOutgoing.setEnabled(false);
                mSoftphoneIncoming.setEnabled(false);
            }
            // A stored softphone outgoing choice disables auto answer; otherwise the incoming
            // checkbox is disabled. This mirrors the radio listeners in createPhoneContents.
            if (mPreferenceStorage.getSoftPhoneOutgoing()) {
                mFixedPhoneAutoAnswer.setEnabled(false);
            } else {
                mSoftphoneIncoming.setEnabled(false);

            }
        } else {
            mSoftphoneOutgoing.setEnabled(false);
            mSoftphoneIncoming.setEnabled(false);
            // With no phone object, the disabled softphone options on 64-bit Windows get a tooltip
            // carrying the platform error text.
            if (Platform.isWindows() && Platform.is64Bit()) {
                mSoftphoneOutgoing.setToolTipText(I18nString.ERROR_WINDOWS_64_PLATFORM.toString());
                mSoftphoneIncoming.setToolTipText(I18nString.ERROR_WINDOWS_64_PLATFORM.toString());
            }
        }


        if (mBlfOnTop != null) {
            mBlfOnTop.setSelection(mPreferenceStorage.getBuddyListAlwaysOnTop());
        }

        if (mBetaUser != null) {
            mBetaUser.setSelection(mPreferenceStorage.getIsBetaUser().get());
        }

        // The stored interval is in seconds and is split across the two spinners. Example: 5400
        // gives 5400 / 3600 = 1 hour and (5400 - 3600) / 60 = 30 minutes; savePreferences rebuilds
        // 1 * 3600 + 30 * 60 = 5400.
        if (mConfiguration.hasQueueStatistics()) {
            int queueStatisticsInterval = mPreferenceStorage.getQueueStatisticsInterval();
            int statisticsHours = queueStatisticsInterval / 3600;
            boolean useInterval = mPreferenceStorage.getQueueStatisticsUseInterval();

            // The hour and minute spinners are usable only while the interval checkbox is on,
            // matching its listener.
            mUseInterval.setSelection(useInterval);
            mQueueIntervalHour.setEnabled(useInterval);
            mQueueIntervalMinute.setEnabled(useInterval);

            mQueueIntervalHour.setSelection(statisticsHours);
            mQueueIntervalMinute.setSelection((queueStatisticsInterval - statisticsHours * 3600) / 60);

            mQueueServiceInterval.setSelection(mPreferenceStorage.getQueueServiceInterval());
            mQueueServiceWarningLevel.setSelection(mPreferenceStorage.getQueueServiceWarningLevel());

            boolean serviceWarningOn = mPreferenceStorage.getQueueServiceWarningOn();
            mQueueServiceWarningCheck.setSelection(serviceWarningOn);
            // The warning percentage is editable only while the warning checkbox is on, matching
            // its second listener.
            mQueueServiceWarningLevel.setEnabled(serviceWarningOn);

            if (mQueueOnTop != null) {
                mQueueOnTop.setSelection(mPreferenceStorage.getQueueStatisticsAlwaysOnTop());
            }
        }
        // The app launch control shows the stored active flag and command; its own callback marks
        // later edits.
        if (mConfiguration.hasAppLaunch()) {
            mAppLaunchControl.setActive(mPreferenceStorage.getAppLaunchActive());
            mAppLaunchControl.setCommand(mPreferenceStorage.getAppLaunchCommand());
        }
    }

    /**
     * Writes each pending section in a fixed order and removes it from mSavePreference, then
     * flushes storage and runs the change callback. Runs on the UI thread and reads widgets
     * directly; only the SIP registration change is moved to a background thread.
     */
    private void savePreferences() {
        if (mSavePreference.contains(PreferenceType.PHONE)) {
            // Uses the phone's first account. A missing phone, a null list or an empty list all
            // mean no account, which also stops softphone from being chosen as the outgoing method
            // below.
            Softphone.SoftphoneAccount account = mPhone != null && mPhone.getAccounts() != null && mPhone.getAccounts().size() > 0 ? mPhone.getAccounts().iterator().next() : null;
            if (account != null) {
                // Registration work starts whenever incoming calls are on, either in storage or in
                // the checkbox, so both turning them on and turning them off reach the account.
                if (mPreferenceStorage.getSoftPhoneIncoming() || mSoftphoneIncoming.getSelection()) {
                    // Read here because the thread below must not touch SWT widgets.
                    final boolean softphoneIncoming = mSoftphoneIncoming.getSelection();
                    // A daemon thread, so it cannot keep the application running. It calls the
                    // home client for SIP credentials, which can block or throw, so this stays off
                    // the UI thread.
                    new Thread() {
                        {
                            setDaemon(true);
                            setName("preferences-modify-sipsettings");
                        }

                        @Override
                        public void run() {
                            try {
                                SIPCredentials sipCredentials = mHomeUser.getSIPCredentials();
                                if (sipCredentials != null) {
                                    if (softphoneIncoming) {
                                        // Starts true. The resulting flag is stored, shown back in
                                        // the checkbox on the UI thread and passed to setRegister,
                                        // so storage, checkbox and account agree.
                                        AtomicBoolean register = new AtomicBoolean(true);
                                        if (sipCredentials.getUseragent() != null && !sipCredentials.getUseragent().startsWith("Valtatix Desktop")) {
                                            register.set(sipCredentials != null);
                                        }
                                        mPreferenceStorage.setOutgoingCallMethod(IdaPreferenceStorage.OutgoingCallMethod.SOFTPHONE);
                                        mPreferenceStorage.setSoftPhoneIncoming(register.get());
                                        UI.asyncExec(new UI.UIRunnable(mSoftphoneIncoming) {
                                            @Override
                                            public void run() {
                                                mSoftphoneIncoming.setSelection(register.get());
                                            }
                                        });
                                        if (!account.setRegister(register.get())) {
                                            LOG.error("Failed to set registrtation to " + register.get());
                                        }
                                    } else {
                                        // Storage is set to false before unregistering and stays
                                        // false even if setRegister fails; that failure is only
                                        // logged.
                                        mPreferenceStorage.setSoftPhoneIncoming(false);

                                        if (!account.setRegister(false)) {
                                            LOG.error("Failed to un-register account");
                                        }
                                        IdaUtility.verifyUnregister(mShell);
                                    }
                                }
                            } catch (HomeClient.HomeClientAuthenticationException e) {
                                LOG.error("Authentication", e);
                            } catch (HomeClient.HomeClientException e) {
                                LOG.error("Client", e);
                            }
                        }
                    }.start();

                }
            } else {
                LOG.warn("No softphone account");
            }


            // Outgoing method priority: softphone when an account exists and its radio is on, then
            // mobile when configured and chosen, else fixed. The auto-answer flag is saved only on
            // the fixed branch.
            if(account != null && mSoftphoneOutgoing.getSelection()) {
                mPreferenceStorage.setOutgoingCallMethod(IdaPreferenceStorage.OutgoingCallMethod.SOFTPHONE);
            } else if(mConfiguration.hasMobileExtension() && mMexPhoneOutgoing.getSelection()) {
                mPreferenceStorage.setOutgoingCallMethod(IdaPreferenceStorage.OutgoingCallMethod.MEX);
            } else {
                mPreferenceStorage.setOutgoingCallMethod(IdaPreferenceStorage.OutgoingCallMethod.FIXED);
                mPreferenceStorage.setAutoAnswer(mFixedPhoneAutoAnswer.getSelection());
            }
            // Ringtone and mute are saved with the PHONE section, which is why the ringtone combo
            // and mute checkbox mark PHONE; mute is also applied to the phone at once.
            if (mRingtoneCombo != null) {
                mPreferenceStorage.setRingtone(mRingtoneCombo.getText());
            }
            if (mMuteRingtone != null) {
                mPreferenceStorage.setMuteRingtone(mMuteRingtone.getSelection());
                if (mPhone != null) {
                    mPhone.muteIncomingRingtone(mMuteRingtone.getSelection());
                }
            }
            // Removal comes after all writes, so if a write throws, the section stays pending and
            // the next Apply tries it again.
            mSavePreference.remove(PreferenceType.PHONE);
        }
        // GENERAL covers notifications, headset controls, always-on-top, global shortcuts, log
        // upload and the beta flag; all are written together from the current control states.
        if (mSavePreference.contains(PreferenceType.GENERAL)) {
            mPreferenceStorage.setNotification(mNotification.getSelection());
            mPreferenceStorage.setUseHeadsetControls(mUseHeadsetControls.getSelection());
            // Turning headset controls on starts a probe and turning them off stops all headsets;
            // when no HeadsetManager is returned, neither happens.
            HeadsetController headsetController = mApplication.findComponent(HeadsetManager.class);
            if (mUseHeadsetControls.getSelection() && headsetController != null) {
              headsetController.probe(true);
            } else if (headsetController != null) {
              headsetController.stopAll();
            }

            if (mBlfOnTop != null) {
                mPreferenceStorage.setBuddyListAlwaysOnTop(mBlfOnTop.getSelection());
            }
            if (mMarkToDial != null && mMarkToDialDropdown != null && mMarkToDialDropdown.getSelectionIndex() >= 0) {
                final boolean useM2D = mMarkToDial.getSelection();
                final String useKey = mMarkToDialDropdown.getItem(mMarkToDialDropdown.getSelectionIndex());
                // The modifier is Command on macOS and Control elsewhere, matching the label built
                // in createPhoneContents; the chosen key name is converted to a native key code
                // before it is registered.
                final int[] modifiers = Platform.isMac() ? GlobalShortcuts.META_MODIFIERS : GlobalShortcuts.CTRL_MODIFIERS;
                final int key = GlobalShortcuts.getNativeKey(useKey);

                mPreferenceStorage.setMarkToDialKey(useKey);
                mPreferenceStorage.setUseMarkToDial(useM2D);
                final GlobalShortcuts gs = GlobalShortcuts.getInstance();
                gs.setMarkToDialShortcut(key, modifiers);
                gs.setMarkToDialEnabled(useM2D);
            }
            // Skipped when the shortcut controls were never built on this platform.
            if (mPhoneControl != null && mPhoneControlDropdown != null) {
                final int selectionIndex = mPhoneControlDropdown.getSelectionIndex();
                if (selectionIndex >= 0) {
                    final boolean useAnswerHangup = mPhoneControl.getSelection();
                    final String useKey = mPhoneControlDropdown.getItem(selectionIndex);
                    final GlobalShortcuts gs = GlobalShortcuts.getInstance();
                    gs.setPhoneControlShortcut(useKey);
                    gs.setPhoneControlEnabled(useAnswerHangup);
                    mPreferenceStorage.setAnswerHangupKey(useKey);
                    mPreferenceStorage.setUseAnswerHangupShortcut(useAnswerHangup);
                } else {
                    // No shortcut key selected, so the option is disabled and turned off
                    mPhoneControl.setEnabled(false);
                    mPreferenceStorage.setUseAnswerHangupShortcut(false);
                }
            }
            if (mSendLogs != null) {
                mPreferenceStorage.setLogUploaderEnabled(mSendLogs.getSelection());
            }

            if (mBetaUser != null) {
                mPreferenceStorage.setIsBetaUser(mBetaUser.getSelection());
            }
            mSavePreference.remove(PreferenceType.GENERAL);
        }
        // Resolves the combo texts against a fresh device list. The phone is switched only if both
        // primaries resolve, while storage always gets each resolved device's own name, or null
        // when it is not found.
        if (mSavePreference.contains(PreferenceType.SOUNDDEVICE)) {
            List<AudioDevice> devices = mPhone.listAudioDevices();

            final String defaultCaptureDevice = mPrimaryInputCombo.getText();
            final String defaultPlaybackDevice = mPrimaryOutputCombo.getText();
            final String secondaryRingtoneDevice = mSecondaryOutputCombo.getText();

            final AudioDevice primaryInputDevice = PhoneHelper.findInputDevice(devices, defaultCaptureDevice);
            final AudioDevice primaryOutputDevice = PhoneHelper.findOutputDevice(devices, defaultPlaybackDevice);
            final AudioDevice secondaryOutputDevice = PhoneHelper.findOutputDevice(devices, secondaryRingtoneDevice);

            if (primaryInputDevice != null && primaryOutputDevice != null) {
                // Only a user device choice adds this flag, so opening the tab and pressing OK
                // shows no headset alerts. Each alert opens its own message box.
                if (mSavePreference.contains(PreferenceType.SOUNDDEVICE_CHANGED)) {
                    HeadsetController headsetController = mApplication.findComponent(HeadsetManager.class);
                    final List<AlertInfo> alertInfoList = headsetController != null ? headsetController.getAlertInfo(primaryInputDevice, primaryOutputDevice) : new ArrayList<AlertInfo>();
                    for (AlertInfo alertInfo : alertInfoList) {
                        final CustomMessageBox msgBox = new CustomMessageBox(mShell);
                        msgBox.setTitle(alertInfo.getHeader());
                        msgBox.setMessage(alertInfo.getDetailed());
                        msgBox.setIcon(SWT.ICON_INFORMATION);
                        msgBox.open();

                    }
                    mSavePreference.remove(PreferenceType.SOUNDDEVICE_CHANGED);
                }
                if (PhoneHelper.applyAudioDevices(mPhone, primaryInputDevice, primaryOutputDevice)) {
                    LOG.info("Successfully set audio devices. Input: " + defaultCaptureDevice + ", Output: " + defaultPlaybackDevice);
                    // The extra ringtone device is applied only after the primaries are set,
                    // because applySecondaryRingtone also takes the primary output.
                    if (secondaryOutputDevice != null) {
                        if (PhoneHelper.applySecondaryRingtone(mPhone, primaryOutputDevice, secondaryOutputDevice)) {
                            LOG.info("Successfully set the secondary ringtone device: " + secondaryRingtoneDevice);
                        } else {
                            LOG.warn("Failed to set the secondary ringtone device: " + secondaryRingtoneDevice);
                        }
                    }

                } else {
                    LOG.warn("Failed to set audio devices. Input: " + defaultCaptureDevice + ", Output: " + defaultPlaybackDevice);
                }
            } else {
                LOG.warn("Not updating audio devices, one or more not found (" + primaryInputDevice + ", " + primaryOutputDevice + ")");
            }

            // Null is stored when the device is missing, so on the next open createSoundContents
            // falls back to the phone's current device.
            if (primaryInputDevice != null) {
                mPreferenceStorage.setDefaultCaptureDevice(primaryInputDevice.getName());
            } else {
                mPreferenceStorage.setDefaultCaptureDevice(null);
                LOG.error("Unable to locate a primary capture device (" + defaultCaptureDevice + ")");
            }

            if (primaryOutputDevice != null) {
                mPreferenceStorage.setDefaultPlaybackDevice(primaryOutputDevice.getName());
            } else {
                mPreferenceStorage.setDefaultPlaybackDevice(null);
                LOG.error("Unable to locate a primary playback device (" + defaultPlaybackDevice + ")");
            }

            if (secondaryOutputDevice != null) {
                mPreferenceStorage.setSecondaryRingtoneDevice(secondaryOutputDevice.getName());
            } else {
                mPreferenceStorage.setSecondaryRingtoneDevice(null);
            }

            mSavePreference.remove(PreferenceType.SOUNDDEVICE);
        }
        // Levels are stored in calculateLevel units, 0 to 4 for 0 to 1024 slider steps;
        // createSoundContents multiplies by 256 to restore the slider position.
        if (mSavePreference.contains(PreferenceType.SOUNDLEVEL)) {
            final float txLevel = calculateLevel(mMicrophoneScale);
            final float rxLevel = calculateLevel(mSpeakerScale);
            final float playerLevel = calculateLevel(mPlayerScale);

            mPreferenceStorage.setTransmitLevel(txLevel);
            mPreferenceStorage.setReceiveLevel(rxLevel);
            mPreferenceStorage.setIncomingRingtoneLevel(playerLevel);

            mSavePreference.remove(PreferenceType.SOUNDLEVEL);
        }
        if (mSavePreference.contains(PreferenceType.QUEUESTATISTICS)) {
            int interval;

            // An interval of zero falls back to one minute
            if (mQueueIntervalHour.getSelection() == 0 && mQueueIntervalMinute.getSelection() == 0) {
                interval = 60;
                // Puts the fallback into the spinner so the dialog shows what is stored.
                mQueueIntervalMinute.setSelection(1);
            } else {
                // Converts hours and minutes to seconds: 2 h 15 min gives 2 * 3600 + 15 * 60 =
                // 8100.
                interval = mQueueIntervalHour.getSelection() * 3600 + mQueueIntervalMinute.getSelection() * 60;
            }

            mPreferenceStorage.setQueueStatisticsUseInterval(mUseInterval.getSelection());
            mPreferenceStorage.setQueueStatisticsInterval(interval);

            mPreferenceStorage.setQueueServiceInterval(mQueueServiceInterval.getSelection());
            mPreferenceStorage.setQueueServiceWarningOn(mQueueServiceWarningCheck.getSelection());
            mPreferenceStorage.setQueueServiceWarningLevel(mQueueServiceWarningLevel.getSelection());
            if (mQueueOnTop != null) {
                mPreferenceStorage.setQueueStatisticsAlwaysOnTop(mQueueOnTop.getSelection());
            }
        }

        // LDAP fields are stored as typed; the port text is parsed as an integer.
        if (mSavePreference.contains(PreferenceType.ADSYNCHRONIZATION)) {
            mPreferenceStorage.setLDAPServerAddress(mADSyncServerIpText.getText());
            try {
                mPreferenceStorage.setLDAPServerPort(Integer.parseInt(mADSyncServerPortText.getText()));
            } catch (NumberFormatException e) {
                LOG.warn("Invalid LDAP server port: " + mADSyncServerPortText.getText());
            }
            mPreferenceStorage.setLDAPLoginUserDN(mADSyncAdminNodeText.getText());
            mPreferenceStorage.setLDAPLoginPass(mADSyncAdminPassText.getText());
            mPreferenceStorage.setLDAPBaseDN(mADSyncUsersNodeText.getText());
            mPreferenceStorage.setLDAPSyncUsers(mADSyncUsersCheckbox.getSelection());
            mPreferenceStorage.setLDAPSyncContacts(mADSyncContactsCheckbox.getSelection());

            mSavePreference.remove(PreferenceType.ADSYNCHRONIZATION);
        }
        if (mSavePreference.contains(PreferenceType.APPLAUNCH)) {
            mPreferenceStorage.setAppLaunchActive(mAppLaunchControl.getActive());
            mPreferenceStorage.setAppLaunchCommand(mAppLaunchControl.getCommand());

        }

        // One flush after all sections persists everything together, and the callback then sees
        // the saved state.
        mPreferenceStorage.flush();
        if (mOnChangeRunnable != null) {
            mOnChangeRunnable.run();
        }
    }

    /**
     * Builds the General tab on a two-column grid: right-aligned labels in column one, controls in
     * column two. Optional rows leave their fields null, which the load and save code check. The
     * call-method listeners are attached at the end, after all related buttons exist, because they
     * enable and clear each other.
     */
    private Composite createPhoneContents(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 20;
        layout.horizontalSpacing = 20;
        composite.setLayout(layout);


        final Label callLabel = new Label(composite, SWT.NONE);
        callLabel.setText(I18nString.Call_With.toString());
        GridData data = new GridData(SWT.RIGHT, SWT.TOP, false, false);
        data.verticalIndent = 4;
        callLabel.setLayoutData(data);

        Composite callComposite = new Composite(composite, SWT.NONE);
        callComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout callLayout = new GridLayout(1, true);
        callLayout.marginWidth = 0;
        callLayout.verticalSpacing = 10;
        callComposite.setLayout(callLayout);

        // The three radios share callComposite as their parent, so SWT treats them as one group:
        // selecting softphone, fixed phone or mobile clears the others, and the checkboxes between
        // them do not split the group.
        mSoftphoneOutgoing = new Button(callComposite, SWT.RADIO);
        mSoftphoneOutgoing.setText(I18nString.Desktop_softphone.toString());
        mSoftphoneOutgoing.setToolTipText(I18nString.TOOLTIP_SOFTPHONE_OUTGOING.toString());

        mSoftphoneIncoming = new Button(callComposite, SWT.CHECK);
        mSoftphoneIncoming.setText(I18nString.Incoming_Calls.toString());
        mSoftphoneIncoming.setToolTipText(I18nString.TOOLTIP_SOFTPHONE_INCOMING.toString());


        // With the softphone feature off, the two buttons are excluded from layout rather than
        // disposed, so later code can still call them. Each gets its own GridData, because SWT
        // layout data must not be shared between controls.
        if (!mConfiguration.hasSoftphone()) {
            GridData hiddenData = new GridData();
            hiddenData.exclude = true;
            GridData hiddenData2 = new GridData();
            hiddenData2.exclude = true;

            mSoftphoneOutgoing.setLayoutData(hiddenData);
            mSoftphoneIncoming.setLayoutData(hiddenData2);
        }else {
            // Indents the incoming checkbox under the softphone radio to show that it belongs to
            // that choice.
            GridData incomingData = new GridData();
            incomingData.horizontalIndent = 16;
            mSoftphoneIncoming.setLayoutData(incomingData);

        }

        mFixedPhoneOutgoing = new Button(callComposite, SWT.RADIO);
        mFixedPhoneOutgoing.setText(I18nString.FIXEDPHONE_OUTGOING.toString());
        mFixedPhoneOutgoing.setToolTipText(I18nString.TOOLTIP_FIXEDPHONE_OUTGOING.toString());

        mFixedPhoneAutoAnswer = new Button(callComposite, SWT.CHECK);
        mFixedPhoneAutoAnswer.setText(I18nString.Auto_answer.toString());
        mFixedPhoneAutoAnswer.setToolTipText(I18nString.TOOLTIP_FIXEDPHONE_AUTOANSWER.toString());

        GridData fixeddata = new GridData();
        fixeddata.horizontalIndent = 16;
        mFixedPhoneAutoAnswer.setLayoutData(fixeddata);

        mMexPhoneOutgoing = new Button(callComposite, SWT.RADIO);
        mMexPhoneOutgoing.setText(I18nString.Mobile.toString());
        mMexPhoneOutgoing.setEnabled(mConfiguration.hasMobileExtension());

        if (!mConfiguration.hasSIP()) {
            // Disable all SIP only options
            mFixedPhoneOutgoing.setEnabled(false);
            mMexPhoneOutgoing.setEnabled(false);
        }

        final Label sep = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label notificationLabel = new Label(composite, SWT.NONE);
        notificationLabel.setText(I18nString.Notification.toString());
        notificationLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        mNotification = new Button(composite, SWT.CHECK);
        mNotification.setText(I18nString.SHOW_INFO_INCOMING_CALLS.toString());

        // The always-on-top option is offered only on macOS and Windows; elsewhere mBlfOnTop is
        // null.
        if (Platform.isMac() || Platform.isWindows()) {
            Label windowlabel = new Label(composite, SWT.TOP);

            windowlabel.setText(I18nString.Show.toString());
            windowlabel.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
            mBlfOnTop = new Button(composite, SWT.CHECK);
            mBlfOnTop.setText(I18nString.Always_on_top_blf.toString());
            mBlfOnTop.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    mSavePreference.add(PreferenceType.GENERAL);
                    setDirty(true);
                }
            });
        }else {
            mBlfOnTop = null;
        }

        Label useHeadsetControlsLabel = new Label(composite, SWT.TOP);
        useHeadsetControlsLabel.setText(I18nString.Headset.toString());
        useHeadsetControlsLabel.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
        mUseHeadsetControls = new Button(composite, SWT.CHECK);
        mUseHeadsetControls.setText(I18nString.Use_headset_controls.toString());
        // getComponent can throw instead of returning null when no headset manager is registered;
        // both cases disable the checkbox.
        try {
            mUseHeadsetControls.setEnabled(mApplication.getComponent(HeadsetManager.class) != null);
        } catch (Application.NoSuchComponentException e) {
            mUseHeadsetControls.setEnabled(false);
        }
        mUseHeadsetControls.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                mSavePreference.add(PreferenceType.GENERAL);
                setDirty(true);
            }
        });

        // Empty placeholder fills column one so that the warning text sits under the checkbox in
        // column two.
        new Label(composite, SWT.NONE);

        Label usingHeadsetControlsWarningLabel = new Label(composite, SWT.NONE);
        usingHeadsetControlsWarningLabel.setText(I18nString.Use_headset_controls_warning.toString());

        // Global shortcuts are offered only on Windows, or on macOS outside the sandbox, and only
        // when supported; otherwise the four shortcut fields stay null.
        if (Platform.isWindows() || (Platform.isMac() && !Utils.isRunningInSandboxMode())) {
            if (GlobalShortcuts.isSupported()) {
                final Label shortcut = new Label(composite, SWT.TOP);
                shortcut.setText(I18nString.Shortcut.toString());
                shortcut.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

                final Composite m2DComposite = new Composite(composite, SWT.TOP);
                m2DComposite.setLayout(UIHelper.createGridLayout(2, false));
                m2DComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

                mPhoneControl = new Button(m2DComposite, SWT.CHECK);
                mPhoneControl.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
                mPhoneControl.setText(I18nString.Answer_hangup_with.toString() + ": CTRL + ");
                // Toggling the feature also enables or disables its key dropdown.
                mPhoneControl.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        mSavePreference.add(PreferenceType.GENERAL);
                        mPhoneControlDropdown.setEnabled(mPhoneControl.getSelection());
                        setDirty(true);
                    }
                });


                mPhoneControlDropdown = new Combo(m2DComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
                mPhoneControlDropdown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
                mPhoneControlDropdown.setItems(GlobalShortcuts.validAnswerHangupKeys());
                mPhoneControlDropdown.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        mSavePreference.add(PreferenceType.GENERAL);
                        setDirty(true);
                    }
                });

                // Mark to dial is built only when configured, so mMarkToDial and its dropdown can
                // be null even where the answer/hangup shortcut exists.
                if (mConfiguration.hasMarkToDial()) {
                    mMarkToDial = new Button(m2DComposite, SWT.CHECK);
                    mMarkToDial.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
                    mMarkToDial.setText(I18nString.Mark_to_dial.toString() + ": " + (Platform.isMac() ? "⌘" : "CTRL") + " +");
                    mMarkToDial.addListener(SWT.Selection, new Listener() {
                        @Override
                        public void handleEvent(Event event) {
                            mSavePreference.add(PreferenceType.GENERAL);
                            mMarkToDialDropdown.setEnabled(mMarkToDial.getSelection());
                            setDirty(true);
                        }
                    });

                    mMarkToDialDropdown = new Combo(m2DComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
                    mMarkToDialDropdown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
                    mMarkToDialDropdown.setItems(GlobalShortcuts.validMarkToDialKeys());
                    mMarkToDialDropdown.addListener(SWT.Selection, new Listener() {
                        @Override
                        public void handleEvent(Event event) {
                            mSavePreference.add(PreferenceType.GENERAL);
                            setDirty(true);
                        }
                    });
                }
            }
        }

        final Label LogsLabel = new Label(composite, SWT.TOP);
        LogsLabel.setText(I18nString.Logs.toString());
        LogsLabel.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
        mSendLogs = new Button(composite, SWT.CHECK);
        mSendLogs.setText(I18nString.Automatically_send_usage_information.toString());
        mSendLogs.addListener(SWT.Selection, event -> {
            mSavePreference.add(PreferenceType.GENERAL);
            setDirty(true);
        });

        // Only show the Beta User option if allowed to test beta updates
        if (ApplicationUpdater.hasBetaAccess()) {
            final Label betaUserLabel = new Label(composite, SWT.CHECK);
            betaUserLabel.setText(I18nString.Beta_user.toString());
            betaUserLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

            mBetaUser = new Button(composite, SWT.CHECK);
            mBetaUser.setText(I18nString.Beta_user_info.toString());
            mBetaUser.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    mSavePreference.add(PreferenceType.GENERAL);
                    setDirty(true);

                    // The disclaimer appears only when the box is being checked, not when it is
                    // unchecked.
                    if (((Button) event.getSource()).getSelection()) {
                        final CustomMessageBox cmb = new CustomMessageBox(mShell, 34032);
                        cmb.setTitle(I18nString.Beta_user_disclaimer_title.toString());
                        cmb.setMessage(I18nString.Beta_user_disclaimer_text.toString());
                        cmb.open();
                    }
                }
            });
        } else {
            mBetaUser = null;
        }

        // Display version info label
        String specificversion = "";
        String betaversion = "";
        // Version line: "Java: <version> (64|32) - <Version>: <version>", plus the git short hash
        // in brackets unless it is null or SNAPSHOT, plus " - BETA" for beta builds.
        String sha1 = Utils.getGitShortSha1();
        if (sha1 != null && !"SNAPSHOT".equals(sha1)) {
            specificversion = " (" + sha1 + ")";
        }
        if (Utils.isBeta()) {
            betaversion = " - BETA";
        }
        String javaversion = "Java: " + System.getProperty("java.version", "") + " (" + (Platform.is64Bit() ? "64" : "32") + ")";
        Label version = new Label(composite, SWT.RIGHT);
        version.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        version.setText(javaversion + " - " + I18nString.Version.toString() + ": " + Utils.getVersion() + specificversion + betaversion );
        version.setLayoutData(new GridData(SWT.FILL, SWT.RIGHT, true, false, 2, 1));

        composite.layout();

        // Softphone outgoing: auto answer applies only to the fixed phone, so it is disabled, and
        // the incoming checkbox becomes usable.
        mSoftphoneOutgoing.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                mFixedPhoneAutoAnswer.setEnabled(false);
                mSoftphoneIncoming.setEnabled(true);
                mSavePreference.add(PreferenceType.PHONE);
                setDirty(true);
            }
        });

        mSoftphoneIncoming.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                mSavePreference.add(PreferenceType.PHONE);
                setDirty(true);
            }
        });

        // Fixed phone: auto answer becomes usable, and incoming is unchecked and disabled, so
        // saving turns softphone registration off if it was on.
        mFixedPhoneOutgoing.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                mFixedPhoneAutoAnswer.setEnabled(true);
                mSoftphoneIncoming.setEnabled(false);
                mSoftphoneIncoming.setSelection(false);

                mSavePreference.add(PreferenceType.PHONE);
                setDirty(true);
            }
        });

        mFixedPhoneAutoAnswer.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                mSavePreference.add(PreferenceType.PHONE);
                setDirty(true);
            }
        });


        // Mobile: neither auto answer nor softphone incoming applies, so both are disabled and
        // incoming is cleared.
        mMexPhoneOutgoing.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                mFixedPhoneAutoAnswer.setEnabled(false);
                mSoftphoneIncoming.setEnabled(false);
                mSoftphoneIncoming.setSelection(false);

                mSavePreference.add(PreferenceType.PHONE);
                setDirty(true);
            }
        });

        mNotification.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                mSavePreference.add(PreferenceType.GENERAL);
                setDirty(true);
            }
        });

        return composite;
    }


	/**
	 * Maps a slider to a phone level as 4 * selection / maximum. With maximum 1024, 0 gives 0.0,
	 * 256 gives 1.0 and 1024 gives 4.0. Float arithmetic avoids integer truncation: 100 gives
	 * 0.390625, not 0.
	 */
	private static final float calculateLevel(Scale scale) {
		return ((float)(SOUND_LEVEL_MULTIPLIER) * (float)scale.getSelection()) / (float)scale.getMaximum();
	}

    /**
     * Rebuilds the three name lists from the phone's current device list. A device with both
     * inputs and outputs appears in both lists. The secondary list always starts with the
     * localized None entry, so index 0 there means no extra device.
     */
    private void refreshDevices() {
        List<AudioDevice> devices = mPhone.listAudioDevices();


        mPrimaryInputDevices.clear();
        mPrimaryOutputDevices.clear();
        mSecondaryOutputDevices.clear();
        mSecondaryOutputDevices.add(I18nString.None.toString());

        // If any device uses the WMME driver, every device on the PA driver is left out; otherwise
        // PA devices are listed as well.
        boolean hasWMME = false;
        for (AudioDevice device : devices) {
            if (device.getDriver().equals("WMME")) {
                hasWMME = true;
                break;
            }
        }
        for (AudioDevice device : devices) {
            if (hasWMME && "PA".equals(device.getDriver())) {
                continue;
            }

            if (device.getInputCount() > 0) {
                mPrimaryInputDevices.add(device.getName());
            }
            if (device.getOutputCount() > 0) {
                mPrimaryOutputDevices.add(device.getName());
                mSecondaryOutputDevices.add(device.getName());
            }
        }

    }

    /**
     * Builds the Sound tab. Selections are worked out before any widget exists: stored names with
     * the driver part stripped, or the phone's current device when nothing is stored. Widgets come
     * next and listeners last, so setting the initial values marks nothing dirty.
     */
    private Composite createSoundContents(Composite parent) {
        final String primaryCaptureDevice = mPreferenceStorage.getDefaultCaptureDevice();
        final String primaryPlaybackDevice = mPreferenceStorage.getDefaultPlaybackDevice();
        final String secondaryPlaybackDevice = mPreferenceStorage.getSecondaryRingtoneDevice();
        String selectedRingtone = mPreferenceStorage.getRingtone();
        // An unknown stored ringtone falls back to the service's default, so the combo always
        // starts on a valid choice.
        if (!mRingtoneService.isValidRingtone(selectedRingtone)) {
            selectedRingtone = mRingtoneService.getDefaultRingtone();
        }
        final String selectedPrimaryInputName;
        if (primaryCaptureDevice != null) {
            selectedPrimaryInputName = PhoneHelper.stripAudioDriver(primaryCaptureDevice);
        } else {
            if (mPhone.getCaptureDevice() != null) {
                selectedPrimaryInputName = mPhone.getCaptureDevice().getName();
            } else {
                selectedPrimaryInputName = null;
            }
        }
        final String selectedPrimaryOutputName;
        if (primaryPlaybackDevice != null) {
            selectedPrimaryOutputName = PhoneHelper.stripAudioDriver(primaryPlaybackDevice);
        } else {
            if (mPhone.getPlaybackDevice() != null) {
                selectedPrimaryOutputName = mPhone.getPlaybackDevice().getName();
            } else {
                selectedPrimaryOutputName = null;
            }
        }
        final String selectedSecondaryOutputName;
        if (secondaryPlaybackDevice != null) {
            selectedSecondaryOutputName = PhoneHelper.stripAudioDriver(secondaryPlaybackDevice);
        } else {
            selectedSecondaryOutputName = null;
        }

        // Must run before the index lookups below, since indexOf reads the freshly filled lists.
        refreshDevices();

        // A name missing from a list gives indexOf -1, clamped to 0, so the first entry is chosen;
        // for the secondary combo that entry is None. Example: a stored microphone missing from
        // [A, B] selects A.
        final int selectedPrimaryInputIndex = Math.max(mPrimaryInputDevices.indexOf(selectedPrimaryInputName), 0);
        final int selectedPrimaryOutputIndex = Math.max(mPrimaryOutputDevices.indexOf(selectedPrimaryOutputName), 0);
        final int selectedSecondaryOutputIndex = Math.max(mSecondaryOutputDevices.indexOf(selectedSecondaryOutputName), 0);
        final int selectedRingtoneIndex = Math.max(mRingtones.indexOf(selectedRingtone), 0);

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, true));

        final Label primaryInputLabel = new Label(composite, SWT.NONE);
        primaryInputLabel.setText(I18nString.Microphone.toString());

        final Label primaryOutputLabel = new Label(composite, SWT.NONE);
        primaryOutputLabel.setText(I18nString.Speaker.toString());

        mPrimaryInputCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        mPrimaryInputCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        mPrimaryInputCombo.setVisibleItemCount(10);

        mPrimaryOutputCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        mPrimaryOutputCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        mPrimaryOutputCombo.setVisibleItemCount(10);

        final Label micVolLabel = new Label(composite, SWT.NONE);
        micVolLabel.setText(I18nString.Microphone_Volume.toString());

        final Label spkrVolLabel = new Label(composite, SWT.NONE);
        spkrVolLabel.setText(I18nString.Speaker_Volume.toString());

        mMicrophoneScale = new Scale(composite, SWT.HORIZONTAL);
        mMicrophoneScale.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        // Sliders run from 0 to 1024 and show the stored level times 256, so a stored 1.0 sits at
        // a quarter of the range; calculateLevel reverses this.
        mMicrophoneScale.setMaximum(1024);
        mMicrophoneScale.setSelection((int)( 256.0f * mPreferenceStorage.getTransmitLevel()));

        mSpeakerScale = new Scale(composite, SWT.HORIZONTAL);
        mSpeakerScale.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        mSpeakerScale.setMaximum(1024);
        mSpeakerScale.setSelection((int)( 256.0f * mPreferenceStorage.getReceiveLevel()));

        mProgressBarMic = new ProgressBar(composite, SWT.HORIZONTAL);
        mProgressBarMic.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        // Meters share the 0..1024 range; raw signal levels are multiplied by 4 when drawn.
        mProgressBarMic.setMaximum(1024);

        mProgressBarSpeaker = new ProgressBar(composite, SWT.HORIZONTAL);
        mProgressBarSpeaker.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        mProgressBarSpeaker.setMaximum(1024);

        mCallEchoButton = new Button(composite, SWT.PUSH);
        // macOS has no refresh button, so the echo button spans both columns to keep the grid
        // aligned.
        mCallEchoButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, Platform.isMac() ? 2 : 1, 1));
        mCallEchoButton.setText(I18nString.Call_echo_number.toString());
        mCallEchoButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                LOG.info("User tests sound settings");
                // Starts a call to ECHO_PHONE_NUMBER through the action binding; during the call,
                // the meters on this tab show its levels.
                mActionBinding.callFixed(ECHO_PHONE_NUMBER);
            }
        });

        if (!Platform.isMac()) {
            mRefreshDevicesButton = new Button(composite, SWT.PUSH);
            mRefreshDevicesButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true, 1, 1));
            mRefreshDevicesButton.setText(I18nString.Refresh_audio_devices.toString());
            mRefreshDevicesButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent mouseEvent) {
                    // Asks the phone to rescan, rebuilds the name lists and refills the two
                    // primary combos. The reselection uses the indices worked out when the tab was
                    // built, not the names.
                    mPhone.reloadAudioDeviceList(true);

                    refreshDevices();

                    mPrimaryInputCombo.setItems(mPrimaryInputDevices.toArray(new String[mPrimaryInputDevices.size()]));
                    mPrimaryInputCombo.select(selectedPrimaryInputIndex);
                    mPrimaryOutputCombo.setItems(mPrimaryOutputDevices.toArray(new String[mPrimaryOutputDevices.size()]));
                    mPrimaryOutputCombo.select(selectedPrimaryOutputIndex);
                }
            });

            // Enable the refresh devices button only while the extension is available
            mExtensionTracker.addListener(new ExtensionTrackerListenerAdapter() {
                @Override
                public void onNewExtensionState(final ExtensionState newState) {
                    // Once the button is disposed, the listener removes itself on its next event,
                    // so a closed window stops receiving tracker events.
                    if (mRefreshDevicesButton.isDisposed()) {
                        mExtensionTracker.removeListener(this);
                    } else {
                        // Tracker events can arrive on another thread, so the button is updated
                        // through UI.asyncExec.
                        UI.asyncExec(new UI.UIRunnable(mRefreshDevicesButton) {
                            @Override
                            public void run() {
                                if (newState.equals(ExtensionState.AVAILABLE)) {
                                    mRefreshDevicesButton.setEnabled(true);
                                } else {
                                    mRefreshDevicesButton.setEnabled(false);
                                }
                            }
                        });
                    }
                }
            });
        }

        final Label ringtoneLabel = new Label(composite, SWT.NONE);
        ringtoneLabel.setText(I18nString.Ringtone.toString());
        ringtoneLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        final Composite ringtoneSampleComposite = new Composite(composite, SWT.NONE);
        ringtoneSampleComposite.setLayout(new GridLayout(2, false));
        ringtoneSampleComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        mRingtoneCombo = new Combo(ringtoneSampleComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        mRingtoneCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,true, false, 1, 1));
        mRingtoneCombo.setVisibleItemCount(10);
        mRingtoneCombo.setItems(mRingtones.toArray(new String[mRingtones.size()]));
        mRingtoneCombo.select(selectedRingtoneIndex);

        mRingtoneStartStopButton = new Button(ringtoneSampleComposite, SWT.PUSH);
        mRingtoneStartStopButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        mRingtoneStartStopButton.setImage(ResourceHolder.Images.VOICEMAIL_PLAY.getImage());

        final Label ringVolLabel = new Label(composite, SWT.NONE);
        ringVolLabel.setText(I18nString.Ringtone_Volume.toString());

        final Label ringingOnLabel = new Label(composite, SWT.NONE);
        ringingOnLabel.setText(I18nString.Extra_Ringtone_device.toString());

        mPlayerScale = new Scale(composite, SWT.HORIZONTAL);
        mPlayerScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        mPlayerScale.setMaximum(1024);
        // Ringtone volume uses the same 256-per-unit mapping as the call sliders.
        mPlayerScale.setSelection((int)( 256.0f * mPreferenceStorage.getIncomingRingtoneLevel() ));

        mSecondaryOutputCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        mSecondaryOutputCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        mSecondaryOutputCombo.setVisibleItemCount(10);

        mMuteRingtone = new Button(composite, SWT.CHECK);
        mMuteRingtone.setText(I18nString.Turn_off_incoming_ringtone.toString());


        // Items are set only now, after refreshDevices has filled the lists, and each combo gets
        // its clamped starting index.
        mPrimaryInputCombo.setItems(mPrimaryInputDevices.toArray(new String[mPrimaryInputDevices.size()]));
        mPrimaryInputCombo.select(selectedPrimaryInputIndex);
        mPrimaryOutputCombo.setItems(mPrimaryOutputDevices.toArray(new String[mPrimaryOutputDevices.size()]));
        mPrimaryOutputCombo.select(selectedPrimaryOutputIndex);
        mSecondaryOutputCombo.setItems(mSecondaryOutputDevices.toArray(new String[mSecondaryOutputDevices.size()]));
        mSecondaryOutputCombo.select(selectedSecondaryOutputIndex);


        // Marks the device section pending when a combo shows a device whose text differs from the
        // stored string, for example when nothing is stored yet (null) and the first device was
        // picked. The first Apply or OK then stores that choice without a user edit and without
        // alerts.
        if (((!mPrimaryInputCombo.getText().isEmpty() &&
                !mPrimaryInputCombo.getText().equals(primaryCaptureDevice)) ||
               ((!mPrimaryOutputCombo.getText().isEmpty() &&
                        !mPrimaryOutputCombo.getText().equals(primaryPlaybackDevice))))) {
            mSavePreference.add(PreferenceType.SOUNDDEVICE);
        }


        // Slider moves preview the levels on the phone at once and mark SOUNDLEVEL; devices are
        // not reloaded for them.
        mMicrophoneScale.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                setDirty(true);
                reloadPhoneSettingsFromUI(false);
                mSavePreference.add(PreferenceType.SOUNDLEVEL);
            }
        });

        mSpeakerScale.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                setDirty(true);
                reloadPhoneSettingsFromUI(false);
                mSavePreference.add(PreferenceType.SOUNDLEVEL);
            }
        });

        mPlayerScale.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                setDirty(true);
                reloadPhoneSettingsFromUI(false);
                mSavePreference.add(PreferenceType.SOUNDLEVEL);
            }
        });

        mPrimaryInputCombo.addSelectionListener(new SelectionAdapter() {
            // Starting index captured when the listener is attached. Selection events that keep
            // the same index are ignored, so only a real change reloads devices and marks both
            // device flags.
            private int lastSelected = mPrimaryInputCombo.getSelectionIndex();
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (lastSelected != mPrimaryInputCombo.getSelectionIndex()) {
                    setDirty(true);
                    reloadPhoneSettingsFromUI(true);
                    mSavePreference.add(PreferenceType.SOUNDDEVICE);
                    mSavePreference.add(PreferenceType.SOUNDDEVICE_CHANGED);
                }
                lastSelected = mPrimaryInputCombo.getSelectionIndex();
            }
        });
        mPrimaryOutputCombo.addSelectionListener(new SelectionAdapter() {
            private int lastSelected = mPrimaryOutputCombo.getSelectionIndex();
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (lastSelected != mPrimaryOutputCombo.getSelectionIndex()) {
                    setDirty(true);
                    reloadPhoneSettingsFromUI(true);
                    mSavePreference.add(PreferenceType.SOUNDDEVICE);
                    mSavePreference.add(PreferenceType.SOUNDDEVICE_CHANGED);
                }
                lastSelected = mPrimaryOutputCombo.getSelectionIndex();
            }
        });
        mSecondaryOutputCombo.addSelectionListener(new SelectionAdapter() {
            private int lastSelected = mSecondaryOutputCombo.getSelectionIndex();
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (lastSelected != mSecondaryOutputCombo.getSelectionIndex()) {
                    setDirty(true);
                    reloadPhoneSettingsFromUI(true);
                    mSavePreference.add(PreferenceType.SOUNDDEVICE);
                    mSavePreference.add(PreferenceType.SOUNDDEVICE_CHANGED);
                }
                lastSelected = mSecondaryOutputCombo.getSelectionIndex();
            }
        });
        mRingtoneCombo.addSelectionListener(new SelectionAdapter() {
            // A ringtone change previews at once, stops a playing sample so the old tone does not
            // keep playing, and marks PHONE, where the ringtone is saved.
            private int lastSelected = mRingtoneCombo.getSelectionIndex();
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                if (lastSelected != mRingtoneCombo.getSelectionIndex()) {
                    setDirty(true);
                    reloadPhoneSettingsFromUI(false);
                    if (mRingtoneSamplePlaying) {
                        stopSampleRingtone();
                    }
                    mSavePreference.add(PreferenceType.PHONE);
                }
                lastSelected = mRingtoneCombo.getSelectionIndex();
            }
        });
        // Muting marks PHONE, where mute is saved, and enables or disables the ringtone controls
        // at once.
        mMuteRingtone.addListener(SWT.Selection, event -> {
            mSavePreference.add(PreferenceType.PHONE);
            setDirty(true);
            enableRingtoneControls(!mMuteRingtone.getSelection());
        });

        mRingtoneStartStopButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                // To play, the flag and the stop image are set first and playback then starts. The
                // completion callback may run off the UI thread, so it moves to the display, and
                // only if the shell still exists. Pressing again stops playback directly.
                if (!mRingtoneSamplePlaying) {
                    mRingtoneSamplePlaying = true;
                    mRingtoneStartStopButton.setImage(ResourceHolder.Images.VOICEMAIL_STOP.getImage());
                    mRingtoneService.playSampleRingtone(mRingtoneCombo.getText(), () -> {
                        if (!mShell.isDisposed()) {
                            mShell.getDisplay().asyncExec(() -> stopSampleRingtone());
                        }
                    });
                } else {
                    stopSampleRingtone();
                }
            }
        });

        return composite;
    }

    /**
     * Groups the controls that matter only when the incoming ringtone plays; the mute checkbox
     * itself stays enabled.
     */
    private void enableRingtoneControls(boolean enable) {
        mRingtoneCombo.setEnabled(enable);
        mRingtoneStartStopButton.setEnabled(enable);
        mPlayerScale.setEnabled(enable);
        mSecondaryOutputCombo.setEnabled(enable);
    }

    /**
     * Shared by the stop button, ringtone changes and the playback-finished callback; each resets
     * the flag and the play image, then stops the service.
     */
    private void stopSampleRingtone() {
        mRingtoneSamplePlaying = false;
        mRingtoneStartStopButton.setImage(ResourceHolder.Images.VOICEMAIL_PLAY.getImage());
        mRingtoneService.stopSampleRingtone();
    }
    
    
    /**
     * Builds the Queue tab. One shared listener marks QUEUESTATISTICS and enables Apply; spinners
     * use Modify, so typed values and arrow steps both count.
     */
    private Composite createQueueStatisticsContents(Composite parent) {


        final Listener taintListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                setDirty(true);
                mSavePreference.add(PreferenceType.QUEUESTATISTICS);
            }
        };
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 20;
        gridLayout.horizontalSpacing = 10;

        composite.setLayout(gridLayout);

        if (Platform.isMac() || Platform.isWindows()) {
            Label windowlabel = new Label(composite, SWT.TOP);

            windowlabel.setText(I18nString.Show.toString());
            windowlabel.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
            mQueueOnTop = new Button(composite, SWT.CHECK);
            mQueueOnTop.setText(I18nString.Always_on_top_queue.toString());
            mQueueOnTop.addListener(SWT.Selection, taintListener);
        } else {
            //Always On Top option only on mac and windows
            mQueueOnTop = null;
        }
        Label label = new Label(composite, SWT.TOP);
        label.setText(I18nString.Time_Interval.toString());
        label.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 1, 1));
        final Composite queueIntervalWrapper = new Composite(composite, SWT.NONE);
        GridLayout intervalLayout = UIHelper.createGridLayout(5, false);
        intervalLayout.verticalSpacing = 8;
        intervalLayout.horizontalSpacing = 6;
        queueIntervalWrapper.setLayout(intervalLayout);

        // The checkbox gets two listeners: one enables the hour and minute spinners, the other
        // marks the change.
        mUseInterval = new Button(queueIntervalWrapper, SWT.CHECK);
        mUseInterval.setText(I18nString.Time_limit_statistics.toString());
        mUseInterval.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 5, 1));
        mUseInterval.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                mQueueIntervalHour.setEnabled(mUseInterval.getSelection());
                mQueueIntervalMinute.setEnabled(mUseInterval.getSelection());
            }
        });
        mUseInterval.addListener(SWT.Selection, taintListener);

        new Label(queueIntervalWrapper, 0).setText("    ");

        final Label text = new Label(queueIntervalWrapper, 0);
        text.setText(I18nString.The_statistics_refer_to_the_past.toString());
        text.setFont(ResourceHolder.Fonts.STANDARD_ITALIC.getFont());
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

        new Label(queueIntervalWrapper, 0).setText("    ");
        mQueueIntervalHour = new Spinner(queueIntervalWrapper, SWT.BORDER);
        mQueueIntervalHour.setMinimum(0);
        // Up to 48 whole hours, plus 0 to 59 minutes in the next spinner; together at most 48 *
        // 3600 + 59 * 60 = 176340 seconds.
        mQueueIntervalHour.setMaximum(24 * 2);
        mQueueIntervalHour.setSelection(0);
        mQueueIntervalHour.setIncrement(1);
        mQueueIntervalHour.setPageIncrement(10);

        mQueueIntervalHour.addListener(SWT.Modify, taintListener);
        new Label(queueIntervalWrapper, 0).setText(I18nString.HOURS.toString());

        mQueueIntervalMinute = new Spinner(queueIntervalWrapper, SWT.BORDER);
        mQueueIntervalMinute.setMinimum(0);
        mQueueIntervalMinute.setMaximum(59);
        mQueueIntervalMinute.setSelection(0);
        mQueueIntervalMinute.setIncrement(1);
        mQueueIntervalMinute.setPageIncrement(10);

        mQueueIntervalMinute.addListener(SWT.Modify, taintListener);
        new Label(queueIntervalWrapper, 0).setText(I18nString.minutes.toString());

        Label servicelabel = new Label(composite, SWT.TOP);
        servicelabel.setText(I18nString.Service_Level.toString());
        servicelabel.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 1, 1));

        final Composite serviceWrapper = new Composite(composite, SWT.TOP);
        GridLayout serviceLayout = UIHelper.createGridLayout(2, false);
        serviceLayout.horizontalSpacing = 6;
        serviceLayout.verticalSpacing = 8;
        serviceWrapper.setLayout(serviceLayout);

        final Label serviceText = new Label(serviceWrapper, SWT.NONE);
        serviceText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        serviceText.setText(I18nString.Refers_to_the_percentage_of_calls_answered_within_the_specified_time.toString());
        serviceText.setFont(ResourceHolder.Fonts.STANDARD_ITALIC.getFont());

        mQueueServiceInterval = new Spinner(serviceWrapper, SWT.BORDER);
        // Service level threshold in seconds, from 1 to 3600, stepped a minute at a time by page
        // increments.
        mQueueServiceInterval.setMinimum(1);
        mQueueServiceInterval.setMaximum(60 * 60);
        mQueueServiceInterval.setSelection(0);
        mQueueServiceInterval.setIncrement(1);
        mQueueServiceInterval.setPageIncrement(60);

        mQueueServiceInterval.addListener(SWT.Modify, taintListener);
        new Label(serviceWrapper, SWT.NONE).setText(I18nString.seconds.toString());




        final Composite serviceWarningWrapper = new Composite(serviceWrapper, SWT.TOP);
        serviceWarningWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        GridLayout serviceWarningLayout = UIHelper.createGridLayout(3, false);
        serviceWarningLayout.horizontalSpacing = 6;
        serviceWarningLayout.verticalSpacing = 8;
        serviceWarningWrapper.setLayout(serviceWarningLayout);

        mQueueServiceWarningCheck = new Button(serviceWarningWrapper, SWT.CHECK);
        mQueueServiceWarningCheck.setText(I18nString.Queue_service_warning.toString());
        mQueueServiceWarningCheck.addListener(SWT.Selection, taintListener);
        mQueueServiceWarningCheck.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                mQueueServiceWarningLevel.setEnabled(mQueueServiceWarningCheck.getSelection());
            }
        });

        mQueueServiceWarningLevel = new Spinner(serviceWarningWrapper, SWT.BORDER);
        // Warning level as a percentage from 0 to 100, editable only while the warning checkbox is
        // on.
        mQueueServiceWarningLevel.setMinimum(0);
        mQueueServiceWarningLevel.setMaximum(100);
        mQueueServiceWarningLevel.setSelection(0);
        mQueueServiceWarningLevel.setIncrement(1);
        mQueueServiceWarningLevel.setPageIncrement(5);

        mQueueServiceWarningLevel.addListener(SWT.Modify, taintListener);
        new Label(serviceWarningWrapper, 0).setText("%");

        return composite;
    }

    /**
     * Builds the directory sync tab on a three-column grid: label, field, then either the port
     * block or a two-column span. Every field row is followed by a description row. Stored values
     * are filled in before the listeners are attached, so loading does not mark the tab dirty.
     */
    private Control createADSyncContents(TabFolder parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout(3, false);
        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 5;
        composite.setLayout(layout);

        Label l = new Label(composite, SWT.CENTER);
        l.setText(I18nString.LDAP_Server_Address.toString());
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        mADSyncServerIpText = new Text(composite, SWT.BORDER);
        mADSyncServerIpText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));


        Composite c = new Composite(composite, SWT.NONE);
        GridLayout subLayout = UIHelper.createGridLayout(2, false);
        subLayout.verticalSpacing = 20;
        subLayout.horizontalSpacing = 20;
        c.setLayout(subLayout);

        l = new Label(c, SWT.CENTER);
        l.setText(I18nString.LDAP_Server_Port.toString());
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // The port field sits in column three beside the address, with a fixed 50-pixel width
        // hint.
        mADSyncServerPortText = new Text(c, SWT.BORDER);
        GridData portGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        portGridData.widthHint = 50;
        mADSyncServerPortText.setLayoutData(portGridData);

        createADSyncDescriptionRow(composite, I18nString.LDAP_Server_IP_desc.toString());

        l = new Label(composite, SWT.CENTER);
        l.setText(I18nString.LDAP_Login_User_DN.toString());
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        mADSyncAdminNodeText = new Text(composite, SWT.BORDER);
        mADSyncAdminNodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        createADSyncDescriptionRow(composite, I18nString.LDAP_Admin_Node_desc.toString());

        l = new Label(composite, SWT.CENTER);
        l.setText(I18nString.LDAP_Login_Pass.toString());
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        mADSyncAdminPassText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
        mADSyncAdminPassText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        createADSyncDescriptionRow(composite, I18nString.LDAP_Admin_Pass_desc.toString());

        l = new Label(composite, SWT.CENTER);
        l.setText(I18nString.LDAP_Base_DN.toString());
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        mADSyncUsersNodeText = new Text(composite, SWT.BORDER);
        mADSyncUsersNodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        createADSyncDescriptionRow(composite, I18nString.LDAP_Users_Node_desc.toString());

        l = new Label(composite, SWT.CENTER);
        l.setText(I18nString.LDAP_Sync_Types.toString());
        l.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

        Composite typesSubComposite = new Composite(composite, SWT.NONE);
        GridLayout typesSubLayout = UIHelper.createGridLayout(2, false);
        typesSubLayout.horizontalSpacing = 10;
        typesSubLayout.verticalSpacing = 5;
        typesSubComposite.setLayout(typesSubLayout);
        typesSubComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        mADSyncUsersCheckbox = new Button(typesSubComposite, SWT.CHECK);
        l = new Label(typesSubComposite, SWT.NONE);
        l.setText(I18nString.LDAP_Sync_Types_Users.toString());
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        mADSyncContactsCheckbox = new Button(typesSubComposite, SWT.CHECK);
        l = new Label(typesSubComposite, SWT.NONE);
        l.setText(I18nString.LDAP_Sync_Types_Contacts.toString());
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        createADSyncDescriptionRow(composite, I18nString.LDAP_Sync_Types_desc.toString());

        final Label adsyncNowLabel = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        adsyncNowLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        mADSyncNowButton = new Button(composite, SWT.NONE);
        mADSyncNowButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));
        mADSyncNowButton.setText(I18nString.LDAP_Open_Sync_Window.toString());

        mADSyncServerIpText.setText(mPreferenceStorage.getLDAPServerAddress());
        // The port is stored as a number and shown as decimal text; savePreferences parses it
        // back.
        mADSyncServerPortText.setText(String.valueOf(mPreferenceStorage.getLDAPServerPort()));
        mADSyncAdminNodeText.setText(mPreferenceStorage.getLDAPLoginUserDN());
        mADSyncAdminPassText.setText(mPreferenceStorage.getLDAPLoginPass());
        mADSyncUsersNodeText.setText(mPreferenceStorage.getLDAPBaseDN());
        mADSyncUsersCheckbox.setSelection(mPreferenceStorage.getLDAPSyncUsers());
        mADSyncContactsCheckbox.setSelection(mPreferenceStorage.getLDAPSyncContacts());

        final Listener taintListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                setDirty(true);
                mSavePreference.add(PreferenceType.ADSYNCHRONIZATION);
            }
        };

        mADSyncServerIpText.addListener(SWT.Modify, taintListener);
        mADSyncServerPortText.addListener(SWT.Modify, taintListener);
        mADSyncAdminNodeText.addListener(SWT.Modify, taintListener);
        mADSyncAdminPassText.addListener(SWT.Modify, taintListener);
        mADSyncUsersNodeText.addListener(SWT.Modify, taintListener);
        mADSyncUsersCheckbox.addListener(SWT.Selection, taintListener);
        mADSyncContactsCheckbox.addListener(SWT.Selection, taintListener);

        // Wired only if a runnable was set before open(); otherwise the button does nothing.
        if (mOpenADSyncWindowRunnable != null) {
            mADSyncNowButton.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    mOpenADSyncWindowRunnable.run();
                }
            });
        }

        return composite;
    }

    /**
     * Adds one description line: an empty label fills column one, and a composite spanning columns
     * two and three holds dark gray text with a 5-pixel bottom margin. Uses Display.getCurrent, so
     * it must run on the UI thread.
     */
    private void createADSyncDescriptionRow(Composite composite, String text) {
        new Label(composite, SWT.NONE);
        Composite comp = new Composite(composite, SWT.NONE);
        GridLayout layout = UIHelper.createGridLayout(1, false);
        layout.marginBottom = 5;
        comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        comp.setLayout(layout);

        Label label = new Label(comp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
        label.setText(text);
    }

    public void setOpenLDAPSyncWindowRunnable(Runnable runnable) {
        mOpenADSyncWindowRunnable = runnable;
    }

    /**
     * Builds OK, Cancel and Apply in a row, sized 100x24 on macOS and 73x24 elsewhere. Apply
     * starts disabled and is enabled by setDirty.
     */
    private Composite createButtonsContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new RowLayout(SWT.HORIZONTAL));
        composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

        mOkButton = new Button(composite, SWT.NONE);
        final Button cancelButton = new Button(composite, SWT.NONE);
        mApplyButton = new Button(composite, SWT.NONE);

        mOkButton.setText(I18nString.OK.toString());
        cancelButton.setText(I18nString.Cancel.toString());
        mApplyButton.setText(I18nString.Apply.toString());

        if (Platform.isMac()) {
            mOkButton.setLayoutData(new RowData(100, 24));
            cancelButton.setLayoutData(new RowData(100, 24));
            mApplyButton.setLayoutData(new RowData(100, 24));
        } else {
            mOkButton.setLayoutData(new RowData(73, 24));
            cancelButton.setLayoutData(new RowData(73, 24));
            mApplyButton.setLayoutData(new RowData(73, 24));
        }

        mApplyButton.setEnabled(false);

        // Apply saves the pending sections and disables itself until the next edit; the window
        // stays open.
        mApplyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                savePreferences();
                setDirty(false);
            }
        });
        mOkButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Saves before disposing, so the widget reads inside savePreferences still work.
                savePreferences();
                mShell.dispose();
            }
        });
        // Cancel writes nothing: it restores the live phone levels and ringtone from storage, and
        // the stored devices only if a device change is pending, undoing the preview.
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                reloadPhoneSettingsFromPreferences(mSavePreference.contains(PreferenceType.SOUNDDEVICE));
                mShell.dispose();
            }
        });

        return composite;
    }

    /**
     * Disposes the shell on the UI thread and waits for that through syncExec, then stops the
     * meter thread with shutdownNow, which also interrupts a running poll.
     */
    @Override
    public void releaseApplicationResources() {
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                mShell.dispose();
            }
        });
        mScheduledExecutorService.shutdownNow();
    }

    /**
     * True until the shell is disposed, whether by OK, Cancel, Escape or
     * releaseApplicationResources.
     */
    @Override
    public boolean hasApplicationResources() {
        return !mShell.isDisposed();
    }

}
