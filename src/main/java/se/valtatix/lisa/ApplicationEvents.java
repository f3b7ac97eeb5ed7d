/*
 * Event bus interfaces of Lisa's own application-wide events, published through
 * Application.getProxy and heard through EventBus.subscribe.
 */
package se.valtatix.lisa;

import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.viewablecontact.ViewableContact;

public final class ApplicationEvents {

    private ApplicationEvents() {
    }

    /**
     * Asks the main window to select a contact in the contacts table, e.g. when the operator
     * clicks a caller, a wanted contact or a company.
     */
    public interface OnHighlightContact {

        @EventBus.Callback
        void onHighlightContact(ViewableContact contact);
    }

    /**
     * Sent after the first sync when the operator's own extension is not in the monitored group;
     * Lisa shuts down right after.
     */
    public interface OnExtensionNotInGroup {

        @EventBus.Callback
        void onExtensionNotInGroup();
    }
}
