/*
 * Builds the detail panel for one queue: a tab folder with its tabs along the bottom, one tab for
 * the queue's agents and one for its waiting calls. Both tab contents get the same queue,
 * application and contact directory, and the call list also gets the call manager for picking. The
 * tab items receive SWTBot ids so UI tests can find them.
 */
package se.valtatix.lisa.gui.queues;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.topclient.Queue;

public class QueueDetailView extends Composite {
	public QueueDetailView(Composite parent, Lisa application, ViewableContactDirectory directory, LisaExtensionTracker callManager, Queue queue) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		mDirectory = directory;
		mQueue = queue;
		mTabFolder = new CTabFolder(this,SWT.BOTTOM);
		
		CTabItem memberItem = new CTabItem(mTabFolder, SWT.NONE);
		QueueAgentList agentList = new QueueAgentList(mTabFolder, queue, application, directory);
		memberItem.setText(I18nString.Agents.toString());
		memberItem.setControl(agentList);
		
		CTabItem callItem = new CTabItem(mTabFolder, SWT.SHADOW_IN);
		mCalls = new QueueCallList(mTabFolder, queue, application, directory, callManager); 
		callItem.setControl(mCalls);
		callItem.setText(I18nString.Calls.toString());

		// Selecting the agents tab here makes it the tab shown when the view opens.
		mTabFolder.setSelection(memberItem);
		
		BotInstrumenter bi = BotInstrumenter.getInstrumenter(getShell());
		bi.setId(memberItem, SWTBOT.QUEUE_TABITEM_ID);
		bi.setId(callItem, SWTBOT.CALL_QUEUE_TAB_ID);
}
	
	/**
	 * Ids that tag the two tab items through the shell's BotInstrumenter.
	 */
	public static enum SWTBOT implements BotInstrumenter.SWTBotID {
		CALL_QUEUE_TAB_ID,
		QUEUE_TABITEM_ID;
	}

	final Queue mQueue;
	final QueueCallList mCalls;
	final CTabFolder mTabFolder;
	final ViewableContactDirectory mDirectory;
}
