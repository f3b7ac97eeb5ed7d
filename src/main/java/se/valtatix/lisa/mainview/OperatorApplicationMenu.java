/*
 * Builds the operator's menu bar in the constructor: File, Show, a profile menu, an optional
 * opening-hours menu and Help. Each item is wired to a handler that opens a window, changes a
 * preference or shuts the application down. When the display has a system menu, items go into the
 * display's own menu bar, and About, Settings and Quit are reached only through the platform
 * toolkit hooks. The settings, call list, help and about windows are created on first use,
 * registered with the application and then reused. Event bus subscriptions enable or disable the
 * new-contact and call-list items as the connection comes and goes, and
 * releaseApplicationResources tears the menus down again.
 */
package se.valtatix.lisa.mainview;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.contacttable.HeaderMenu;
import se.valtatix.lisa.gui.HelpWindow;
import se.valtatix.lisa.gui.LisaProfileMenu;
import se.valtatix.lisa.gui.OpeningHoursMenu;
import se.valtatix.lisa.gui.WinCDR;
import se.valtatix.lisa.gui.keyboard.KeyMap;
import se.valtatix.lisa.gui.settings.SettingsWindow;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.AboutWindow;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.viewablecontact.ViewableContact;

public class OperatorApplicationMenu implements Application.ApplicationComponent
{
    /**
     * The MainView and LisaPreferenceStorage components must already be available from the
     * application when this runs, because the header menu and the preference check items fetch
     * them here. The shell supplies the display and is the parent of every drop-down.
     */
    public OperatorApplicationMenu(final Lisa application, final Shell shell, final ActionBinding actionBinding)
    {
        mLisa = application;
        mDisplay = shell.getDisplay();        
        mActionBinding = actionBinding;
        
        // The hooks are handed to the platform toolkit before any menu is built, so platform
        // About, Preferences and Quit commands reach the same handlers as the File and Help items.
        Toolkit.getPlatformToolkit().prepareApplicationMenu(shell.getDisplay(), mMenuHooks);
        
        final Menu systemMenu = shell.getDisplay().getSystemMenu();
        final Menu menubar;
        
        // A non-null system menu means the display owns a shared menu bar, so top-level items are
        // appended to it; otherwise a new bar is created and attached to this shell.
        if (systemMenu != null)
            menubar = shell.getDisplay().getMenuBar();
        else
        {            
            menubar = new Menu(shell, SWT.BAR);
            shell.setMenuBar(menubar);
        }
        
        // Every top-level item goes through createMenuBarItem so that it is recorded for disposal,
        // which matters when the bar is the display's and was not created here.
        final MenuItem fileitem = createMenuBarItem(menubar);
        // A leading ampersand marks the first letter as the SWT mnemonic.
        fileitem.setText("&"+I18nString.File.toString());
        
        final Menu filemenu = new Menu(shell, SWT.DROP_DOWN);
        fileitem.setMenu(filemenu);
        
        final MenuItem newContactItem = new MenuItem(filemenu, SWT.PUSH);
        newContactItem.setText("&"+I18nString.New_Contact.toString()+"...");
        // setAccelerator both binds the KeyMap shortcut and adds the listener, so items built this
        // way need no separate addListener call.
        setAccelerator(KeyMap.Command.NEW_CONTACT, newContactItem, new Listener()
        {
            
            @Override
            public void handleEvent(Event event)
            {
                mLisa.getComponent(MainView.class).getContactTabFolder().editNewContact(null);
            }
        });

        final MenuItem myContactItem = new MenuItem(filemenu, SWT.PUSH);
        myContactItem.setText("&"+I18nString.My_contact.toString()+"...");
        myContactItem.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // The operator's own contact is both selected in the table and shown in the tab
                // folder, keeping the two views on the same contact.
                final ViewableContact contact = mLisa.getComponent(ViewableContactDirectory.class).getOperatorContact();
                mLisa.getComponent(MainView.class).getContactsTable().select(contact);
                mLisa.getComponent(MainView.class).getContactTabFolder().setContact(contact);
            }
        });

        final MenuItem settingItem;
        
        // On Mac, Settings and Quit are left out of File because the platform menu reaches them
        // through mMenuHooks. The variable is then null, which the bot-id code further down checks
        // for.
        if (!OSDetect.isMac())
        {
            settingItem = new MenuItem(filemenu, SWT.PUSH);
            settingItem.setText("&"+I18nString.Settings.toString()+"...");
            setAccelerator(KeyMap.Command.SHOW_SETTINGS, settingItem, new Listener()
            {
                @Override
                public void handleEvent(Event event)
                {
                    // Routed through the hooks so the File item and the platform Preferences
                    // command share one path into showSettingsWindow.
                    mMenuHooks.onPreferences();
                }
            });
        }
        else
            settingItem = null;
            
        final MenuItem logoutItem = new MenuItem(filemenu, SWT.PUSH);
        logoutItem.setText("&"+I18nString.Log_out);
        logoutItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // Auto-login is switched off and the stored password emptied before shutting down,
                // so the next login cannot reuse saved credentials.
                final LisaPreferenceStorage preferences = mLisa.getComponent(LisaPreferenceStorage.class);
                preferences.setAutoLogin(false);
                preferences.setPassword("");

                logger.info("User chose to log out in menu");
                // Unlike Quit, which ends in shutdown() with no argument, logout passes
                // WinLogin.Error.RESTART.
                mLisa.shutdown(WinLogin.Error.RESTART);
            }
        });

        final MenuItem quitItem;
        
        if (!OSDetect.isMac())
        {
            quitItem = new MenuItem(filemenu, SWT.PUSH);
            quitItem.setText("&"+I18nString.Quit.toString());
            setAccelerator(KeyMap.Command.QUIT, quitItem, new Listener()
            {
                @Override
                public void handleEvent(Event event)
                {
                    logger.info("User pressed Quit in menu, shutting down...");
                    shutdown();
                }
            });
        }    
        else
            quitItem = null;
        
        final MenuItem showItem = createMenuBarItem(menubar);
        showItem.setText("&"+I18nString.Show.toString());
        
        final Menu showMenu = new Menu(shell, SWT.DROP_DOWN);
        showItem.setMenu(showMenu);
        
        //--- contacts
        final MenuItem contactitem = new MenuItem(showMenu, SWT.CASCADE);
        contactitem.setText(I18nString.Show_contacts.toString());
        
        // The Contact_List cascade hosts a HeaderMenu built from the contacts table model and the
        // preferences.
        final MenuItem columnsItem = new MenuItem(showMenu, SWT.CASCADE);
        columnsItem.setText(I18nString.Contact_List.toString());
        final HeaderMenu headerMenu = new HeaderMenu(shell, SWT.DROP_DOWN, application.getComponent(MainView.class).getContactsTable().getModel(), application.getComponent(LisaPreferenceStorage.class));
        columnsItem.setMenu(headerMenu);
              
        final Menu externalcontactmenu = new Menu(shell, SWT.DROP_DOWN);
        contactitem.setMenu(externalcontactmenu);
        
        final LisaPreferenceStorage prefs = application.getComponent(LisaPreferenceStorage.class);

        // Each check item starts from its stored preference and writes its new state straight back
        // to that preference on every toggle.
        final MenuItem personalContactsItem =  new MenuItem(externalcontactmenu, SWT.CHECK);
        personalContactsItem.setText(I18nString.Personal_contacts.toString());
        personalContactsItem.setSelection(prefs.showPersonalContacts.get());
        personalContactsItem.addSelectionListener(new SelectionAdapter(){ public void widgetSelected(SelectionEvent se){ prefs.showPersonalContacts.set(personalContactsItem.getSelection()); }});
        
        final MenuItem sharedContactsItem = new MenuItem(externalcontactmenu, SWT.CHECK);
        sharedContactsItem.setText(I18nString.Shared_contacts.toString());
        sharedContactsItem.setSelection(prefs.showSharedContacts.get());
        sharedContactsItem.addSelectionListener(new SelectionAdapter(){ public void widgetSelected(SelectionEvent se){ prefs.showSharedContacts.set(sharedContactsItem.getSelection()); }});
        
        final MenuItem cdrItem = new MenuItem(showMenu, SWT.PUSH);
        cdrItem.setText("&"+I18nString.Call_list.toString());
        setAccelerator(KeyMap.Command.SHOW_CALLLIST, cdrItem, new Listener()
        {            
            @Override
            public void handleEvent(Event event)
            {
                showCallList();
            }
        }); 

        //--- lisaprofile at the menu
        mLisaProfileMenu = new LisaProfileMenu(mLisa, menubar, shell, application.getComponent(OperatorHomeTopClient.class), mLisa.getEventBus());
        
        // The opening-hours menu is built only when the runtime configuration enables it;
        // otherwise the field stays null, which releaseApplicationResources checks before
        // disposing.
        if (mLisa.getRuntimeConfig().hasOpeningHours.get())
            mOpeningHoursMenu = new OpeningHoursMenu(application, menubar);
        else
            mOpeningHoursMenu = null;
        
        
        final MenuItem helpMenuItem = createMenuBarItem(menubar);
        helpMenuItem.setText(I18nString.Help.toString());
        
        final Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpMenuItem.setMenu(helpMenu);
        
        // About is added to Help only off Mac; on Mac the platform hook onAbout opens the same
        // window.
        if (!OSDetect.isMac())
        {
            final MenuItem aboutItem =  new MenuItem(helpMenu, SWT.PUSH);
            aboutItem.setText(I18nString.About.toString());
            aboutItem.addListener(SWT.Selection, new Listener()
            {
                @Override
                public void handleEvent(Event event)
                {
                   openAboutWindow();
                }
            });

        }
               
        final MenuItem helpItem = new MenuItem(helpMenu, SWT.PUSH);
        helpItem.setText("&"+I18nString.Help.toString()+"...");
        setAccelerator(KeyMap.Command.SHOW_HELP, helpItem, new Listener()
        {
            
            @Override
            public void handleEvent(Event event)
            {
                showHelp();
            }
        });
        
        
        // Assigns SWTBOT identifiers to items through the shell's instrumenter; Settings and Quit
        // are null on Mac, hence the checks before tagging them.
        final BotInstrumenter instrumenter = BotInstrumenter.getInstrumenter(shell);
        instrumenter.setId(fileitem, SWTBOT.OPERATOR_MENU_FILE);
        
        if (settingItem != null)
            instrumenter.setId(settingItem, SWTBOT.OPERATOR_MENU_SETTINGS);

        instrumenter.setId(helpItem, SWTBOT.OPERATOR_MENU_HELP);
        
        if (quitItem != null)
            instrumenter.setId(quitItem, SWTBOT.OPERATOR_MENU_QUIT);
        
        instrumenter.setId(cdrItem, SWTBOT.OPERATOR_MENU_CALL_LIST);
        
        
        // Only these two items depend on the connection. Both subscribers share this array, and
        // since SWT items start enabled they stay enabled until the first disconnect event.
        final MenuItem [] items = new MenuItem[]{newContactItem, cdrItem};
        application.getEventBus().subscribe(ApplicationListener.OnConnected.class, new ApplicationListener.OnConnected()
        {
            @Override
            public void onConnected()
            {
                setEnabled(items, true);
            }
        });
        application.getEventBus().subscribe(ApplicationListener.OnDisconnected.class, new ApplicationListener.OnDisconnected()
        {
            @Override
            public void onDisconnected()
            {
                setEnabled(items, false);
            }
        });
    }    
    
    /**
     * Applies one enabled state to every item inside a single runnable posted through
     * UI.asyncExec, so the caller does not wait for the menu to update.
     */
    void setEnabled(final MenuItem [] items, final boolean enabled)
    {
        UI.asyncExec(new UI.UIRunnable(items)
        {
            
            @Override
            public void run()
            {
                for (MenuItem item : items)
                    item.setEnabled(enabled);
            }
        });
    }
    
    /**
     * Creates a top-level cascade item and records it in mMenuBarItems; a top-level item made any
     * other way would not be disposed on release.
     */
    private MenuItem createMenuBarItem(final Menu menubar)
    {   
        final MenuItem item = new MenuItem(menubar, SWT.CASCADE);
        mMenuBarItems.add(item);
        return item;
    }
    
    /**
     * Identifiers the instrumenter attaches to menu items so they can be looked up by id.
     */
    public enum SWTBOT implements BotInstrumenter.SWTBotID
    {
        OPERATOR_MENU_FILE,
        OPEARTOR_MENU_NEW_CONTACT,
        OPERATOR_MENU_CALL_LIST,
        OPERATOR_MENU_QUIT,
        OPERATOR_MENU_LOG_OUT,
        OPERATOR_MENU_HELP,
        OPERATOR_MENU_SETTINGS,
    }
    
    /**
     * Only the first shortcut for the command becomes the accelerator, its modifier state mask
     * ORed with its key code, for instance SWT.MOD1 ORed with a character key. With a null
     * shortcut array the item gets no accelerator but still gets its listener.
     */
    private void setAccelerator(final KeyMap.Command command, final MenuItem menuitem, final Listener listener)
    {
        final KeyMap.Shortcut[] shortcuts = KeyMap.getKeyMap().getShortcut(command);
        assert(shortcuts != null);
        
        if (shortcuts != null)
        {
            menuitem.setAccelerator(shortcuts[0].getStateMask()
                    | shortcuts[0].getKeycode());        
        }        
  
        menuitem.addListener(SWT.Selection, listener);
    }
    
    /**
     * A field initializer runs before the constructor body, so these hooks already exist when the
     * constructor hands them to the toolkit.
     */
    private Toolkit.ApplicationHooks mMenuHooks = new Toolkit.ApplicationHooks()
    {
        @Override
        public void onAbout()
        {
            openAboutWindow();
        }
        
        @Override
        public void onPreferences()
        {
            showSettingsWindow();
        }

        @Override
        public void onQuit()
        {
            shutdown();
        }       
    };    
    

    /**
     * Same lazy pattern as the other windows: the first call builds the window and registers it as
     * an application component, and every later call only reopens it.
     */
    private void showHelp()
    {
        if (mHelpWindow == null)
        {
            mHelpWindow = new HelpWindow();
            mLisa.registerComponent(mHelpWindow);
        }
        
        mHelpWindow.open();
    }
    
    private void openAboutWindow()
    {
        if (mAboutWindow == null)
        {
            // Built with the display stored in the constructor, a fixed title string and the
            // splash image.
            mAboutWindow = new AboutWindow(mDisplay, "Operator", ResourceHolder.Images.SPLASH.getImage());
            mLisa.registerComponent(mAboutWindow);
        }
        
        mAboutWindow.open();
    }
    
    private void showSettingsWindow()
    {
        if (mSettingsWindow == null)
        {
            // Needs the runtime config, the preferences and the action binding, which is why the
            // constructor keeps the binding.
            mSettingsWindow = new SettingsWindow(mLisa, mLisa.getRuntimeConfig(), mLisa.getComponent(LisaPreferenceStorage.class), mActionBinding);
            mLisa.registerComponent(mSettingsWindow);
        }
        
        mSettingsWindow.open();
    }
    
    /**
     * Opened from the Show menu item or its accelerator; created once and then reopened.
     */
    private void showCallList()
    {
        if (mWinCdr == null)
        {
            mWinCdr = new WinCDR(mLisa);
            mLisa.registerComponent(mWinCdr);
        }
        
        mWinCdr.open();
    }
    
    /**
     * Quit from the File menu and from the platform hook both end here; logout goes straight to
     * shutdown with RESTART instead.
     */
    private void shutdown()
    {
        mLisa.shutdown();
    }

    /**
     * Teardown order: the platform application menu is released first, then the profile menu and
     * any opening-hours menu, then each recorded top-level item. The release and each item
     * disposal run through UI.syncExec. Finally the call list, about and settings fields are
     * dropped.
     */
    @Override
    public void releaseApplicationResources()
    {
        UI.syncExec(new UI.UIRunnable()
        {
            @Override
            public void run()
            {
                Toolkit.getPlatformToolkit().releaseApplicationMenu();
            }
        });        
        
        mLisaProfileMenu.dispose();
        
        if (mOpeningHoursMenu != null)
            mOpeningHoursMenu.dispose();
        
        for (final MenuItem menuItem : mMenuBarItems)
        {
            UI.syncExec(new UI.UIRunnable(menuItem)
            {
                @Override
                public void run() 
                {
                    menuItem.dispose();
                }
            });
        }
        
        mWinCdr = null;
        
        mAboutWindow = null;
        mSettingsWindow = null;
        mAboutWindow = null;
    }

    @Override
    public boolean hasApplicationResources()
    {
        return false;
    }    
    
    /**
     * Top-level items created through createMenuBarItem, disposed one by one in
     * releaseApplicationResources.
     */
    private List<MenuItem> mMenuBarItems = new ArrayList<MenuItem>();
    /**
     * The window fields below stay null until their window is first opened.
     */
    private SettingsWindow mSettingsWindow;
    private WinCDR mWinCdr;
    private HelpWindow mHelpWindow;
    private static final Logger logger = Logger.getLogger(OperatorApplicationMenu.class);
    private AboutWindow mAboutWindow;
    private Display mDisplay;
    private final Lisa mLisa;
    private final LisaProfileMenu mLisaProfileMenu;
    private final OpeningHoursMenu mOpeningHoursMenu;
    private final ActionBinding mActionBinding;
}
