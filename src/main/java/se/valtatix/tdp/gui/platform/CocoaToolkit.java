/*
 * The macOS toolkit. Its application menu (Display.getSystemMenu) gets About, Preferences and Quit
 * routed to the application's hooks; releaseApplicationMenu removes them again. The two statics
 * serve callers that talk to the macOS menu directly: initMacApplicationMenu does the same as
 * prepareApplicationMenu on the platform toolkit, and patchWebstartMenuItems replaces the launcher's
 * name ("Java") in the application menu items with the application name.
 */
package se.valtatix.tdp.gui.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.UI;

public class CocoaToolkit extends Toolkit {
    private static final Logger LOG = LoggerFactory.getLogger(CocoaToolkit.class);

    private static final String LAUNCHER_NAME = "Java";

    /** Listeners added to the system menu, by item, so that they can be removed again. */
    private final Map<MenuItem, Listener> mMenuListeners = new LinkedHashMap<MenuItem, Listener>();

    CocoaToolkit() {
    }

    /** Routes the macOS application menu to the hooks through the platform toolkit. */
    public static void initMacApplicationMenu(final ApplicationHooks hooks) {
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                getPlatformToolkit().prepareApplicationMenu(Display.getCurrent(), hooks);
            }
        });
    }

    /** Replaces "Java" in the application menu item texts with the application name. */
    public static void patchWebstartMenuItems(final Display display) {
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                Menu systemMenu = display.getSystemMenu();
                String appName = Display.getAppName();
                if (systemMenu == null || appName == null) {
                    return;
                }
                for (MenuItem item : systemMenu.getItems()) {
                    String text = item.getText();
                    if (text != null && text.contains(LAUNCHER_NAME)) {
                        item.setText(text.replace(LAUNCHER_NAME, appName));
                    }
                }
            }
        });
    }

    @Override
    public void prepareApplicationMenu(Display display, final ApplicationHooks hooks) {
        releaseApplicationMenu();
        Menu systemMenu = display.getSystemMenu();
        if (systemMenu == null) {
            LOG.info("No application menu on this display");
            return;
        }
        for (MenuItem item : systemMenu.getItems()) {
            Listener listener = null;
            switch (item.getID()) {
                case SWT.ID_ABOUT:
                    listener = event -> hooks.onAbout();
                    break;
                case SWT.ID_PREFERENCES:
                    listener = event -> hooks.onPreferences();
                    break;
                case SWT.ID_QUIT:
                    // The hook decides about quitting, so the menu's own quit is cancelled.
                    listener = event -> {
                        event.doit = false;
                        hooks.onQuit();
                    };
                    break;
                default:
                    break;
            }
            if (listener != null) {
                item.addListener(SWT.Selection, listener);
                mMenuListeners.put(item, listener);
            }
        }
    }

    @Override
    public void releaseApplicationMenu() {
        for (Map.Entry<MenuItem, Listener> entry : mMenuListeners.entrySet()) {
            if (!entry.getKey().isDisposed()) {
                entry.getKey().removeListener(SWT.Selection, entry.getValue());
            }
        }
        mMenuListeners.clear();
    }

    /** Presses Command+C; SWT reads the selection clipboard on GTK only, so the copy is needed. */
    @Override
    protected boolean sendCopy() {
        Display display = Display.getDefault();
        return post(display, SWT.KeyDown, SWT.COMMAND, '\0') && post(display, SWT.KeyDown, 0, 'c')
                && post(display, SWT.KeyUp, 0, 'c') && post(display, SWT.KeyUp, SWT.COMMAND, '\0');
    }

    private static boolean post(Display display, int type, int keyCode, char character) {
        Event event = new Event();
        event.type = type;
        event.keyCode = keyCode;
        event.character = character;
        return display.post(event);
    }

    @Override
    protected Transfer getTransferType(ArrayList<String> clipboardTypeNames) {
        return TextTransfer.getInstance();
    }
}
