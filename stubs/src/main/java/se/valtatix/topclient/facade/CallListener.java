/*
 * Stand-in for the maker's telephony client library (not the maker's code): events of one Call, on
 * a connection thread, never on the UI thread.
 */
package se.valtatix.topclient.facade;

public interface CallListener {

    void onNewCallState(Call call, CallState newState, CallState oldState);

    void onNewCallerId(Call call);

    /** The call was connected with the other party. */
    void onLink(Call call);

    void onUnlink(Call call);

    /** The call rings this extension (incoming dial). */
    void onDial(Call call);

    /** The call rings the other party (outgoing dial). */
    void onOutDial(Call call);

    /** The queue data of the call (queue, original numbers) is known. */
    void onQueueCallInfo(Call call);
}
