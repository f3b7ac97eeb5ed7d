/*
 * Header that shows a contact's name, title, current profile, operator message and a live status
 * icon in a two-column grid. Text labels are hidden through ContactHeader.setVisible whenever
 * their text is empty. monitorExtension ties the header to a single ExtensionTracker and stores
 * the tracker and its listener as data on the status icon, so that the next call, or disposal, can
 * detach them first. State changes update the icon, while profile and operator-note changes update
 * the labels, all through runnables queued with UI.asyncExec.
 */
package se.valtatix.tdp.gui.contact;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListener;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

/**
 * Comprises a name, title, profile, message and status icon mainly
 */
public class NameTitleComposite extends Composite {
	
	/**
	 * The keys carry the class name as a prefix so these data entries on the status icon stay
	 * apart from other setData keys.
	 */
	private static final String DATA_EXTENSION = NameTitleComposite.class.getName() + ".DATA_EXTENSION";
	private static final String DATA_EXTENSIONLISTENER = NameTitleComposite.class.getName() + ".DATA_EXTENSIONLISTENER";
	
	private final Label mStatusIcon;
	private final Label mName;
	private final Label mTitle;
	private final Label mProfile;
	private final Label mMessage;

	public NameTitleComposite(Composite parent, int style) {
		super(parent, style);
		final GridLayout layout = new GridLayout(2, false);
		setLayout(layout);
		
		mName = new Label(this, SWT.WRAP);
		GridData nameData = new GridData();
		nameData.horizontalSpan = 2;
		mName.setLayoutData(nameData);
		mName.setFont(ResourceHolder.Fonts.STANDARD_LARGE_BOLD.getFont());
		
		mTitle = new Label(this, SWT.WRAP);
		GridData titleData = new GridData();
		titleData.horizontalSpan = 2;
		mTitle.setLayoutData(titleData);
		ContactHeader.setVisible(mTitle, false);
		
		mProfile = new Label(this, SWT.WRAP);
		
		mStatusIcon = new Label(this, SWT.NONE);
		mStatusIcon.setImage(ResourceHolder.SizedImages.STATUS_AVAILABLE.getImage(ResourceHolder.ImageSizes.TINY));
		mStatusIcon.setVisible(false);
		GridData statusData = new GridData();
		statusData.horizontalAlignment = SWT.BEGINNING;
		statusData.verticalAlignment = GridData.CENTER;
		statusData.grabExcessHorizontalSpace = false;
		statusData.grabExcessVerticalSpace = false;
		// The icon starts invisible and excluded from the grid; monitorExtension later passes it
		// to ContactHeader.setVisible with true.
		statusData.exclude = true;
		mStatusIcon.setLayoutData(statusData);

		mMessage = new Label(this, SWT.WRAP);
		final GridData messageData = new GridData();
		messageData.grabExcessHorizontalSpace = true;
		messageData.horizontalSpan = 2;
		mMessage.setLayoutData(messageData);
		mMessage.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
		ContactHeader.setVisible(mMessage, false);
		
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				removeExistingExtensionListener();
			}
		});
	}
	
	/**
	 * Every state other than available, busy and ringing, including null, maps to the unavailable
	 * image.
	 */
	ResourceHolder.SizedImages getImage(ExtensionState state) {
		ResourceHolder.SizedImages result;
        if (state == ExtensionState.AVAILABLE) {
                result = ResourceHolder.SizedImages.STATUS_AVAILABLE;
        }
        else if (state == ExtensionState.BUSY) {
                result = ResourceHolder.SizedImages.STATUS_BUSY;
        }
        else if (state == ExtensionState.RINGING) {
                result = ResourceHolder.SizedImages.STATUS_RINGING;
        }
        else {
                result = ResourceHolder.SizedImages.STATUS_UNAVAILABLE;
        }
        return result;
	}
	
	/**
	 * Synchronized so that two calls on the same header cannot interleave detaching the old
	 * listener with attaching the new one.
	 */
	synchronized void monitorExtension(final ContactAdapter contactAdapter, final ExtensionTracker extension) {
		removeExistingExtensionListener();
		
		ExtensionTrackerListenerAdapter extensionListener = new ExtensionTrackerListenerAdapter() {
			@Override
			public void onNewExtensionState(ExtensionState newState) {
				// setStatusIcon queues its own UI update, so this listener can safely be called
				// from whatever thread the tracker uses.
				setStatusIcon(getImage(newState).getImage(ResourceHolder.ImageSizes.TINY));
			}
			@Override
			public void onProfileUpdated(ExtensionTracker extensionTracker) {
				UI.asyncExec(new UI.UIRunnable(NameTitleComposite.this) {
					@Override
					public void run() {
						setCurrentProfileStatus(contactAdapter.getCurrentProfileStatus());
						layout();
					}
				});
			}
			@Override
			public void onOperatorNoteUpdated(final ExtensionTracker extensionTracker) {
				UI.asyncExec(new UI.UIRunnable(NameTitleComposite.this) {
					@Override
					public void run() {
						setOperatorMessage(extensionTracker.getExtension().getOperatornote());
						layout();
					}
				});
			}
		};
		
		// The icon shows the tracker's current state right away, instead of waiting for the first
		// state change.
		setStatusIcon(getImage(extension.getCurrentState()).getImage(ResourceHolder.ImageSizes.TINY));
		extension.addListener(extensionListener);

		mStatusIcon.setData(DATA_EXTENSION, extension);
		mStatusIcon.setData(DATA_EXTENSIONLISTENER, extensionListener);
		ContactHeader.setVisible(mStatusIcon, true);
	}
	
	/**
	 * Null or empty text clears the label and hides it; any other text is shown.
	 */
	private void setText(Label label, String text) {
		final boolean visible = text != null && text.length() > 0;
		if (visible) {
			label.setText(text);
		}
		else {
			label.setText("");
		}
		ContactHeader.setVisible(label, visible);
	}
	
	/**
	 * Detaches the listener only when a tracker was stored by monitorExtension, and uses the
	 * listener stored beside it.
	 */
	private void removeExistingExtensionListener() {
		Object extension = mStatusIcon.getData(DATA_EXTENSION);
		if (extension != null) {
			((ExtensionTracker) extension).removeListener(((ExtensionTrackerListener) mStatusIcon.getData(DATA_EXTENSIONLISTENER)));
		}
	}
	
	void setStatusIcon(final Image image) {
		UI.asyncExec(new UI.UIRunnable(mStatusIcon) {
			@Override
			public void run() {
				mStatusIcon.setImage(image);	
			}
		});
	}
	
	/**
	 * A null name leaves the previous name in place, unlike the other setters, which clear and
	 * hide their label.
	 */
	void setName(final String name) {
		if (name != null) {
			mName.setText(name);
		}
	}
	
	void setTitle(final String title) {
		setText(mTitle, title);
	}
	
	void setOperatorMessage(final String msg) {
		setText(mMessage, msg);
	}
	
	void setCurrentProfileStatus(final String profile) {
		setText(mProfile, profile);
	}
}
