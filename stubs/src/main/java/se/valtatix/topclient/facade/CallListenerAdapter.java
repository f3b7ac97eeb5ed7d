/*
 * Stand-in for the maker's telephony client library (not the maker's code): CallListener with empty
 * bodies.
 */
package se.valtatix.topclient.facade;

public class CallListenerAdapter implements CallListener {

    @Override
    public void onNewCallState(Call call, CallState newState, CallState oldState) {
    }

    @Override
    public void onNewCallerId(Call call) {
    }

    @Override
    public void onLink(Call call) {
    }

    @Override
    public void onUnlink(Call call) {
    }

    @Override
    public void onDial(Call call) {
    }

    @Override
    public void onOutDial(Call call) {
    }

    @Override
    public void onQueueCallInfo(Call call) {
    }
}
