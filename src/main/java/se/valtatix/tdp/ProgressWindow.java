/*
 * Shows a sign-on splash window with an image, a status line and an indeterminate progress bar.
 * The shell and its layout are built at construction. open() adds the widgets and shows the
 * window, progress() replaces the status text, and close() disposes the shell; all three run their
 * widget work on the UI thread. progress() reads the label that open() creates, so open() must
 * come first.
 */
package se.valtatix.tdp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.gui.platform.Toolkit;

public class ProgressWindow {
	private final Shell mShell;
	private Label mProgressText;

	public ProgressWindow(Display display, int style) {
		this.mShell = Toolkit.getPlatformToolkit().createShell(display, style);
		GridLayout layout = new GridLayout(1, false);
		// Wide 50-pixel margins and 10-pixel gaps keep the three stacked widgets centred with
		// space around them.
		layout.marginHeight = 50;
		layout.marginWidth = 50;
		layout.verticalSpacing = 10;
		this.mShell.setLayout(layout);
		// Makes child labels inherit the white shell background set in open().
		this.mShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	public void open(final Image image) {
		UI.syncExec(new UI.UIRunnable(mShell) {
			@Override
			public void run() {
				Label splashImageLabel = new Label(mShell, SWT.NONE);
				splashImageLabel.setImage(image);
				splashImageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

				// Disposes any status label left over from an earlier open() before creating a new
				// one.
				if (mProgressText != null)
					mProgressText.dispose();

				mProgressText = new Label(mShell, SWT.NONE);
				mProgressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				String loggingInText = I18nString.Signing_on.toString();
				mProgressText.setText(loggingInText + "...");

				ProgressBar progressBar = new ProgressBar(mShell, SWT.INDETERMINATE);
				progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				mShell.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				// The shell is packed to its contents before centring, so the centred position
				// matches its final size.
				mShell.pack();
				mShell.setLocation(Utils.centerDialog(mShell));
				mShell.open();
			}
		});
	}

	public void close() {
		UI.syncExec(new UI.UIRunnable(mShell) {

			@Override
			public void run() {
				mShell.dispose();
			}
		});
	}

	public void progress(final String progressText) {

		// Posted asynchronously, so the caller does not wait for the UI thread.
		UI.asyncExec(new UI.UIRunnable(mShell, mProgressText) {
			@Override
			public void run() {
				mProgressText.setText(progressText);
				// Re-lays out the shell so the label can show text of a different length.
				mShell.layout();
			}
		});
	}
}
