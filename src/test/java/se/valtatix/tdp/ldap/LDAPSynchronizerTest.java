package se.valtatix.tdp.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.standin.Backend;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactDirectoryImpl;

class LDAPSynchronizerTest {

    /** A new person becomes a shared contact; an entry with an existing contact's name updates that contact. */
    @Test
    void syncedEntriesAreFoundInTheDirectory() throws Exception {
        Backend.reset();
        Application application = new Application();
        ApplicationHomeTopClient homeTopClient = application.registerComponent(new ApplicationHomeTopClient(application) {
        });
        homeTopClient.getHomeUser().login("desktop", "desktop1");
        ContactDirectoryImpl directory = new ContactDirectoryImpl(homeTopClient.getHomeUser());
        // objectGUID is excluded in both entries, so it does not become contact data.
        List<String> excludes = List.of("objectGUID");
        List<LDAPEntry> entries = List.of(
                new LDAPEntry(new DefaultEntry("cn=Lars Ldap,dc=example,dc=com", "objectClass: user", "objectCategory: person",
                        "name: Lars Ldap", "telephoneNumber: 0812349999", "title: Engineer", "objectGUID: 1234"), excludes),
                new LDAPEntry(new DefaultEntry("cn=Karin Kund,dc=example,dc=com", "objectClass: contact", "objectCategory: person",
                        "name: Karin Kund", "telephoneNumber: 0812340001"), excludes));

        // The event bus is passed so the sync can publish on it; nothing here subscribes.
        LDAPSynchronizer.performSync(directory, () -> entries, homeTopClient, application.getEventBus());

        Contact lars = directory.lookupBestMatch("0812349999");
        // The first name comes from the name attribute "Lars Ldap", and the title attribute
        // becomes the occupation.
        assertEquals("Lars", lars.getField(Contact.CommonFields.FIRSTNAME).getValue());
        assertEquals("Engineer", lars.getField(Contact.CommonFields.OCCUPATION).getValue());
        assertEquals(Contact.ContactType.SHARED, lars.getType());
        // Looking up the second number must return the contact with id 5001, not a newly created
        // one.
        assertEquals("5001", directory.lookupBestMatch("0812340001").getId());
    }
}
