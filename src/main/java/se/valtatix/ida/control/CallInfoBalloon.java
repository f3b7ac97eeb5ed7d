/*
 * Shows an always-on-top popup that takes no focus for a call, placed in one corner of a given
 * monitor's client area, with answer and hang-up image buttons that forward to the
 * CallControlBinding. The constructor builds the widgets, and open() sizes, places and shows the
 * shell and records the open time. setCallInfo() may be called repeatedly as caller details
 * arrive; it merges them into three text lines and re-sizes and re-places the shell each time.
 * close() hides the shell and clears the text, deferred so the popup stays up at least
 * MINIMUM_DISPLAY_TIME ms after open().
 */
package se.valtatix.ida.control;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.ida.IdaUtility;
import se.valtatix.tdp.DemoUtils;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;

/**
 * Class used to display a popup with information about an incoming call
 */
public final class CallInfoBalloon {

	public enum CallInfoBalloonPosition {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	final static private Logger LOG = LoggerFactory.getLogger(CallInfoBalloon.class);

	/**
	 * We don't want any calls to the close method to make this popup disappear
	 * too fast
	 */
	private final static long MINIMUM_DISPLAY_TIME = 750;

	private static final String TEXT_UNKNOWN = I18nString.Withheld.toString();

	private final Shell mShell;

	private Label mAnswer;

	private Label mInfoText1;

	private Label mInfoText2;

	private Label mInfoText3;

	private CallInfoBalloonPosition mPosition;

	private final CallControlBinding mBinding;

	private final Monitor mMonitor;

	/**
	 * Written by open() and read by close(); it is zero until open() runs, so a close before any
	 * open is never delayed.
	 */
	private final AtomicLong mOpenedTime = new AtomicLong();

	/**
	 * Must run on the SWT UI thread, because Display.getCurrent() supplies the display for the new
	 * shell.
	 */
	public CallInfoBalloon(Monitor monitor, CallInfoBalloonPosition position, CallControlBinding binding) {
		mMonitor = monitor;
		mBinding = binding;
		mShell = Toolkit.getPlatformToolkit().createShell(Display.getCurrent(), SWT.ON_TOP | SWT.NO_FOCUS);
		// Three columns: the close icon fills the first row, and the second row holds the answer
		// button, the info lines and the hang-up button.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		mShell.setLayout(gridLayout);
		mShell.setBackgroundMode(SWT.INHERIT_FORCE);
		mShell.setMinimumSize(200, 80);
		mPosition = position;
		createContents();
	}

