/*
 * Runs ContactDirectoryImpl over a HomeUser logged in to a backend reset by each test. The first
 * test uploads a personal contact, finds it by number and edits it on the server. The directory
 * keeps answering from its cache until invalidate(number) is called. The second test edits two
 * preloaded contacts, one reachable only by a mobile and one only by a main number, and checks
 * that each edit is read back after invalidate(contact).
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.HttpHomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.standin.Backend;

class ContactDirectoryImplTest {

    @Test
    void uploadedAndEditedContactIsReadBackAfterInvalidation() throws Exception {
        // Reset so that contacts uploaded by earlier tests do not add matches for the same number.
        Backend.reset();
        HomeUser homeUser = new HomeUser(new HttpHomeClient());
        homeUser.login("desktop", "desktop1");
        HashMap<String, String> fields = new HashMap<>();
        fields.put(Contact.CommonFields.FIRSTNAME.name(), "Nils");
        ContactUpdater updater = new ContactUpdater();
        // The updater names the contact type; uploadContact returns the new contact's id, which
        // later identifies the lookup result.
        updater.setFields(Map.of(Contact.ContactType.class.getSimpleName(), "personal"));
        String id = homeUser.uploadContact(new DummyContact("0709990001", Contact.ContactType.PERSONAL, fields), updater);
        ContactDirectoryImpl directory = new ContactDirectoryImpl(homeUser);

        List<Contact> found = directory.lookupUsingNumber("0709990001");
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getId());
        assertEquals("Nils", found.get(0).getField(Contact.CommonFields.FIRSTNAME).getValue());

        updater.setFields(Map.of(Contact.CommonFields.EMAIL.name(), "nils@example.com"));
        // Uploading an existing contact returns its unchanged id, so the edit is made in place.
        assertEquals(id, homeUser.uploadContact(found.get(0), updater));
        // Until invalidated the directory answers from its cache.
        assertNull(directory.lookupUsingNumber("0709990001").get(0).getField(Contact.CommonFields.EMAIL).getValue());
        // Drops the cached entry for the number, so the next lookup reads the edited contact from
        // the server.
        directory.invalidate("0709990001");
        assertEquals("nils@example.com", directory.lookupUsingNumber("0709990001").get(0).getField(Contact.CommonFields.EMAIL).getValue());
    }

    @Test
    void contactSavedAsDetailWindowDoesIsReadBackWithOnlyAMobileOrAMainNumber() throws Exception {
        Backend.reset();
        HomeUser homeUser = new HomeUser(new HttpHomeClient());
        homeUser.login("desktop", "desktop1");
        ContactDirectoryImpl directory = new ContactDirectoryImpl(homeUser);
        // Maja Mattsson has only a mobile, Taxi Central only a main number (ANUMBER).
        for (String number : new String[] {"0731112233", "0812000000"}) {
            // lookupBestMatch must find each contact by its only number, whichever type that
            // number is.
            Contact contact = directory.lookupBestMatch(number);
            ContactUpdater updater = new ContactUpdater();
            updater.setFields(Map.of(Contact.CommonFields.CITY.name(), "Uppsala"));
            assertEquals(contact.getId(), homeUser.uploadContact(contact, updater));
            // Invalidating by contact must clear the cache for the number it was found by;
            // otherwise the lookup below could answer with the old CITY.
            directory.invalidate(contact);
            assertEquals("Uppsala", directory.lookupBestMatch(number).getField(Contact.CommonFields.CITY).getValue());
        }
    }
}
