/*
 * Keeps one always-on-top, non-focusing shell on a single monitor and stacks notification slots in
 * it, grouped into subscriber, call and message containers. Each new* method creates a control,
 * builds a fresh fixed-size slot for it inside UI.syncExec, and returns the control. Every slot
 * gets a dispose listener that triggers a relayout. sizeAndPosition is the shared step: it counts
 * the slots in all three containers and sets the shell height to that count times the slot height.
 * It then anchors the shell to the configured corner of the monitor's client area, and hides the
 * shell when no slot is left.
 */
package se.valtatix.tdp.notification;

import static se.valtatix.tdp.notification.NotificationService.DEFAULT_SLOT_SIZE;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.notification.NotificationService.CallNotification;
import se.valtatix.tdp.notification.NotificationService.LastQueueMemberNotification;
import se.valtatix.tdp.notification.NotificationService.MessageNotification;
import se.valtatix.tdp.notification.NotificationService.NotificationPosition;
import se.valtatix.tdp.notification.NotificationService.SubscriberNotification;

final class NotificationArea {

	/**
	 * Logger instance.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(NotificationArea.class);
	
	private final Monitor mMonitor;
	private final NotificationPosition mPosition;
	private final Shell mShell;
	private final Composite mSubscriberContainer, mCallContainer, mMessageContainer;

	/**
	 * Used only to tag log lines. The null case in sizeAndPosition skips logging, and CALL
	 * additionally raises the shell to the front.
	 */
	private enum NotificationType {
		CALL("call");
		
		private String mText;
		
		private NotificationType(String text) {
			this.mText = text;
		}
		
		@Override
		public String toString() {
			return mText;
		}
	}
	
	protected NotificationArea(Display display, Monitor monitor, NotificationPosition position) {
		this.mMonitor = monitor;
		this.mPosition = position;

		//Create shell
		mShell = Toolkit.getPlatformToolkit().createShell(display, SWT.NO_FOCUS | SWT.ON_TOP);
		// INHERIT_DEFAULT lets the containers and slots show the white background set on the shell
		// below.
		mShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		mShell.setMinimumSize(DEFAULT_SLOT_SIZE);
		// The shell stays hidden until sizeAndPosition finds at least one slot.
		mShell.setVisible(false);
		// An alpha of 235 out of 255 makes the shell slightly translucent.
		mShell.setAlpha(235);
		mShell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		
		// Margins and spacing are zero, so the shell's content height is exactly the sum of the
		// slot heights, which is the height sizeAndPosition computes.
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.fill = true;
		layout.wrap = false;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginWidth = 0;
		layout.spacing = 0;
		
		mShell.setLayout(layout);

		//Build container for subscriber notifications
		mSubscriberContainer = new Composite(mShell, SWT.NONE);
		
		//Build container for call notifications
		mCallContainer = new Composite(mShell, SWT.NONE);
		
		//Build container for message notifications
		mMessageContainer = new Composite(mShell, SWT.NONE);
		
		//Exclude from bin packing on initial load
		RowData data = new RowData();
		data.exclude = true;
		
		//Handle bottom positions
		if(position == NotificationPosition.BOTTOM_LEFT || position == NotificationPosition.BOTTOM_RIGHT) {
			// For bottom corners the containers end up ordered subscriber, message, call from top
			// to bottom. Top corners keep the creation order: subscriber, call, message.
			mMessageContainer.moveAbove(mCallContainer);
			mSubscriberContainer.moveAbove(mMessageContainer);
		}
		
		//Set layouts
		RowLayout callLayout = new RowLayout(SWT.VERTICAL);
		callLayout.fill = true;
		callLayout.wrap = false;
		callLayout.marginLeft = 0;
		callLayout.marginRight = 0;
		callLayout.marginWidth = 0;
		callLayout.marginTop = 0;
		callLayout.marginBottom = 0;
		callLayout.marginHeight = 0;
		callLayout.spacing = 0;
		
		RowLayout messageLayout = new RowLayout(SWT.VERTICAL);
		messageLayout.fill = true;
		messageLayout.wrap = false;
		messageLayout.marginLeft = 0;
		messageLayout.marginRight = 0;
		messageLayout.marginWidth = 0;
		messageLayout.marginTop = 0;
		messageLayout.marginBottom = 0;
		messageLayout.marginHeight = 0;
		messageLayout.spacing = 0;
		
		RowLayout subscriberLayout = new RowLayout(SWT.VERTICAL);
		subscriberLayout.fill = true;
		subscriberLayout.wrap = false;
		subscriberLayout.marginLeft = 0;
		subscriberLayout.marginRight = 0;
		subscriberLayout.marginWidth = 0;
		subscriberLayout.marginTop = 0;
		subscriberLayout.marginBottom = 0;
		subscriberLayout.marginHeight = 0;
		subscriberLayout.spacing = 0;
		
		mSubscriberContainer.setLayout(subscriberLayout);
		mCallContainer.setLayout(callLayout);
		mMessageContainer.setLayout(messageLayout);
		

	}
	
