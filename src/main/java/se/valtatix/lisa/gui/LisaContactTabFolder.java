/*
 * Extends the shared contact tab folder for this application. It shows the contact picked in a
 * contacts table and supplies the callback that saves edits and decides who may edit. A save
 * uploads the contact through the home user. On success the avatar cache entry is evicted, the
 * contact directory is refreshed asynchronously, and the saved contact is highlighted on the event
 * bus once the refresh has finished.
 */
package se.valtatix.lisa.gui;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.lisa.ApplicationEvents;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.contacttable.ContactsTable;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.gui.contact.ContactComposite;
import se.valtatix.tdp.gui.contact.ContactTabFolder;
import se.valtatix.tdp.viewablecontact.ViewableContact;

public class LisaContactTabFolder extends ContactTabFolder implements ContactsTable.ContactsTableListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(LisaContactTabFolder.class);

	public LisaContactTabFolder(Composite parent, int style, Lisa lisa) {
		super(parent, style, lisa);
	}
	
	@Override
	public void onSelectionChanged(List<ViewableContact> contacts) {
		// Details are shown only when exactly one contact is selected. An empty or multiple
		// selection clears the view.
		if (contacts.size() == 1)
			setContact(contacts.get(0));
		else
			showNoContact();
	}
	
	
	@Override
	public ContactComposite.ContactUpdateCallback createContactUpdateCallback() {
		return new ContactComposite.ContactUpdateCallback() {
			
			private boolean afterContactUpload(String contactid, Contact contact, ContactDirectory mContactDirectory, ContactAvatarCache mAvatarCache) {
				//update cached avatar image in case it got updated
				if (contact != null && contact.getId() != null && contact.getId().matches("[0-9]+") && !contact.getId().equals("0")) {
					mAvatarCache.evict(new ContactEntityKey(Integer.parseInt(contact.getId())));
				}
				
				final ViewableContactDirectory contactDirectory = getApplication().getComponent(ViewableContactDirectory.class);
				// The contact is looked up only after the refresh has finished. If it were looked
				// up sooner, the directory might not yet contain the uploaded contact.
				contactDirectory.refreshContactsAsync(new Runnable() {
					@Override
					public void run() {
						ViewableContact vc = contactDirectory.findContactWithId(contactid);
						getApplication().getEventBus().getProxy(ApplicationEvents.OnHighlightContact.class).onHighlightContact(vc);
					}
				});
				return true;
			}
			@Override
			public boolean onUpdate(Contact contact, ContactUpdater contactUpdater) {
				OperatorHomeTopClient mHomeTopClient = getApplication().getComponent(OperatorHomeTopClient.class);
				ContactDirectory mContactDirectory = getApplication().getComponent(ViewableContactDirectory.class);
				ContactAvatarCache mAvatarCache = getApplication().getComponent(ContactAvatarCache.class);
				try {
					String contactid = mHomeTopClient.getHomeUser().uploadContact(contact, contactUpdater);
					// A null id from the upload is treated as a failed save, so no cache eviction
					// or refresh takes place.
					if (contactid == null) {
						return false;
					}
					
					return afterContactUpload(contactid, contact, mContactDirectory, mAvatarCache); 
				} catch (HomeClient.HomeClientAuthenticationException e) {
					// Authentication failures go to the client's error handler, while other client
					// errors are only logged. Both report the save as failed.
					mHomeTopClient.handleError(e);
					return false;
				} catch (HomeClient.HomeClientException e) {
					LOGGER.error("Client error", e);
					return false;
				} 
			}
			
			@Override
			public boolean hasUpdatePermission(Contact contact) {
				RuntimeConfig config = getApplication().getComponent(RuntimeConfig.class);
				// Rules are checked in order: a null contact is always denied, and admin refer
				// access allows any non-null contact. Otherwise the placeholder contact "0" is
				// allowed so a new contact can be created, and so is the user's own contact (its
				// A-number equals the home username). Personal contacts are also allowed.
				if (contact != null && config.hasAdminRefer()) {
					return true;
				} else if (contact != null) {
					if ("0".equals(contact.getId())) { 
						//if contact is the 0 (empty) contact allow changes to create new contact.
						return true;
					} else if (contact.getField(Contact.CommonFields.ANUMBER).getValue("").equals(getApplication().getComponent(ApplicationHomeTopClient.class).getHomeUser().getUsername())) {
						return true;
					} else if (contact.getType() == Contact.ContactType.PERSONAL) {
						return true;
					} else if (contact.getType() == Contact.ContactType.BOUND) {
						// A bound contact is editable only when its read-only field is explicitly
						// "false". A missing field defaults to "true" and therefore denies
						// editing.
						return "false".equals(contact.getField(Contact.CommonFields.READ_ONLY).getValue("true"));
					}
				} 
				return false;
			}
		};
	}
}