	private void createContents() {
		Label closeLabel = new Label(mShell, SWT.NONE);
		closeLabel.setImage(ResourceHolder.Images.DELETE_SMALL.getImage());
		// Spans all three columns so the close icon sits alone on the top row, aligned right.
		closeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));
		closeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Goes through close(), so closing by click also keeps the minimum display time.
				close();
			}
		});

		mAnswer = new Label(mShell, SWT.NONE);
		GridData answerData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		mAnswer.setLayoutData(answerData);
		// Stays hidden until activateSoftphoneAnswerControl is called with autoAnswer false.
		mAnswer.setVisible(false);

		// Middle column of three stacked lines, the first in a large font, all filled by
		// setCallInfo.
		Composite infoComposite = new Composite(mShell, SWT.NONE);
		infoComposite.setLayout(new FillLayout(SWT.VERTICAL));
		mInfoText1 = new Label(infoComposite, SWT.NONE);
		mInfoText1.setFont(ResourceHolder.Fonts.STANDARD_LARGE.getFont());

		mInfoText2 = new Label(infoComposite, SWT.NONE);

		mInfoText3 = new Label(infoComposite, SWT.NONE);

		Label hangup = new Label(mShell, SWT.NONE);
		hangup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		// The binding supplies the three button images and the action in execute, which here
		// answers through mBinding.
		UIHelper.createImageButton(mAnswer, new UIHelper.ImageButtonBinding() {

			@Override
			public Image getTransparentImage() {
				return ResourceHolder.Images.TRANSPARENT_31x31.getImage();
			}

			@Override
			public Image getRaisedImage() {
				return ResourceHolder.Images.PHONE_ANSWER.getImage();
			}

			@Override
			public Image getSunkenImage() {
				return ResourceHolder.Images.PHONE_ANSWER_INACTIVE_PRESSED.getImage();
			}

			@Override
			public void execute() {
				LOG.info("Answering call using call info notification");
				mBinding.answer();
			}
		});

		UIHelper.createImageButton(hangup, new UIHelper.ImageButtonBinding() {

			@Override
			public Image getTransparentImage() {
				return ResourceHolder.Images.TRANSPARENT_31x31.getImage();
			}

			@Override
			public Image getRaisedImage() {
				return ResourceHolder.Images.PHONE_HANGUP.getImage();
			}

			@Override
			public Image getSunkenImage() {
				return ResourceHolder.Images.PHONE_HANGUP_PRESSED.getImage();
			}

			@Override
			public void execute() {
				LOG.info("Hanging up call using call info notification");
				mBinding.hangup();
			}
		});
	}

	/**
	 * Opens the popup
	 */
	public void open() {
		sizeAndPositionShell();
		// Recorded after sizing and before showing; close() measures the minimum display time from
		// this value.
		mOpenedTime.set(System.currentTimeMillis());
		mShell.setVisible(true);
	}

	/**
	 * Called when we know this CallInfoBalloon will be used for a softphone
	 * call. This will make the popup display a "answer" button.
	 * 
	 * @param autoAnswer
	 *            if the call is answered automatically, in which case the
	 *            answer button is hidden
	 */
	public void activateSoftphoneAnswerControl(boolean autoAnswer) {
		if (!mAnswer.isDisposed())
			mAnswer.setVisible(!autoAnswer);
		// The shell is re-packed even when the label is disposed, so its size follows the shown or
		// hidden button.
		sizeAndPositionShell();
	}

	/**
	 * Updates the call information in the popup
	 * 
	 * @param callerId
	 *            caller id
	 * @param callerIdName
	 *            caller id name, shown as queue
	 * @param contactName
	 *            name of the matching contact
	 */
	public void setCallInfo(final String callerId, final String callerIdName, final String contactName) {
		if (mInfoText1.isDisposed() || mInfoText2.isDisposed() || mInfoText3.isDisposed())
			return;
		// Null inputs and inputs containing "nknown" become empty strings, so later checks only
		// test length; the trimmed caller id also passes through DemoUtils.getDemoExtension.
		String cid = (callerId == null || callerId.contains("nknown")) ? "" : DemoUtils.getDemoExtension(callerId
				.trim());
		String cidName = (callerIdName == null || callerIdName.contains("nknown")) ? "" : callerIdName.trim();
		String cName = (contactName == null || contactName.contains("nknown")) ? "" : contactName.trim();

		// show the number if nothing better is shown yet,
		// otherwise mark the caller as unknown
		if (cid.length() > 0) {
			if (mInfoText2.getText().length() == 0
					&& (mInfoText1.getText().length() == 0 || mInfoText1.getText().equals(TEXT_UNKNOWN)))
				mInfoText1.setText(IdaUtility.sanitizeNumber(cid));
		} else if (mInfoText1.getText().length() == 0)
			mInfoText1.setText(IdaUtility.TEXT_UNKNOWN);

		if (cName.length() > 0 && !mInfoText1.getText().equals(TEXT_UNKNOWN)) {
			String num = mInfoText1.getText();
			mInfoText1.setText(cName);
			if (mInfoText2.getText().length() == 0 || mInfoText2.getText().equals(TEXT_UNKNOWN)) {
				if (!cName.equals(num))
					mInfoText2.setText(num);
			}
		}

		if (cidName != null && cidName.length() > 0 && !cidName.contains("nknown"))
			mInfoText3.setText(I18nString.Queue.toString() + ": " + cidName);

		// Lays out the changed labels and packs their composite before the shell is packed, so the
		// shell size follows the new text widths.
		mInfoText1.getParent().layout(new Control[] { mInfoText1, mInfoText2, mInfoText3 });
		mInfoText1.getParent().pack();
		sizeAndPositionShell();
	}

	/**
	 * Sizes and position the popup
	 */
	private void sizeAndPositionShell() {
		if (mShell.isDisposed())
			return;
		// Packing first makes getBounds return the new size, and the background is drawn
		// afterwards to match it.
		mShell.pack();
		drawBackground();
		Rectangle clientArea = mMonitor.getClientArea();
		Rectangle shellBounds = mShell.getBounds();
		if (mPosition == CallInfoBalloonPosition.TOP_LEFT) {
			mShell.setLocation(clientArea.x, clientArea.y);
		} else if (mPosition == CallInfoBalloonPosition.TOP_RIGHT) {
			// Example: client area x 0, width 1920 and shell width 300 place the shell at x 1620.
			mShell.setLocation(clientArea.width + clientArea.x - shellBounds.width, clientArea.y);
		} else if (mPosition == CallInfoBalloonPosition.BOTTOM_LEFT) {
			mShell.setLocation(clientArea.x, clientArea.height + clientArea.y - shellBounds.height);
		} else {
			// BOTTOM_RIGHT
			mShell.setLocation(clientArea.width + clientArea.x - shellBounds.width, clientArea.height + clientArea.y
					- shellBounds.height);
		}
	}

	/**
	 * Draw the background for the popup
	 */
	private void drawBackground() {
		Rectangle rect = mShell.getClientArea();
		// The width is at least 1 so the image is never created with zero width.
		Image newImage = new Image(mShell.getDisplay(), Math.max(1, rect.width), rect.height);
		GC gc = new GC(newImage);

		gc.setForeground(ResourceHolder.Colors.SELECTED_BLUE.getColor());
		gc.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// Vertical gradient from the blue foreground at the top to white at the bottom.
		gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);

		gc.setLineWidth(2);
		gc.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// A 2-pixel white border, inset by one pixel so the whole line stays inside the image.
		gc.drawRectangle(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
		gc.dispose();
		// The old image is disposed only after the new one is installed, releasing its native
		// resources; each new image stays owned by the shell until the next redraw replaces it.
		Image oldImage = mShell.getBackgroundImage();

		mShell.setBackgroundImage(newImage);
		if (oldImage != null)
			oldImage.dispose();
	}

	/**
	 * Closes the popup
	 */
	public void close() {
		long openTime = System.currentTimeMillis() - mOpenedTime.get();
		long awaitCloseTime = 0;
		if (openTime < MINIMUM_DISPLAY_TIME) {
			awaitCloseTime = MINIMUM_DISPLAY_TIME - openTime;
		}
		// Example: a close 300 ms after open waits 450 ms, while a close 2 s after open runs with
		// delay 0; timerExec runs the runnable on the UI thread.
		mShell.getDisplay().timerExec((int) awaitCloseTime, new Runnable() {
			@Override
			public void run() {
				mShell.setVisible(false);
				mInfoText1.setText("");
				mInfoText2.setText("");
				mInfoText3.setText("");
			}
		});

	}

}
