/*
 * Holds the queue tabs: a folder with the queue and member view, the call-queue waiting line and
 * the transfers and callbacks table.
 */
package se.valtatix.lisa.gui.queues;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;

/**
 * Canvas showing the queues the operator is part of.
 * 
 *
 */
public class QueueView extends Composite {
	/**
	 * Constructor for QueueView.
	 * @param parent Parent composite.
	 * @param style SWT style constants.
	 * @param application The current application.
	 */
	public QueueView(Composite parent, int style, Lisa application) {
		super(parent, style);
		FillLayout fillLayout = new FillLayout();
		// Negative margins pull the tab folder 2 pixels past each edge of this composite.
		fillLayout.marginHeight = -2;
		fillLayout.marginWidth = -2;
		setLayout(fillLayout);
		
		CTabFolder tabFolder = new CTabFolder(this, SWT.TOP);
		
		CTabItem queueItem = new CTabItem(tabFolder, SWT.NONE);
		queueItem.setText(I18nString.Queues.toString());
		QueueMemberView queueMemberView = new QueueMemberView(tabFolder, application);
		queueItem.setControl(queueMemberView);
		
		CTabItem waitingLineItem = new CTabItem(tabFolder, SWT.NONE);
		mWaitingLineTable = new WaitingLineTable(application, tabFolder);
		waitingLineItem.setControl(mWaitingLineTable);
		waitingLineItem.setText(I18nString.Call_queue.toString());
		
		// The queue tab is selected even though the waiting-line tab was created after it. The
		// transfers tab is added after the selection, so it never starts as the active tab.
		tabFolder.setSelection(queueItem);
		
		CTabItem returnCallItem = new CTabItem(tabFolder, SWT.NONE);
		returnCallItem.setText(I18nString.Transfers_and_callbacks.toString());
		ReturnCallTable returnCallTable = new ReturnCallTable(tabFolder, application);
		returnCallItem.setControl(returnCallTable);
	}
	
	/**
	 * Lets other components reach the waiting-line table, for example to feed it queue entries.
	 */
	public WaitingLineTable getWaitingLineTable() {
		return mWaitingLineTable;
	}
	
	WaitingLineTable mWaitingLineTable;
}
