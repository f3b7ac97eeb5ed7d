/*
 * Base for column comparators that order two rows by what the table model reports for one fixed
 * column.
 */
package se.valtatix.lisa.gui.table;

import java.util.Comparator;

import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractSorter<T> implements Comparator<T> {

	final TableColumn mColumn;
	final TableModel<T> mModel;

	public AbstractSorter(TableColumn column, TableModel<T> model) {
		mColumn = column;
		mModel = model;
	}

	protected TableColumn getColumn() {
		return mColumn;
	}

	protected TableModel<T> getModel() {
		return mModel;
	}
}
