/*
 * Adds the Windows bindings on top of the shared ones, mostly Ctrl-key variants. QUIT is Alt+F4,
 * and SHOW_SETTINGS uses Ctrl with 'o'.
 */
package se.valtatix.lisa.gui.keyboard;

import org.eclipse.swt.SWT;

import se.valtatix.lisa.LisaPreferenceStorage;

public class WindowsKeyMap extends KeyMap {

    public WindowsKeyMap(LisaPreferenceStorage preferences) {
        super(preferences);
        addShortcut(Command.START_SEARCH, SWT.CTRL, 'f');
        // CLOSE_WINDOW gets two shortcuts, Ctrl+W and Ctrl+F4, so getShortcut returns both, in
        // this order.
        addShortcut(Command.CLOSE_WINDOW, SWT.CTRL, 'w');
        addShortcut(Command.CLOSE_WINDOW, SWT.CTRL, SWT.F4);
        addShortcut(Command.SEND_ERROR_REPORT, SWT.CTRL | SWT.SHIFT, 'r');
        addShortcut(Command.EMAIL, SWT.CTRL, 'e');
        addShortcut(Command.PROFILE_ACTIVATION, SWT.CTRL, 'p');
        addShortcut(Command.CALL_MOBILE, SWT.CTRL, SWT.CR);
        addShortcut(Command.CALL_OVERRIDE, SWT.ALT, SWT.CR);
        addShortcut(Command.CALL_VOICEMAIL, SWT.SHIFT, SWT.CR);
        addShortcut(Command.PUT_ON_HOLD, SWT.CTRL | SWT.ALT, SWT.CR);
        addShortcut(Command.SHOW_SETTINGS, SWT.CTRL, 'o');
        addShortcut(Command.QUIT, SWT.ALT, SWT.F4);
        addShortcut(Command.SHOW_CALLLIST, SWT.CTRL, 's');
        addShortcut(Command.NEW_CONTACT, SWT.CTRL, 'n');
        // The two-argument form gives mask 0, so F1 opens help only when no modifier is held.
        addShortcut(Command.SHOW_HELP, SWT.F1);
    }
}
