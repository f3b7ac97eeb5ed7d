/*
 * Checks on the UI thread whether an SWT Browser can be created in a throwaway shell; an SWTError
 * means no browser engine is usable. syncExec blocks until the check finishes, so the returned
 * flag is settled.
 */
package se.valtatix.tdp.gui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;

public class BrowserTest
{
	static public boolean hasWorkingBrowser()
	{
		final AtomicBoolean working = new AtomicBoolean();
		UI.syncExec(new UI.UIRunnable()
		{			
			
			public void run()
			{
				Shell shell = Toolkit.getPlatformToolkit().createShell();
				try
				{
					Browser browser = new Browser(shell, SWT.NONE);
					browser.dispose();
					working.set(true);
				}
				catch (SWTError exception)
				{
					working.set(false);
				}
				shell.dispose();
			}
		});
		return working.get();
	}
}
