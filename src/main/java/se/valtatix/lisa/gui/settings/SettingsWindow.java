/*
 * Builds a modal settings dialog and controls when edits are written, discarded or thrown away.
 * The constructor creates the shell with three tabs (General, Email and network) and a Save/Cancel
 * button row. Hiding the window never disposes it, so one instance is shown again and again
 * through open(). open() first resets both editors from stored preferences, so earlier unsaved
 * edits never come back. Save writes only after the General tab's own check passes. The shell is
 * disposed only through releaseApplicationResources(), and hasApplicationResources() reports
 * whether that has happened.
 */
package se.valtatix.lisa.gui.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.LisaRuntimeConfig;
import se.valtatix.lisa.gui.WindowCloseListener;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.gui.settings.NetworkSettingsTab;

public class SettingsWindow implements Application.ApplicationComponent {
	private TabFolder mTabFolder;
	private TabItem mGeneralItem;
	private Shell mShell;

	private final GeneralSettingsComposite mGeneralComposite;
	private final EmailTemplateEditor mEmailTemplateEditor;
	private final ActionBinding mActionBinding;

	public SettingsWindow(Lisa application, LisaRuntimeConfig config, LisaPreferenceStorage prefs, ActionBinding actionBinding) {

		mActionBinding = actionBinding;
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// visible.
		mShell = Toolkit.getPlatformToolkit().createShell(application.getDisplay(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		mShell.setText(I18nString.Settings.toString());

		// handle close events
		new WindowCloseListener(mShell) {

			@Override
			public void onClose() {
				close();
			}

		};

		mShell.setLayout(new GridLayout(1, true));

		mTabFolder = new TabFolder(mShell, SWT.NONE);
		mTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		mGeneralItem = new TabItem(mTabFolder, SWT.NONE);
		mGeneralItem.setText(I18nString.General.toString());
		// The General composite is kept in a final field because save(), reset() and the
		// validation in save() all call it.
		mGeneralComposite = new GeneralSettingsComposite(application, mTabFolder, config, prefs);
		mGeneralItem.setControl(mGeneralComposite);

		TabItem emailItem = new TabItem(mTabFolder, SWT.NONE);
		emailItem.setText("Email");
		mEmailTemplateEditor = new EmailTemplateEditor(mTabFolder, prefs);
		emailItem.setControl(mEmailTemplateEditor);

		// The network tab adds itself to the tab folder, and no reference to it is kept here.
		new NetworkSettingsTab(mTabFolder, prefs, mActionBinding);

		Composite buttonWrapper = new Composite(mShell, SWT.NONE);
		buttonWrapper.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonWrapper.setLayout(new RowLayout());

		Button save = new Button(buttonWrapper, SWT.NONE);
		// Tagging the button with SWTBot's widget key lets it be looked up by the id
		// "save-button".
		save.setData(SWTBOT.KEY, SWTBOT.SAVE_BUTTON_ID);
		save.setText(I18nString.Save.toString());
		save.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				save();
			}

		});

		Button cancel = new Button(buttonWrapper, SWT.NONE);
		cancel.setText(I18nString.Cancel.toString());
		cancel.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				reset();
			}

		});

		// The dialog starts on the General tab, and a failed save returns to the same tab.
		mTabFolder.setSelection(mGeneralItem);

		// pack() sizes the shell to the preferred size of its tabs and buttons.
		mShell.pack();
	}
	private void save() {
		// Nothing is written unless the General tab accepts its input. On rejection the dialog
		// stays open and switches to General so the user sees the problem.
		if (mGeneralComposite.canSave()) {

			mGeneralComposite.save();
			mEmailTemplateEditor.save();

			// After saving, the dialog is only hidden, and the next open() reloads the fields from
			// preferences.
			mShell.setVisible(false);
		}
		else {

			// move to general tab
			mTabFolder.setSelection(mGeneralItem);
		}
	}

	public void close() {
		// The shell is hidden, not disposed, so it stays usable for open().
		mShell.setVisible(false);
	}

	public void reset() {
		// Both editors are reverted to their stored values before hiding, so Cancel drops all
		// pending edits.
		mGeneralComposite.reset();
		mEmailTemplateEditor.reset();
		close();
	}

	public void open() {
		// syncExec runs the block on the UI thread and waits for it, so callers on other threads
		// can open the dialog.
		UI.syncExec(new UI.UIRunnable(mShell) {

			@Override
			public void run() {
				// Resetting before showing makes every opening start from the currently stored
				// preferences.
				reset();
				mShell.open();
				mShell.setVisible(true);
			}

		});
	}

	@Override
	public void releaseApplicationResources() {
		UI.syncExec(new UI.UIRunnable(mShell) {

			@Override
			public void run() {
				// After disposal open() must not be called again, and hasApplicationResources()
				// then returns false.
				mShell.dispose();
			}

		});
	}

	@Override
	public boolean hasApplicationResources() {
		return !mShell.isDisposed();
	}
	public static class SWTBOT {
		public static final String KEY = "org.eclipse.swtbot.widget.key";
		public static final String SAVE_BUTTON_ID = "save-button";

		private SWTBOT(){}
	}
}
