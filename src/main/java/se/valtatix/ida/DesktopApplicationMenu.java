/*
 * Builds and maintains the application's desktop menus: the shell's menu bar (or the display's
 * built-in system menu where one exists), a popup menu for the system tray and taskbar, and the
 * profile menus. It also keeps the tray and shell icons in step with the extension and profile
 * state. Every menu item routes its selection through one shared listener that dispatches on the
 * item's ID to an ApplicationController. Menus are built once on the UI thread in the constructor,
 * and the PBX numbers menu is added later when the event bus reports the first sync stop.
 * Availability, status image and unread-message flags live in atomic fields so that callbacks from
 * other threads can update them before the UI-thread runnables read them.
 */
package se.valtatix.ida;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TaskBar;
import org.eclipse.swt.widgets.TaskItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ProfileMenu;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.extension.SortOrder;
import se.valtatix.tdp.gui.platform.CocoaToolkit;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.menu.PBXMenuFactory;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListener;

public class DesktopApplicationMenu implements Application.ApplicationComponent, ExtensionTrackerListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopApplicationMenu.class);
    /**
     * Delay between icon toggles while the tray icon flashes for unread messages, so a full
     * bubble-then-status cycle takes two delays, 3000 ms.
     */
    private static final int FLASH_DELAY_MS = 1500;
    /**
     * Base for this class's own menu item IDs, which run from ID_PREFIX+1 to ID_PREFIX+12. Because
     * the dispatch switch also has case labels for SWT.ID_PREFERENCES, SWT.ID_ABOUT and
     * SWT.ID_QUIT, the compiler requires all of these values to differ.
     */
    private static final int ID_PREFIX = 0x0f00ff00;
    private static final int ID_QUEUE_MONITOR = ID_PREFIX+1;
    private static final int ID_LOGOUT = ID_PREFIX+2;
    private static final int ID_CONTACT = ID_PREFIX+3;
    private static final int ID_PERSONAL_CONTACTS = ID_PREFIX+4;
    private static final int ID_SHARED_CONTACTS = ID_PREFIX+5;
    private static final int ID_GROUP_BLF = ID_PREFIX+6;
    private static final int ID_EXPANDED_BLF = ID_PREFIX+7;
    private static final int ID_SORT_ORDER = ID_PREFIX+8;
    private static final int ID_SHELL_TO_FRONT = ID_PREFIX+9;
    private static final int ID_PREFERENCES = ID_PREFIX+10;
    private static final int ID_QUIT = ID_PREFIX+11;
    private static final int ID_ABOUT = ID_PREFIX+12;

    /**
     * Receives every menu action. getState is read only while the view menu is being built, so
     * later changes to the state do not add or remove items.
     */
    public interface ApplicationController extends ProfileMenu.ProfileMenuCallback {
        void onShowSettings();

        void onShowQueueMonitor(boolean show);

        void onShowAbout();

        void onShowPersonalContact();

        void onQuit();

        void onLogout();

        void onDisplayPersonalContacts(boolean show);

        void onDisplaySharedContacts(boolean show);

        void onGroupBlf(boolean show);

        void onExpandedBlf(boolean show);

        void onSortBlf(SortOrder order);

        void onPbxNumbers(IdaPreferenceStorage.PbxNumbersDisplay display);

        MenuState getState();
    }
    public interface MenuState {
        boolean hasExternalContacts();
        boolean hasGroupBlf();
        boolean hasTightBlf();
        boolean hasQueueMonitor();
        boolean hasOpeningHours();
        SortOrder getSortOrder();

        boolean isShowingPersonalContacts();
        boolean isShowingSharedContacts();
        boolean isShowExpandedView();
        boolean isGroupBlf();
        IdaPreferenceStorage.PbxNumbersDisplay getPbxNumbersDisplay();
    }

    private final Shell mShell;
    private final Application mApplication;
    private final ApplicationController mController;
    private final Listener mListener;
    /**
     * True when the display supplied a system menu. In that case the display's own menu bar is
     * used and no File menu is created, and teardown disposes only the items rather than the bar.
     */
    private boolean mBuiltInSystemMenu;
    private Menu mMainMenu;
    private Menu mSystemMenu;
    private TaskBar mTaskBar;
    /**
     * Must be constructed off the UI thread or on it alike, since menu creation is wrapped in
     * UI.syncExec; the PBX menu is deferred until the first SyncStopListener event.
     */
    public DesktopApplicationMenu(Shell shell, Application application, final ApplicationController controller) {
        mShell = shell;
        mApplication = application;
        mController = controller;
        mListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The cast holds because this listener is only ever added to MenuItems. Items that
                // share one action map to one ID, and the sort items all use ID_SORT_ORDER and
                // carry their SortOrder as widget data.
                MenuItem menuItem = (MenuItem) event.widget;
                switch (menuItem.getID()) {
                    case ID_PREFERENCES:
                    case SWT.ID_PREFERENCES:
                        mController.onShowSettings();
                        break;
                    case ID_LOGOUT:
                        mController.onLogout();
                        break;
                    case ID_QUEUE_MONITOR:
                        mController.onShowQueueMonitor(false);
                        break;
                    case ID_SHELL_TO_FRONT:
                        mShell.setVisible(true);
                        mShell.forceActive();
                        mShell.forceFocus();
                        break;
                    case ID_CONTACT:
                        mController.onShowPersonalContact();
                        break;
                    case ID_PERSONAL_CONTACTS:
                        // For CHECK items getSelection already reflects the new state when
                        // Selection fires, so the controller receives the toggled value.
                        mController.onDisplayPersonalContacts(menuItem.getSelection());
                        break;
                    case ID_SHARED_CONTACTS:
                        mController.onDisplaySharedContacts(menuItem.getSelection());
                        break;
                    case ID_GROUP_BLF:
                        mController.onGroupBlf(menuItem.getSelection());
                        break;
                    case ID_EXPANDED_BLF:
                        mController.onExpandedBlf(menuItem.getSelection());
                        break;
                    case ID_SORT_ORDER:
                        mController.onSortBlf((SortOrder)menuItem.getData());
                        break;
                    case SWT.ID_ABOUT:
                    case ID_ABOUT:
                        mController.onShowAbout();
                        break;
                    case SWT.ID_QUIT:
                    case ID_QUIT:
                        // Clearing doit and the event type keeps the platform's default quit
                        // handling from continuing, so shutdown is left to the controller's
                        // onQuit.
                        event.doit = false; // Stop the event now
                        event.type = SWT.None;
                        mController.onQuit();
                        break;
                    default:
                        LOGGER.warn("Unknown menu alternative " + menuItem.getID());
                }
            }
        };

        // Run on UI thread
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                // Either value may be null on platforms without a system menu or taskbar, and
                // later code checks for that.
                mSystemMenu = mShell.getDisplay().getSystemMenu();
                mTaskBar = mShell.getDisplay().getSystemTaskBar();

                // With a system menu the display already owns a menu bar, so cascades are appended
                // to it; otherwise a new BAR menu is created and installed on the shell.
                mBuiltInSystemMenu = mSystemMenu != null;
                if (mBuiltInSystemMenu) {
                    mMainMenu = mShell.getDisplay().getMenuBar();
                } else {
                    mMainMenu = new Menu(mShell, SWT.BAR);
                    mShell.setMenuBar(mMainMenu);
                }

                setupMenuItems();
            }
        });
        // Under Java Web Start on a Mac the application menu is hooked through CocoaToolkit so
        // that About, Preferences and Quit still reach the controller.
        if (OSDetect.isMac() && OSDetect.isRunningJavaWebStart()) {
            CocoaToolkit.initMacApplicationMenu(new Toolkit.ApplicationHooks() {
                @Override
                public void onAbout() {
                    mController.onShowAbout();
                }

                @Override
                public void onPreferences() {
                    mController.onShowSettings();
                }

                @Override
                public void onQuit() {
                    mController.onQuit();
                }
            });
            CocoaToolkit.patchWebstartMenuItems(mShell.getDisplay());
        }
        mApplication.getEventBus().subscribe(ApplicationListener.SyncStopListener.class, new ApplicationListener.SyncStopListener() {

            @Override
            public void onSyncStop() {
                // Unsubscribing on the first call makes the PBX menu get created only once, even
                // if sync stops again. The creation is posted to the UI thread because it creates
                // widgets.
                mApplication.getEventBus().unsubscribe(ApplicationListener.SyncStopListener.class, this);
                UI.asyncExec(new UI.UIRunnable(mShell) {
                    @Override
                    public void run() {
                        createPbxMenu();
                    }
                });
            }
        });
    }

    /**
     * Unlike updateProfiles, this repaints the icons even when the availability has not changed.
     */
    public void onNewPersonalProfile(Profile profile) {
        mStateProfileAvailable.set(profile.getAvailable());
        updateStateImages();
    }

    @Override
    public void releaseApplicationResources() {
        // Clearing the unread count first stops the tray flash timer from rescheduling itself.
        setUnreadMessages(0);
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                if (mMainMenu != null && !mMainMenu.isDisposed() && mMainMenu.isVisible()) {
                    mMainMenu.setVisible(false);
                }
                // Reverses prepareFileMenu's built-in branch: the shared listener is detached,
                // Preferences and About are disabled, and Quit stays enabled. The Log out item
                // this class added is disposed outright.
                if (mBuiltInSystemMenu) {
                    MenuItem prefitem = getItem(mSystemMenu, SWT.ID_PREFERENCES);
                    MenuItem aboutitem = getItem(mSystemMenu, SWT.ID_ABOUT);
                    MenuItem quititem = getItem(mSystemMenu, SWT.ID_QUIT);
                    MenuItem logoutitem = getItem(mSystemMenu, ID_LOGOUT);
                    if (prefitem != null) {
                        prefitem.removeListener(SWT.Selection, mListener);
                        prefitem.setEnabled(false);
                    }
                    if (aboutitem != null) {
                        aboutitem.removeListener(SWT.Selection, mListener);
                        aboutitem.setEnabled(false);
                    }
                    if (quititem != null) {
                        quititem.removeListener(SWT.Selection, mListener);
                    }
                    if (logoutitem != null) {
                        logoutitem.dispose();
                    }
                }
                // A display-owned menu bar must survive, so only its items are disposed; a bar
                // this class created is disposed whole.
                if (mBuiltInSystemMenu) {
                    for (MenuItem item : mMainMenu.getItems()) {
                        item.dispose();
                    }
                } else {
                    mMainMenu.dispose();
                }
                if (mTrayItem != null) {
                    mTrayItem.dispose();
                }
            }
        });
    }

    @Override
    public boolean hasApplicationResources() {
        // The answer mirrors releaseApplicationResources: with the built-in menu, resources remain
        // while any menu bar item is undisposed; otherwise they remain while the own bar is
        // undisposed.
        final AtomicBoolean hasResources = new AtomicBoolean(false);
        if (mBuiltInSystemMenu) {
            UI.syncExec(new UI.UIRunnable() {
                @Override
                public void run() {
                    for (MenuItem item : mMainMenu.getItems()) {
                        if (!item.isDisposed()) {
                            hasResources.set(true);
                            break;
                        }
                    }
                }
            });
        } else {
            UI.syncExec(new UI.UIRunnable(mMainMenu) {
                @Override
                public void run() {
                    hasResources.set(!mMainMenu.isDisposed());

                }
            });
        }
        return hasResources.get();
    }


    /**
     * Gives a control its own popup profile menu that is registered in mProfileMenus so that
     * updateProfiles refreshes it too.
     */
    public void registerProfileMenu(Control control) {
        Menu dropdown = new Menu(control.getShell(), SWT.POP_UP);
        final ProfileMenu profileMenu;
        // The lock spans both calls because prepareProfileMenu appends, so the last element is the
        // menu just created only if no other thread adds in between.
        synchronized (mProfileMenus) {
            prepareProfileMenu(dropdown);
            profileMenu = mProfileMenus.get(mProfileMenus.size() - 1);
        }
        control.setMenu(dropdown);
        control.addDisposeListener(new DisposeListener() {
            // Dispose the control's menu together with the control
            @Override
            public void widgetDisposed(DisposeEvent e) {
                synchronized (mProfileMenus) {
                    mProfileMenus.remove(profileMenu);
                }
                // The popup is disposed explicitly because it is parented to the shell rather than
                // to the control.
                Menu menu = ((Control)e.widget).getMenu();
                if (menu != null) {
                    menu.dispose();
                }
            }
        });
    }

    /**
     * Pushes the profile list to every registered profile menu, then repaints the icons if the
     * active profile's availability changed.
     */
    public void updateProfiles(List<se.valtatix.homeapiclient.dao.Profile> profiles) {
        List<ProfileMenu> profileMenus;
        // The list is copied under the lock and updated outside it, so ProfileMenu.update runs
        // without holding the lock and concurrent registrations or disposals are not blocked.
        synchronized (mProfileMenus) {
            profileMenus = new ArrayList<>(mProfileMenus);
        }
        for(ProfileMenu profileMenu : profileMenus) {
            profileMenu.update(profiles);
        }
        // Repaint the tray and shell icons when the active profile's availability changes
        for(final se.valtatix.homeapiclient.dao.Profile profile : profiles) {
            if (!profile.isActive())
                continue;
            // getAndSet stores the new availability and returns the old one. For example, starting
            // from the default true, a first update with an available active profile repaints only
            // because the first-time flag is still false; a later update that makes it unavailable
            // returns true against false and repaints again.
            if (mStateProfileAvailable.getAndSet(profile.isAvailable()) != profile.isAvailable() || !mStateHasBeenSet.getAndSet(true)) {
                updateStateImages();
            }
            // Only the first active profile in the list is considered.
            break;
        }
    }

    /**
     * A positive count flashes the tray icon and shows the count as a taskbar overlay; zero clears
     * the overlay and lets the flash stop.
     */
    public void setUnreadMessages(final int count) {
        // The timer is started only on the change from no unread messages to some. For example,
        // counts 3 then 5 start one timer, not two. With a count of 0 the flag goes false, and the
        // runnable's next run restores the status icon and does not reschedule itself.
        final boolean old = mFlashImage.getAndSet(count > 0);
        if (count > 0 && !old) {
            UI.timerExec(FLASH_DELAY_MS, mFlashTrayIconRunnable);
        }
        UI.syncExec(new UI.UIRunnable(mTaskItem) {
            @Override
            public void run() {
                if (mTaskItem != null) {
                    if (count > 0)
                        mTaskItem.setOverlayText(Integer.toString(count));
                    else
                        mTaskItem.setOverlayText("");
                }
            }
        });
        // Reapplies the current status image set to the shell, which is not adjusted for profile
        // availability the way updateStateImages does it.
        UI.syncExec(new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                mShell.setImages(mStateProfileImages.get().toArray());
            }
        });
    }

    @Override
    public void onDisconnect(ExtensionTracker tracker) {
        // A gray unknown icon signals the lost connection until the next extension state arrives.
        mStateProfileImages.set(ResourceHolder.SizedImages.UNKNOWN_GRAY);
        updateStateImages();
    }

    @Override
    public void onReconnect(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onVoicemailChanged(ExtensionTracker tracker) {
        // Ignore
    }

    @Override
    public void onProfileUpdated(ExtensionTracker tracker) {
        // Ignore
    }

    @Override
    public void onOperatorNoteUpdated(ExtensionTracker extensionTracker) {
        // Ignore
    }

    @Override
    public void onNewExtensionState(ExtensionState newState) {
        ResourceHolder.SizedImages image;
        // Only AVAILABLE, BUSY and RINGING have their own image; every other state, null included,
        // shows as unavailable.
        if (newState == ExtensionState.AVAILABLE)
            image = ResourceHolder.SizedImages.STATUS_AVAILABLE;
        else if (newState == ExtensionState.BUSY)
            image =ResourceHolder.SizedImages.STATUS_BUSY;
        else if (newState == ExtensionState.RINGING)
            image = ResourceHolder.SizedImages.STATUS_RINGING;
        else
            image = ResourceHolder.SizedImages.STATUS_UNAVAILABLE;
        mStateProfileImages.set(image);
        updateStateImages();
    }

    @Override
    public void onNewCall(Call call) {

    }

    // Builds the tray, taskbar, file, view and profile menus.
    private void reload() {
        Menu secondaryMenu = createSecondaryMenu();
        prepareTrayMenu(secondaryMenu);
        // Support the taskbar
        prepareTaskbarMenu(secondaryMenu);
        prepareFileMenu();
        prepareViewMenu();
        prepareProfileMenu(mProfileMenu);
    }

    /**
     * Repaints the tray and shell icons from the stored status image and availability.
     */
    private void updateStateImages() {

        ResourceHolder.SizedImages images = mStateProfileImages.get();
        // An available extension is shown as unavailable when the active profile is not available.
        // Busy, ringing and unknown images are shown as they are, whatever the availability.
        if (!mStateProfileAvailable.get() && images == ResourceHolder.SizedImages.STATUS_AVAILABLE) {
            images = ResourceHolder.SizedImages.STATUS_UNAVAILABLE;
        }
        final ResourceHolder.SizedImages finalImages = images;

        // Note that the checks are performed inside the UI thread
        UI.asyncExec(new UI.UIRunnable(mShell, mTrayItem) {
            @Override
            public void run() {
                if (mTrayItem != null) {
                    mTrayItem.setImage(finalImages.getImage(ResourceHolder.ImageSizes.SMALL));
                }
                mShell.setImages(finalImages.toArray());
            }
        });
    }

    /**
     * Runs on the UI thread from the constructor. Cascades are appended in the order File (only
     * without a built-in system menu), Show and Profiles; the PBX numbers cascade is appended
     * later by createPbxMenu, so it comes last.
     */
    private void setupMenuItems() {
        if (!mBuiltInSystemMenu) {
            mFileMenu = new Menu(mShell, SWT.DROP_DOWN);
            MenuItem fileitem = new MenuItem(mMainMenu, SWT.CASCADE);
            fileitem.setText("&" + I18nString.File.toString());
            fileitem.setMenu(mFileMenu);
        } else
            mFileMenu = null;

        mViewMenu = new Menu(mShell, SWT.DROP_DOWN);
        MenuItem viewitem = new MenuItem(mMainMenu, SWT.CASCADE);
        viewitem.setText("&" + I18nString.Show.toString());
        viewitem.setMenu(mViewMenu);

        mProfileMenu = new Menu(mShell, SWT.DROP_DOWN);
        final MenuItem profileItem = new MenuItem(mMainMenu, SWT.CASCADE);
        profileItem.setText("&" + I18nString.Profiles.toString());
        profileItem.setMenu(mProfileMenu);

        reload();
    }

    /**
     * Adds a top-level PBX numbers cascade with one submenu per queue followed by one per refer,
     * each built by PBXMenuFactory from the component's lists.
     */
    private void createPbxMenu() {
        final Menu pbxmenu = new Menu(mShell, SWT.DROP_DOWN);
        MenuItem pbxnumbers = new MenuItem(mMainMenu, SWT.CASCADE);
        pbxnumbers.setText(I18nString.PBX_numbers.toString());
        pbxnumbers.setMenu(pbxmenu);
        ApplicationHomeTopClient ahtc = mApplication.getComponent(ApplicationHomeTopClient.class);
        for(Queue queue : ahtc.getQueues()) {
            MenuItem menuItem = new MenuItem(pbxmenu, SWT.CASCADE);
            menuItem.setText(queue.getDescription());
            menuItem.setMenu(PBXMenuFactory.createMenu(mApplication, pbxmenu, queue));

        }
        for(Refer refer : ahtc.getRefers()) {
            MenuItem menuItem = new MenuItem(pbxmenu, SWT.CASCADE);
            menuItem.setText(refer.getDescription());
            menuItem.setMenu(PBXMenuFactory.createMenu(mApplication, pbxmenu, refer));
        }
        // With no queues or refers, a disabled placeholder is shown. The PBX display radio items
        // in the view menu are disabled too, found through the "pbxmenu" tag set in
        // prepareViewMenu, which exists only when the state has opening hours.
        if (pbxmenu.getItemCount() == 0) {
            MenuItem menuItem = new MenuItem(pbxmenu, SWT.NONE);
            menuItem.setEnabled(false);
            menuItem.setText(I18nString.PBX_no_numbers.toString());

            for(MenuItem item : mViewMenu.getItems()) {
                if ("true".equals(item.getData("pbxmenu"))) {
                    for(MenuItem i : item.getMenu().getItems()) {
                        i.setEnabled(false);
                    }
                }
            }
        }

    }

    /**
     * The same popup instance is shared by the tray item and the taskbar item in reload.
     */
    private Menu createSecondaryMenu() {
        final Menu menu = new Menu(mShell, SWT.POP_UP);

        MenuItem showItem = new MenuItem(menu, SWT.PUSH);
        showItem.setText(I18nString.Show.toString());
        showItem.setID(ID_SHELL_TO_FRONT);
        // Every push item gets an ID so the shared listener can route it, and Show maps to raising
        // and focusing the shell.
        showItem.addListener(SWT.Selection, mListener);

        MenuItem profileItem = new MenuItem(menu, SWT.CASCADE);
        profileItem.setText(I18nString.Profiles.toString());

        Menu profilemenu = new Menu(mShell, SWT.DROP_DOWN);
        profileItem.setMenu(profilemenu);
        // The profile submenu is registered here too, so updateProfiles also refreshes the tray
        // and taskbar popup.
        mProfileMenus.add(new ProfileMenu(profilemenu, mController));

        MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
        settingsItem.setText(I18nString.Settings.toString() + "...");
        settingsItem.setID(ID_PREFERENCES);
        settingsItem.addListener(SWT.Selection, mListener);

        MenuItem quitItem = new MenuItem(menu, SWT.PUSH);
        quitItem.setText(I18nString.Quit.toString());
        quitItem.setID(ID_QUIT);
        quitItem.addListener(SWT.Selection, mListener);

        return menu;
    }

    /**
     * Platforms without a system tray return null, leaving mTrayItem null, which every icon update
     * checks.
     */
    private void prepareTrayMenu(Menu menu) {
        final Tray tray = mShell.getDisplay().getSystemTray();
        if (tray != null) {
            mTrayItem = new TrayItem(tray, SWT.NONE);
            mTrayItem.setData(menu);
            mTrayItem.setToolTipText("Desktop");

            final Listener listener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Tray events can arrive while the application shuts down, so a disposed shell
                    // ends handling at once.
                    if (mShell.isDisposed()) return;

                    switch (event.type) {
                        case SWT.MenuDetect :
                            if (!event.widget.isDisposed()) {
                                // The popup was stored as the tray item's data above; it is shown
                                // only if it still exists.
                                Menu data = (Menu) event.widget.getData();
                                if (data != null && !data.isDisposed())
                                    data.setVisible(true);
                            }
                            break;
                        case SWT.Selection:
                            // A click toggles the shell; the platform toolkit brings it forward
                            // only when it has just become visible.
                            mShell.setVisible(!mShell.getVisible());
                            if (mShell.getVisible())
                                Toolkit.getPlatformToolkit().bringToFront(mShell, true);
                            break;
                    }
                }
            };
            mTrayItem.addListener(SWT.Selection, listener);
            mTrayItem.addListener(SWT.MenuDetect, listener);
        } else {
            mTrayItem = null;
        }
    }

    /**
     * Attaches the shared popup to the first item of the system taskbar. mTaskItem stays null when
     * there is no taskbar or the menu is already disposed.
     */
    private void prepareTaskbarMenu(Menu menu) {
        if (mTaskBar == null || menu.isDisposed()) {
            mTaskItem = null;
        } else {
            mTaskItem = mTaskBar.getItem(0);
            if (mTaskItem != null) {
                mTaskItem.setMenu(menu);
            }
        }
    }

    /**
     * Linear scan that returns the first item with the given ID, or null if none matches.
     */
    private MenuItem getItem(Menu menu, int id) {
        MenuItem[] items = menu.getItems();
        for(int i=0;i<items.length;i++) {
            if (items[i].getID() == id) {
                return items[i];
            }
        }
        return null;
    }

    private void prepareFileMenu() {
        // The own-menu branch fills the File menu with Settings, Log out and Quit; the text after
        // the tab only labels the accelerator, which setAccelerator actually binds.
        if (!mBuiltInSystemMenu || mShell.getDisplay().getSystemMenu() == null) {
            MenuItem settingItem = new MenuItem(mFileMenu, SWT.PUSH);
            settingItem.setText("&" + I18nString.Settings.toString() + "...\tCTRL+O");
            settingItem.setAccelerator(SWT.CONTROL+'o');
            settingItem.setID(ID_PREFERENCES);
            settingItem.addListener(SWT.Selection, mListener);

            MenuItem logoutItem = new MenuItem(mFileMenu, SWT.PUSH);
            logoutItem.setText("&" + I18nString.Log_out.toString() + "...");
            logoutItem.setID(ID_LOGOUT);
            logoutItem.addListener(SWT.Selection, mListener);

            MenuItem quitItem = new MenuItem(mFileMenu, SWT.PUSH);
            quitItem.setAccelerator(SWT.ALT+SWT.F4);
            quitItem.setText("&" + I18nString.Quit.toString() + "\tALT+F4");
            quitItem.setID(ID_QUIT);
            quitItem.addListener(SWT.Selection, mListener);

        } else {
            // With a built-in system menu, its existing Preferences, About and Quit items are
            // wired to the shared listener, and releaseApplicationResources undoes this.
            Menu menu = mShell.getDisplay().getSystemMenu();
            MenuItem prefitem = getItem(menu, SWT.ID_PREFERENCES);
            MenuItem aboutitem = getItem(menu, SWT.ID_ABOUT);
            MenuItem quititem = getItem(menu, SWT.ID_QUIT);

            if (prefitem != null) {
                prefitem.addListener(SWT.Selection, mListener);
                prefitem.setEnabled(true);
            }
            if (aboutitem != null) {
                aboutitem.addListener(SWT.Selection, mListener);
                aboutitem.setEnabled(true);
            }
            if (quititem != null) {
                quititem.addListener(SWT.Selection, mListener);
            }

            // Log out is added to the system menu when there is no file menu
            MenuItem logoutItem = new MenuItem(menu, SWT.PUSH);
            // releaseApplicationResources finds this item again by ID_LOGOUT and disposes it.
            logoutItem.setText("&" + I18nString.Log_out.toString() + "...");
            logoutItem.setID(ID_LOGOUT);
            logoutItem.addListener(SWT.Selection, mListener);
        }
    }

    private void prepareViewMenu() {
        // The state is read once, so items for features reported as absent are never created, and
        // check marks show the values at build time.
        MenuState state = mController.getState();
        if (state.hasExternalContacts()) {
            MenuItem contactCardItem = new MenuItem(mViewMenu, SWT.PUSH);
            contactCardItem.setText(I18nString.My_contact.toString() + "...");
            contactCardItem.setID(ID_CONTACT);
            contactCardItem.addListener(SWT.Selection, mListener);

            MenuItem contactitem = new MenuItem(mViewMenu, SWT.CASCADE);
            contactitem.setText(I18nString.Show_contacts.toString());
            Menu externalcontactmenu = new Menu(mShell, SWT.DROP_DOWN);
            contactitem.setMenu(externalcontactmenu);
            MenuItem personalcontact = new MenuItem(externalcontactmenu, SWT.CHECK);
            personalcontact.setText(I18nString.Personal_contacts.toString());
            personalcontact.setSelection(state.isShowingPersonalContacts());
            personalcontact.setID(ID_PERSONAL_CONTACTS);
            personalcontact.addListener(SWT.Selection, mListener);

            MenuItem sharedcontact = new MenuItem(externalcontactmenu, SWT.CHECK);
            sharedcontact.setText(I18nString.Shared_contacts.toString());
            sharedcontact.setID(ID_SHARED_CONTACTS);
            sharedcontact.setSelection(state.isShowingSharedContacts());
            sharedcontact.addListener(SWT.Selection, mListener);

            new MenuItem(mViewMenu, SWT.SEPARATOR);
        }
        if (state.hasGroupBlf()) {
            MenuItem groupitem = new MenuItem(mViewMenu, SWT.CHECK);
            groupitem.setText(I18nString.Group_colleagues.toString());
            groupitem.setSelection(state.isGroupBlf());
            groupitem.setID(ID_GROUP_BLF);
            groupitem.addListener(SWT.Selection, mListener);
        }
        if (state.hasTightBlf()) {
            MenuItem expandeditem = new MenuItem(mViewMenu, SWT.CHECK);
            expandeditem.setText(I18nString.Colleagues_profiles.toString());
            expandeditem.setSelection(state.isShowExpandedView());
            expandeditem.setID(ID_EXPANDED_BLF);
            expandeditem.addListener(SWT.Selection, mListener);
        }

        // The sort submenu is always present, unlike the feature-dependent sections above it.
        MenuItem sortitem = new MenuItem(mViewMenu, SWT.CASCADE);
        sortitem.setText(I18nString.Sort_colleagues.toString());
        Menu sortmenu = new Menu(mShell, SWT.DROP_DOWN);
        sortitem.setMenu(sortmenu);
        //Setup menu entries
        Object[][] sortItemsSetup = {
                {I18nString.First_Name.toString(), SortOrder.FIRSTNAME},
                {I18nString.Last_Name.toString(), SortOrder.LASTNAME},
                {I18nString.Extension.toString(), SortOrder.EXTENSION},
                {I18nString.According_to_Server.toString(), SortOrder.POSITION} };
        SortOrder currentOrder = state.getSortOrder();
        for (Object[] setup : sortItemsSetup) {
            String text = (String)setup[0];
            SortOrder order = (SortOrder)setup[1];
            MenuItem sortItem = new MenuItem(sortmenu, SWT.RADIO);
            sortItem.setText(text);
            // All four radio items share ID_SORT_ORDER; the SortOrder in the data is what tells
            // them apart in the listener.
            sortItem.setData(order);
            sortItem.setID(ID_SORT_ORDER);
            sortItem.addListener(SWT.Selection, mListener);
            // If the current order is null or matches none of the four, no radio item starts out
            // selected.
            sortItem.setSelection(order.equals(currentOrder));
        }

        if (state.hasOpeningHours()) {
            // Second, the PBX menu
            MenuItem pbxitems = new MenuItem(mViewMenu, SWT.CASCADE);
            pbxitems.setText(I18nString.PBX_numbers.toString());
            // This tag lets createPbxMenu find the item later and disable its choices when the PBX
            // has no numbers.
            pbxitems.setData("pbxmenu", "true");

            final Menu pbxmenu = new Menu(pbxitems);
            pbxitems.setMenu(pbxmenu);

            final Listener listener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // This section has its own listener because the choice is carried under the
                    // "display" data key rather than as an item ID.
                    mController.onPbxNumbers((IdaPreferenceStorage.PbxNumbersDisplay)event.widget.getData("display"));
                }
            };

            MenuItem hideItems = new MenuItem(pbxmenu, SWT.RADIO);
            hideItems.setText(I18nString.Hide.toString());
            hideItems.setData("display", IdaPreferenceStorage.PbxNumbersDisplay.NONE);
            hideItems.addListener(SWT.Selection, listener);

            MenuItem showFirst = new MenuItem(pbxmenu, SWT.RADIO);
            showFirst.setText(I18nString.Display_first.toString());
            showFirst.setData("display", IdaPreferenceStorage.PbxNumbersDisplay.FIRST);
            showFirst.addListener(SWT.Selection, listener);

            MenuItem showLast = new MenuItem(pbxmenu, SWT.RADIO);
            showLast.setText(I18nString.Display_last.toString());
            showLast.setData("display", IdaPreferenceStorage.PbxNumbersDisplay.LAST);
            showLast.addListener(SWT.Selection, listener);

            IdaPreferenceStorage.PbxNumbersDisplay display = state.getPbxNumbersDisplay();
            for(MenuItem item : pbxmenu.getItems()) {
                // Identity comparison is enough because the display values are enum constants.
                item.setSelection(display == item.getData("display"));
            }
        }

        if (state.hasQueueMonitor()) {
            // Third: The queue monitor
            new MenuItem(mViewMenu, SWT.SEPARATOR);

            MenuItem queueItem = new MenuItem(mViewMenu, SWT.PUSH);
            queueItem.setText("&" + I18nString.Queues.toString() + "...");
            queueItem.setID(ID_QUEUE_MONITOR);
            queueItem.addListener(SWT.Selection, mListener);
        }
    }

    /**
     * Locked because registerProfileMenu and updateProfiles use the list from other call paths.
     */
    private void prepareProfileMenu(Menu menu) {
        synchronized (mProfileMenus) {
            mProfileMenus.add(new ProfileMenu(menu, mController));
        }
    }

    /**
     * Every profile menu that updateProfiles must refresh: the main bar's, the tray/taskbar
     * popup's and one per registered control. Guarded by its own monitor where it is locked.
     */
    private final List<ProfileMenu> mProfileMenus = new ArrayList<>();

    private Menu mViewMenu;
    private Menu mFileMenu;
    private Menu mProfileMenu;
    private TrayItem mTrayItem;
    private TaskItem mTaskItem;
    /**
     * Availability of the active profile; it starts true so an available status is not downgraded
     * before any profile is known.
     */
    private final AtomicBoolean mStateProfileAvailable = new AtomicBoolean(true);
    /**
     * False until updateProfiles sees an active profile, so that the first such update repaints
     * even when the availability is unchanged.
     */
    private final AtomicBoolean mStateHasBeenSet = new AtomicBoolean(false); // Has been set.
    /**
     * The status image set chosen by the last extension state or disconnect; updateStateImages may
     * still show it as unavailable.
     */
    private final AtomicReference<ResourceHolder.SizedImages> mStateProfileImages = new AtomicReference<ResourceHolder.SizedImages>(ResourceHolder.SizedImages.STATUS_AVAILABLE);
    /**
     * True while there are unread messages; the flash runnable keeps rescheduling itself only
     * while it is set.
     */
    private final AtomicBoolean mFlashImage = new AtomicBoolean(false);

    /**
     * Alternates the tray icon between the chat bubble and the status image. For example, after a
     * positive count the first run shows the bubble and the next, 1500 ms later, shows the status,
     * repeating until the flag clears.
     */
    private final UI.UIRunnable mFlashTrayIconRunnable = new UI.UIRunnable() {

        // Only touched inside run, so the toggle state lives in the runnable itself.
        private boolean mShowMessageIcon = true;

        @Override
        public void run() {
            if (mTrayItem != null && !mTrayItem.isDisposed()) {
                // Once the flag clears, this falls through to the status image, so the last run
                // always leaves the normal icon in place.
                if (mShowMessageIcon && mFlashImage.get())
                    mTrayItem.setImage(ResourceHolder.Images.CHAT_BUBBLE.getImage());
                else
                    mTrayItem.setImage(mStateProfileImages.get().getImage(ResourceHolder.ImageSizes.SMALL));
            }
            mShowMessageIcon = !mShowMessageIcon;
            // The runnable reschedules itself rather than being scheduled again by
            // setUnreadMessages, so one timer chain exists per flashing period.
            if (mFlashImage.get()) {
                UI.timerExec(FLASH_DELAY_MS, this);
            }
        }
    };

}
