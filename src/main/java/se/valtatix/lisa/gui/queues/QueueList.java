/*
 * Shows all queues in a sortable table with name, number, agents and calls columns, and reports
 * the selected queue to one registered listener. Callers add and remove queues through add and
 * remove. add also attaches a queue listener, so any join, leave or member change refreshes that
 * queue's row. QueueListTableModel supplies the cell text and images and also acts as the table's
 * decorator: it picks a bold font when the current user is a logged-in member of the queue, and
 * grey text when the queue is inactive. Right-clicks are handled by QueueListMenu.
 */
package se.valtatix.lisa.gui.queues;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.QueueManager;
import se.valtatix.lisa.gui.table.AbstractTableModel;
import se.valtatix.lisa.gui.table.CellRenderer;
import se.valtatix.lisa.gui.table.IntSorter;
import se.valtatix.lisa.gui.table.SortableColumn;
import se.valtatix.lisa.gui.table.StringSorter;
import se.valtatix.lisa.gui.table.TableDecorator;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListenerAdapter;
import se.valtatix.topclient.QueueMember;

/**
 * This is the table containing Queues
 */
public class QueueList extends Composite {
	
	private final Application mApplication;
	final OperatorHomeTopClient mLisaHomeTopClient;
	
	public QueueList(Composite parent, Application application)
	{
		super(parent, SWT.NONE);
		
		this.mApplication = application;
		this.mLisaHomeTopClient = mApplication.getComponent(OperatorHomeTopClient.class);
		
		setLayout(new FillLayout());
		mTable = new TypeSafeTable<>(this, SWT.FULL_SELECTION);
		mTable.setLinesVisible(true);
		tableModel = new QueueListTableModel(mTable);
		mTable.setTableModel(tableModel);
		// The model is also the decorator, so its getFont and getColor style each cell.
		mTable.setDecorator(tableModel);
		mTable.setHeaderVisible(true);
		mTable.pack();
		mTable.addSelectionListener(new TypeSafeTable.TableSelectionListener<Queue>() {
			@Override
			public void onSelected(List<Queue> selected) {
				// Only the first selected queue is reported, and nothing happens until setListener
				// has been called.
				if(mListener != null){
					mListener.onQueueSelected(selected.get(0));
				}
			}
		});
		
		// The menu gets the QueueManager and LisaExtensionTracker components for its pick and
		// activation items.
		mTable.addTableMenuListener(new QueueListMenu(mTable, application.getComponent(QueueManager.class), application.getComponent(LisaExtensionTracker.class)));
		
		final BotInstrumenter bi = BotInstrumenter.getInstrumenter(getShell());
		bi.setId(mTable, SWTBOT.QUEUE_TABLE);
	}
	
	public static enum SWTBOT implements BotInstrumenter.SWTBotID {
		QUEUE_TABLE;
	}

	public void add(Queue queue){
		tableModel.add(queue);
		// A queue gets its listener only the first time it is added; later adds reuse it.
		if(mQueueShown.put(queue, Boolean.TRUE) != null){
			return;
		}
		// Every entry or member change of this queue refreshes only its own row, so the call
		// count, agent count, icon and font follow the queue.
		queue.addQueueListener(new QueueListenerAdapter(){

			@Override
			public void onQueueJoin(QueueEntry qe) {
				update(qe.getQueue());
			}

			public void onQueueLeave(QueueEntry qe) {
				update(qe.getQueue());
			}

			public void onQueueMemberUpdate(QueueMember qm) {
				update(qm.getQueue());
			}

			public void onNewQueueMember(QueueMember qm) {
				update(qm.getQueue());
			}

			public void onRemovedQueueMember(QueueMember qm) {
				update(qm.getQueue());
			}

			void update(Queue queue){
				// The asynchronous row update lets this run from whatever thread delivers the
				// queue events.
				if(Boolean.TRUE.equals(mQueueShown.get(queue))){
					mTable.onRowUpdatedAsync(queue);
				}
			}

		});
	}
	
	public void remove(Queue queue) {
    	tableModel.remove(queue);
		mQueueShown.replace(queue, Boolean.FALSE);
	}

	public void clear() {
		tableModel.clear();
		for(Queue q : mQueueShown.keySet()){
			mQueueShown.put(q, Boolean.FALSE);
		}
	}

