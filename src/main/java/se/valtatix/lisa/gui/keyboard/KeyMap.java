/*
 * Keeps one process-wide table from editor commands to the keyboard shortcuts that trigger them,
 * and describes those shortcuts as text. The base constructor registers the shortcuts shared by
 * every platform, and a platform subclass adds its own after super returns. Each Shortcut decides
 * for itself whether a key event matches it, and may be switched off by a boolean preference. init
 * picks the Mac or Windows map and must run before getKeyMap, which otherwise returns null;
 * callers then ask getShortcut for a command's shortcuts, in the order they were registered.
 */
package se.valtatix.lisa.gui.keyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.Utils;

public abstract class KeyMap {
    /**
     * Commands that shortcuts can be bound to; the description is help text for the user, and
     * several commands carry an empty string because they have none.
     */
    public enum Command {
        RESTART_SEARCH(""),
        SHOW_HELP(I18nString.Show_help_command_description.toString()),
        HIGHLIGHT_INCOMING_CALLER(I18nString.Highlight_incoming_caller_command_description.toString()),
        START_SEARCH(I18nString.Start_search_command_description.toString()),
        PARK_LEFT(I18nString.Park_left_command_description.toString()),
        PARK_RIGHT(I18nString.Park_right_command_description.toString()),
        HIGHLIGHT_NEXT_WANTED(I18nString.Highlight_next_wanted_command_description.toString()),
        HIGHLIGHT_INCOMING_WANTED(I18nString.Highlight_incoming_wanted_command_description.toString()),
        TOGGLE_LEFT(I18nString.Toggle_left_command_description.toString()),
        TOGGLE_RIGHT(I18nString.Toggle_right_command_description.toString()),
        PICK(I18nString.Pick_command_description.toString()),
        CALL(I18nString.Call_command_description.toString()),
        CALL_MOBILE(I18nString.Call_mobile_command_description.toString()),
        EMAIL(I18nString.Email_command_description.toString()),
        SEND_ERROR_REPORT(I18nString.Send_error_report_command_description.toString()),
        PROFILE_ACTIVATION(I18nString.Profile_activation_command_decription.toString()),
        SHOW_CALLLIST(I18nString.Show_call_list_command_description.toString()),
        CALL_OVERRIDE(I18nString.Call_override_command_description.toString()),
        CALL_VOICEMAIL(I18nString.Call_voicemail_command_description.toString()),
        PUT_ON_HOLD(I18nString.Put_on_hold_description.toString()),
        HANGUP_INCOMING(I18nString.Hangup_incoming_command_description.toString()),
        HANGUP_OUTGOING(I18nString.Hangup_outgoing_command_description.toString()),
        CLOSE_WINDOW(""),
        SHOW_SETTINGS(""),
        QUIT(""),
        NEW_CONTACT(""),
        TOGGLE_CONNECTION("");

        /**
         * Fixed once, when the enum constants are first initialized, by calling toString on the
         * I18nString entry at that moment.
         */
        private String description;
        private String symbol;

