/*
 * Stand-in for the maker's telephony client library (not the maker's code): ExtensionTrackerListener
 * with empty bodies.
 */
package se.valtatix.topclient.facade;

public class ExtensionTrackerListenerAdapter implements ExtensionTrackerListener {

    @Override
    public void onNewCall(Call call) {
    }

    @Override
    public void onNewExtensionState(ExtensionState newState) {
    }

    @Override
    public void onDisconnect(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onReconnect(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onVoicemailChanged(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onProfileUpdated(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onOperatorNoteUpdated(ExtensionTracker extensionTracker) {
    }
}
