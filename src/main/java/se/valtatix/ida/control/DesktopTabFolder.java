/*
 * Builds a desktop panel with three parts: a strip of clickable tab labels, a row holding a
 * dialpad toggle, a search field and a call icon, and a vertically scrolling area that shows one
 * tab's content at a time. Each DesktopTabItem owns a label in the strip and a container that
 * waits in an invisible composite excluded from layout. Selecting a tab moves containers between
 * that parking area and the scrolled content. The selected index is shared state that every item's
 * image binding reads, so all items are refreshed after a switch. Scrollbar sizing is recomputed
 * on a short timer after shell resizes or explicit requests.
 */
package se.valtatix.ida.control;

import com.sun.jna.Platform;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;

import se.valtatix.i18n.I18nString;
import se.valtatix.ida.MessagesWaiting;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;

public final class DesktopTabFolder extends Composite {

	/**
	 * Holds only tab labels, so a child's position here equals its tab index; getNextTabIndex,
	 * nextTab and previousTab depend on that.
	 */
	private final Composite mTabComposite;
	private final ScrolledComposite mScrolledComposite;
	private final Composite mContentComposite;
	// Holds the content of tabs that are not currently shown
	private final Composite mHiddenComposite;
	/**
	 * Index of the shown tab; it starts at 0, so the first DesktopTabItem created selects itself.
	 */
	private final AtomicInteger mSelectionIndex = new AtomicInteger(0);
	/**
	 * Optional hook run at the start of every tab switch, while redraw is off and before the index
	 * changes.
	 */
	private final AtomicReference<Runnable> mTabChangeRunnable = new AtomicReference<>();
	/**
	 * Tab items in creation order; their positions match the labels in the tab strip.
	 */
	private final CopyOnWriteArrayList<DesktopTabItem> mItems = new CopyOnWriteArrayList<>();
	private final DesktopDialpadControl mDesktopDialpadControl;
	private final Text mSearchBar;
	private final Label mCallLabel;
	/**
	 * When false, the call icon stays hidden even if the search field has text; a change here only
	 * shows up on the next text edit.
	 */
	private final AtomicBoolean mCallLabelActive = new AtomicBoolean(true);
	private final Runnable mRecalcScrollbarRunnable;

