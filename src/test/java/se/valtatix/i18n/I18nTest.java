package se.valtatix.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class I18nTest {

    @Test
    void onlyTheExactSwedishProfileTextIsTranslated() {
        assertEquals(I18nString.Profile_Meeting.toString(), I18n.trProfileDescription("Möte"));
        assertEquals("möte", I18n.trProfileDescription("möte"));
    }
}
