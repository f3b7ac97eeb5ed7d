/*
 * A check box bound to one boolean preference: it shows the stored value when built, save copies
 * its state into the preference, and cancel puts the stored value back.
 */
package se.valtatix.lisa.gui.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.PreferenceStorage;

public class BooleanPreferenceButton extends Button implements PreferenceField {

	public final PreferenceStorage.BooleanPreference mPreference;

	public BooleanPreferenceButton(final Composite c, String id, final I18nString label, final PreferenceStorage.BooleanPreference p) {
		super(c, SWT.CHECK);
		this.mPreference = p;
		setSelection(p.get());
		setText(label.toString());
		// The id is stored under the SWTBot key so tests can find this box.
		setData(GeneralSettingsComposite.SWTBOT.KEY, id);
	}

	/**
	 * SWT normally refuses subclasses of its widgets, and this empty override lets the class
	 * extend Button.
	 */
	@Override
	protected void checkSubclass() {
		// allow subclassing, because we know what we are doing
	}

	@Override
	public void save() {
		mPreference.set(getSelection());
	}

	@Override
	public void cancel() {
		setSelection(mPreference.get());
	}
}
