/*
 * Shows one contact as a row of tabs for contact details, geoposition, calendar, profile
 * activation and company description. setContact throws away every tab through disposeTabs, then
 * rebuilds only the tabs that the contact's data and the RuntimeConfig call for. Each tab item is
 * created at once, but its text and control are mostly filled in later by runnables queued with
 * UI.asyncExec, so an item field can be set while its control is still missing. The selection
 * listener loads the calendar when its tab is chosen, and starts a background profile fetch, once
 * per profile tab, when the profile tab is chosen. Subclasses supply the update callback handed to
 * the contact and company composites.
 */
package se.valtatix.tdp.gui.contact;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.entity.CustomerEntityKey;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.GeoPosition;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ProfileActivationControl;
import se.valtatix.tdp.ProfileActivationEvents;
import se.valtatix.tdp.ProfileActivationWindow;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.CalendarComposite;
import se.valtatix.tdp.gui.GeoPositionComposite;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;

public abstract class ContactTabFolder extends CTabFolder {
	
	public enum Tab {
		INFO, 
		POSITION, 
		CALENDAR, 
		PROFILE,
		COMPANY
	}

	private final Logger LOGGER = LoggerFactory.getLogger(ContactTabFolder.class);
	
	private ContactAdapter mContactAdapter;
	private CTabItem mContactItem; // Shown record
	private CTabItem mPositionItem; // Geoposition
	private CTabItem mCalendarItem;
	private CTabItem mProfileItem;
	private CTabItem mCompanyDescriptionItem;
	
	private GeoPositionComposite mGeoPositionComposite;
	private Composite mCompanyComposite;
	private ContactComposite mContactComposite;
	private CalendarComposite mCalendarComposite;
	private ProfileActivationControl mProfileActivationControl;
	
	private ContactCompositeListener mListener;
	private final Application mApplication;
	private final ContactComposite.ContactUpdateCallback mContactUpdater;
	