	class QueueListTableModel extends AbstractTableModel<Queue> implements TableDecorator<Queue>{
		public QueueListTableModel(TypeSafeTable table) {
			super(table);
			//TableColumns
			
			mNameColumn = new SortableColumn<Queue>(table, SWT.LEFT);
			mNameColumn.setSorter(new StringSorter<Queue>(mNameColumn, this));
			mNameColumn.setText(I18nString.Name.toString());

			mNumberColumn = new SortableColumn<Queue>(table, SWT.LEFT);
			mNumberColumn.setSorter(new StringSorter<Queue>(mNumberColumn, this));
			mNumberColumn.setText(I18nString.Number.toString());

			mAgentsColumn = new SortableColumn<Queue>(table, SWT.CENTER);
			mAgentsColumn.setSorter(new StringSorter<Queue>(mAgentsColumn, this));
			mAgentsColumn.setText(I18nString.Agents.toString());
			
			mCallsColumn =  new SortableColumn<Queue>(table, SWT.CENTER);
			mCallsColumn.setText(I18nString.Call.toString());
			mCallsColumn.setSorter(new IntSorter<Queue>(mCallsColumn, this));
			
			//Sort
			table.setSortColumn(mNameColumn);
			table.setSortDirection(mNameColumn.getDirection());
			//Widths
			mNameColumn.setWidth(150); 
			mNumberColumn.setWidth(100); 
			mCallsColumn.setWidth(50); 
			mAgentsColumn.setWidth(60);
		}

		@Override
		public String getText(TableColumn column, Queue queue) {
			String text = null;
			if(column == mNameColumn){
				text = queue.getDescription();
			}else if(column == mNumberColumn){
				text = queue.getAnumber();
			}else if(column == mCallsColumn){
				// The call count is the number of waiting entries and is left blank at zero: 0
				// gives an empty cell and 3 gives "3".
				text = toString(queue.getQueueEntries().size());
			}else if(column == mAgentsColumn){
				// Shows logged-in members over all members; for example, 2 of 5 logged in gives
				// "2/5".
				text = "" + nbrLoggedInMembers(queue) + "/" + queue.getMembers().size();
			}
			return text;
		}
		
		private String toString(int value){
			return value > 0 ? "" + value : "";
		}
		private int nbrLoggedInMembers(Queue queue){
			int l = 0;
			for(QueueMember member : queue.getMembers()){
				if(member.isLoggedin())
					l++;
			}
			return l;
		}
		
		@Override
		public Image getImage(TableColumn column, Queue queue) {
			Image image = null;
			if(column == mNameColumn){
				// A grey icon marks a queue with no waiting calls; any waiting entry switches the
				// icon to the normal one.
				if(queue.getQueueEntries().isEmpty()){
					image = ResourceHolder.Images.QUEUE_GRAY_TINY.getImage();
				}else{
					image = ResourceHolder.Images.QUEUE_TINY.getImage();
				}
			}
			return image;
		}
		@Override
		public Font getFont(TableColumn tc, Queue queue) {
			// Only the name column turns bold, and only when the current user's extension is a
			// logged-in member of the queue.
			return (tc == mNameColumn) && isLoggedIn(queue) ? 
					ResourceHolder.Fonts.STANDARD_BOLD.getFont() : ResourceHolder.Fonts.STANDARD_NORMAL.getFont();
		}
		@Override
		public Color getColor(TableColumn tc, Queue queue) {
			QueueManager queueManager = mApplication.getComponent(QueueManager.class);
			//Queue state 5 is inactive
			boolean active = queueManager != null && queueManager.getQueueState(queue) != 5;
			return active ? COLOR_LIST_FOREGROUND : COLOR_GREY; 
		}
		@Override
		public CellRenderer getCellRenderer(TableColumn tc, Queue t) {
			return null;
		}
		
		boolean isLoggedIn(Queue queue){
			boolean isLoggedIn = false; //Default
			OperatorHomeTopClient operatorHomeTopClient = mApplication.findComponent(OperatorHomeTopClient.class);
			// Without the client component or an extension of its own, the user counts as not
			// logged in.
			if (operatorHomeTopClient != null && operatorHomeTopClient.getMyExtension() != null) {
				String anumber = operatorHomeTopClient.getMyExtension().getAnumber();
				isLoggedIn = isLoggedIn(queue, anumber);
    		}
			return isLoggedIn;
		}
		boolean isLoggedIn(Queue queue, String anumber){
			for(QueueMember member : queue.getMembers()){
				// The first member with the same number decides the result; a number that matches
				// no member gives false.
				if(member.getAnumber().equals(anumber)){
					return member.isLoggedin();
				}
			}
			return false;
		}
		
		
		
		/**
		 * System colours belong to the display and must not be disposed, so the model just holds
		 * them.
		 */
		private final Color COLOR_LIST_FOREGROUND = getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		private final Color COLOR_GREY = getDisplay().getSystemColor(SWT.COLOR_GRAY);
		
		private SortableColumn<Queue> mNameColumn;
		private SortableColumn<Queue> mNumberColumn;
		private final SortableColumn<Queue> mCallsColumn;
		private SortableColumn<Queue> mAgentsColumn;
	}
	
	/**
	 * Replaces any earlier listener, because only one is kept.
	 */
	void setListener(QueueListListener listener){
		this.mListener = listener;
	}
	
	private QueueListListener mListener;
	
	interface QueueListListener {
		public void onQueueSelected(Queue queue);
	}
	

	private final ConcurrentHashMap<Queue, Boolean> mQueueShown = new ConcurrentHashMap<>();
	private final TypeSafeTable<Queue, QueueListTableModel> mTable;
	final QueueListTableModel tableModel;
}
