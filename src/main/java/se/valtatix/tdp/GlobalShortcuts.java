/*
 * Listens to system-wide keyboard and mouse events through a native hook and turns them into
 * application callbacks: a mark-to-dial shortcut, a phone-control shortcut and a mouse position
 * reporter. A single instance holds each feature's shortcut, callback and enabled flag in atomic
 * fields, so setters can swap them while the hook's listeners read them per event. Enabling a
 * feature adds its listener and registers the native hook if needed. Disabling removes the
 * listener and unregisters the hook only once all three features are off. If registration ever
 * fails, the class marks itself unsupported and every later enable call is ignored.
 */
package se.valtatix.tdp;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.jnativehook.mouse.NativeMouseEvent;
import org.jnativehook.mouse.NativeMouseListener;
import org.jnativehook.mouse.NativeMouseMotionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalShortcuts {

	private static final Logger LOG = LoggerFactory.getLogger(GlobalShortcuts.class);

	/**
	 * Maps the display names of the permitted mark-to-dial keys to their key codes. Insertion
	 * order is kept, so validMarkToDialKeys lists them in a stable order.
	 */
	private static final Map<String, Integer> KEY_MAP = new LinkedHashMap<>();
	/**
	 * Preset phone-control shortcuts keyed by the label shown to the user. These labels are what
	 * validAnswerHangupKeys returns and what setPhoneControlShortcut(String) accepts.
	 */
	private static final Map<String, Shortcut> PHONE_CONTROL_SHORTCUT_MAP = new LinkedHashMap<>();

	private static final GlobalShortcuts INSTANCE = new GlobalShortcuts();
	/**
	 * Starts true and is only ever cleared when registering the native hook fails. Once it is
	 * false, enabling features, turning logging off and unregistering all do nothing.
	 */
	private static final AtomicBoolean IS_SUPPORTED = new AtomicBoolean(true);

	public static boolean isSupported() {
		return IS_SUPPORTED.get();
	}

	// Modifier bit masks for every accepted combination of left/right modifier keys
	private static final int[] CTRL_ALT_MODIFIERS_COMBOS = {10, 160, 130, 40};
	private static final int[] CTRL_SHIFT_MODIFIERS_COMBOS = {3, 48, 18, 33};

	public static final int[] META_MODIFIERS = {4, 64};

	public static final int[] CTRL_MODIFIERS = {2, 32};

	public static interface MouseReporter {
		public void update(int x, int y, boolean pressed);
	}

	/**
	 * Pairs one key code with the modifier masks under which that key counts as the shortcut.
	 */
	private static class Shortcut {
			private final int mKey;
			private final int[] mModifiersCombos;

			public Shortcut(int key, int[] modifiersCombos) {
				mKey = key;
				mModifiersCombos = modifiersCombos;
			}

			/**
			 * Matches only when the key code is equal and the event's whole modifier mask equals
			 * one listed combination exactly, so holding any extra modifier makes it fail. With
			 * combos {10, 160, 130, 40} and key 82, an event with key 82 and mask 10 matches,
			 * while mask 11 does not.
			 */
			public boolean correctEvent(NativeKeyEvent nke){

				/*
				We check if it's the correct key and any of the possible combos of modifiers.
				 */
				boolean correctModifiers = false;
				for(int modifiers: mModifiersCombos){
					if (nke.getModifiers() == modifiers){
						correctModifiers = true;
						break;
					}
				}

				return ((nke.getKeyCode() == mKey) && correctModifiers);
			}
		}

	static {
		// Create the key-name ↔ keycode map
		for (int key: new int[]{59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88,
								48, 18, 19, 20, 34, 12, 51, 52, 41,
								83, 82, 79, 80, 81, 75, 76, 77, 71, 72, 73}) {
			// The keys are the library's display text for each code, so the names offered to the
			// user follow what getKeyText returns.
			KEY_MAP.put(NativeKeyEvent.getKeyText(key), key);
		}

		/*
		Key code 43 is named § on Nordic keyboard layouts and \ otherwise.
		` (41) is only added for non-Nordic layouts.
		 */
		KEY_MAP.put(isNordicKeyboard() ? "§" : "\\", 43);
		if (!isNordicKeyboard()) KEY_MAP.put("`", 41);


		PHONE_CONTROL_SHORTCUT_MAP.put("ALT + " + NativeKeyEvent.getKeyText(82), new Shortcut(82, CTRL_ALT_MODIFIERS_COMBOS));
		PHONE_CONTROL_SHORTCUT_MAP.put("ALT + SPACE"						  , new Shortcut(57, CTRL_ALT_MODIFIERS_COMBOS));
		PHONE_CONTROL_SHORTCUT_MAP.put("SHIFT + SPACE"						  , new Shortcut(57, CTRL_SHIFT_MODIFIERS_COMBOS));

	}

	/**
	 * Looks up a name taken from validMarkToDialKeys. Any unknown name, including null, falls back
	 * to the entry stored under key code 68's text, which the loop above always inserts.
	 */
	public static int getNativeKey(String markToDialKey) {
		if (KEY_MAP.containsKey(markToDialKey))
			return KEY_MAP.get(markToDialKey);
		else
			return KEY_MAP.get(NativeKeyEvent.getKeyText(68));
	}

	/**
	 * Decides by the default locale's country code, not by the actual keyboard layout, so a
	 * Swedish, Norwegian, Danish or Finnish locale selects the Nordic naming.
	 */
	private static boolean isNordicKeyboard(){
		Locale here = Locale.getDefault();
		if(here != null){
		      return here.getCountry().matches("^(SE|NO|DK|FI)$");
		}
		return false;
	}

	public static String[] validMarkToDialKeys() {
		return KEY_MAP.keySet().toArray(new String[0]);
	}

	public static String[] validAnswerHangupKeys() {
		return PHONE_CONTROL_SHORTCUT_MAP.keySet().toArray(new String[0]);
	}

	/**
	 * Resets the whole java.util.logging configuration, not only the hook library's, and then
	 * silences the library's package logger.
	 */
	public static void turnLoggingOff() {
		if (isSupported()) {
			LogManager.getLogManager().reset();
			java.util.logging.Logger.getLogger(GlobalScreen.class.getPackage().getName()).setLevel(Level.OFF);
		}
	}

	private GlobalShortcuts() {
	}

	public static GlobalShortcuts getInstance() {
		return INSTANCE;
	}

	/**
	 * Turns off every feature. Each setter removes its listeners and the last one turned off
	 * unregisters the hook. The final disable call unregisters it if it is still registered with
	 * nothing enabled.
	 */
	public void shutdown() {
		setMarkToDialEnabled(false);
		setPhoneControlEnabled(false);
		setMouseCaptureEnabled(false);
		disable();
	}

	/**
	 * Registers the hook at most once. A registration failure permanently marks the class
	 * unsupported instead of throwing to the caller.
	 */
	private void enable() {
		// Register the native hooks
		if (!isSupported() || GlobalScreen.isNativeHookRegistered()) return;
		try {
			LOG.debug("Registering native hooks");
			GlobalScreen.registerNativeHook();
		} catch (NativeHookException e) {
			LOG.warn("Failed to register native hook", e);
			IS_SUPPORTED.set(false);
		}
	}

	private void disable() {
		if (!isSupported() || !GlobalScreen.isNativeHookRegistered()) return;
		// The hook is shared by all three features, so it stays registered while any of them is
		// still on.
		if (mPhoneControlEnabled.get() || mMarkToDialEnabled.get() || mMouseReportingEnabled.get())
			return;
		try {
			LOG.debug("Unregistering native hooks");
			GlobalScreen.unregisterNativeHook();
		} catch (Exception e) {
			LOG.error("Failed to unregister native hook", e);
		}
	}

	/**
	 * Builds a shortcut that accepts exactly one modifier mask, so the key only fires with that
	 * precise combination.
	 */
	public void setPhoneControlShortcut(int key, int modifier) {
		mPhoneControlShortcutRef.set(new Shortcut(key, new int[]{modifier}));
	}

	public void setPhoneControlShortcut(String key) {
		// An unknown label stores null, after which the phone-control listener ignores every key
		// event until a valid shortcut is set.
		mPhoneControlShortcutRef.set(PHONE_CONTROL_SHORTCUT_MAP.get(key));
	}

	public void setMarkToDialShortcut(int key, int[] modifiers) {
		mMarkToDialShortcutRef.set(new Shortcut(key, modifiers));
	}

	public void setPhoneControlCallback(Runnable phoneRunnable) {
		mPhoneControlRef.set(phoneRunnable);
	}

	public void setMarkToDialCallback(Runnable markToDialRunnable) {
		mMarkToDialRef.set(markToDialRunnable);
	}

	public void setMouseReporter(MouseReporter mouseReporter) {
		mMouseReporterRef.set(mouseReporter);
	}

	/**
	 * getAndSet makes a repeated call with the same value do nothing, so the listener is never
	 * added twice or removed when absent. synchronized keeps the flag change and the listener
	 * change together.
	 */
	public synchronized void setPhoneControlEnabled(boolean enable) {
		if (!isSupported()) return;
		boolean previouslyEnabled = mPhoneControlEnabled.getAndSet(enable);
		if (enable) {
			if (!previouslyEnabled) {
				GlobalScreen.addNativeKeyListener(mPhoneControlKeyListener);
				enable();
			}
		} else {
			if (previouslyEnabled) {
				GlobalScreen.removeNativeKeyListener(mPhoneControlKeyListener);
				disable();
			}
		}
	}

	public synchronized void setMarkToDialEnabled(boolean enable) {
		if (!isSupported()) return;
		boolean previouslyEnabled = mMarkToDialEnabled.getAndSet(enable);
		if (enable) {
			if (!previouslyEnabled) {
				GlobalScreen.addNativeKeyListener(mMarkToDialKeyListener);
				enable();
			}
		} else {
			if (previouslyEnabled) {
				GlobalScreen.removeNativeKeyListener(mMarkToDialKeyListener);
				disable();
			}
		}
	}

	/**
	 * Adds both the button listener and the motion listener, so the reporter gets position updates
	 * while moving and dragging as well as on button changes.
	 */
	public synchronized void setMouseCaptureEnabled(boolean enable) {
		if (!isSupported()) return;
		boolean previouslyEnabled = mMouseReportingEnabled.getAndSet(enable);
		if (enable) {
			if (!previouslyEnabled) {
				GlobalScreen.addNativeMouseListener(mMouseClickListener);
				GlobalScreen.addNativeMouseMotionListener(mMouseMotionListener);
				enable();
			}
		} else {
			if (previouslyEnabled) {
				GlobalScreen.removeNativeMouseListener(mMouseClickListener);
				GlobalScreen.removeNativeMouseMotionListener(mMouseMotionListener);
				disable();
			}
		}
	}

	/**
	 * These are read again on each event, so shortcuts and callbacks can be replaced at any time
	 * without re-adding listeners. A null in any of them suppresses the matching callback.
	 */
	private final AtomicReference<Shortcut> mPhoneControlShortcutRef = new AtomicReference<>();
	private final AtomicReference<Shortcut>  mMarkToDialShortcutRef = new AtomicReference<>();
	private final AtomicReference<Runnable> mPhoneControlRef = new AtomicReference<>();
	private final AtomicReference<Runnable> mMarkToDialRef = new AtomicReference<>();
	private final AtomicReference<MouseReporter> mMouseReporterRef = new AtomicReference<>();

	private final AtomicBoolean mPhoneControlEnabled = new AtomicBoolean();
	private final AtomicBoolean mMarkToDialEnabled = new AtomicBoolean();
	private final AtomicBoolean mMouseReportingEnabled = new AtomicBoolean();

	/**
	 * Reports pressed as true on button press and false on release. Plain clicks are ignored.
	 */
	private final NativeMouseListener mMouseClickListener = new NativeMouseListener() {
		@Override
		public void nativeMouseClicked(NativeMouseEvent e) {}
		@Override
		public void nativeMouseReleased(NativeMouseEvent e) {
			MouseReporter mr = mMouseReporterRef.get();
			if (mr != null) {
				mr.update(e.getX(), e.getY(), false);
			}
		}
		@Override
		public void nativeMousePressed(NativeMouseEvent e) {
			MouseReporter mr = mMouseReporterRef.get();
			if (mr != null) {
				mr.update(e.getX(), e.getY(), true);
			}
		}
	};

	/**
	 * Dragging reports pressed as true and moving reports false, so the reporter can track a held
	 * button through motion.
	 */
	private final NativeMouseMotionListener mMouseMotionListener = new NativeMouseMotionListener() {
		public void nativeMouseMoved(NativeMouseEvent e) {
			MouseReporter mr = mMouseReporterRef.get();
			if (mr != null) {
				mr.update(e.getX(), e.getY(), false);
			}
		}
		public void nativeMouseDragged(NativeMouseEvent e) {
			MouseReporter mr = mMouseReporterRef.get();
			if (mr != null) {
				mr.update(e.getX(), e.getY(), true);
			}
		}
	};

	private final NativeKeyListener mPhoneControlKeyListener = new NativeKeyListener() {
		@Override
		public void nativeKeyTyped(NativeKeyEvent e) {
		}
		@Override
		public void nativeKeyPressed(NativeKeyEvent e) {
		}
		@Override
		public void nativeKeyReleased(NativeKeyEvent e) {
			Shortcut phoneControl = mPhoneControlShortcutRef.get();
			Runnable phoneControlRunnable = mPhoneControlRef.get();
			try {
				if (phoneControl != null && phoneControl.correctEvent(e) && phoneControlRunnable != null){
					phoneControlRunnable.run();
				}
			}catch (Exception ex){
				LOG.error("An error occurred during phone shortcut callback", ex);
			}
		}
	};

	private final NativeKeyListener mMarkToDialKeyListener = new NativeKeyListener() {
		@Override
		public void nativeKeyTyped(NativeKeyEvent e) {
		}
		@Override
		public void nativeKeyPressed(NativeKeyEvent e) {
		}
		@Override
		public void nativeKeyReleased(NativeKeyEvent e) {
			Shortcut markToDial = mMarkToDialShortcutRef.get();
			Runnable markToDialRunnable = mMarkToDialRef.get();
			try {
				if (markToDial != null && markToDial.correctEvent(e) && markToDialRunnable != null) {
					markToDialRunnable.run();
				}
			}catch(Exception ex){
				LOG.error("An error occurred during mark-to-dial shortcut callback", ex);
			}
		}
	};

}
