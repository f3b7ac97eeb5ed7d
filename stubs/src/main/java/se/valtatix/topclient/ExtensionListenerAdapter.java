/*
 * Stand-in for the maker's telephony client library (not the maker's code): ExtensionListener with
 * empty bodies.
 */
package se.valtatix.topclient;

/**
 * Gives every ExtensionListener callback an empty body, so subclasses override only the events
 * they handle.
 */
public class ExtensionListenerAdapter implements ExtensionListener {

    @Override
    public void onNewCall(String uniqueId) {
    }

    @Override
    public void onHangup(String uniqueId) {
    }

    @Override
    public void onNewCallerId(String uniqueId) {
    }

    @Override
    public void onLink(String uniqueId) {
    }

    @Override
    public void onNewState(String uniqueId) {
    }

    @Override
    public void onTransfer(String uniqueId, Extension from, Extension to) {
    }

    @Override
    public void onNewProfile(Extension extension, Profile profile) {
    }

    @Override
    public void onNewRedirects(Extension extension) {
    }

    @Override
    public void onVoicemailChanges() {
    }

    @Override
    public void onUnlink(String uniqueId) {
    }

    @Override
    public void onDial(String uniqueId) {
    }

    @Override
    public void onCallStatus(String callId, String status, String direction, String callerId) {
    }
}
