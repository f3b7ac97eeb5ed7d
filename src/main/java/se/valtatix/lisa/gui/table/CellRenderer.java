/*
 * Callback that draws one table cell entirely by itself, in place of the table's default
 * text-and-image drawing.
 */
package se.valtatix.lisa.gui.table;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;

public interface CellRenderer<T> {
	
	void renderCell(TableColumn column, T t, Event event);

}
