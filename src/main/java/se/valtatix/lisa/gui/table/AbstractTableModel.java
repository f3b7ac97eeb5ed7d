/*
 * Holds table rows in a list and tells registered listeners after every change so the table can
 * rebuild its item count. Adding rows re-sorts them by the table's current sort column. Each sort
 * compares the text the model gives for that column, and blank texts always go to the end.
 * Subclasses supply getText and getImage per column.
 */
package se.valtatix.lisa.gui.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;

/**
 * Abstract table model
 *
 * @param <T>
 */
public abstract class AbstractTableModel<T> implements TableModel<T> {

	final ArrayList<T> mRows = new ArrayList<>();
	final TypeSafeTable mTable;
	final List<TableModelListener> mListeners = new ArrayList<>();


	public AbstractTableModel(TypeSafeTable table) {
		mTable = table;

		// The table is required because sort() reads the sort column and direction from it.
		if (table == null) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public String getText(int rowIndex, TableColumn column) {

		return getText(column, mRows.get(rowIndex));
	}


	@Override
    public String getText(TableColumn column, T t) {

    	// Default is no text, which the sorters and the table treat as an empty cell.
    	return null;
    }

	@Override
    public Image getImage(TableColumn column, T t) {
		return null;
	}


	@Override
    public Image getImage(int row, TableColumn column) {
		return getImage(column, mRows.get(row));
    }

	@Override
    public void sort(SortableColumn column, int direction) {
		if (column.getSorter() != null) {

			// Descending order reverses the column's sorter. The reversal sits inside the wrapper,
			// so blank cells stay last in both directions. Example: the texts "b", "", "a" sorted
			// with SWT.DOWN give "b", "a", "".
			Comparator comparator = new NullAtEndComparator(direction == SWT.DOWN
			        ? Collections.reverseOrder(column.getSorter())
			        : column.getSorter(), column);

			Collections.sort(mRows, comparator);
			// Listeners are told only when a sort actually happened, that is, when the column has
			// a sorter.
			fireModelUpdated();
		}
    }

	private class NullAtEndComparator implements Comparator<T> {
		final Comparator<T> mWrappedComparator;
		final TableColumn mColumn;

		public NullAtEndComparator(Comparator<T> wrappedComparator, TableColumn column) {
			mWrappedComparator = wrappedComparator;
			mColumn = column;
		}

		@Override
		public int compare(T o1, T o2) {

			String text1 = Utils.trimToNull(getText(mColumn, o1));
			String text2 = Utils.trimToNull(getText(mColumn, o2));

			// Text is trimmed before the check, so whitespace-only cells count as empty and sort
			// after every non-empty cell.
			if (text1 == null && text2 == null) {
				return 0;
			}
			else if (text1 == null) {
				return 1;
			}
			else if (text2 == null) {
				return -1;
			}

			return mWrappedComparator.compare(o1, o2);
		}

	}

	/**
	 * Sorts with the given comparator but does not notify listeners.
	 */
	protected void sort(Comparator<T> comparator) {
		Collections.sort(mRows, comparator);
	}

	@Override
	public int size() {
		return mRows.size();
	}

	@Override
	public void add(T row) {
		mRows.add(row);
		// Each add re-sorts by the current sort column, so new rows appear in sorted position
		// rather than at the end.
		sort();
		fireModelUpdated();
	}

	public void addAll(Collection<T> rows) {
		mRows.addAll(rows);
		sort();
		fireModelUpdated();
	}

	@Override
	public T get(int index) {
		return mRows.get(index);
	}

	@Override
	public int indexOf(T t) {
		return mRows.indexOf(t);
	}

	@Override
	public void remove(T row) {
		// Removal does not need a re-sort because removing a row keeps the remaining order.
		mRows.remove(row);
		fireModelUpdated();
	}

	public void remove(List<T> rows) {
		mRows.removeAll(rows);
		fireModelUpdated();
	}

	public void clear() {
		mRows.clear();
		fireModelUpdated();
	}

	/**
	 * Each row goes through add(), so the list is re-sorted and listeners are notified once per
	 * row, and then once more at the end.
	 */
	public void setContent(List<T> rows) {
		mRows.clear();
		for (T row : rows) {
			add(row);
		}

		fireModelUpdated();
	}

	@Override
	public void onSetData(TableItem item, T t) {
    }

	@Override
	public void addListener(TableModelListener listener) {
		mListeners.add(listener);
	}

	protected void sort() {

		// Sort state lives on the widget, so it is read on the UI thread. syncExec waits, so rows
		// are sorted before add() notifies listeners.
		UI.syncExec(new UI.UIRunnable(mTable) {

			@Override
			public void run() {
				TableColumn tc = mTable.getSortColumn();
				int direction = mTable.getSortDirection();

				// Rows keep insertion order when the table has no sort column or the column is a
				// plain TableColumn.
				if (tc != null && tc instanceof SortableColumn) {
					sort((SortableColumn) tc, direction);
				}
			}
		});
	}

	private void fireModelUpdated() {
		for (TableModelListener listener : mListeners) {
			listener.onModelUpdated();
		}
	}
}
