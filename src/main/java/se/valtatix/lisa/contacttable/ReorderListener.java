/*
 * Watches column moves and resizes in the contacts table and saves both in preferences. The status
 * icon column must stay first: a move that displaces it is undone by restoring the last known
 * order. init must run once the columns exist, so that a known order is set before the first move.
 */
package se.valtatix.lisa.contacttable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.tdp.OSDetect;

public class ReorderListener implements ControlListener
{

	
	ReorderListener(LisaPreferenceStorage preferences, ContactsTable table)
	{
		mPreferences = preferences;
		mTable = table;
	}

	void init()
	{
		mColumnOrder = mTable.getColumnOrder();
	}

	public void controlMoved(ControlEvent event)
	{
		// Compares the column now shown first with the model's status icon column.
		if(getFirstColumn() != mTable.getModel().getStatusIconColumn())
		{
			LOGGER.info("status column has been reordered, reverting back to previous sorting...");
			mTable.setColumnOrder(mColumnOrder);
		}
		else
		{
			saveColumnOrder();
			// On Windows the model builds its columns again after a valid move.
			if(OSDetect.isWindows())
				mTable.getModel().createColumns();
		}
	}

	public void controlResized(ControlEvent event)
	{
		ContactColumn column = (ContactColumn) event.widget;
		
		mPreferences.setContactsTableColumnWidth(column.getFieldLabel(), column.getWidth());
	}
	
	private TableColumn getFirstColumn()
	{
		// getColumnOrder maps display position to creation index, so element 0 is the creation
		// index of the leftmost column.
		int index = mTable.getColumnOrder()[0];  
		return mTable.getColumn(index);
	}
	
	private void saveColumnOrder()
	{
		List<String> tableColumns = new ArrayList<String>();
		mColumnOrder = mTable.getColumnOrder();
		// Starts at 1 because position 0 always holds the status icon column, which is not stored.
		// Names already in the list are not added twice.
		for (int i = 1; i < mTable.getColumnCount(); ++i)
		{		
			ContactColumn column = (ContactColumn)mTable.getColumn(mColumnOrder[i]); 
			if(!tableColumns.contains(column.getFieldLabel().getName()))
				tableColumns.add( column.getFieldLabel().getName());
		}
		mPreferences.contactsTableColumnOrder.set(tableColumns);
	}
	
	private int[] mColumnOrder;
	private final ContactsTable mTable;
	private final LisaPreferenceStorage mPreferences;
	private static final Logger LOGGER = Logger.getLogger(ReorderListener.class);
}
