/*
 * Checks three number conversions against fixed inputs: turning a dialled number into E.164 form,
 * formatting a routing number for caller-id display, and listing the forms a contact lookup
 * searches. A short number such as "202" or "201" passes through each conversion unchanged.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The number conversions that dialling, caller-id display and contact lookup rest on. */
class PhoneNumberCasesTest {

    @Test
    void callableNumbersBecomeE164AndExtensionsStayAsTheyAre() {
        // The user's own number may be an extension; the region then defaults to Sweden.
        assertEquals("+46701234567", Utils.getInternationalizedNumber("070-123 45 67", "201"));
        // With an international own number, the "00" prefix of the dialled number becomes "+" and
        // the digits stay as they are.
        assertEquals("+46701234567", Utils.getInternationalizedNumber("0046701234567", "+46812345678"));
        assertEquals("202", Utils.getInternationalizedNumber("202", "201"));
    }

    @Test
    void callerIdIsShownNationallyForTheUsersOwnCountryOnly() {
        assertEquals("070-123 45 67", Utils.getPresentationOfRoutingNumber("0046701234567", "201"));
        // A number from another country keeps its international form, with "+" and grouping, while
        // the number above was shown in national form.
        assertEquals("+44 20 7123 4567", Utils.getPresentationOfRoutingNumber("00442071234567", "201"));
        assertEquals("202", Utils.getPresentationOfRoutingNumber("202", "201"));
    }

    @Test
    void contactLookupTriesNationalThenInternationalFormsButAnExtensionOnlyOnce() {
        // The directory is built with null, so these conversions need no logged-in user.
        ContactDirectoryImpl directory = new ContactDirectoryImpl(null);
        assertEquals(Arrays.asList("0701234567", "0046701234567", "+46701234567"), directory.getPossibleNumbersToSearch("+46701234567"));
        // assertEquals on lists checks order: a foreign number keeps the given "00" form first,
        // then "+", then the national "0" form.
        assertEquals(Arrays.asList("00442071234567", "+442071234567", "02071234567"), directory.getPossibleNumbersToSearch("00442071234567"));
        assertEquals(List.of("201"), directory.getPossibleNumbersToSearch("201"));
    }
}
