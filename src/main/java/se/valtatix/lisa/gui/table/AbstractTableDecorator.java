/*
 * Default decorator that returns null for font, color and renderer, so the table draws every cell
 * with the model's text and image and the graphics context's current font and color.
 */
package se.valtatix.lisa.gui.table;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.TableColumn;

public class AbstractTableDecorator<T> implements TableDecorator<T> {

	@Override
    public Font getFont(TableColumn tc, Object t) {
    	return null;
    }

	@Override
    public Color getColor(TableColumn tc, Object t) {
    	return null;
    }

	@Override
	public CellRenderer getCellRenderer(TableColumn tc, Object t) {
		return null;
	}

}
