/*
 * Checks the translation of one exact Swedish profile text, and that each supported language gives
 * its own text for a key whatever the JVM's default locale is.
 */
package se.valtatix.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class I18nTest {

    @Test
    void onlyTheExactSwedishProfileTextIsTranslated() {
        // The match is case-sensitive, so the lowercase form comes back unchanged.
        assertEquals(I18nString.Profile_Meeting.toString(), I18n.trProfileDescription("Möte"));
        assertEquals("möte", I18n.trProfileDescription("möte"));
    }

    @Test
    void eachSupportedLanguageGivesItsOwnTextWhateverTheMachinesLanguage() {
        Locale machine = Locale.getDefault();
        Locale.setDefault(new Locale(I18n.LC_DANISH));
        // Expected texts follow the order of SUPPORTED_LANGUAGES, index for index.
        String[] quit = { "Quit", "Avsluta", "Afslut", "Avslutt" };
        for (int i = 0; i < I18n.SUPPORTED_LANGUAGES.length; i++) {
            I18n.setLocale(I18n.SUPPORTED_LANGUAGES[i]);
            assertEquals(quit[i], I18nString.Quit.toString());
        }
        I18n.setLocale(I18n.LC_ENGLISH);
        Locale.setDefault(machine);
    }
}
