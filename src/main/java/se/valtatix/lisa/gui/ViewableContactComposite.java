/*
 * Shows a contact as an icon beside a bold name and a smaller number line, filling its parent. The
 * name falls back from the contact's display name to the formatted caller-id hint, then to an
 * unknown-caller text. Hovering the icon opens a tooltip, and clicking it fires the
 * highlight-contact event. Key presses or mouse-wheel turns anywhere in the display close the
 * tooltip. While the widget lives, it listens to the contact's extension tracker and redraws the
 * icon when the extension state changes.
 */
package se.valtatix.lisa.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.ApplicationEvents;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListener;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

/**
 * UI widget for a {@link ViewableContact}. Use this widget to display contacs in Lisa
 * 
 */
public class ViewableContactComposite extends Composite {

	final ViewableContact mContact;
	final Lisa mLisa;

	final Label mImage;

	/**
	 * The user's own extension number, or null when no extension is known; it is passed to every
	 * number-formatting call here.
	 */
	private final String mMyNumber;

	public ViewableContactComposite(Composite parent, int style, ViewableContact contact, Lisa lisa) {
		this(parent, style, contact, null, lisa);
	}

	/**
	 * Construct ViewableContactComposite
	 */
	public ViewableContactComposite(Composite parent, int style, ViewableContact contact, String callerIdHint, Lisa lisa) {
		super(parent, style);

		// A null contact is replaced by an unknown contact built from the hint, so mContact is
		// never null.
		if (contact == null) {
			contact = new ViewableContactUnknown(callerIdHint);
		}

		mContact = contact;
		mLisa = lisa;

		LisaExtensionTracker extensionTracker = mLisa.getComponent(LisaExtensionTracker.class);
		mMyNumber = extensionTracker.getExtension() != null ? extensionTracker.getExtension().getAnumber() : null;

		setLayout(new FillLayout());
		Composite wrapper = new Composite(this, SWT.NONE);

		mImage = new Label(wrapper, SWT.NONE);

		// Two columns: the icon spans both rows of the first column, and the name and number
		// labels stack in the second.
		wrapper.setLayout(new GridLayout(2, false));
		GridData gd = new GridData();
		gd.verticalAlignment = GridData.BEGINNING;
		gd.verticalSpan = 2;
		mImage.setLayoutData(gd);

		Label mainLabel = new Label(wrapper, SWT.WRAP);
		gd = new GridData();
		gd.verticalAlignment = GridData.BEGINNING;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		mainLabel.setLayoutData(gd);
		mainLabel.setFont(ResourceHolder.Fonts.STANDARD_LARGE_BOLD.getFont());

		Label minorLabel = new Label(wrapper, SWT.WRAP);
		gd = new GridData();
		gd.verticalAlignment = GridData.BEGINNING;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		minorLabel.setLayoutData(gd);

		String displayName = contact.getDisplayName();

		// Blank or whitespace-only names count as missing.
		if (Utils.trimToNull(displayName) == null && callerIdHint != null) {
			displayName = Utils.getPresentationOfRoutingNumber(callerIdHint, mMyNumber);
		}

		if (Utils.trimToNull(displayName) == null) {
			displayName = I18nString.Unknown_Caller.toString();
		}

		// SWT Label text treats '&' as a mnemonic marker, so the name goes through escapeAmpersand
		// first.
		mainLabel.setText(UIHelper.escapeAmpersand(displayName));

		// The number line prefers the caller-id hint over the contact's own number, and stays
		// empty if neither exists.
		if (callerIdHint != null) {
			minorLabel.setText(Utils.getPresentationOfRoutingNumber(callerIdHint, mMyNumber));
		} else if (contact != null && contact.getAnumber() != null) {
			minorLabel.setText(Utils.getPresentationOfRoutingNumber(contact.getAnumber(), mMyNumber));
		}



		// The listener registers itself on the icon in its constructor, so no reference to it is
		// kept.
		new ContactHooverListener(mImage);

		mOnHighlightContactProxy = mLisa.getProxy(ApplicationEvents.OnHighlightContact.class);

		ExtensionTracker contactExtensionTracker = contact != null ? contact.getExtensionTracker() : null;

		if (contactExtensionTracker != null) {
			// extensionListener is a field initializer, so it is already set when this constructor
			// body runs.
			contactExtensionTracker.addListener(extensionListener);

			final ExtensionTracker contactExtensionTracker2 = contactExtensionTracker;
			// Ties the tracker subscription to this widget's lifetime by removing the listener on
			// dispose.
			addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent de) {
					contactExtensionTracker2.removeListener(extensionListener);
				}
			});
		}

		updateIcon();
	}

	private final ExtensionTrackerListener extensionListener = new ExtensionTrackerListenerAdapter() {

		@Override
		public void onNewExtensionState(ExtensionState newState) {
			// The update is posted to the UI thread with asyncExec because it sets an image on a
			// label.
			UI.asyncExec(new UI.UIRunnable(mImage) {
				public void run() {
					updateIcon();
				}
			});
		}
	};


	private void updateIcon() {
		mImage.setImage(mContact.getImage(ResourceHolder.ImageSizes.SMALL));
	}

	/**
	 * Manages the hover tooltip for one control. It also acts as the display filter for
	 * DISMISS_EVENTS and as the control's dispose listener, and handleEvent tells these apart by
	 * event type.
	 */
	class ContactHooverListener implements Listener {
		private InfoTooltip mInfoTooltip;

		private final Control mControl;


		ContactHooverListener(Control control) {
			subscribe(control);
			mControl = control;
		}

		private void subscribe(Control control) {
			control.addMouseTrackListener(new MouseTrackAdapter() {

				@Override
				public void mouseEnter(MouseEvent me) {
					// The tooltip is created and filled once, on the first hover, and reused
					// afterwards.
					if (mInfoTooltip == null) {
						mInfoTooltip = new InfoTooltip(getShell());

						mInfoTooltip.populate(mContact);
					}

					mInfoTooltip.openRelative(me);
				}

				@Override
				public void mouseExit(MouseEvent me) {
					if (mInfoTooltip != null) {
						mInfoTooltip.close();
					}
				}
			});

			control.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent me) {
					mOnHighlightContactProxy.onHighlightContact(mContact);

					if (mInfoTooltip != null) {
						mInfoTooltip.close();
					}
				}
			});

			control.addListener(SWT.Dispose, this);

			// Display filters see these events for every widget, so any key press or wheel turn
			// closes an open tooltip.
			for (int event : DISMISS_EVENTS) {
				control.getDisplay().addFilter(event, this);
			}
		}

		@Override
		public void handleEvent(Event event) {
			if (event.type == SWT.Dispose) {
				onDispose();
			} else {
				if (mInfoTooltip != null) {
					mInfoTooltip.close();
				}
			}
		}

		/**
		 * Runs when the icon is disposed: it releases the tooltip, then removes the display
		 * filters, which belong to the display and would otherwise keep receiving events after the
		 * control is gone.
		 */
		private void onDispose() {
			if (mInfoTooltip != null) {
				mInfoTooltip.releaseApplicationResources();
				mInfoTooltip = null;
			}

			// The display filters are registered in any case, so always remove them
			for (int event : DISMISS_EVENTS) {
				mControl.getDisplay().removeFilter(event, this);
			}
		}
	}

	/**
	 * Events that close an open tooltip; as an instance field, it is set before subscribe reads it
	 * from the constructor.
	 */
	private final int[] DISMISS_EVENTS = {
			SWT.KeyDown,
			SWT.MouseWheel
	};

	/**
	 * Proxy for the highlight-contact event, which is fired when the icon is clicked.
	 */
	private final ApplicationEvents.OnHighlightContact mOnHighlightContactProxy;

}
