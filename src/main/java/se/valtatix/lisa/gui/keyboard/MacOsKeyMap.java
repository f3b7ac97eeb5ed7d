/*
 * Adds the macOS bindings on top of the shared ones, mostly Command-key variants. SHOW_HELP uses
 * Command with '?', and SHOW_SETTINGS uses Command with ','.
 */
package se.valtatix.lisa.gui.keyboard;

import org.eclipse.swt.SWT;

import se.valtatix.lisa.LisaPreferenceStorage;

public class MacOsKeyMap extends KeyMap {

    public MacOsKeyMap(LisaPreferenceStorage preferences) {
        super(preferences);
        addShortcut(Command.START_SEARCH, SWT.COMMAND, 'f');
        addShortcut(Command.CLOSE_WINDOW, SWT.COMMAND, 'w');
        addShortcut(Command.SEND_ERROR_REPORT, SWT.COMMAND | SWT.SHIFT, 'r');
        addShortcut(Command.EMAIL, SWT.COMMAND, 'e');
        addShortcut(Command.PROFILE_ACTIVATION, SWT.COMMAND, 'p');
        // Enter with different modifiers selects different call actions. Since matches requires
        // the exact mask, Command+Alt+Enter triggers only PUT_ON_HOLD, not CALL_MOBILE or
        // CALL_OVERRIDE.
        addShortcut(Command.CALL_MOBILE, SWT.COMMAND, SWT.CR);
        addShortcut(Command.CALL_OVERRIDE, SWT.ALT, SWT.CR);
        addShortcut(Command.CALL_VOICEMAIL, SWT.SHIFT, SWT.CR);
        addShortcut(Command.PUT_ON_HOLD, SWT.COMMAND | SWT.ALT, SWT.CR);
        addShortcut(Command.SHOW_SETTINGS, SWT.COMMAND, ',');
        addShortcut(Command.QUIT, SWT.COMMAND, 'q');
        addShortcut(Command.SHOW_CALLLIST, SWT.COMMAND, 's');
        addShortcut(Command.NEW_CONTACT, SWT.COMMAND, 'n');
        addShortcut(Command.SHOW_HELP, SWT.COMMAND, '?');
    }
}
