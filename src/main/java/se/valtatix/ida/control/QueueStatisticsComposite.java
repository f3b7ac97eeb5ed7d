/*
 * Shows live queue statistics in one of two SWT layouts, chosen at construction: a windowed split
 * view, or a full-screen board. The windowed view has a table of all queues beside a detail pane
 * of calls and agents for the selected queue. The full-screen board has one large row per queue
 * plus a totals row. The QueueHandler pushes per-queue figures into QueueSink callbacks, and every
 * sink, queue listener, contact lookup and extension observer hands its widget work to
 * UI.asyncExec before touching a widget, while each registration is paired with a dispose listener
 * that unregisters it. The windowed detail pane follows one queue at a time: setQueueDetail moves
 * the queue listener and rebuilds both tables, and the handler's update runnable re-sorts the call
 * rows by position.
 */
package se.valtatix.ida.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ContactDirectory2.LookupSingleContactCallable;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.extension.ExtensionHandler.ExtensionObservable;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListener;
import se.valtatix.topclient.QueueListenerAdapter;
import se.valtatix.topclient.QueueMember;
import se.valtatix.topclient.facade.ExtensionState;

/**
 * The two layouts fill different fields: mRowComposites, the gradient colors and the font
 * references belong to full-screen mode, while the tables, detail labels and queue listener belong
 * to windowed mode, and each mode's helpers are reached from that mode's builder.
 */
public final class QueueStatisticsComposite extends Composite {

	/**
	 * Bounds in points for the computed big font: the size is capped at FONT_MAX_SIZE and raised
	 * to at least FONT_MIN_SIZE before any aspect-ratio scaling is applied.
	 */
	private static final int FONT_MIN_SIZE = 12;
	private static final int FONT_MAX_SIZE = 60;

	private final Image mVendorLogo;
	private final QueueHandler mQueueHandler;
	private final ExtensionHandler mExtensionHandler;
	private final ContactDirectory2 mContactDirectory2;

	/**
	 * Fonts currently applied to the full-screen rows, held so that the previous pair can be
	 * disposed when a new pair replaces it and the last pair when the shell closes.
	 */
	private final AtomicReference<Font> mCurrentMediumFont = new AtomicReference<Font>();
	private final AtomicReference<Font> mCurrentBigFont = new AtomicReference<Font>();

	/**
	 * Full-screen rows in display order; when there is more than one queue the last slot holds the
	 * totals row.
	 */
	private QueueRowComposite[] mRowComposites;
	
	private Color mGradientStart;
	private Color mGradientEnd;
	private Label mNumberLabel;
	private Label mDescriptionLabel;
	private Table mAgentsTable;
	private Table mCallsTable;
	
	/**
	 * Queue whose listener is attached in the detail pane; swapped with getAndSet so the previous
	 * queue's listener can be removed.
	 */
	private final AtomicReference<Queue> mCurrentQueueRef = new AtomicReference<Queue>();
	/**
	 * Service-level percentage below which the full-screen service label turns red, with zero
	 * disabling the warning; written by setServiceWarningLevel and read inside queued UI
	 * runnables, hence volatile.
	 */
	private volatile int mServiceWarningLevel;

	/**
	 * The handlers must be fetched before the content builders run, because both builders register
	 * sinks with mQueueHandler at once. Instance initializers such as mQueueListener and the
	 * position comparator have already run here, so setQueueDetail can use them from within
	 * createWindowedContent. The warning level passed in is stored without the 0 to 100 clamp that
	 * setServiceWarningLevel applies.
	 */
	public QueueStatisticsComposite(Composite parent, int style, Application application, Image vendorLogo, boolean fullscreen, int serviceWarningLevel) {
		super(parent, style);
		mVendorLogo = vendorLogo;

		mQueueHandler = application.getComponent(QueueHandler.class);
		mExtensionHandler = application.getComponent(ExtensionHandler.class);
		mContactDirectory2 = application.getComponent(ContactDirectory2.class);
		mServiceWarningLevel = serviceWarningLevel;

		if (fullscreen) {
			createFullScreenContent();
		} else {
			createWindowedContent();
		}
		layout();
	}

	/**
	 * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0; label colors are not changed here but
	 * on the next sink update that reads the field.
	 */
	public void setServiceWarningLevel(int level) {
		if (level > 100)
			level = 100;
		else if (level < 0)
			level = 0;
		
		mServiceWarningLevel = level;
	}
	
