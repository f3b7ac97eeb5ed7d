/*
 * Shows one contact in a top-level window holding a ContactTabFolder, which the user can close
 * with Escape and which follows the Application's component lifecycle. The constructor builds the
 * shell and registers a component whose release disposes the shell on the UI thread. The shell's
 * dispose listener unregisters that component again. open() must run before focusOnProfile(),
 * because open() creates mTabFolder. Edits made in the tab folder are saved through
 * mContactUpdater, which uploads via mAHTC's home user, posts invalidateContact on the event bus,
 * and decides edit rights from mRuntimeConfig and the contact's type and fields.
 */
package se.valtatix.ida.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.Contact.CommonFields;
import se.valtatix.homeapiclient.dao.Contact.ContactType;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.ida.Ida.ControlEvents;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Application.ApplicationComponent;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.gui.contact.ContactComposite.ContactUpdateCallback;
import se.valtatix.tdp.gui.contact.ContactCompositeListener;
import se.valtatix.tdp.gui.contact.ContactTabFolder;
import se.valtatix.tdp.gui.contact.ContactTabFolder.Tab;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.viewablecontact.ContactAdapter;

public class DetailWindow {

	private static final Logger LOGGER = LoggerFactory.getLogger(DetailWindow.class);
	
	private static final int DEFAULT_WIDTH = 450;
	private static final int DEFAULT_HEIGHT = 700;
	
	private final Shell mShell;

	private final Application mApplication;

	private ContactTabFolder mTabFolder;

	private final ApplicationHomeTopClient mAHTC;

	private final RuntimeConfig mRuntimeConfig;
	
	public DetailWindow(final Display display, int style, final Application application) {
		mApplication = application;
		
		mAHTC = mApplication.getComponent(ApplicationHomeTopClient.class);
		mRuntimeConfig = mApplication.getComponent(RuntimeConfig.class);

		mShell = Toolkit.getPlatformToolkit().createShell(display, style);
		mShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		mShell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		mShell.setLayout(new FillLayout());
		// The same tiny image is given four times as the window icon; Mac shells get none.
		if (!OSDetect.isMac()) {
			mShell.setImages(new Image[] {
					ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage(),
					ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage(),
					ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage(),
					ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage(),
			});
		}
		mShell.addListener(SWT.Traverse, new Listener(){
			@Override
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					mShell.close();
					// Clearing detail and doit stops SWT from doing any further traversal for this
					// key once the shell has closed.
					event.detail = SWT.TRAVERSE_NONE;
					event.doit = false;
					break;
				}
			}
		});
		
		// Disposal is queued with asyncExec, so it runs on the UI thread whichever thread asks for
		// the release. hasApplicationResources reports true until the shell is disposed.
		final ApplicationComponent ac = mApplication.registerComponent(new ApplicationComponent() {
			@Override
			public void releaseApplicationResources() {
				UI.asyncExec(new UIRunnable(mShell){
					@Override
					public void run() {
						mShell.dispose();
					}
				});
			}

			public boolean hasApplicationResources() {
				return !mShell.isDisposed();
			}
		});
		// Runs on any disposal, whether by Escape, the close box or a release, so the component is
		// always unregistered once the shell is gone.
		mShell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				mApplication.unregisterComponent(ac);
			}
		});
	}
	
	public void open(final ContactAdapter contactAdapter, final ContactCompositeListener listener) {
		// A contact with id "0" has not been saved yet
		final boolean newContact = (contactAdapter.getContact() != null ? "0".equals(contactAdapter.getContact().getId()) : false);

		// The anonymous subclass hands the tab folder this window's mContactUpdater, so saves and
		// permission checks come back here.
		mTabFolder = new ContactTabFolder(mShell, SWT.BOTTOM, mApplication) {
			public ContactUpdateCallback createContactUpdateCallback() {
				return mContactUpdater;
			};
		};
		if (newContact) {
			mTabFolder.editNewContact(contactAdapter);
		} else {
			mTabFolder.setContact(contactAdapter);
		}
		mTabFolder.setListener(listener);
		
		// The title is set only when there is a contact; otherwise the shell keeps no text.
		if(contactAdapter.getContact() != null) {
			mShell.setText(ContactDirectory.createDisplayName(contactAdapter.getContact()));
		}

		mShell.setMinimumSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		mShell.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		mShell.open();
		
		if(!Toolkit.getPlatformToolkit().bringToFront(mShell, true)) {
			LOGGER.warn("Failed to bring detail window to front");
		}
	}

	/**
	 * Needs open() to have run first, since mTabFolder is null until then; the focus change is
	 * queued for the UI thread.
	 */
	public void focusOnProfile() {
		UI.asyncExec(new UIRunnable(mTabFolder) {
			@Override
			public void run() {
				mTabFolder.focusTab(Tab.PROFILE);
			}
		});
	}

	private final ContactUpdateCallback mContactUpdater = new ContactUpdateCallback() {
		
		@Override
		public boolean onUpdate(final Contact contact, final ContactUpdater contactupdater) {
			boolean success = false;
			try {
				final String contactId = mAHTC.getHomeUser().uploadContact(contact, contactupdater);
				if(contactId != null) {
					mApplication.getEventBus().getProxy(ControlEvents.class).invalidateContact(contact);
					success = true;
				} else {
					LOGGER.warn("Failed to save contact");
				}
			} catch (HomeClient.HomeClientAuthenticationException e) {
				LOGGER.error("Authentication error", e);
			} catch (HomeClient.HomeClientException e) {
				LOGGER.error("Client error", e);
			}
			return success;
		}
		
		@Override
		public boolean hasUpdatePermission(final Contact contact) {
			if (mRuntimeConfig.hasAdminRefer()) {
				return true;
			} else if (contact != null) {
				if ("0".equals(contact.getId())) {
					return true;
				} else if (contact.getType() == ContactType.GLOBAL) {
					return true;
				} else if (contact.getType() == ContactType.PERSONAL) {
					return true;
				} else if (contact.getType() == ContactType.BOUND) {
					if ("false".equals(contact.getField(CommonFields.READ_ONLY).getValue("true"))) {
						final String fixed = contact.getField(CommonFields.ANUMBER).getValue("");
						final String mobile = contact.getField(CommonFields.MOBILE).getValue("");
						final String check = mRuntimeConfig.getUsername();
						return fixed.equals(check) || mobile.equals(check);
					}
				}
			}
			return false;
		}
	};
}
