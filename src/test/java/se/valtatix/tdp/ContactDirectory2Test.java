/*
 * Populates a ContactDirectory2 from the backend as the operator and checks several results: the
 * logged-in extension, the SIP setting written into the given RuntimeConfig, a colleague lookup
 * and recognition of the user's own key. A refused login makes populate return false.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.tdp.net.ApplicationApiClient;

class ContactDirectory2Test {

    @Test
    void populateLoadsTheUserAndTheColleaguesFromTheBackend() {
        RuntimeConfig runtimeConfig = new RuntimeConfig();
        ContactDirectory2 directory = new ContactDirectory2(EntityFilter.OPERATOR,
                new ApplicationApiClient("operator", "operator1", ClientDTO.ClientType.OPERATOR), runtimeConfig);

        assertTrue(directory.populate());

        assertEquals("0812345201", directory.getLoggedInExtension().getTopRouteKey());
        // populate also fills the RuntimeConfig passed to the constructor; for this user it
        // reports SIP.
        assertTrue(runtimeConfig.hasSIP());
        // Colleagues are keyed by their top route key in "+46" form.
        assertEquals("Cecilia", directory.getExtensionDTOFromNumber("+46812345203").getContact().getFirstName());
        // Keys compare by value, as the push notices' key strings are read back.
        assertTrue(directory.isSelf(ExtensionEntityKey.fromString(directory.getLoggedInExtension().getKey().toString())));
    }

    @Test
    void populateFailsWhenTheSessionIsRefused() {
        // Desktop client with a wrong password; populate reports the refusal by returning false
        // rather than throwing.
        ContactDirectory2 directory = new ContactDirectory2(EntityFilter.DESKTOP,
                new ApplicationApiClient("desktop", "wrong", ClientDTO.ClientType.DESKTOP), new RuntimeConfig());

        assertFalse(directory.populate());
    }
}
