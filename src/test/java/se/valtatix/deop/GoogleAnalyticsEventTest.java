/*
 * Checks that an event's payload extends a given base query string with its category, action and
 * label, and that a null action is refused.
 */
package se.valtatix.deop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class GoogleAnalyticsEventTest {

    @Test
    void payloadAppendsCategoryActionAndOnlyTheOptionalFieldsThatAreSet() {
        GoogleAnalyticsEvent event = new GoogleAnalyticsEvent(GoogleAnalyticsEvent.Category.NAVIGATION, "click");
        event.setLabel("menu");
        String base = "v=1&tid=UA-XXXXXXXX-X&cid=201&t=" + event.getMessageType();

        // Only the label was set, so el=menu is the last field and no other optional field follows
        // it.
        assertEquals("v=1&tid=UA-XXXXXXXX-X&cid=201&t=event&ec=Navigation&ea=click&el=menu", event.getMessagePayload(base));
        assertThrows(IllegalArgumentException.class, () -> new GoogleAnalyticsEvent(GoogleAnalyticsEvent.Category.NAVIGATION, null));
    }
}
