/*
 * Dispatches keyboard shortcuts for a single shell through a display-wide KeyDown filter.
 * Callbacks pair an array of shortcuts with a listener, either given directly or looked up from
 * the key map by command. The filter runs before the focused widget gets the key. It ignores keys
 * aimed at other shells and is removed when the shell is disposed.
 */
package se.valtatix.lisa.gui;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.lisa.gui.keyboard.KeyMap;

public class LisaShellShortCutHandler {
	
	public LisaShellShortCutHandler(Shell shell, KeyMap keymap) {
		mKeymap = keymap;
		final Display display = shell.getDisplay();
		this.mKeyListener = new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				Shell eventshell = null;
				// Display filters see key events from every window, so the source widget is mapped
				// to its shell. Sources that are not controls, such as menus, are logged and
				// skipped.
				if (event.widget instanceof Control) {
					eventshell = ((Control) event.widget).getShell();
				} else if (event.widget instanceof Shell) {
					eventshell = (Shell) event.widget;
				} else {
					mLogger.warn("Skipping keyboard shortcut originating in unsupported component " + event.widget.getClass().getSimpleName());
					return;
				}
				if (eventshell == shell) {
					// Every registered callback is checked. The inner break stops only at that
					// callback's first matching shortcut, so a key bound in two callbacks triggers
					// both.
					for(ShortCutCallback callback : mCallbacks) {				
						for(KeyMap.Shortcut shortCut : callback.mShortCut) {
							if(shortCut.matches(event.stateMask, event.keyCode)) {
								mLogger.info(String.format("Got command '%s'", shortCut.getCommand().name()));
								if (callback.mListener instanceof ConditionalShortCutListener) {
									// A conditional listener decides for itself whether the key
									// still reaches the widget (true) or is consumed (false). A
									// plain listener always consumes it.
									event.doit = ((ConditionalShortCutListener) callback.mListener).onShortcut2(shortCut);
									break;
								} else
								{
									callback.mListener.onShortcut(shortCut);
									event.doit = false;
									break;
								}
							}
						}
					}
				}
			}
		};
		
		display.addFilter(SWT.KeyDown, mKeyListener);
		shell.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Without this removal the filter would stay on the display after the shell is
				// gone.
				display.removeFilter(SWT.KeyDown, mKeyListener);
			}
		});
	}
	
	private class ShortCutCallback {
		public ShortCutCallback(KeyMap.Shortcut[] shortCut, ShortcutListener listener) {
			this.mShortCut = shortCut;
			this.mListener = listener;
		}
		private final KeyMap.Shortcut[] mShortCut;
		private final ShortcutListener mListener;
	}
	
	private final ArrayList<ShortCutCallback> mCallbacks = new ArrayList<ShortCutCallback>();
	private final KeyMap mKeymap;
	private final Logger mLogger = Logger.getLogger(LisaShellShortCutHandler.class);
	private final Listener mKeyListener;
	
	/**
	 * Callbacks are stored in the order they are added, and the filter calls them in that order.
	 */
	public void addShortCut(ShortcutListener skm, KeyMap.Shortcut... shortCut) {
		ShortCutCallback callback = new ShortCutCallback(shortCut, skm);
		mCallbacks.add(callback);
	}
	
	public void addShortcut(KeyMap.Command command, ShortcutListener shortcutListener) {
		// Every shortcut the key map holds for the command is registered, so any of them triggers
		// the listener.
		KeyMap.Shortcut[] shortcuts = mKeymap.getShortcut(command);
		addShortCut(shortcutListener, shortcuts);
	}
	
	public interface ShortcutListener {
		void onShortcut(KeyMap.Shortcut shortcut);
	}
	
	public interface ConditionalShortCutListener extends ShortcutListener {
		boolean onShortcut2(KeyMap.Shortcut shortcut);
	}
	
}