        Command(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Shared bindings; a command may appear several times, and each call appends one more Shortcut
     * to that command's list. Because subclass constructors add theirs afterwards, these shared
     * entries always come first in the arrays that getShortcut returns.
     */
    KeyMap(LisaPreferenceStorage preferences) {
        // The bare Enter, keypad minus, keypad plus and keypad decimal bindings take
        // useScreenReader as their disabling preference, so while it reads true only the Ctrl
        // variants on the following lines still match.
        addShortcut(Command.CALL, SWT.CR, preferences.useScreenReader);
        addShortcut(Command.CALL, SWT.CTRL, ' ');
        addShortcut(Command.RESTART_SEARCH, SWT.ESC);
        addShortcut(Command.HIGHLIGHT_INCOMING_CALLER, SWT.F2);
        addShortcut(Command.START_SEARCH, SWT.F3);
        addShortcut(Command.PARK_LEFT, SWT.F5);
        addShortcut(Command.PARK_RIGHT, SWT.F6);
        addShortcut(Command.HIGHLIGHT_NEXT_WANTED, SWT.F8);
        addShortcut(Command.HIGHLIGHT_INCOMING_WANTED, SWT.F9);
        addShortcut(Command.HANGUP_INCOMING, SWT.KEYPAD_SUBTRACT, preferences.useScreenReader);
        addShortcut(Command.HANGUP_INCOMING, SWT.CTRL, SWT.KEYPAD_SUBTRACT);
        addShortcut(Command.HANGUP_INCOMING, SWT.CTRL, '-');
        addShortcut(Command.HANGUP_OUTGOING, SWT.KEYPAD_ADD, preferences.useScreenReader);
        addShortcut(Command.HANGUP_OUTGOING, SWT.CTRL, SWT.KEYPAD_ADD);
        addShortcut(Command.HANGUP_OUTGOING, SWT.CTRL, '+');
        addShortcut(Command.PICK, SWT.KEYPAD_DECIMAL, preferences.useScreenReader);
        addShortcut(Command.PICK, SWT.CTRL, ',');
        addShortcut(Command.TOGGLE_LEFT, SWT.ARROW_LEFT);
        addShortcut(Command.TOGGLE_RIGHT, SWT.ARROW_RIGHT);
        addShortcut(Command.TOGGLE_CONNECTION, SWT.CTRL, 'd');
    }

    /**
     * Copies the command's list into a new array sized to the list. It returns null rather than an
     * empty array when nothing was ever registered for the command, so callers must check for
     * null.
     */
    public Shortcut[] getShortcut(Command command) {
        List<Shortcut> list = mShortcuts.get(command);
        if(list != null) {
            Shortcut[] shortcuts = new Shortcut[list.size()];
            return list.toArray(shortcuts);
        }
        return null;
    }

    /**
     * Creates the list on first use for a command. Duplicates are not filtered: adding the same
     * key twice leaves two equal entries.
     */
    public void addShortcut(Command command, Shortcut shortcut) {
        List<Shortcut> list = mShortcuts.get(command);
        if(list == null) {
            list = new ArrayList<>();
            mShortcuts.put(command, list);
        }
        list.add(shortcut);
    }

    /**
     * Registers a shortcut with a null command; HashMap accepts null as a key, so all such
     * shortcuts share one list under null.
     */
    public void addShortcut(int modifierKeys, int keycode) {
        addShortcut(null, modifierKeys, keycode);
    }

    public void addShortcut(Command command, int modifierKeys, int keycode) {
        Shortcut shortcut = new Shortcut(command, modifierKeys, keycode);
        addShortcut(command, shortcut);
    }

    void addShortcut(Command command, int keycode) {
        addShortcut(command, keycode, null);
    }

    /**
     * Modifier mask 0 means the shortcut matches only when no modifier is held, because matches
     * compares masks for equality.
     */
    void addShortcut(Command command, int keycode, PreferenceStorage.BooleanPreference disabledPreference) {
        Shortcut shortcut = new Shortcut(command, 0, keycode, disabledPreference);
        addShortcut(command, shortcut);
    }

    /**
     * Field initializers run before the constructor body, so the map already exists when the
     * KeyMap constructor starts calling addShortcut.
     */
    final HashMap<Command, List<Shortcut>> mShortcuts = new HashMap<>();

    private static KeyMap sInstance;

    /**
     * One key combination bound to a command, immutable once built, with an optional preference
     * that disables it.
     */
    public static class Shortcut {
        public Shortcut(Command command, int stateMask, int keyCode) {
            this(command, stateMask, keyCode, null);
        }

        public Shortcut(Command command, int stateMask, int keyCode, PreferenceStorage.BooleanPreference disabledPreference) {
            mCommand = command;
            mStateMask = stateMask;
            mKeyCode = keyCode;
            mDisabledPreference = disabledPreference;
        }

        /**
         * Keypad Enter is rewritten before anything else, so a shortcut defined with CR also fires
         * from the keypad. The disabling preference is read on every call, so toggling it takes
         * effect at once. Masks must be equal rather than merely overlapping: for a Ctrl+'f'
         * shortcut, an event with Ctrl|Shift and 'f' returns false.
         */
        public boolean matches(int stateMask, int keyCode) {
            // Keypad Enter behaves like the regular Enter key
            if(keyCode == SWT.KEYPAD_CR) {
                keyCode = SWT.CR;
            }

            if(mDisabledPreference != null && mDisabledPreference.get()) {
                return false;
            }

            return (stateMask == mStateMask) && (mKeyCode == keyCode);
        }

        /**
         * Packs modifiers and key into one int by OR, the form SWT uses for menu accelerators;
         * Ctrl with 'd' gives SWT.CTRL | 'd'.
         */
        public int getAccelerator() {
            return mStateMask | mKeyCode;
        }

        public int getStateMask() {
            return mStateMask;
        }

        public int getKeycode() {
            return mKeyCode;
        }

        public Command getCommand() {
            return mCommand;
        }

        /**
         * Adds a name for each table entry whose bit is set in the mask, in table order, then
         * names the key from the table or falls back to its character in upper case. Ctrl|Shift
         * with 'r' gives "Ctrl + Shift + R", and 0 with F3 gives "F3".
         */
        @Override
        public String toString() {
            List<String> parts = new ArrayList<>();
            for(KeySymbol m : mMap) {
                if((m.mKey & mStateMask) != 0) {
                    parts.add(m.mName);
                }
            }

            boolean found = false;
            for (KeySymbol m : mMap) {
                if(m.mKey == mKeyCode) {
                    parts.add(m.mName);
                    found = true;
                    break;
                }
            }
            if(!found) {
                parts.add(("" + (char) mKeyCode).toUpperCase());
            }
            return Utils.join(" + ", parts);
        }

        static class KeySymbol {
            KeySymbol(int key, String name) {
                mKey = key;
                mName = name;
            }

            final int mKey;
            final String mName;
        }

        /**
         * Serves both the modifier pass and the key-name pass of toString; the order of the
         * modifier entries sets the order in which they are printed.
         */
        static final KeySymbol[] mMap = {
                new KeySymbol(SWT.COMMAND, "\u2318"),
                new KeySymbol(SWT.CTRL, "Ctrl"),
                new KeySymbol(SWT.ESC, "Esc"),
                new KeySymbol(SWT.ALT, "Alt"),
                new KeySymbol(SWT.F1, "F1"),
                new KeySymbol(SWT.F2, "F2"),
                new KeySymbol(SWT.F3, "F3"),
                new KeySymbol(SWT.F4, "F4"),
                new KeySymbol(SWT.F5, "F5"),
                new KeySymbol(SWT.F6, "F6"),
                new KeySymbol(SWT.F7, "F7"),
                new KeySymbol(SWT.F8, "F8"),
                new KeySymbol(SWT.F9, "F9"),
                new KeySymbol(SWT.SHIFT, "Shift"),
                new KeySymbol(SWT.KEYPAD_SUBTRACT, "-"),
                new KeySymbol(SWT.KEYPAD_ADD, "+"),
                new KeySymbol(SWT.KEYPAD_DECIMAL, ","),
                new KeySymbol(SWT.CR, "Enter"),
                new KeySymbol(SWT.ARROW_LEFT, "\u2190"),
                new KeySymbol(SWT.ARROW_RIGHT, "\u2192"),
        };

        private final int mStateMask;
        private final int mKeyCode;
        private final Command mCommand;
        private final PreferenceStorage.BooleanPreference mDisabledPreference;
    }

    public static KeyMap getKeyMap() {
        return sInstance;
    }

    /**
     * Replaces any earlier instance, and each call builds a fresh map from the given preferences.
     */
    public static void init(LisaPreferenceStorage preferences) {
        sInstance = OSDetect.isMac() ? new MacOsKeyMap(preferences) : new WindowsKeyMap(preferences);
    }
}
