/*
 * Settings controls that commit edits on save and revert them on cancel.
 */
package se.valtatix.lisa.gui.settings;

public interface PreferenceField {

	void save();

	void cancel();
}
