/*
 * Contract for a group of menu items that can be prepared for an extension, a logged call, a
 * contact or a command string, and then reset.
 */
package se.valtatix.tdp.menu;

import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.topclient.Extension;

public interface MenuItemHolder {
	
	void prepareMenuItems(Extension ext);
	
	void prepareMenuItems(LoggedCallDTO loggedCall);
	
	void prepareMenuItems(Contact contact);
	
	void prepareMenuItems(String command);
	
	void reset();
}
