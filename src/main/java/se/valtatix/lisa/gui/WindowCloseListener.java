/*
 * Routes both the key-map close-window shortcut and the shell's native close request to one
 * onClose method, which by default disposes the shell and which subclasses override to change what
 * closing does.
 */
package se.valtatix.lisa.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.lisa.gui.keyboard.KeyMap;

public class WindowCloseListener extends LisaShellShortCutHandler
{
	private final Shell mShell;

	public WindowCloseListener(Shell shell)
	{
		super(shell, KeyMap.getKeyMap());
		mShell = shell;

		addShortcut(KeyMap.Command.CLOSE_WINDOW, new ShortcutListener()
		{
			@Override
			public void onShortcut(KeyMap.Shortcut shortCut)
			{
				onClose();
			}
		});

		// Veto the native close and route it through onClose()
		shell.addShellListener(new ShellAdapter()
		{
			@Override
			public void shellClosed(ShellEvent event)
			{
				event.doit = false;
				onClose();
			}
		});
	}

	public void onClose()
	{
		// The check prevents disposing a shell that is already gone.
		if (!mShell.isDisposed())
		{
			mShell.dispose();
		}
	}
}
