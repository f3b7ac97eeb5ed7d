/*
 * Defines the source a TypeSafeTable reads: rows by index, text and image per column, sorting, and
 * change listeners.
 */
package se.valtatix.lisa.gui.table;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table model taking care of how to display and represent a resource in the table
 *
 * @param <T>
 */
public interface TableModel<T> {

	/**
	 * Row-index lookups use the model's current order, which is the order in which the virtual
	 * table shows its items.
	 */
	String getText(int row, TableColumn column);

	Image getImage(int row, TableColumn column);

	String getText(TableColumn column, T t);

	Image getImage(TableColumn column, T t);

	void sort(SortableColumn column, int direction);

	int size();

	void addListener(TableModelListener listener);

	void add(T t);

	void remove(T t);

	T get(int index);

	int indexOf(T t);

	/**
	 * Called when the table fills a virtual item with its row object, before the column texts are
	 * set.
	 */
	void onSetData(TableItem item, T t);
}
