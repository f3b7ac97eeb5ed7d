/*
 * Stand-in for the maker's telephony client library (not the maker's code): events of an
 * ExtensionTracker, on a connection thread, never on the UI thread.
 */
package se.valtatix.topclient.facade;

public interface ExtensionTrackerListener {

    void onNewCall(Call call);

    void onNewExtensionState(ExtensionState newState);

    void onDisconnect(ExtensionTracker extensionTracker);

    void onReconnect(ExtensionTracker extensionTracker);

    void onVoicemailChanged(ExtensionTracker extensionTracker);

    void onProfileUpdated(ExtensionTracker extensionTracker);

    void onOperatorNoteUpdated(ExtensionTracker extensionTracker);
}