	/**
	 * Derives fonts from the height of the first row's client area: a third of the height, capped
	 * at 60, gives the big font and two fifths of that the medium font, both at least 12. A
	 * 90-pixel row gives 30 and 12. If the shell's width-to-height ratio is under 1.4, both
	 * sizes are then multiplied by 0.35, after the minimum, so a 1280x1024 shell (ratio 1.25)
	 * turns 30 and 12 into 10 and 4.
	 */
	private void recalculateFonts() {
		if (mRowComposites[0].isDisposed())
			return;

		final String fontname = "Arial Narrow";
		int fontSize = (int) (mRowComposites[0].getClientArea().height / 3f);

		if (fontSize > FONT_MAX_SIZE)
			fontSize = FONT_MAX_SIZE;
		int bigFontSize = Math.max(FONT_MIN_SIZE, fontSize);
		int medFontSize = Math.max(FONT_MIN_SIZE, (int) (fontSize * 2 / 5f));

		Rectangle bounds = getShell().getBounds();

		float ratio = ((float) bounds.width) / bounds.height;

		if (ratio < 1.4) {
			bigFontSize = (int) (bigFontSize * 0.35f);
			medFontSize = (int) (medFontSize * 0.35f);
		}

		Font bigFont = new Font(getDisplay(), fontname, bigFontSize, SWT.NORMAL);
		Font mediumFont = new Font(getDisplay(), fontname, medFontSize, SWT.NORMAL);

		for (QueueRowComposite rowComposite : mRowComposites) {
			rowComposite.updateFonts(bigFont, mediumFont);

			// Resets each row icon to the gray variant and reapplies the gradient background;
			// later sink updates switch the icon according to the call count.
			rowComposite.mIconLabel.setImage(ResourceHolder.Images.QUEUE_GRAY_LARGER.getImage());

			UIHelper.applyGradientBG(rowComposite, mGradientStart, mGradientEnd);
			rowComposite.layout();
		}

		// New fonts are applied to every row before the old ones are disposed, so no label ever
		// holds a disposed font.
		Font oldBigFont = mCurrentBigFont.getAndSet(bigFont);
		if (oldBigFont != null) {
			oldBigFont.dispose();
		}

		Font oldMediumFont = mCurrentMediumFont.getAndSet(mediumFont);
		if (oldMediumFont != null) {
			oldMediumFont.dispose();
		}

		// Margins scale with the composite size at 1/150 of width and height, so a 1500x900 area
		// gets 10-pixel side margins and 6-pixel top and bottom margins. The cast relies on the
		// grid layout set in createFullScreenContent.
		Point size = getSize();
		GridLayout gridLayout = (GridLayout) getLayout();
		gridLayout.marginLeft = size.x / 150;
		gridLayout.marginRight = size.x / 150;
		gridLayout.marginTop = size.y / 150;
		gridLayout.marginBottom = size.y / 150;

		layout();
	}

