/*
 * A virtual SWT table that shows the rows of a TableModel and paints every cell itself. Items
 * start empty. On SetData each item gets its row object from the model and stores it as item data,
 * and painting, selection and lookups all read that data. When the model changes, the item count
 * is rebuilt on the UI thread. Cells are drawn by a decorator's renderer, or else from the model's
 * text and image with the decorator's font and color. Selections and context-menu requests are
 * forwarded as lists of row objects.
 */
package se.valtatix.lisa.gui.table;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import se.valtatix.lisa.gui.queues.TableMenuDetect;
import se.valtatix.tdp.UI;

public class TypeSafeTable<T, V extends TableModel<T>> extends Table implements TableModelListener {

	public TypeSafeTable(Composite parent, int style) {
		// SWT.VIRTUAL is always added, so items are created empty and are filled only through the
		// SetData listener.
		super(parent, SWT.VIRTUAL | style);
		addListener(SWT.SetData, mSetDataListener);
		addListener(SWT.PaintItem, mPaintListener);
		addListener(SWT.EraseItem, mEraseListener);
		addSelectionListener(mSelectionListener);
		addMenuDetectListener(mMenuListener);
	}

	/**
	 * Empty override so SWT allows this subclass of Table.
	 */
	protected void checkSubclass() {
	}

	public void setTableModel(V tableModel) {
		mTableModel = tableModel;
		// The table registers itself as the model's listener. A model must be set before items are
		// requested, because setData reads it.
		tableModel.addListener(this);
	}

	/**
	 * Leaves the foreground to the paint listener
	 */
	private final Listener mEraseListener = new Listener() {
		public void handleEvent(Event event) {
			// Clearing the FOREGROUND bit stops SWT from drawing the default item content, so only
			// mPaintListener draws text and images. The background and selection are still drawn.
			event.detail &= ~SWT.FOREGROUND;
		}
	};

	private Listener mSetDataListener = new Listener() {

		@Override
		public void handleEvent(Event event) {
			TableItem item = (TableItem) event.item;
			setData(item);
		}

	};

	@SuppressWarnings("unchecked")
	void setData(TableItem item) {
		// The row is found from the item's position. The size check skips items whose position is
		// past the model's current size.
		int row = indexOf(item);

		if (row != -1 && row < mTableModel.size()) {
			T data = mTableModel.get(row);
			// The row object is stored on the item, where painting, selection and identity lookups
			// later find it.
			item.setData(data);

			mTableModel.onSetData(item, data);

			// set the texts
			int[] columnOrder = getColumnOrder();
			for (int i = 0; i < columnOrder.length; i++) {
				TableColumn column = getColumn(i);
				String text = mTableModel.getText(column, data);
				if (text != null) {
					// A null text leaves the item's text for that column unchanged.
					item.setText(i, text);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<T> getSelectedRows() {
		List<T> list = new ArrayList<>();

		if (!isDisposed()) {
			TableItem[] tableItems = getSelection();
			for (int i = 0; i < tableItems.length; i++) {
				// A selected virtual item may never have been filled. Filling it here means the
				// returned list holds row objects instead of null.
				if (tableItems[i].getData() == null) {
					setData(tableItems[i]);
				}
				T data = (T) tableItems[i].getData();
				list.add(data);
			}
		}

		return list;
	}

	public void onRowUpdated(T t) {
		// Rows are matched by identity (==) with item data, and only the first match is cleared.
		// Clearing makes SWT request SetData again, so the row is re-read from the model. syncExec
		// waits until this is done.
		UI.syncExec(new UI.UIRunnable(this) {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				TableItem[] items = getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i].getData() == t) {
						clear(i);
						break;
					}
				}
			}
		});
	}

