/*
 * Lets callers change how each cell looks: a full custom renderer, or just a font and color. A
 * null answer means the default is used.
 */
package se.valtatix.lisa.gui.table;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.TableColumn;

public interface TableDecorator<T> {
    CellRenderer getCellRenderer(TableColumn tc, T t);

    Font getFont(TableColumn tc, T t);

    Color getColor(TableColumn tc, T t);
}
