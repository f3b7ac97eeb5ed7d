/*
 * Opens a closable, minimizable and maximizable window that shows one extension's calendar. The
 * title uses the extension's name, or its anumber when the name is null, and the CalendarComposite
 * is loaded before the shell is opened.
 */
package se.valtatix.lisa.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.tdp.gui.CalendarComposite;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.topclient.Extension;

public class CalendarWindow
{
	public CalendarWindow(Extension extension, Lisa application)
	{
		Shell shell = Toolkit.getPlatformToolkit().createShell(
				application.getDisplay(), SWT.CLOSE | SWT.MIN | SWT.MAX);

		int width = 620;
		int height = 640;

		shell.setSize(width, height);

		shell.setLayout(new FillLayout());
		String title = extension.getName();
		if (title == null)
			title = extension.getAnumber();

		shell.setText(I18nString.Calendar_for + " " + title);

		CalendarComposite cal = new CalendarComposite(shell, SWT.NONE,
				extension.getAnumber(), application);

		cal.load();
		// The listener is built with the shell and not kept, so nothing here holds a reference to
		// it.
		new WindowCloseListener(shell);
		shell.open();
	}

}
