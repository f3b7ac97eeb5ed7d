package se.valtatix.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class I18nStringTest {

    @AfterEach
    void restoreEnglish() {
        I18n.setLocale(I18n.LC_ENGLISH);
    }

    @Test
    void everyConstantHasEnglishText() {
        I18n.setLocale(I18n.LC_ENGLISH);
        assertEquals(List.of(), constantsShowingTheirKey());
    }

    @Test
    void otherLanguagesFallBackToEnglish() {
        I18n.setLocale(I18n.LC_SWEDISH);
        assertEquals(List.of(), constantsShowingTheirKey());
    }

    /**
     * A lookup that finds no text returns the bare key. That is only acceptable for a key that
     * already reads as a word (e.g. "Cancel", "minutes", "OK"); every other key must get text.
     */
    private static List<String> constantsShowingTheirKey() {
        List<String> failures = new ArrayList<>();
        for (I18nString constant : I18nString.values()) {
            String text = constant.toString();
            boolean keyReadsAsText = constant.name().matches("[A-Z]?[a-z]+|OK|SMS");
            if (text.isEmpty() || (!keyReadsAsText && text.equals(constant.name()))) {
                failures.add(constant.name());
            }
        }
        return failures;
    }
}