	public DesktopTabFolder(Composite parent, int style) {
		super(parent, style);
		setLayout(UIHelper.createGridLayout(1, false));
		this.mTabComposite = new Composite(this, SWT.NONE);
		final RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.spacing = 0;
		rowLayout.marginWidth = 0;
		rowLayout.marginHeight = 0;
		rowLayout.marginLeft = 8;
		rowLayout.marginRight = 4;
		rowLayout.marginBottom = 4;
		rowLayout.center = true;
		this.mTabComposite.setLayout(rowLayout);
		this.mTabComposite.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

		final Composite layoutComposite = new Composite(this, SWT.NONE);
		final GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginRight = 3;
		gridLayout.marginLeft = 10;
		gridLayout.marginBottom = 2;
		layoutComposite.setLayout(gridLayout);
		layoutComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		this.mDesktopDialpadControl = new DesktopDialpadControl(layoutComposite);
		this.mSearchBar = new Text(layoutComposite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		GridData gridData = new GridData(SWT.FILL, -1, true, false);
		this.mSearchBar.setLayoutData(gridData);
		this.mCallLabel = new Label(layoutComposite, SWT.NONE);
		this.mCallLabel.setImage(ResourceHolder.Images.PHONE_ANSWER_INACTIVE_22x22.getImage());
		this.mCallLabel.setToolTipText(I18nString.Call_Enter.toString());
		gridData = new GridData(-1, -1, false, false);
		this.mCallLabel.setLayoutData(gridData);
		// Starts hidden because the search field starts empty.
		UIHelper.setGridDataVisibility(this.mCallLabel, false);

		this.mSearchBar.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent modifyEvent) {
				// Empty text hides the icon and restores the inactive image; any text switches to
				// the active image but shows the icon only while mCallLabelActive is set.
				if (mSearchBar.getText().isEmpty()) {
					mCallLabel.setImage(ResourceHolder.Images.PHONE_ANSWER_INACTIVE_22x22.getImage());
					UIHelper.setGridDataVisibility(mCallLabel, false);
				} else {
					if (mCallLabelActive.get())
						UIHelper.setGridDataVisibility(mCallLabel, true);
					mCallLabel.setImage(ResourceHolder.Images.PHONE_ANSWER_22x22.getImage());
				}
			}
		});

		final Label horizontalLine = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		horizontalLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		this.mScrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		this.mScrolledComposite.setExpandHorizontal(true);
		this.mScrolledComposite.setExpandVertical(true);
		this.mScrolledComposite.setAlwaysShowScrollBars(false);
		this.mScrolledComposite.setShowFocusedControl(true);
		this.mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		this.mContentComposite = new Composite(this.mScrolledComposite, SWT.NONE);
		this.mContentComposite.setLayout(UIHelper.createGridLayout(1, false));
		final GridData hiddenLayoutData = new GridData(-1, -1, false, false, 1, 1);
		// Excluding it from layout and hiding it keeps the parking composite from taking space or
		// painting while it holds other tabs' containers.
		hiddenLayoutData.exclude = true;
		this.mHiddenComposite = new Composite(this, SWT.NONE);
		this.mHiddenComposite.setLayoutData(hiddenLayoutData);
		mHiddenComposite.setVisible(false);

		this.mScrolledComposite.setContent(this.mContentComposite);

		final Label horizontalLine2 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		horizontalLine2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		this.mRecalcScrollbarRunnable = new Runnable() {
			@Override
			public void run() {
				if (mScrolledComposite.isDisposed())
					return;
				final ScrollBar verticalBar = mScrolledComposite.getVerticalBar();
				boolean hadScrollbar = verticalBar.isVisible();
				// Content height is measured at the current client width, so content that wraps
				// reports the height it really needs at that width.
				final Point minSize = mScrolledComposite.getContent().computeSize(mScrolledComposite.getClientArea().width, -1);
				final Point scrolledSize = mScrolledComposite.getSize();
				mScrolledComposite.setMinSize(minSize);
				mScrolledComposite.getShell().layout(new Control[] { mScrolledComposite, mScrolledComposite.getContent() });
				// The scroll step grows with how many viewports tall the content is: 1000 px of
				// content in a 250 px viewport gives aspect 4 and an increment of 5 × 4 = 20 px,
				// while one page step is a full viewport height.
				final float aspect = (float)(minSize.y) / scrolledSize.y;
				verticalBar.setIncrement((int)(SCROLL_MULTIPLIER * aspect));
				verticalBar.setPageIncrement(scrolledSize.y);
				// Leave room for a scrollbar that just became visible
				if (!hadScrollbar && verticalBar.isVisible()) {
					minSize.x -= verticalBar.getSize().x;
					mScrolledComposite.setMinSize(minSize);
				}
			}
		};

		final Listener listener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (isDisposed())
					return;
				recalculateScrollbars();
			}
		};

		// Every shell resize schedules a recalculation; the listener sits on the shell rather than
		// on this composite, so it is removed explicitly when the shell is disposed.
		getShell().addListener(SWT.Resize, listener);
		getShell().addListener(SWT.Dispose, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				getShell().removeListener(SWT.Resize, listener);
			}
		});
	}

	public DesktopDialpadControl getDesktopDialpadControl() {
		return mDesktopDialpadControl;
	}

	public Text getSearchBar() {
		return mSearchBar;
	}

	public Label getCallLabel() {
		return mCallLabel;
	}

	public boolean getCallLabelActive() {
		return mCallLabelActive.get();
	}

	public void setCallLabelActive(boolean active) {
		mCallLabelActive.set(active);
	}

	public ScrolledComposite getScrolledComposite() {
		return mScrolledComposite;
	}

	public void setTabChangeRunnable(Runnable runnable) {
		this.mTabChangeRunnable.set(runnable);
	}

	public void recalculateScrollbars() {
		// Runs on the display thread 50 ms later, after pending layout work; the runnable returns
		// early if the scrolled composite has been disposed by then.
		getDisplay().timerExec(50, this.mRecalcScrollbarRunnable);
	}

	private int getNextTabIndex() {
		// Counts the labels already in the strip, so it must be read before the new tab's label is
		// created.
		return this.mTabComposite.getChildren().length;
	}

	public int getSelectionIndex() {
		return this.mSelectionIndex.get();
	}

	public void pageDown() {
		// Moves the view by one viewport height; pageUp moves it back by the same amount.
		Point origin = this.mScrolledComposite.getOrigin();
		this.mScrolledComposite.setOrigin(origin.x, origin.y + mScrolledComposite.getSize().y);
	}

	public void pageUp() {
		Point origin = this.mScrolledComposite.getOrigin();
		this.mScrolledComposite.setOrigin(origin.x, origin.y - mScrolledComposite.getSize().y);
	}

	public void nextTab() {
		// Wraps around: with 3 tabs, index 2 goes to 0, and previousTab from 0 gives (3 + 0 − 1) %
		// 3 = 2. At least one tab must exist. Firing MouseUp on the target label lets that label's
		// own listeners carry out the switch.
		int nextTabIndex = (mSelectionIndex.get() + 1) % mItems.size();
		mTabComposite.getChildren()[nextTabIndex].notifyListeners(SWT.MouseUp, null);
	}

	public void previousTab() {
		int nextTabIndex = (mItems.size() + mSelectionIndex.get() - 1) % mItems.size();
		mTabComposite.getChildren()[nextTabIndex].notifyListeners(SWT.MouseUp, null);
	}

	public void scrollToTop() {
		Point origin = this.mScrolledComposite.getOrigin();
		this.mScrolledComposite.setOrigin(origin.x, 0);
	}

	public void scrollToBottom() {
		Point origin = this.mScrolledComposite.getOrigin();
		// Uses the full content height as the origin to reach the end of the content.
		this.mScrolledComposite.setOrigin(origin.x, mScrolledComposite.getContent().getSize().y);
	}

	private Label createTab() {
		return createTab(SWT.CENTER);
	}

	private Label createTab(int style) {
		return new Label(this.mTabComposite, style);
	}

	private Composite createContainer() {
		// New containers start in the hidden composite; setSelectedTabIndex moves one into view.
		final Composite layoutComposite = new Composite(mHiddenComposite, SWT.NONE);
		layoutComposite.setLayout(UIHelper.createGridLayout(1, true));
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		layoutComposite.setLayoutData(gridData);
		return layoutComposite;
	}
	
	private void setSelectedTabIndex(int index) {
		// Redraw is suspended so the container swap is not painted halfway through.
		setRedraw(false);
		final Runnable r = this.mTabChangeRunnable.get();
		if (r != null)
			r.run();

		// The change hook above runs before this line, so it still sees the old index.
		this.mSelectionIndex.getAndSet(index);
		final Control[] controls = this.mContentComposite.getChildren();

		if (controls.length > 0) {
			// The content area holds one container at a time, so parking its last child hides the
			// tab that was shown.
			controls[controls.length - 1].setParent(this.mHiddenComposite);
		}

		for (DesktopTabItem i : this.mItems) {
			if (i.mTabIndex == index) {
				i.mContent.setParent(this.mContentComposite);
			}
		}

		// Each newly shown tab starts scrolled to the top.
		this.mScrolledComposite.setOrigin(0, 0);
		this.mContentComposite.layout();
		setRedraw(true);
	}

	private void registerDesktopTabItem(DesktopTabItem item) {
		this.mItems.add(item);
	}

	/**
	 * Refreshes every item's images so that only the new selection shows its selected image.
	 */
	private void resetDesktopTabItems() {
		for (DesktopTabItem item : this.mItems) {
			item.resetTab();
		}
	}
	
	public boolean isSelectedTab(DesktopTabItem tabItem) {
		return tabItem.mTabIndex == mSelectionIndex.get();
	}

	/**
	 * Toggle label for the dialpad, with its on/off state kept in mActive and shown as a normal,
	 * pressed or selected image.
	 */
	public static class DesktopDialpadControl {
		private final Label mTab;
		private final AtomicBoolean mActive = new AtomicBoolean(false);
		private ExtensionTracker mExtensionTracker;

		public DesktopDialpadControl(Composite parent) {
			this.mTab = new Label(parent, SWT.NONE);
			this.mTab.setLayoutData(new GridData(-1, -1, false, false));
			// On macOS the picture is set as a background behind a transparent foreground image;
			// setMacOrWindowsImage keeps that split for every later change.
			if (Platform.isMac()) {
				mTab.setImage(ResourceHolder.Images.TRANSPARENT_22x22.getImage());
				mTab.setBackgroundImage(ResourceHolder.Images.NEW_TABITEM_DIALPAD.getImage());
			} else {
				mTab.setImage(ResourceHolder.Images.NEW_TABITEM_DIALPAD.getImage());
			}
			this.mTab.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					setMacOrWindowsImage(mTab, ResourceHolder.Images.NEW_TABITEM_DIALPAD_PRESSED.getImage());
				}

				public void mouseUp(MouseEvent e) {
					// A release flips the state, but while the tracked extension is RINGING or
					// BUSY it always ends inactive. SWT calls listeners in the order they were
					// added, so listeners added through addMouseListener run after this one and
					// read the updated getActive.
					boolean active = !mActive.get();
					if (mExtensionTracker != null && (mExtensionTracker.getCurrentState().equals(ExtensionState.RINGING) || mExtensionTracker.getCurrentState().equals(ExtensionState.BUSY)))
						active = false;
					mActive.set(active);
					if (active) {
						setMacOrWindowsImage(mTab, ResourceHolder.Images.NEW_TABITEM_DIALPAD_SELECTED.getImage());
					} else {
						setMacOrWindowsImage(mTab, ResourceHolder.Images.NEW_TABITEM_DIALPAD.getImage());
					}
				}
			});
		}

		private static void setMacOrWindowsImage(Label label, Image image) {
			if (Platform.isMac()) {
				label.setBackgroundImage(image);
			} else {
				label.setImage(image);
			}
		}

		public boolean getActive() {
			return mActive.get();
		}

		public void addMouseListener(MouseListener mouseListener) {
			this.mTab.addMouseListener(mouseListener);
		}

		public void inactivate() {
			// Deferred to the UI thread, so callers on other threads can use it.
			UI.asyncExec(new UI.UIRunnable() {
				@Override
				public void run() {
					mActive.set(false);
					setMacOrWindowsImage(mTab, ResourceHolder.Images.NEW_TABITEM_DIALPAD.getImage());
				}
			});
		}

		public void setExtensionTracker(ExtensionTracker tracker) {
			this.mExtensionTracker = tracker;
		}
	}

	/**
	 * A tab whose index, label and container are fixed at construction; the fields are
	 * package-visible so the folder can read them during swaps.
	 */
	public static class DesktopTabItem {

		final DesktopTabFolder mTabFolder;
		final int mTabIndex;
		final AtomicReference<UIHelper.ImageButtonBinding> mBindingRef = new AtomicReference<>();
		final Label mTab;
		final Composite mContent;
		Runnable mSelectionRunnable;
		
		public DesktopTabItem(DesktopTabFolder tabFolder) {
			this.mTabFolder = tabFolder;
			// The index is taken before createTab adds the label, so the first item gets 0.
			this.mTabIndex = tabFolder.getNextTabIndex();
			this.mTab = tabFolder.createTab();
			this.mContent = tabFolder.createContainer();
			// Registered before any selection, so setSelectedTabIndex can find this item in
			// mItems.
			this.mTabFolder.registerDesktopTabItem(this);
			if (mTabIndex == tabFolder.getSelectionIndex())
				tabFolder.setSelectedTabIndex(this.mTabIndex);
		}
		
		public void setSelectionRunnable(Runnable selectionRunnable) {
			this.mSelectionRunnable = selectionRunnable;
		}

		public void setToolTipText(String tooltipText) {
			this.mTab.setToolTipText(tooltipText);
		}

		public void setImages(final Image unselected, final Image sunken, final Image selected, final Image transparent) {
			final UIHelper.ImageButtonBinding imageButtonBinding = new UIHelper.ImageButtonBinding() {
				@Override
				public Image getTransparentImage() {
					return transparent;
				}

				@Override
				public Image getSunkenImage() {
					return sunken;
				}

				@Override
				public Image getRaisedImage() {
					// Chosen on each refresh from the shared index, which is why
					// resetDesktopTabItems follows every switch.
					return mTabFolder.getSelectionIndex() == mTabIndex ? selected : unselected;
				}

				@Override
				public void execute() {
					// Clicking the tab that is already shown does not switch again, but the
					// selection runnable still runs.
					if (mTabFolder.getSelectionIndex() != mTabIndex) {
						mTabFolder.setSelectedTabIndex(mTabIndex);
						mTabFolder.resetDesktopTabItems();
					}
					if (mSelectionRunnable != null)
						mSelectionRunnable.run();
				}
			};
			mBindingRef.set(imageButtonBinding);
			UIHelper.createImageButton(mTab, imageButtonBinding);
		}

		public void setControl(Control control) {
			// Moves the given control into this tab's container and makes it fill that container.
			control.setParent(this.mContent);
			control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}
		
		void resetTab() {
			final UIHelper.ImageButtonBinding binding = mBindingRef.get();
			// Does nothing until setImages has created a binding.
			if (binding != null)
				UIHelper.updateImageButton(mTab, binding);
		}

	}

	/**
	 * Tab that swaps in images for the waiting message count once notifications arrive.
	 */
	public static class DesktopVoicemailTabItem extends DesktopTabItem implements MessagesWaiting.MessageWaitingObserver {

		public DesktopVoicemailTabItem(DesktopTabFolder tabFolder) {
			super(tabFolder);
		}

		@Override
		public void setImages(final Image unselected, final Image sunken, final Image selected, final Image transparent) {
			this.mSelected = selected;
			this.mUnselected = unselected;
			final UIHelper.ImageButtonBinding imageButtonBinding = new UIHelper.ImageButtonBinding() {
				@Override
				public Image getTransparentImage() {
					return transparent;
				}

				@Override
				public Image getSunkenImage() {
					// The count-specific pressed image is used on its own whenever one is set.
					if (mIndicatedPressed != null) {
						return mIndicatedPressed;
					}
					return sunken;
				}

				@Override
				public Image getRaisedImage() {
					// Count-specific raised images are used only when both are present; otherwise
					// the plain selected or unselected image is used.
					if (mIndicatedUnselected != null && mIndicatedSelected != null)
						return mTabFolder.getSelectionIndex() == mTabIndex ? mIndicatedSelected : mIndicatedUnselected;
					return mTabFolder.getSelectionIndex() == mTabIndex ? mSelected : mUnselected;
				}

				@Override
				public void execute() {
					// Unlike the base binding, this never runs mSelectionRunnable.
					if (mTabFolder.getSelectionIndex() != mTabIndex) {
						mTabFolder.setSelectedTabIndex(mTabIndex);
						mTabFolder.resetDesktopTabItems();
					}
				}
			};
			mBindingRef.set(imageButtonBinding);
			UIHelper.createImageButton(mTab, imageButtonBinding);
		}

		@Override
		public void onMessageWaiting(final int count) {
			// Notifications are ignored until setImages has stored the plain images; after that,
			// the images for the count are fetched and the tab is redrawn on the UI thread.
			if (mSelected != null && mUnselected != null) {
				UI.asyncExec(new UI.UIRunnable() {
					@Override
					public void run() {
						mIndicatedUnselected = ResourceHolder.VoicemailMWI.getUnselected(count);
						mIndicatedSelected = ResourceHolder.VoicemailMWI.getSelected(count);
						mIndicatedPressed = ResourceHolder.VoicemailMWI.getPressed(count);
						resetTab();
					}
				});
			}
		}

		private Image mIndicatedUnselected = null;
		private Image mIndicatedSelected = null;
		private Image mIndicatedPressed = null;
		private Image mUnselected;
		private Image mSelected;
	}

	/**
	 * Base factor for the scroll increment, scaled by the content-to-viewport ratio.
	 */
	private final static int SCROLL_MULTIPLIER = 5;

}