	public ContactTabFolder(Composite parent, int style, Application application) {
		super(parent, style);
		
		mApplication = application;

		// This abstract method is called from the superclass constructor, so a subclass
		// implementation runs before the subclass's own field initializers and must not depend on
		// them.
		mContactUpdater = createContactUpdateCallback();
		
		setLayout(new FillLayout());
		
		// Disposing the folder disposes every tab item and control and nulls their fields through
		// the same teardown used before each rebuild.
		addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				disposeTabs();
			}
		});
		
		addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final CTabItem selection = getSelection();
				if (selection != null) {
					if (selection == mCalendarItem) {
						// The calendar composite is created by a queued runnable, so it may still
						// be null, or already disposed, when this runs; in that case nothing is
						// loaded.
						UI.asyncExec(new UI.UIRunnable(mCalendarItem) {
							@Override
							public void run() {
								if (mCalendarComposite != null && !mCalendarComposite.isDisposed()) {
									mCalendarComposite.load();
								}
							}
						});
					}
					else if (selection == mProfileItem) {
						// Make sure the profiles are loaded
						prepareProfiles();
					}
				}
			}
		});
	}
	
	public abstract ContactComposite.ContactUpdateCallback createContactUpdateCallback();

	private void prepareProfiles() {
		// Prepare once per profile tab
		if (!mProfilesPrepared.getAndSet(true)) {
			// The contact adapter is read from the item data that createProfileTabContent stored,
			// not from mContactAdapter.
			final ContactAdapter ca = (ContactAdapter) mProfileItem.getData();
			// Clearing the flag when this profile item is disposed lets the profile tab built for
			// the next contact start its own fetch.
			mProfileItem.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent event) {
					mProfilesPrepared.set(false);
				}
			});

			// Listing profiles goes through HomeUser and may block, so it runs on a daemon thread
			// that does not hold the UI or keep the JVM alive.
			Thread thread = new Thread() {
				@Override
				public void run() {
					_prepareProfiles(ca);
				}
			};
			
			thread.setName("contacttabfolder-profile-preparation-thread");
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	private void _prepareProfiles(final ContactAdapter ca) {
		// A contact without an extension gets no profiles, and the profile control is left as
		// created.
		if (ca != null && ca.getExtension() != null) {
			final HomeUser homeUser = mApplication.getComponent(ApplicationHomeTopClient.class).getHomeUser();
			try {
				// Get all possible profiles
				final List<Profile> profiles = homeUser.getProfiles(ca.getExtension().getAnumber());
				
				// A holder is used because the anonymous runnable below can only capture
				// effectively final locals; the first profile marked active wins, and it stays
				// null when none is.
				final AtomicReference<Profile> activeProfile = new AtomicReference<Profile>();
				
				// Resolve the active profile
				for (Profile profile : profiles) {
					if (profile.isActive()) {
						activeProfile.set(profile);
						break;
					}
				}
				
				// The activation result is only logged; the control is not refreshed after
				// activation.
				final ProfileActivationEvents.CallbackResult cb = new ProfileActivationEvents.CallbackResult() {
					@Override
					public void onResult(boolean success) {
						LOGGER.info("Profile activation was " + (success ? "successful" : "unsuccessful"));
					}
				};

				// Fill the profile control on the UI thread, unless it has been replaced meanwhile
				final ProfileActivationControl profileActivationControl = mProfileActivationControl;
				if (profileActivationControl != null) {
					UI.asyncExec(new UI.UIRunnable(profileActivationControl) {
						@Override
						public void run() {
							// The activator forwards both activation kinds to the
							// ProfileActivationEvents proxy on the event bus; the end-date variant
							// converts the Joda DateTime to a java.util.Date through its epoch
							// milliseconds.
							ProfileActivationWindow.ProfileActivator pa = new ProfileActivationWindow.ProfileActivator() {
								@Override
								public void activateIndefinite(
										Profile profile, String operatornote) {
									mApplication.getEventBus().getProxy(ProfileActivationEvents.class).activateIndefinite(profile, operatornote, cb);
								}
								@Override
								public void activateEndDate(
										Profile profile,
										DateTime endDate, String operatornote) {
									mApplication.getEventBus().getProxy(ProfileActivationEvents.class).activateEndDate(profile, new Date(endDate.getMillis()), operatornote, cb);
								}
							};
							
							if (profileActivationControl == mProfileActivationControl
									&& mProfileItem != null && mProfileItem.getData() == ca) {
								profileActivationControl.open(profiles, activeProfile.get(), pa, true);
								profileActivationControl.layout();
							}
						}
					});
				}
			}
			catch (HomeClient.HomeClientAuthenticationException e) {
				LOGGER.warn("Authentication error when listing profiles", e);
			}
			catch (HomeClient.HomeClientException e) {
				LOGGER.warn("Client error when listing profiles", e);
			}
		}
	}
	
	/**
	 * Null-safe and idempotent, so teardown can run on tabs that were never created or that SWT
	 * already disposed with the folder.
	 */
	private void dispose(Widget widget) {
		if (widget != null && !widget.isDisposed()) {
			widget.dispose();
		}
	}
	
	/**
	 * Each tab's item and control are disposed as a pair, and every field is nulled so that
	 * focusTab and the selection listener see the tab as absent.
	 */
	private void disposeTabs() {
		dispose(mContactItem);
		mContactItem = null;
		dispose(mContactComposite);
		mContactComposite = null;

		dispose(mPositionItem);
		mPositionItem = null;
		dispose(mGeoPositionComposite);
		mGeoPositionComposite = null;

		dispose(mCalendarItem);
		mCalendarItem = null;
		dispose(mCalendarComposite);
		mCalendarComposite = null;
		
		dispose(mProfileItem);
		mProfileItem = null;
		dispose(mProfileActivationControl);
		mProfileActivationControl = null;

		dispose(mCompanyDescriptionItem);
		mCompanyDescriptionItem = null;
		dispose(mCompanyComposite);
		mCompanyComposite = null;
	}
	
	/**
	 * Returns false, and leaves the selection alone, when the requested tab was not built for the
	 * current contact.
	 */
	public boolean focusTab(Tab tab) {
		boolean focused = false;
		switch (tab) {
		case CALENDAR:
			if (mCalendarItem != null) {
				setSelection(mCalendarItem);
				focused = true;
			}
			break;
		case COMPANY:
			if (mCompanyDescriptionItem != null) {
				setSelection(mCompanyDescriptionItem);
				focused = true;
			}
			break;
		case INFO:
			if (mContactItem != null) {
				setSelection(mContactItem);
				focused = true;
			}
			break;
		case POSITION:
			if (mPositionItem != null) {
				setSelection(mPositionItem);
				focused = true;
			}
			break;
		case PROFILE:
			// Profile also needs its control, which exists only after the queued creation has run;
			// setSelection sends no selection event, so one is raised by hand to make the listener
			// start prepareProfiles.
			if (mProfileItem != null && mProfileActivationControl != null) {
				setSelection(mProfileItem);
				notifyListeners(SWT.Selection, null);
				mProfileActivationControl.focusProfileList();
				focused = true;
			}
			break;
		default:
			break;
		}
		if (focused && getSelection().getControl() != null) {
			// Moves keyboard focus into the control of the tab just selected.
			getSelection().getControl().setFocus();
		}
		return focused;
	}
	
	public void showNoContact() {
		mContactAdapter = null;
		disposeTabs();
	}

	public void setListener(ContactCompositeListener listener) {
		mListener = listener;
	}
	
	public ContactAdapter getShownContact() {
		return mContactAdapter;
	}
	
	/**
	 * Unlike setContact, this builds only the contact tab, and builds it synchronously around a
	 * ViewableContactUnknown that wraps the template.
	 */
	public void editNewContact(ContactAdapter template) {
		disposeTabs();
		mContactAdapter = new ViewableContactUnknown(template);

		mContactItem = new CTabItem(this, SWT.NONE);
		mContactComposite = new ContactComposite(this, SWT.NONE, mListener, mContactUpdater, mApplication);
		mContactComposite.setContactAdapter(mContactAdapter, true);
		mContactItem.setControl(mContactComposite);
		mContactItem.setText(I18nString.Contact.toString());
		setSelection(mContactItem);
	}
	
	/**
	 * A missing ANUMBER or MOBILE defaults to an empty string, so the comparison never meets null;
	 * a contact whose MOBILE equals the username counts as self even when its ANUMBER differs.
	 */
	private boolean isSelf(final RuntimeConfig config, ContactAdapter contactAdapter) {
		final String fixed = contactAdapter.getValueForColumn(Contact.CommonFields.ANUMBER, "");
		final String mobile = contactAdapter.getValueForColumn(Contact.CommonFields.MOBILE, "");
		final String check = config.getUsername();
		
		return fixed.equals(check) || mobile.equals(check);
	}
	
	public void setContact(final ContactAdapter contactAdapter) {
		// Comparison is by identity: passing the same adapter again keeps the current tabs, while
		// an equal but distinct adapter rebuilds them all.
		if (mContactAdapter == contactAdapter) {
			// Value already set. Do nothing
		}
		else {
			if (contactAdapter == null) {
				showNoContact();
			}
			else {
				mContactAdapter = contactAdapter;
				
				// Redraw stays off during the rebuild and is only turned back on by the queued
				// runnable at the end of this method, after layout.
				setRedraw(false);
				
				disposeTabs();
				
				createContactTabContent(contactAdapter);
				
				if (contactAdapter.getContact() != null && contactAdapter.getContact().getGeoPosition() != null) {
					createPositionTabContent(contactAdapter);
				}
				
				final RuntimeConfig config = mApplication.getComponent(RuntimeConfig.class);
				
				final boolean isSelf = isSelf(config, contactAdapter);
				
				// The calendar tab appears for contacts with an extension tracker, a queue or a
				// refer.
				if (contactAdapter.getExtensionTracker() != null || contactAdapter.getQueue() != null || contactAdapter.getRefer() != null) {
					createCalendarTabContent(contactAdapter);
				}
				
				// The profile tab needs admin refer rights and an extension tracker, and is never
				// shown for the logged-in user's own contact.
				if (config.hasAdminRefer() && contactAdapter.getExtensionTracker() != null && !isSelf) {
					createProfileTabContent(contactAdapter);
				}
				
				final String description = contactAdapter.getValueForColumn(Contact.CommonFields.CUSTOMER_DESCRIPTION, null);
				
				// The company tab appears when a non-empty customer description exists, or for a
				// queue contact when the user may edit companies; for example, a queue contact
				// without a description in single-tenant mode gets no company tab.
				final boolean gotCustomerDescription = description != null && !description.isEmpty();
				final boolean isCompanyEditor = config.multiTenantMode.get() && config.hasAdminRefer();
				final boolean isQueueContact = contactAdapter.getQueue() != null;
				
				if (gotCustomerDescription || (isQueueContact && isCompanyEditor)) {
					createCompanyTabContent(isCompanyEditor);
				}
				
				setSelection(mContactItem);
				
				UI.asyncExec(new UI.UIRunnable(this) {
					@Override
					public void run() {
						layout();
						setRedraw(true);
					}
				});
			}
		}
	}
	
	/**
	 * Only the item is created here; its ContactComposite is built when the custom contact fields
	 * arrive through the callback, and if no customer id other than -1 is found, no fields are
	 * requested and the item gets no control.
	 */
	private void createContactTabContent(final ContactAdapter contactAdapter) {
		mContactItem = new CTabItem(this, SWT.NONE);
		final CTabItem contactItem = mContactItem;
		
		ContactDirectory2.ContactResourcesCallback contactResourcesCallback = new ContactDirectory2.ContactResourcesCallback() {
			
			@Override
			public void onCustomContactFieldsLoaded(
					final List<String> customContactFields) {
				
				// The callback reaches the UI only if the contact item still exists, since a
				// teardown in between nulls the field.
				if (ContactTabFolder.this.mContactItem != null) {
					UI.asyncExec(new UI.UIRunnable(ContactTabFolder.this.mContactItem) {
						@Override
						public void run() {
							if (mContactItem != contactItem) {
								return;
							}
							mContactComposite = new ContactComposite(ContactTabFolder.this, SWT.NONE, ContactTabFolder.this.mListener, mContactUpdater, mApplication);
							if (!getDisplay().getHighContrast()) {
								mContactComposite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							}
							mContactItem.setImage(ResourceHolder.Images.CONTACT_ICON.getImage());
							// Any control already attached to the item is disposed before it is
							// replaced, so a repeated callback does not leave an orphaned
							// composite.
							if (mContactItem.getControl() != null && !mContactItem.getControl().isDisposed()) {
								mContactItem.getControl().dispose();
							}
							mContactItem.setControl(mContactComposite);
							mContactItem.setText(I18nString.Contact.toString());
							setSelection(mContactItem);
							mContactComposite.setContactAdapter(contactAdapter, customContactFields, false);
						}
					});
				}
			}
		};
		
		final ContactDirectory2 contactDirectory2 = mApplication.getComponent(ContactDirectory2.class);
		// mContactAdapter already holds the adapter being shown, because setContact assigns it
		// before building tabs.
		CustomerEntityKey customerEntityKey = new CustomerEntityKey(ContactDirectory.getCustomerId(mContactAdapter));
		
		// Fall back to the customer of the logged in extension
		if (customerEntityKey.getId() == -1) {
			customerEntityKey = contactDirectory2.getLoggedInExtension().getContact().getCustomerKey();
		}
		
		if (customerEntityKey.getId() != -1) {
			contactDirectory2.getCustomContactFields(customerEntityKey, contactResourcesCallback);
		}
	}
	
	/**
	 * The geoposition is read inside the queued runnable; setContact calls this only when the
	 * contact has a geoposition.
	 */
	private void createPositionTabContent(final ContactAdapter contactAdapter) {
		mPositionItem = new CTabItem(this, SWT.NONE);
		
		UI.asyncExec(new UI.UIRunnable(mPositionItem) {
			@Override
			public void run() {
				mPositionItem.setImage(ResourceHolder.Images.POSITION_ICON.getImage());
				mGeoPositionComposite = new GeoPositionComposite(ContactTabFolder.this, SWT.NONE);
				mPositionItem.setControl(mGeoPositionComposite);
				mPositionItem.setText(I18nString.Geopositioning.toString());
				final GeoPosition pos = contactAdapter.getContact().getGeoPosition();
				mGeoPositionComposite.setPosition(pos.getLatitude(), pos.getLongitude(), pos.getUpdated());
			}
		});
	}

	private void createCalendarTabContent(final ContactAdapter contactAdapter) {
		// The number is read now, possibly as null, and captured for the CalendarComposite built
		// later.
		final String anumber = contactAdapter.getValueForColumn(Contact.CommonFields.ANUMBER, null);
		
		mCalendarItem = new CTabItem(this, SWT.NONE);
		mCalendarItem.setImage(ResourceHolder.Images.CALENDAR_ICON.getImage());

		UI.asyncExec(new UI.UIRunnable(mCalendarItem) {
			@Override
			public void run() {
				mCalendarItem.setImage(ResourceHolder.Images.CALENDAR_ICON.getImage());
				mCalendarItem.setText(I18nString.Calendar.toString());
				mCalendarComposite = new CalendarComposite(ContactTabFolder.this, SWT.NONE, anumber, mApplication);
				mCalendarItem.setControl(mCalendarComposite);
			}
		});
	}
	
	private void createProfileTabContent(final ContactAdapter contactAdapter) {
		mProfileItem = new CTabItem(this, SWT.NONE);
		mProfileItem.setImage(ResourceHolder.Images.PROFILE_ICON.getImage());
		// The adapter is stored on the item for prepareProfiles, which runs only when the tab is
		// selected.
		mProfileItem.setData(contactAdapter);
		
		UI.asyncExec(new UI.UIRunnable(mProfileItem) {
			@Override
			public void run() {
				mProfileItem.setText(I18nString.Profile.toString());
				mProfileActivationControl = new ProfileActivationControl(ContactTabFolder.this, SWT.NONE);
				mProfileItem.setControl(mProfileActivationControl);
			}
		});
	}
	
	/**
	 * The company composite gets mContactAdapter as it is when the queued runnable runs, not as a
	 * parameter.
	 */
	private void createCompanyTabContent(final boolean isCompanyEditor) {
		mCompanyDescriptionItem = new CTabItem(this, SWT.NONE);
		mCompanyDescriptionItem.setImage(ResourceHolder.Images.COMPANY_ICON.getImage());
		
		UI.asyncExec(new UI.UIRunnable(mCompanyDescriptionItem) {
			@Override
			public void run() {
				mCompanyDescriptionItem.setText(I18nString.Company.toString());
				mCompanyComposite = new CompanyComposite(ContactTabFolder.this, mContactAdapter, mContactUpdater, isCompanyEditor);
				mCompanyDescriptionItem.setControl(mCompanyComposite);
			}
		});
	}
	
	protected Application getApplication() {
		return mApplication;
	}
	
	/**
	 * Set by the UI thread in prepareProfiles and cleared by the profile item's dispose listener;
	 * getAndSet ensures only one fetch thread starts per profile tab. Field initializers run
	 * before the constructor body, so it is ready when the listeners are added.
	 */
	private final AtomicBoolean mProfilesPrepared = new AtomicBoolean(false);
}
