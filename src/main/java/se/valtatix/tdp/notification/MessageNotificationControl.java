/*
 * Builds and drives one message notification inside a slot composite that the notification area
 * supplies. setupContent must run first, on the UI thread, because every other method reads the
 * widgets it creates. The slot shows an avatar on the left and two stacked text labels. It
 * disposes itself when the timer fires or when clear is called, and it frees its avatar image on
 * disposal.
 */
package se.valtatix.tdp.notification;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;

public class MessageNotificationControl implements NotificationService.MessageNotification {

	/**
	 * The timer runs once per notification. setTexts and setAvatar do not restart it.
	 */
	private static final int MESSAGE_DISPOSE_TIMEOUT_MS = 5000; //five seconds

	private CLabel mText1Label, mText2Label;
	private Label mAvatar;
	private Composite mSlot;

	void setupContent(Composite slot, String text1, String text2, final Runnable clickRunnable) {
		mSlot = slot;
		mSlot.setLayout(new GridLayout(2, false));
		
		// Build avatar
		mAvatar = new Label(mSlot, SWT.NONE);
		// The grid has two columns. The avatar spans both rows of column one (vertical span 2), so
		// the two labels stack in column two.
		mAvatar.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 2));
		
		//Build first header
		mText1Label = new CLabel(mSlot, SWT.NONE);
		mText1Label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1));
		mText1Label.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());
		
		//Build second header
		mText2Label = new CLabel(mSlot, SWT.NONE);
		mText2Label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1));
		
		setTexts(text1, text2);

		mSlot.layout();

		//Add click listener if defined
		if(clickRunnable != null) {
			final Listener clickListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					clickRunnable.run();
				}
			};
			// SWT delivers MouseUp to the widget under the pointer, not to its parent. The
			// listener is therefore added to the slot and to each child, so a click anywhere runs
			// the runnable.
			mSlot.addListener(SWT.MouseUp, clickListener);
			mAvatar.addListener(SWT.MouseUp, clickListener);
			mText1Label.addListener(SWT.MouseUp, clickListener);
			mText2Label.addListener(SWT.MouseUp, clickListener);
		}
		
		//Set dispose timeout
		UI.timerExec(MESSAGE_DISPOSE_TIMEOUT_MS, new UI.UIRunnable() {
			@Override
			public void run() {
				mSlot.dispose();
			}
		});

		//Clean up avatar if present
		mSlot.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                // This image was made by Utils.createRoundedImage in setAvatar and belongs to this
                // control. It is null if no avatar was ever set.
                if (mAvatar.getImage() != null) {
                	mAvatar.getImage().dispose();
                }
            }
        });
	}

	@Override
	public void setAvatar(Image image) {
		// After the timeout or clear, the avatar label is already disposed, so late calls are
		// ignored.
		if (mAvatar.isDisposed()) {
			return;
		}
		//Dispose current image
		if(mAvatar.getImage() != null) {
			// The previous rounded image is freed before it is replaced, so repeated calls do not
			// keep old images alive.
			mAvatar.getImage().dispose();
		}
		//Set rounded image
		mAvatar.setImage(Utils.createRoundedImage(image, 
				NotificationService.DEFAULT_AVATAR_SIZE, mSlot.getBackground()));
		
		//Layout
		mAvatar.getParent().layout();
	}

	@Override
	public void setTexts(String text1, String text2) {
		// A null text is shown as an empty label.
		mText1Label.setText(text1 != null ? text1 : "");
		mText2Label.setText(text2 != null ? text2 : "");
		mText1Label.getParent().layout();
	}
	
	@Override
	public void clear() {
		// Disposal is deferred. Disposing the slot fires the area's dispose listener, which
		// resizes the shell or hides it.
		UI.asyncExec(new UI.UIRunnable(mSlot) {
			@Override
			public void run() {
				mSlot.dispose();
			}
		});
	}
}