	/**
	 * Builds the windowed view: a sash with the queue table at weight 5 and the detail pane at
	 * weight 2. Each queue gets a table row whose data is the Queue itself, a sink that fills that
	 * row, and a dispose listener on this composite that removes the sink. The selection listener
	 * reads the row data to drive setQueueDetail.
	 */
	private void createWindowedContent() {
		setLayout(new FillLayout());
		
		
		SashForm sashForm = new SashForm(this, SWT.HORIZONTAL);
		Table table = new Table(sashForm, SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Column order must match the eight-element text array built in
		// createQueueSink(TableItem).
		new TableColumn(table, SWT.LEFT).setText(I18nString.Queue.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Agents.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Calls.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Longest_Time_in_Queue.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Answered.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Not_Answered.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Service_Level.toString());
		new TableColumn(table, SWT.CENTER).setText(I18nString.Average.toString());
		final List<Queue> queues = mQueueHandler.listQueues();
		for (final Queue queue : queues) {
			TableItem tableItem = new TableItem(table, SWT.NONE);

			final QueueHandler.QueueSink queueSink = createQueueSink(tableItem);
			mQueueHandler.addQueueSink(queue, queueSink);
			tableItem.setData(queue);
			
			addListener(SWT.Dispose, new Listener() {
				
				public void handleEvent(Event event) {
					mQueueHandler.removeQueueSink(queue, queueSink);
				}
			});
		}

		// Columns are packed to their header text first; afterwards the queue column is widened to
		// 200 pixels.
		for (TableColumn tableColumn : table.getColumns()) {
			tableColumn.setMoveable(true);
			tableColumn.pack();
		}
		
		createQueueDetailComposite(sashForm);

		table.getColumn(0).setWidth(200);

		sashForm.setWeights(new int[]{5,2});
		addListener(SWT.Dispose, new Listener() {

			public void handleEvent(Event event) {
				Queue currentQueue = mCurrentQueueRef.getAndSet(null);
				if (currentQueue != null)
					currentQueue.removeQueueListener(mQueueListener);
			}
		});
		table.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				setQueueDetail((Queue) ((TableItem) event.item).getData());
			}
		});
		// Programmatic setSelection fires no Selection event in SWT, so the detail pane is filled
		// by the explicit call that follows.
		table.setSelection(0);
		setQueueDetail((Queue) table.getItem(table.getSelectionIndex()).getData());
	}

	/**
	 * Builds the full-screen board: a title row of column headings over a bordered content area
	 * holding one row per queue and, with two or more queues, a totals row. Title and data rows
	 * share the QueueRowComposite structure, so headings sit above their values.
	 */
	private void createFullScreenContent() {
		setLayout(UIHelper.createGridLayout(1, false));

		Composite titleComposite = new Composite(this, SWT.NONE);
		Composite contentComposite = new Composite(this, SWT.BORDER);
		titleComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		contentComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		titleComposite.setLayout(UIHelper.createGridLayout(1,true));
		contentComposite.setLayout(UIHelper.createGridLayout(1,true));
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		QueueRowComposite titleRow = new QueueRowComposite(titleComposite, SWT.NONE);
		titleRow.setSize(-1, 120);
		titleRow.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// The logo, when given, takes the description cell of the title row; the agent cells of
		// the title row stay empty.
		if (mVendorLogo != null)
			titleRow.mDescriptionLabel.setImage(mVendorLogo);
		titleRow.mNumCallsLabel.setText(I18nString.Calls.toString());
		titleRow.mWaitTimeLabel.setText(I18nString.Longest_Time_in_Queue.toString());
		titleRow.mAnsweredLabel.setText(I18nString.Answered.toString());
		titleRow.mAbandonedLabel.setText(I18nString.Not_Answered.toString());
		titleRow.mServiceLevelLabel.setText(I18nString.Service_Level.toString());
		titleRow.mAverageWaitLabel.setText(I18nString.Average.toString());

		org.eclipse.swt.graphics.Font font = ResourceHolder.Fonts.STANDARD_HUGE.getFont();
		titleRow.mNumCallsLabel.setFont(font);
		titleRow.mWaitTimeLabel.setFont(font);
		titleRow.mAnsweredLabel.setFont(font);
		titleRow.mAbandonedLabel.setFont(font);
		titleRow.mServiceLevelLabel.setFont(font);
		titleRow.mAverageWaitLabel.setFont(font);

		int i = 0;
		final List<Queue> queues = mQueueHandler.listQueues();

		// With three queues the array has four slots, index 3 being the totals row; with one queue
		// (or none) no totals slot is reserved.
		if (queues.size() > 1) {
			mRowComposites = new QueueRowComposite[queues.size() + 1];
		} else {
			mRowComposites = new QueueRowComposite[queues.size()];
		}

		for (final Queue queue : queues) {
			QueueRowComposite queueRowComposite = new QueueRowComposite(contentComposite, SWT.NONE);
			queueRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			final QueueHandler.QueueSink queueSink = createQueueSink(queueRowComposite);
			mQueueHandler.addQueueSink(queue, queueSink);

			addListener(SWT.Dispose, new Listener() {
				
				public void handleEvent(Event event) {
					mQueueHandler.removeQueueSink(queue, queueSink);
				}
			});

			mRowComposites[i++] = queueRowComposite;
		}

		if (queues.size() > 1) {
			QueueRowComposite aggregatedQueueRowComposite = new QueueRowComposite(contentComposite, SWT.NONE);
			aggregatedQueueRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			// The aggregated row shows no agent counts and no icon
			aggregatedQueueRowComposite.mNumAgentsLabel.setVisible(false);
			aggregatedQueueRowComposite.mNumLoggedInAgentsLabel.setVisible(false);
			aggregatedQueueRowComposite.mDescriptionLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			aggregatedQueueRowComposite.mIconLabel.setVisible(false);
			
			final QueueHandler.QueueSink queueSink = createQueueSink(aggregatedQueueRowComposite);
			mQueueHandler.addAggregatedQueueSink(queueSink);

			mRowComposites[i] = aggregatedQueueRowComposite;
		}

		// These colors are created here, so they are disposed in the shell dispose listener below
		// together with the current fonts; getAndSet(null) makes each font be disposed once.
		mGradientStart = new Color(getDisplay(), new RGB(255, 255, 255));
		mGradientEnd = new Color(getDisplay(), new RGB(248, 248, 248));

		getShell().addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				mGradientStart.dispose();
				mGradientEnd.dispose();

				Font bigFont = mCurrentBigFont.getAndSet(null);
				Font mediumFont = mCurrentMediumFont.getAndSet(null);

				if (bigFont != null)
					bigFont.dispose();
				if (mediumFont != null)
					mediumFont.dispose();
			}
		});

		// Font sizing is queued on the UI thread so it runs after the constructor has laid out the
		// rows and the first row has a real client-area height.
		UI.asyncExec(new UI.UIRunnable() {

			@Override
			public void run() {
				recalculateFonts();
			}
		});
	}
	
	/**
	 * Builds the detail pane: description and number labels above tabs listing the selected
	 * queue's calls and agents. The handler's update runnable, removed when the pane is disposed,
	 * re-sorts the call rows and refreshes their texts on the UI thread.
	 */
	private void createQueueDetailComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(UIHelper.createGridLayout(1, false));
		
		final Runnable updateRunnable = new Runnable() {
			
			public void run() {
				UI.asyncExec(new UIRunnable(mCallsTable) {

					@Override
					public void run() {
						// The runnable is registered before mCallsTable is assigned further down
						// this method, hence the null check.
						TableItem[] unsortedOrderInTable = null;

						if (mCallsTable != null)
							unsortedOrderInTable = mCallsTable.getItems();

						if (unsortedOrderInTable != null) {
							// Rows stay in place; their data is reassigned so that the entries follow queue position
							List<QueueEntry> unsortedQueueEntries = new ArrayList<QueueEntry>();

							for (TableItem tableItem : unsortedOrderInTable) {
								QueueEntry queueEntry = (QueueEntry) tableItem.getData();

								unsortedQueueEntries.add(queueEntry);
							}

							// Sort the QueueEntry:s by position
							Collections.sort(unsortedQueueEntries, QUEUE_ENTRY_POSITION_COMPARATOR);

							// Assign the sorted entries to the rows in table order, the top row gets the first position
							for (int i = 0; i < unsortedOrderInTable.length; i++) {
								// For rows holding positions 3, 1 and 2, the rows end up holding
								// 1, 2 and 3 from the top; rows with null data sort first.
								unsortedOrderInTable[i].setData(unsortedQueueEntries.get(i));
							}
						}
						
						updateQueueCallDetail();
					}
				});
			}
		};
		
		mQueueHandler.addOnUpdateRunnable(updateRunnable);
		
		composite.addListener(SWT.Dispose, new Listener() {
			
			public void handleEvent(Event event) {
				mQueueHandler.removeOnUpdateRunnable(updateRunnable);
			}
		});
		
		mDescriptionLabel = new Label(composite, SWT.CENTER);
		mDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		mDescriptionLabel.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());
		
		mNumberLabel = new Label(composite, SWT.CENTER);
		mNumberLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		CTabFolder tabFolder = new CTabFolder(composite, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		CTabItem callItem = new CTabItem(tabFolder, SWT.NONE);
		callItem.setText(I18nString.Calls.toString());
		callItem.setShowClose(false);
		
		mCallsTable = new Table(tabFolder, SWT.BORDER);
		mCallsTable.setHeaderVisible(true);
		mCallsTable.setLinesVisible(true);
		callItem.setControl(mCallsTable);
		
		// Call columns match the four texts set in updateQueueCallDetail: position, time in queue,
		// number, caller name.
		new TableColumn(mCallsTable, SWT.NONE).setText(I18nString.Position.toString());
		new TableColumn(mCallsTable, SWT.NONE).setText(I18nString.Time_in_Queue.toString());
		TableColumn numberColumn = new TableColumn(mCallsTable, SWT.NONE);
		numberColumn.setText(I18nString.Number.toString());
		TableColumn callerNameColumn = new TableColumn(mCallsTable, SWT.NONE);
		callerNameColumn.setText(I18nString.Caller_Name.toString());
		
		CTabItem agentItem = new CTabItem(tabFolder, SWT.NONE);
		agentItem.setText(I18nString.Agents.toString());
		agentItem.setShowClose(false);
		
		mAgentsTable = new Table(tabFolder, SWT.BORDER);
		mAgentsTable.setHeaderVisible(true);
		mAgentsTable.setLinesVisible(true);
		agentItem.setControl(mAgentsTable);
		
		// Agent columns match the two texts set by addAgent and updateAgent; the first cell also
		// carries the extension state icon.
		TableColumn agentColumn = new TableColumn(mAgentsTable, SWT.NONE);
		agentColumn.setText(I18nString.Agent.toString());
		new TableColumn(mAgentsTable, SWT.NONE).setText(I18nString.Logged_in.toString());
		
		for (TableColumn tableColumn : mCallsTable.getColumns()) {
			tableColumn.setMoveable(true);
			tableColumn.pack();
		}
		
		for (TableColumn tableColumn : mAgentsTable.getColumns()) {
			tableColumn.setMoveable(true);
			tableColumn.pack();
		}
		
		tabFolder.setSelection(callItem);
		
		numberColumn.setWidth(120);
		callerNameColumn.setWidth(300);
		agentColumn.setWidth(200);
		
	}
	
	/**
	 * Orders entries by ascending position, with a null entry before any non-null one and two
	 * nulls equal; used to re-sort call rows after handler updates.
	 */
	private final Comparator<QueueEntry> QUEUE_ENTRY_POSITION_COMPARATOR = new Comparator<QueueEntry>() {
		
		public int compare(QueueEntry o1, QueueEntry o2) {
			if (o1 == null && o2 != null)
				return -1;
			else if (o1 != null && o2 == null)
				return 1;
			
			if (o1 == null && o2 == null)
				return 0;
			
			// Both entries are non-null here
			return Integer.compare(o1.getPosition(), o2.getPosition());
		}
	};
	
	/**
	 * Attached to the selected queue through setQueueDetail. Each callback defers its table change
	 * to UI.asyncExec, and the QueueMember or QueueEntry object itself is stored as row data and
	 * later matched by identity.
	 */
	private QueueListener mQueueListener = new QueueListenerAdapter() {
		
		public void onNewQueueMember(final QueueMember queueMember) {
			UI.asyncExec(new UIRunnable(QueueStatisticsComposite.this) {
				
				@Override
				public void run() {
					addAgent(queueMember);
				}
			});
		}
		
		public void onRemovedQueueMember(final QueueMember queueMember) {
			UI.asyncExec(new UIRunnable(QueueStatisticsComposite.this) {
				
				@Override
				public void run() {
					removeAgent(queueMember);
				}
			});
		}
		
		public void onQueueMemberUpdate(final QueueMember queueMember) {
			UI.asyncExec(new UIRunnable(QueueStatisticsComposite.this) {
				
				@Override
				public void run() {
					updateAgent(queueMember);
				}
			});
		}
		
		@Override
		public void onQueueJoin(final QueueEntry queueEntry) {
			UI.asyncExec(new UIRunnable(QueueStatisticsComposite.this, mCallsTable) {
				
				@Override
				public void run() {
					addCall(queueEntry);
				}
			});
		}
		
		public void onQueueLeave(final QueueEntry queueEntry)  {
			UI.asyncExec(new UIRunnable(QueueStatisticsComposite.this, mCallsTable) {
				
				@Override
				public void run() {
					removeCall(queueEntry);
				}
			});
		}
	};
	
	/**
	 * Adds a row with no text whose data is the entry; its cells are filled by
	 * updateQueueCallDetail, which runs when the detail is set and when the handler's update
	 * runnable fires.
	 */
	private void addCall(QueueEntry queueEntry) {
		TableItem callItem = new TableItem(mCallsTable, SWT.NONE);
		callItem.setData(queueEntry);
	}
	
	/**
	 * Matches by reference, not equals, and disposes the first matching row.
	 */
	private void removeCall(QueueEntry queueEntry) {
		for (TableItem callItem : mCallsTable.getItems()) {
			if (callItem.getData() == queueEntry) {
				callItem.dispose();
				break;
			}
		}
	}
	
	/**
	 * Fills an agent row in two ways: the name comes from an asynchronous contact lookup, falling
	 * back to the raw number when nothing matches, and the status icon tracks the agent's
	 * extension observable. The observer is removed when the row is disposed, which happens when
	 * setQueueDetail clears the table or removeAgent drops the row.
	 */
	private void addAgent(QueueMember queueMember) {
		final TableItem agentItem = new TableItem(mAgentsTable, SWT.NONE);
		agentItem.setData(queueMember);
		
		mContactDirectory2.lookupBestMatchAsync(queueMember.getAnumber(), new LookupSingleContactCallable() {
			
			@Override
			public void onResult(ContactDTO result) {
				final String description;
				
				if (result != null) {
					description = ContactDirectory2.getDisplayName(result, true);
				} else {
					description = queueMember.getAnumber();
				}
				
				// The lookup result is handed back to the UI thread before the row is written,
				// since SWT widgets may be used only from that thread.
				UI.asyncExec(new UIRunnable(agentItem, QueueStatisticsComposite.this) {
					
					@Override
					public void run() {
						agentItem.setText(new String[]{description, queueMember.isLoggedin() ? I18nString.Yes.toString() : I18nString.No.toString() });
					}
				});
			}
		});
		
		
		final ExtensionObservable extensionObservable = mExtensionHandler.getObservable(queueMember.getAnumber());
		
		if (extensionObservable != null) {
			// The current state is set right away so the icon is correct before the first change
			// notification.
			updateAgentState(agentItem, extensionObservable.getCurrentState());

			final Observer observer = new Observer() {
				
				public void update(Observable observable, Object arg) {
					
					UI.asyncExec(new UIRunnable(agentItem) {
						
						@Override
						public void run() {
							ExtensionState currentState = extensionObservable.getCurrentState();
							updateAgentState(agentItem, currentState);
						}
					});
					
				}
			};
			
			extensionObservable.addObserver(observer);
			
			agentItem.addListener(SWT.Dispose, new Listener() {
				
				public void handleEvent(Event event) {
					extensionObservable.deleteObserver(observer);
				}
			});
		} else {
			// Without an observable for the number the agent shows the unknown icon, and no code
			// here changes it later.
			updateAgentState(agentItem, ExtensionState.UNKNOWN);
		}
	}
	
	/**
	 * Refreshes the name and logged-in texts of the row whose data is this exact member, using a
	 * fresh contact lookup; the state icon is left to the extension observer.
	 */
	private void updateAgent(QueueMember queueMember) {
		if (isDisposed() || mAgentsTable.isDisposed())
			return;
		
		for (TableItem agentItem : mAgentsTable.getItems()) {
			if (agentItem.getData() == queueMember) {
				final TableItem tableItem = agentItem;
				
				mContactDirectory2.lookupBestMatchAsync(queueMember.getAnumber(), new LookupSingleContactCallable() {
					
					@Override
					public void onResult(ContactDTO result) {
						final String description;
						
						if (result != null) {
							description = ContactDirectory2.getDisplayName(result, true);
						} else {
							description = queueMember.getAnumber();
						}
						
						UI.asyncExec(new UIRunnable(tableItem, QueueStatisticsComposite.this) {
							
							@Override
							public void run() {
								tableItem.setText(new String[]{description, queueMember.isLoggedin() ? I18nString.Yes.toString() : I18nString.No.toString()});
							}
						});
					}
				});
				
				break;
			}
		}
	}

	/**
	 * Maps the extension state to a tiny status icon; any state not listed leaves the current
	 * image in place. A disposed item is skipped because this also runs from queued observer
	 * callbacks.
	 */
	private static void updateAgentState(final TableItem item, ExtensionState currentState) {
		if (item.isDisposed())
			return;
		
		switch (currentState) {
		case AVAILABLE:
			item.setImage(ResourceHolder.Images.STATUS_AVAILABLE_TINY.getImage());
			return;
		case RINGING:
			item.setImage(ResourceHolder.Images.STATUS_RINGING_TINY.getImage());
			return;
		case UNKNOWN:
			item.setImage(ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage());
			return;
		case BUSY:
			item.setImage(ResourceHolder.Images.STATUS_BUSY_TINY.getImage());
			return;
		default:
			return;
		}
	}
	
	/**
	 * Same identity match as removeCall; disposing the row also detaches its extension observer
	 * through the listener added in addAgent.
	 */
	private void removeAgent(QueueMember queueMember) {
		if (isDisposed() || mAgentsTable.isDisposed())
			return;
			
		for (TableItem agentItem : mAgentsTable.getItems()) {
			if (agentItem.getData() == queueMember) {
				agentItem.dispose();
				break;
			}
		}
	}
	
	/**
	 * Starts one contact lookup per call row and writes all four cells when each result arrives.
	 * The number shown is the original caller ID when present, else the current caller ID. The
	 * wait time is the handler's corrected value in milliseconds, divided by 1000 for
	 * getFormattedLength, so 65000 becomes 1:05.
	 */
	private void updateQueueCallDetail() {
		if (isDisposed() || mCallsTable.isDisposed())
			return;
		
		for (TableItem callItem : mCallsTable.getItems()) {
			final TableItem tableItem = callItem; 
			
			final QueueEntry queueEntry = (QueueEntry) tableItem.getData();
			
			final String callerid;
			
			if (queueEntry.getOriginalCallerID() != null) {
				callerid = queueEntry.getOriginalCallerID();
			} else {
				callerid = queueEntry.getCallerId();
			}
			
			mContactDirectory2.lookupBestMatchAsync(callerid, new LookupSingleContactCallable() {
				
				@Override
				public void onResult(ContactDTO result) {
					UI.asyncExec(new UIRunnable(tableItem, QueueStatisticsComposite.this) {
						
						@Override
						public void run() {
							tableItem.setText(new String[]{Integer.toString(queueEntry.getPosition()),
									getFormattedLength(mQueueHandler.getCorrectedWaitTime(queueEntry) / 1000),
									callerid, ContactDirectory2.getDisplayName(result, true),
							});
						}
					});
				}
			});
		}
	}
			
	/**
	 * Moves the single queue listener to the new queue, then rebuilds both tables from the queue's
	 * current entries and members. Disposing the old agent rows detaches their extension observers
	 * before the new rows attach theirs.
	 */
	private void setQueueDetail(Queue queue) {
		Queue oldQueue = mCurrentQueueRef.getAndSet(queue);
		if (oldQueue != null)
			oldQueue.removeQueueListener(mQueueListener);
		queue.addQueueListener(mQueueListener);
		
		mDescriptionLabel.setText(queue.getDescription());
		mNumberLabel.setText("- " + queue.getAnumber() + " -");
		
		for (TableItem tableItem : mCallsTable.getItems()) {
			tableItem.dispose();
		}

		for (TableItem tableItem : mAgentsTable.getItems()) {
			tableItem.dispose();
		}

		for (QueueEntry queueEntry : queue.getQueueEntries().values()) {
			addCall(queueEntry);
		}
		
		for (QueueMember queueMember : queue.getMembers()) {
			addAgent(queueMember);
		}
		
		updateQueueCallDetail();
	}

	/**
	 * Sink for a full-screen row: each update replaces all values on the UI thread. Times arrive
	 * in milliseconds and are shown as minutes and seconds, so 95000 becomes 1:35, and zero counts
	 * and times are grayed.
	 */
	private QueueHandler.QueueSink createQueueSink(final QueueRowComposite queueRowComposite) {
		return new QueueHandler.QueueSink() {
			public void update(final String description, final int numAgents, final int numLoggedInAgents, final int numActiveCalls, final int numAnsweredCalls, final int numAbandonedCalls, final int serviceLevel, final long waitTime, final long averageWaitTime) {
				UI.asyncExec(new UI.UIRunnable(QueueStatisticsComposite.this, queueRowComposite) {

					@Override
					public void run() {
						queueRowComposite.mDescriptionLabel.setText(description);
						queueRowComposite.mNumLoggedInAgentsLabel.setText(Integer.toString(numLoggedInAgents));
						queueRowComposite.mNumAgentsLabel.setText("/" + numAgents);
						queueRowComposite.mNumCallsLabel.setText(Integer.toString(numActiveCalls));
						queueRowComposite.mWaitTimeLabel.setText(getFormattedLength(waitTime / 1000));
						queueRowComposite.mAnsweredLabel.setText(Integer.toString(numAnsweredCalls));
						queueRowComposite.mAbandonedLabel.setText(Integer.toString(numAbandonedCalls));
						queueRowComposite.mServiceLevelLabel.setText(Integer.toString(serviceLevel) + "%");
						queueRowComposite.mAverageWaitLabel.setText(getFormattedLength(averageWaitTime / 1000));
						queueRowComposite.mNumCallsLabel.setForeground(getDisplay().getSystemColor(numActiveCalls > 0 ? SWT.COLOR_BLACK : SWT.COLOR_GRAY));
						queueRowComposite.mWaitTimeLabel.setForeground(getDisplay().getSystemColor(waitTime > 0 ? SWT.COLOR_BLACK : SWT.COLOR_GRAY));
						queueRowComposite.mAverageWaitLabel.setForeground(getDisplay().getSystemColor(averageWaitTime > 0 ? SWT.COLOR_BLACK : SWT.COLOR_GRAY));

						final int warnService = mServiceWarningLevel; // Read the volatile level once
						// Red is used only when the service level and the warning level are both
						// positive and the level is below the warning: with a warning of 80, a
						// level of 75 is red, 80 is black and 0 stays black.
						final boolean warn = serviceLevel > 0 && warnService > 0;
						
						if (warn && serviceLevel < warnService) {
							queueRowComposite.mServiceLevelLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
						} else {
							queueRowComposite.mServiceLevelLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
						}
						// The icon distinguishes a queue with active calls from an idle one.
						if (numActiveCalls > 0) {
							if (queueRowComposite.mIconLabel.getImage() != ResourceHolder.Images.QUEUE_LARGE.getImage()) {
								queueRowComposite.mIconLabel.setImage(ResourceHolder.Images.QUEUE_LARGER.getImage());
							}
						} else {
							if (queueRowComposite.mIconLabel.getImage() != ResourceHolder.Images.QUEUE_GRAY_LARGER.getImage()) {
								queueRowComposite.mIconLabel.setImage(ResourceHolder.Images.QUEUE_GRAY_LARGER.getImage());
							}
						}
					}
				});
			}
		};
	}

	/**
	 * Sink for a windowed table row; the array order must match the eight columns made in
	 * createWindowedContent, with agents shown as logged-in over total, for example 3/5.
	 */
	private QueueHandler.QueueSink createQueueSink(final TableItem tableItem) {
		return new QueueHandler.QueueSink() {
			public void update(final String description, final int numAgents, final int numLoggedInAgents, final int numActiveCalls, final int numAnsweredCalls, final int numAbandonedCalls, final int serviceLevel, final long waitTime, final long averageWaitTime) {
				UI.asyncExec(new UI.UIRunnable(QueueStatisticsComposite.this, tableItem) {
					@Override
					public void run() {
						tableItem.setText(new String[]{description, Integer.toString(numLoggedInAgents) + "/" + Integer.toString(numAgents), Integer.toString(numActiveCalls), getFormattedLength(waitTime / 1000), Integer.toString(numAnsweredCalls), Integer.toString(numAbandonedCalls), Integer.toString(serviceLevel) + "%", getFormattedLength(averageWaitTime / 1000)});
						
						// The image is replaced only when it differs from the wanted one, so
						// repeated updates with the same call state leave it untouched.
						if (numActiveCalls > 0) {
							if (tableItem.getImage() != ResourceHolder.Images.QUEUE_TINY.getImage()) {
								tableItem.setImage(ResourceHolder.Images.QUEUE_TINY.getImage());
							}
						} else {
							if (tableItem.getImage() != ResourceHolder.Images.QUEUE_GRAY_TINY.getImage()) {
								tableItem.setImage(ResourceHolder.Images.QUEUE_GRAY_TINY.getImage());
							}
						}
					}
				});
			}
		};
	}

	/**
	 * One statistics row of nine equal grid columns. A five-column left part holds the icon and
	 * description spanning two cells, the agent pair, the call count and the longest wait. A
	 * four-column right part holds answered, not answered, service level and average wait. Title,
	 * queue and totals rows all use it, which keeps their cells aligned.
	 */
	private static final class QueueRowComposite extends Composite {


		private Label mIconLabel;
		private CLabel mDescriptionLabel;
		private Label mNumLoggedInAgentsLabel;
		private Label mNumAgentsLabel;
		private Label mNumCallsLabel;
		private Label mWaitTimeLabel;
		private Label mAnsweredLabel;
		private Label mAbandonedLabel;
		private Label mServiceLevelLabel;
		private Label mAverageWaitLabel;

		public QueueRowComposite(Composite parent, int style) {
			super(parent, style);

			setLayout(UIHelper.createGridLayout(9, true));
			
			Composite leftComposite = new Composite(this, SWT.NONE);
			Composite rightComposite = new Composite(this, SWT.NONE);
			leftComposite.setLayout(UIHelper.createGridLayout(5, true));
			rightComposite.setLayout(UIHelper.createGridLayout(4, true));
			leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
			rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
			
			Composite imageDescription = new Composite(leftComposite, SWT.NONE);
			GridLayout layout = UIHelper.createGridLayout(2, false);
			layout.marginLeft = 6;
			layout.horizontalSpacing = 6;
			imageDescription.setLayout(layout);

			mIconLabel = new Label(imageDescription, SWT.CENTER);
			mIconLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 1));

			mDescriptionLabel = new CLabel(imageDescription, SWT.LEFT);
			mDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

			Composite agentsComposite = new Composite(leftComposite, SWT.CENTER);
			agentsComposite.setLayout(UIHelper.createGridLayout(2, true));

			mNumLoggedInAgentsLabel = new Label(agentsComposite, SWT.RIGHT);
			mNumAgentsLabel = new Label(agentsComposite, SWT.LEFT);
			
			mNumCallsLabel = new Label(leftComposite, SWT.CENTER);
			mWaitTimeLabel = new Label(leftComposite, SWT.CENTER);
			
			mAnsweredLabel = new Label(rightComposite, SWT.CENTER);
			mAbandonedLabel = new Label(rightComposite, SWT.CENTER);
			mServiceLevelLabel = new Label(rightComposite, SWT.CENTER);
			mAverageWaitLabel = new Label(rightComposite, SWT.CENTER);
			
			// The value labels share fill layout data and black text; mNumAgentsLabel gets its own
			// layout data below and gray text.
			Label[] labels = new Label[] {
					mNumLoggedInAgentsLabel,
					mNumCallsLabel,
					mWaitTimeLabel,
					mAnsweredLabel,
					mAbandonedLabel,
					mServiceLevelLabel,
					mAverageWaitLabel
			};
			
			for (Label label : labels) {
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				label.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			}
			
			imageDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
			agentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
			mNumAgentsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

			mDescriptionLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			mNumAgentsLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}

		/**
		 * The description gets the medium font and every value label the big one; the fonts are
		 * created and disposed by the outer class, not by the row.
		 */
		private void updateFonts(Font bigFont, Font mediumFont) {
			mDescriptionLabel.setFont(mediumFont);
			mNumLoggedInAgentsLabel.setFont(bigFont);
			mNumAgentsLabel.setFont(bigFont);
			mNumCallsLabel.setFont(bigFont);
			mWaitTimeLabel.setFont(bigFont);
			mAnsweredLabel.setFont(bigFont);
			mAbandonedLabel.setFont(bigFont);
			mServiceLevelLabel.setFont(bigFont);
			mAverageWaitLabel.setFont(bigFont);
		}
	}

	/**
	 * Splits whole seconds into minutes and zero-padded seconds with no hour field, so 125 gives
	 * 2:05 and 3725 gives 62:05.
	 */
	static String getFormattedLength(final long timeInSeconds) {
		final long minutes = timeInSeconds / 60;
		final long seconds = (timeInSeconds - (minutes * 60));

		return String.format("%d:%02d", minutes, seconds);
	}
}
