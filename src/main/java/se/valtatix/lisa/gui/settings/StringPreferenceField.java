/*
 * A bordered text field tied to one string preference: it loads the stored value when built,
 * writes back on save(), and cancel() reloads from the store to drop unsaved edits.
 */
package se.valtatix.lisa.gui.settings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.Utils;

public class StringPreferenceField extends Text implements PreferenceField {

	final PreferenceStorage.StringPreference mPref;

	public StringPreferenceField(Composite cmpst, int style, PreferenceStorage.StringPreference strPref) {
		// SWT.BORDER is always added to the caller's style.
		super(cmpst, style | SWT.BORDER);

		mPref = strPref;
		load();
	}

	/**
	 * SWT normally refuses subclasses of its widgets, and this empty override is what allows
	 * extending Text.
	 */
	@Override
	protected void checkSubclass() {}

	@Override
	public void save() {
		// Text that is blank after trimming is stored as an empty string. Any other text is stored
		// as typed, without trimming.
		mPref.set(Utils.trimToNull(getText()) != null ? getText() : "");
	}

	@Override
	public void cancel() {
		load();
	}

	private void load() {
		// A missing or blank stored value shows as an empty field.
		String value = Utils.trimToNull(mPref.get());
		setText(value != null ? value : "");
	}

}
