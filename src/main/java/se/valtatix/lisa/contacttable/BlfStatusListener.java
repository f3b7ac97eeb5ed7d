/*
 * Relays extension tracker changes for one contact to the table that shows it. The image given to
 * updateImage is ignored and only the contact's row is refreshed; profile and operator note
 * changes use the asynchronous row refresh instead.
 */
package se.valtatix.lisa.contacttable;

import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.facade.ExtensionTracker;

class BlfStatusListener extends se.valtatix.lisa.gui.BlfStatusListener
{
	final ViewableContact mContact;
	final ContactsTable mTable;
	
	BlfStatusListener(final ViewableContact contact, final ContactsTable table)
	{
		super(contact.getExtensionTracker(), table);
		mContact = contact;
		mTable = table;
	}

	@Override
	protected void updateImage(ResourceHolder.SizedImages image)
	{
		mTable.onRowUpdated(mContact);
	}

	public void onProfileUpdated(ExtensionTracker extensionTracker)
	{
		mTable.onRowUpdatedAsync(mContact);
	}

	public void onOperatorNoteUpdated(ExtensionTracker extensionTracker)
	{
		mTable.onRowUpdatedAsync(mContact);
	}
}
