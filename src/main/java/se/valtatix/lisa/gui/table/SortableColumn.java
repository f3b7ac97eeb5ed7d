/*
 * A table column that sorts its table when the header is clicked. It hands its comparator and a
 * direction to the table's model and then updates the table's sort indicator.
 */
package se.valtatix.lisa.gui.table;

import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;

public class SortableColumn<T> extends TableColumn {

    public SortableColumn(TypeSafeTable table, int style) {
        super(table, style);
        // The header-click listener is added here, so every SortableColumn sorts on click with no
        // extra wiring.
        addListener(SWT.Selection, mSortListener);
        mTable = table;
    }

    @Override
    protected void checkSubclass() {

    }

	/**
	 * Without a comparator, the model's sort(SortableColumn, int) leaves the rows unchanged.
	 */
	public void setSorter(Comparator<T> comparator) {
		mComparator = comparator;
	}

	public Comparator getSorter() {
		return mComparator;
	}

    Listener mSortListener = new Listener() {

        @Override
        public void handleEvent(Event event) {
            onSort();
        }


    };

    protected void onSort() {

        // The first click on a column makes it the sort column and keeps the direction it already
        // holds (SWT.DOWN at first). Further clicks on the same column flip between UP and DOWN.
        if (mTable.getSortColumn() != SortableColumn.this) {
            mTable.setSortColumn(SortableColumn.this);
        }
        else {
            //change the direction
            direction = direction == SWT.UP ? SWT.DOWN : SWT.UP;
        }

        //Use the model to sort, optionally with our custom comparators
        mTable.getModel().sort(SortableColumn.this, direction);
        // The indicator is set after the model has sorted, so the arrow matches the row order.
        mTable.setSortDirection(direction);
    }

    public int getDirection() {
        return direction;
    }

    /**
     * SWT.DOWN makes the model reverse the sorter, so a first click sorts descending.
     */
    protected int direction = SWT.DOWN;

	private Comparator mComparator;
    protected final TypeSafeTable mTable;
}
