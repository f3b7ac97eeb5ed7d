/*
 * Callback that a table model uses to say its rows changed, so the view can refresh.
 */
package se.valtatix.lisa.gui.table;

public interface TableModelListener {

	void onModelUpdated();

}
