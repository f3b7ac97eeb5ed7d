/*
 * Orders rows by their column text read as an integer. Null or empty text counts as 0. Example:
 * texts "12" and "3" give 12 - 3 = 9, so "12" sorts after "3", unlike plain string order.
 */
package se.valtatix.lisa.gui.table;

import org.eclipse.swt.widgets.TableColumn;

public class IntSorter<T> extends AbstractSorter<T> {

	public IntSorter(TableColumn column, TableModel<T> model) {
		super(column, model);
	}

	@Override
	public int compare(T t1, T t2) {
		return asInt(getColumn(), t1) - asInt(getColumn(), t2);
	}

	private int asInt(TableColumn column, T t) {
		String text = mModel.getText(column, t);
		int intValue = 0;

		if (text != null && !text.isEmpty()) {
			// Non-numeric text makes parseInt throw NumberFormatException.
			intValue = Integer.parseInt(text);
		}

		return intValue;
	}
}
