/*
 * Stand-in for the maker's telephony client library (not the maker's code): events of one
 * monitored extension. Channel events carry the channel's unique id; they arrive on the
 * connection's event thread, never on the UI thread.
 */
package se.valtatix.topclient;

public interface ExtensionListener {

    /** A channel of the extension appeared. */
    void onNewCall(String uniqueId);

    /** A channel of the extension ended (still reachable through getChannel during the call). */
    void onHangup(String uniqueId);

    void onNewCallerId(String uniqueId);

    /** A channel of the extension was connected to another. */
    void onLink(String uniqueId);

    void onNewState(String uniqueId);

    void onTransfer(String uniqueId, Extension from, Extension to);

    /** A profile definition of the extension changed. */
    void onNewProfile(Extension extension, Profile profile);

    /** Diversion, active profile, its end time or the operator note of the extension changed. */
    void onNewRedirects(Extension extension);

    void onVoicemailChanges();

    /** A channel of the extension was disconnected from its peer (used by the facade). */
    void onUnlink(String uniqueId);

    /** A channel of the extension started ringing another party or is rung (used by the facade). */
    void onDial(String uniqueId);

    /**
     * A call of the extension changed without a channel of its own: status "parked" (the other
     * party waits in the park), "ended" (a parked call ended) or "queueinfo" (queue data of the call
     * is known). Used by the facade.
     */
    void onCallStatus(String callId, String status, String direction, String callerId);
}