	public void onRowUpdatedAsync(T t) {
		// Same as onRowUpdated, but asyncExec returns without waiting.
		UI.asyncExec(new UI.UIRunnable(this) {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				TableItem[] items = getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i].getData() == t) {
						clear(i);
						break;
					}
				}
			}
		});
	}

	@Override
	public void onModelUpdated() {

		UI.asyncExec(new UI.UIRunnable(this) {

			@Override
			public void run() {

				// The selection is kept by index, not by row. If a sort moves rows, whatever now
				// sits at that index is selected.
				int selection = getSelectionIndex();

				removeAll();
				// With a virtual table, setting the count creates empty items that are refilled on
				// demand.
				setItemCount(mTableModel.size());

				if (selection >= 0) {
					setSelection(selection);
				}
			}
		});
	}

	/**
	 * Tracks this table selections and passes them to the delegate
	 */
	private final SelectionAdapter mSelectionListener = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {

			List<T> selected = getSelectedRows();

			// An empty selection is not forwarded.
			if (!selected.isEmpty()) {
				for (TableSelectionListener<T> listener : mTableSelectionListeners) {
					listener.onSelected(selected);
				}
			}
		}

	};

	/**
	 * Tracks this table selections and passes them to the delegate
	 */
	private final TableMenuDetect mMenuListener = new TableMenuDetect() {

		@Override
		public void handleMenuDetectEvent(MenuDetectEvent e) {

			List<T> selected = getSelectedRows();

			if (!selected.isEmpty()) {
				Menu oldMenu = getMenu();
				for (TableMenuListener<T> listener : mTableMenuListeners) {
					listener.onTableMenu(selected);
				}
				// A listener that set another menu leaves the one it replaced to be freed here.
				if (oldMenu != null && oldMenu != getMenu()) {
					oldMenu.dispose();
				}
			}
		}

	};

	@SuppressWarnings("unchecked")
	private final Listener mPaintListener = new Listener() {

		@Override
		public void handleEvent(Event event) {

			TableItem item = (TableItem) event.item;
			event.doit = false;
			T t = (T) item.getData();

			// Items not yet filled have no row object, so nothing is drawn for them.
			if (t == null) {
				return;
			}

			GC gc = event.gc;

			int index = event.index;

			TableColumn tc = getColumn(index);

			// A renderer takes over the whole cell, and the model's text and image are not used.
			CellRenderer<T> cellRenderer = mDecorator.getCellRenderer(tc, t);
			if (cellRenderer != null) {
				// delegate to the renderer
				cellRenderer.renderCell(tc, t, event);
			} else {

				Image image = mTableModel.getImage(tc, t);
				boolean center = (tc.getStyle() & SWT.CENTER) != 0;
				boolean right = (tc.getStyle() & SWT.RIGHT) != 0;

				String text = mTableModel.getText(tc, t);
				// Font and color are applied only when there is text, so image-only cells leave
				// the graphics context unchanged.
				if (text != null) {

					Font font = mDecorator.getFont(tc, t);
					Color color = mDecorator.getColor(tc, t);

					if (font != null) {
						gc.setFont(font);
					}

					if (color != null) {
						gc.setForeground(color);
					}
				}

				// Example with a 100 px column, no image and 40 px of text: the total width is 2 +
				// 40 = 42. Centered gives (100 - 42) / 2 = 29, right-aligned gives 58, left gives
				// PADDING = 2. A negative offset, from content wider than the column, is clamped
				// to 0.
				int imageWidth = image != null ? image.getBounds().width : 0;
				int totalWidth = measureCellWidth(gc, image, text);

				int xOffset;
				if (center) {
					xOffset = (tc.getWidth() - totalWidth) / 2;
				} else if (right) {
					xOffset = tc.getWidth() - totalWidth;
				} else {
					xOffset = PADDING;
				}
				xOffset = Math.max(0, xOffset); // over and underflow protected

				if (image != null) {
					// image
					gc.drawImage(image, event.x + xOffset, event.y);
					// The text starts after the image plus one PADDING gap.
					xOffset += (imageWidth + PADDING);
				}

				if (text != null) {
					// text
					gc.drawText(text, event.x + xOffset, event.y, true);
				}
			}
		}

	};

	private int measureCellWidth(GC gc, Image image, String text) {

		int imageWidth = 0;

		if (image != null) {
			imageWidth = image.getBounds().width;
		}

		// The width counts a leading PADDING, then the image and a PADDING after it when there is
		// an image, then the text width. No trailing padding is added.
		int totalWidth = PADDING;

		if (image != null) {
			totalWidth += imageWidth;
			totalWidth += PADDING;
		}

		if (text != null) {
			int stringWidth = gc.textExtent(text).x;
			totalWidth += stringWidth;
		}

		return totalWidth;
	}

	public void select(T t) {

		// probably a selection of an added item
		TableItem[] items = getItems();
		// The item whose stored row is t, by identity, is selected first. If no filled item holds
		// t, the model's index is used, which matches the table index because the item count
		// follows the model size.
		for (TableItem item : items) {
			if (item.getData() == t) {
				setSelection(indexOf(item));
				return;
			}
		}

		setSelection(mTableModel.indexOf(t));
	}

	public void show(T t) {
		// Only items already filled with data can be found, so for an unfilled row this does
		// nothing.
		TableItem[] items = getItems();
		for (TableItem item : items) {
			if (item.getData() == t) {
				showItem(item);
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		// Indexes past the item count return null, and an unfilled virtual item also returns null.
		if (index < getItemCount()) {
			TableItem item = getItem(index);

			return (T) item.getData();
		}
		return null;
	}

	public List<TableColumn> getColumnsOrdered() {

		List<TableColumn> columns = new ArrayList<>();

		// Columns are returned in on-screen order. For example, the order [2, 0, 1] yields column
		// 2, then 0, then 1.
		int[] columnOrder = getColumnOrder();

		for (int i = 0; i < columnOrder.length; i++) {
			columns.add(getColumn(columnOrder[i]));
		}

		return columns;
	}

	public void setDecorator(TableDecorator<T> decorator) {
		// Passing null restores the default decorator, so mDecorator is never null when painting.
		if (decorator != null) {
			mDecorator = decorator;
		} else {
			mDecorator = DEFAULT_DECORATOR;
		}
	}

	public void clear(T t) {
		// The model index is used as the table index. The item is cleared only if it exists, and
		// clearing triggers a new SetData.
		int index = mTableModel.indexOf(t);

		if(index != -1 && index < getItemCount()) {
			clear(index);
		}
	}

	/**
	 * Gap in pixels before the image or text, and between the image and the text.
	 */
	private final static int PADDING = 2;

	/**
	 * Returns null for renderer, font and color, so cells are drawn from the model with the
	 * current font and color.
	 */
	private final TableDecorator<T> DEFAULT_DECORATOR = new AbstractTableDecorator<T>();

	private V mTableModel;

	private TableDecorator<T> mDecorator = DEFAULT_DECORATOR;

	private final List<TableSelectionListener<T>> mTableSelectionListeners = new ArrayList<>();

	private final List<TableMenuListener<T>> mTableMenuListeners = new ArrayList<>();

	public static interface TableSelectionListener<T> {
		void onSelected(List<T> selected);
	}

	public static interface TableMenuListener<T> {
		void onTableMenu(List<T> selected);
	}

	public void addSelectionListener(TableSelectionListener<T> tableSelectionListener) {
		mTableSelectionListeners.add(tableSelectionListener);
	}

	public void addTableMenuListener(TableMenuListener<T> tableMenuListener) {
		mTableMenuListeners.add(tableMenuListener);
	}

    public V getModel() {
        return mTableModel;
    }
}
