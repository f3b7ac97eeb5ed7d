/*
 * Lazily builds a small settings shell holding only NetworkSettingsTab, and reuses it across calls
 * to show until it is disposed.
 */
package se.valtatix.tdp.gui.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.gui.platform.Toolkit;

/**
 * A slimmed-down Settings window which only shows the network (proxy) settings.
 * It has no restart action and needs no remote data.
 */
public class PreLoginSettingsWindow {

    Shell parent;
    Shell shell;
    PreferenceStorage preferenceStorage;

    public PreLoginSettingsWindow(Shell parent, PreferenceStorage preferenceStorage) {
        this.parent = parent;
        this.preferenceStorage = preferenceStorage;
    }

    public void show() {
        // A closed shell is disposed, so the contents are rebuilt on the next show instead of
        // reopening a dead widget.
        if (shell == null || shell.isDisposed()) {
            createContents();
        }
        shell.open();
    }

    private void createContents() {
        shell = Toolkit.getPlatformToolkit().createShell(parent, SWT.CLOSE | SWT.TITLE);
        shell.setLayout(new GridLayout(2, false));
        shell.setText(I18nString.Settings.toString());
        TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
        // A null ActionBinding makes the tab hide its restart warning and button.
        new NetworkSettingsTab(tabFolder, preferenceStorage, null);
        shell.pack();
        // The minimum size is the size this shell has just packed to.
        shell.setMinimumSize(shell.getSize());
        shell.layout();
    }
}
