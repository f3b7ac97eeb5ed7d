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
package se.valtatix.ida;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.ida.control.DialpadInputControl;
import se.valtatix.ida.control.MenuFactory;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.control.VoicemailListComposite;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.cdr.CDRListComposite;
import se.valtatix.tdp.debug.DebugAppender;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.UpdateControl;
import se.valtatix.tdp.messaging.ChatHistoryListComposite;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.utils.MemTrace;

/**
 * Methods that touch widget fields assume createContents has already run, since every widget
 * reference is assigned only there.
 */
public final class Ida extends Application implements WinLogin.WinLoginListener {

    /**
     * Static, so one appender serves every instance. It is used only by the Ctrl+Alt+L shortcut to
     * send a debug report.
     */
    private static DebugAppender DEBUG_APPENDER;

    /**
     * Identifiers handed to mBotInstrumenter.setId so automation can find widgets. createContents
     * tags the search field and status bar at its very end.
     */
    public enum BotID implements BotInstrumenter.SWTBotID {
        MAIN_SHELL,
        SEARCH_TEXT,
        STATUSBAR_LABEL,
    }

    private static Logger LOGGER;

    /**
     * Kept atomic because it is read while building the call tab icons and reset to 0 inside the
     * tab's selection runnable.
     */
    private final AtomicInteger mNumberMissedCalls = new AtomicInteger(0);
    /**
     * Read by the modifier+digit shortcut. While it holds null, that shortcut only moves focus and
     * activates nothing.
     */
    private AtomicReference<List<Profile>> mCurrentProfilesRef = new AtomicReference<>();
    /**
     * Written by setUnreadMessages, which may be called from any thread.
     */
    private final AtomicInteger mUnreadMessageCount = new AtomicInteger(0);

    private ContactDirectory mContactDirectory;
    private final IdaPreferenceStorage mPreferenceStorage;

    private final Display mDisplay;

    private Shell mShell;
    private PersonalExtensionControl mPersonalExtensionControl;
    private UpdateControl mUpdateControl;

    private DesktopTabFolder mTabFolder;
    private ContactDirectory2 mContactDirectory2;

    private ConversationContactAdapter mPersonalContactAdapter;

    /**
     * Communication blocks
     */
    private ExtensionHandler mExtensionHandler;

    private MessagesWaiting mMessagesWaiting;

    private DesktopConfiguration mConfiguration;

    private BotInstrumenter mBotInstrumenter;

    /**
     * Tab page controls
     */
    private BuddyListComposite mBuddyListComposite;

    private CDRListComposite mCDRListComposite;
    private ChatHistoryListComposite mChatHistoryListComposite;
    private VoicemailListComposite mVoicemailListComposite;

    private DesktopTabFolder.DesktopVoicemailTabItem mVoicemailTab;
    private DesktopTabFolder.DesktopTabItem mChatHistoryTab;
    private DesktopTabFolder.DesktopTabItem mCallhistoryTab;

    /*
     * Application controls
     */
    private Text mSearchBar;
    private Label mStatusBar;
    private DesktopTabFolder.DesktopDialpadControl mDialpadControl;
    private DialpadInputControl mDialpadInputControl;

    /**
     * Count of 1, so any waiter is released by the first completed buddy list population and later
     * countDowns change nothing.
     */
    private final CountDownLatch mPopulateBuddyListLatch = new CountDownLatch(1);

    /**
     * The call label only dials when this holds a non-empty string. Both call paths set it back to
     * null once a call connects.
     */
    private final AtomicReference<String> mCallableNumber = new AtomicReference<>();

    private ConversationShell2 mConversationShell2;

    private InfoTooltip mInfoTooltip;

    private ApplicationHomeTopClient mHomeTopClient;

    /*
     * Menu-bar
     */
    private DesktopApplicationMenu mAppMenu;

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
                                shutdown(131415);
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
}
