/*
 * Stand-in for the maker's API library (not the maker's code): the contacts resource.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;

public interface ContactsResource {

    /** Every contact the user can see. */
    List<ContactDTO> listContacts();

    /** The contacts with this (international) number, best match first. */
    List<ContactDTO> lookupContactsUsingNumber(String number);

    ContactDTO getContactUsingEntityKey(ContactEntityKey key);

    /** The contact's avatar image, or null when it has none. */
    byte[] getAvatarData(ContactEntityKey key);
}
