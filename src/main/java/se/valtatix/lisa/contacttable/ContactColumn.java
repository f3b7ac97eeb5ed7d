/*
 * A sortable contacts table column bound to one FieldLabel, whose label becomes the header text
 * when not null. Header clicks cycle the column's sort state and store it in preferences, so
 * ContactsTable can restore it when built again.
 */
package se.valtatix.lisa.contacttable;

import org.eclipse.swt.SWT;

import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.gui.table.SortableColumn;
import se.valtatix.tdp.viewablecontact.ViewableContact;

public class ContactColumn extends SortableColumn<ViewableContact>
{
	private final ContactsTable mContactsTable;
	private final FieldLabel mFieldLabel;
	private final Lisa mLisa;

	public ContactColumn(final Lisa lisa, final ContactsTable table, final int style, final FieldLabel fieldLabel)
	{
		super(table, style);

		mFieldLabel = fieldLabel;
		String label = mFieldLabel.getLabel();
		if (label != null) {
			this.setText(label);
		}
		mLisa = lisa;
		mContactsTable = table;
	}

	FieldLabel getFieldLabel() {
		return mFieldLabel;
	}

	/**
	 * Clicking a column that is not the sort column sorts by it in whatever direction is current.
	 * Further clicks change DOWN to UP and sort again, then change UP to DOWN and clear the sort,
	 * so the model goes back to its unsorted order.
	 */
	@Override
	protected void onSort()
	{
		if (mTable.getSortColumn() != this)
		{
			mTable.setSortColumn(this);
			doSort();
		}
		else if (direction == SWT.DOWN)
		{
			direction = SWT.UP;
			doSort();
		}
		else if (direction == SWT.UP)
		{
			direction = SWT.DOWN;
			clearSort();
		}
	}

	private void doSort()
	{
		LisaPreferenceStorage prefs = mLisa.getComponent(LisaPreferenceStorage.class);
		prefs.contactsTableSortColumn.set(mFieldLabel.getName());
		prefs.contactsTableSortOrder.set(direction);
		mTable.setSortDirection(direction);
		mTable.getModel().sort(this, direction);
	}
	
	
	/**
	 * The empty string marks that no sort column is saved, and ContactsTable's constructor matches
	 * no column to it. The saved sort order is left unchanged.
	 */
	private void clearSort()
	{
		mTable.setSortColumn(null);
		LisaPreferenceStorage prefs = mLisa.getComponent(LisaPreferenceStorage.class);
		prefs.contactsTableSortColumn.set("");
		mContactsTable.getModel().resetSort();
	}
}
