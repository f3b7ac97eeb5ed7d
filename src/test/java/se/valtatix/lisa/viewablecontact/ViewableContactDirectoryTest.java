/*
 * Checks that getContactsWithAnumber, given a shared and a bound contact with the same number,
 * lists the bound contact first.
 */
package se.valtatix.lisa.viewablecontact;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactContact;

class ViewableContactDirectoryTest {

    @Test
    void aCallerNumberOfABoundAndASharedContactFindsTheBoundOneFirst() {
        ViewableContact shared = contact(5001, ContactDTO.ContactDTOType.shared);
        ViewableContact bound = contact(5002, ContactDTO.ContactDTOType.bound);

        // The input lists the shared contact first, so a result led by the bound one shows the
        // method reorders rather than keeping list order.
        assertSame(bound, ViewableContactDirectory.getContactsWithAnumber(Arrays.asList(shared, bound), "0701234567").get(0));
    }

    /**
     * Builds a contact from a dummy ContactDTO with number 0701234567, the given key id and the
     * given type; the avatar cache gets no API client.
     */
    private static ViewableContact contact(int id, ContactDTO.ContactDTOType type) {
        NumberDTO number = new NumberDTO();
        number.setNumber("0701234567");
        ContactDTO dto = ContactDirectory2.createDummyContactDTO(number);
        dto.setKey(new ContactEntityKey(id));
        dto.setType(type);
        return new ViewableContactContact(ContactDirectory2.wrapContactDTOinContact(dto), new ContactAvatarCache(null));
    }
}