	protected void clearNotificationArea() {
		// Disposing each slot also fires that slot's dispose listener. Several resize passes get
		// queued, in addition to the explicit call below.
		UI.syncExec(new UI.UIRunnable(mSubscriberContainer, mCallContainer, mMessageContainer) {
			@Override
			public void run() {
				//Dispose all children in subscriber container
				for (Control child : mSubscriberContainer.getChildren()) {
					child.dispose();
				}
				//Dispose all children in call container
				for (Control child : mCallContainer.getChildren()) {
					child.dispose();
				}
				//Dispose all children in message container
				for (Control child : mMessageContainer.getChildren()) {
					child.dispose();
				}
				//Size and position
				sizeAndPosition();
			}
		});
	}
	
	protected CallNotification newCallNotification() {

		// The control object is created on the calling thread. Only its widgets are built inside
		// the runnable.
		final CallNotificationControl incomingCallNotification = new CallNotificationControl();

		// Setup content
		UI.syncExec(new UI.UIRunnable(mCallContainer) {
			@Override
			public void run() {

				//Create a new slot
				final Composite newSlot = newSlot(mCallContainer);
				
				// Whenever this slot is disposed, whether by clear or by the control itself, the
				// shell is resized and the pass is logged as a call pass again.
				newSlot.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent event) {
						sizeAndPosition(NotificationType.CALL);
					}
				});
				
				// Set content
				incomingCallNotification.setupContent(newSlot);
				
				//Resize and position
				sizeAndPosition(NotificationType.CALL);
			}
		});
		return incomingCallNotification;
	}

	protected MessageNotification newMessageNotification(final String text1, 
			final String text2, final Runnable clickRunnable) {
		final MessageNotificationControl messageNotification = new MessageNotificationControl();
		//Setup content
		UI.syncExec(new UI.UIRunnable(mMessageContainer) {
			@Override
			public void run() {
				final Composite newSlot = newSlot(mMessageContainer);
				newSlot.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent event) {
						sizeAndPosition();
					}
				});
				// A null clickRunnable is passed through unchanged; the control then adds no click
				// listeners.
				messageNotification.setupContent(newSlot, text1, text2, clickRunnable);
				sizeAndPosition();
			}
		});
		return messageNotification;
	}
	
	protected SubscriberNotification newSubscriberNotification(final String text1, final String text2) {
		final SubscriberNotificationControl subscriberNotificationControl =
				new SubscriberNotificationControl();
		UI.syncExec(new UI.UIRunnable(mSubscriberContainer) {
			@Override
			public void run() {
				final Composite newSlot = newSlot(mSubscriberContainer);
				newSlot.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent event) {
						sizeAndPosition();
					}
				});
				subscriberNotificationControl.setupContent(newSlot, text1, text2);
				sizeAndPosition();
			}
		});
		return subscriberNotificationControl;
	}
	
	protected LastQueueMemberNotification newLastQueueMemberNotification(String description, String details) {
		final LastQueueMemberNotificationControl control = new LastQueueMemberNotificationControl();
		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				// Last-queue-member notifications share the call container, so they are ordered
				// and counted together with calls.
				final Composite slot = newSlot(mCallContainer);
				slot.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent disposeEvent) {
						sizeAndPosition();
					}
				});
				control.setupContent(slot, description, details);
				sizeAndPosition();
			}
		});
		return control;

	}
	
	/**
	 * Every slot gets a fixed RowData of DEFAULT_SLOT_SIZE (320 x 65). The height formula in
	 * sizeAndPosition relies on all slots being 65 pixels tall.
	 */
	private Composite newSlot(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		// The children are read after the new composite exists, so the array includes it and is
		// never empty. For the first slot, siblings[0] is the slot itself.
		final Control[] siblings = parent.getChildren();
		
		//If bottom position move above first sibling
		if(siblings.length > 0 &&
				(mPosition == NotificationPosition.BOTTOM_LEFT || 
					mPosition == NotificationPosition.BOTTOM_RIGHT)) {
			// In bottom corners the newest slot goes first (on top), and in top corners it stays
			// last. In both cases the older slots stay next to the screen edge.
			composite.moveAbove(siblings[0]);
		}
		
		//Set layout data
		composite.setLayoutData(new RowData(DEFAULT_SLOT_SIZE.x, DEFAULT_SLOT_SIZE.y));
		return composite;
	}
	
	private void sizeAndPosition() {
		sizeAndPosition(null);
	}
	
	private void sizeAndPosition(final NotificationType notificationType) {
		// The count and bounds are computed when the deferred runnable runs, not when
		// sizeAndPosition is called. Several queued passes therefore all see the children as they
		// are at that moment.
		UI.asyncExec(new UI.UIRunnable(mShell, mSubscriberContainer, mCallContainer, mMessageContainer) {
			@Override
			public void run() {
				final int notificationCount =
						mSubscriberContainer.getChildren().length +
						mCallContainer.getChildren().length +
						mMessageContainer.getChildren().length
				;
				
				if(notificationType != null) {
					LOG.info(String.format("Positioning %s notification area (count=%d)",
							notificationType.toString(), notificationCount));
				}
				
				//Hide shell if no children present
				if(notificationCount == 0) {
					mShell.setVisible(false);
				}
				else {
					// Example with 3 slots: height = 3 * 65 = 195.
					final int height = notificationCount * DEFAULT_SLOT_SIZE.y;
					final Rectangle clientArea = mMonitor.getClientArea();
					final Rectangle bounds = new Rectangle(0, 0, DEFAULT_SLOT_SIZE.x, height);
					
					//Override position
					if(mPosition == NotificationPosition.TOP_LEFT) {
						bounds.x = clientArea.x;
						bounds.y = clientArea.y;
					}
					else if(mPosition == NotificationPosition.TOP_RIGHT) {
						// Example: a client area with x=0 and width=1920 gives x = 1920 + 0 - 320
						// = 1600, so the shell's right edge meets the right edge of the client
						// area.
						bounds.x = clientArea.width + clientArea.x - DEFAULT_SLOT_SIZE.x;
						bounds.y = clientArea.y;
					}
					else if(mPosition == NotificationPosition.BOTTOM_LEFT) {
						bounds.x = clientArea.x;
						// Example: a client area with y=0 and height=1040, with 3 slots, gives y =
						// 1040 + 0 - 195 = 845, so the shell's bottom edge meets the bottom of the
						// client area.
						bounds.y = clientArea.height + clientArea.y - height;
					}
					else {
						// Only BOTTOM_RIGHT is left for this branch.
						bounds.x = clientArea.width + clientArea.x - DEFAULT_SLOT_SIZE.x;
						bounds.y = clientArea.height + clientArea.y - height;
					}
					
					//Set size and position
					mShell.setBounds(bounds);
					
					// The containers are laid out before the shell, so the current slots are
					// arranged within the new bounds.
					mSubscriberContainer.layout();
					mCallContainer.layout();
					mMessageContainer.layout();
					mShell.layout();
					
					//Always show shell
					mShell.setVisible(true);
					
					//Bring call notification to front
					if(notificationType == NotificationType.CALL) {
						// The boolean result of bringToFront only decides whether a warning is
						// logged.
						if(!Toolkit.getPlatformToolkit().bringToFront(mShell, false)) {
							LOG.warn("Failed to bring call notification to front");
						}
					}
				}
			}
		});
	}
}
