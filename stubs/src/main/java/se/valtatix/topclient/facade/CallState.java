/*
 * Stand-in for the maker's telephony client library (not the maker's code): the life cycle of a
 * Call: NEW (asked for, not yet at the PBX) -> CONNECTED (at the PBX; talking once linked) ->
 * PARK_STARTED -> PARK_PENDING -> PARKED (other party waits; pickup() leads back to CONNECTED) ->
 * HANGUP_STARTED -> FINISHED.
 */
package se.valtatix.topclient.facade;

public enum CallState {
    NEW,
    CONNECTED,
    PARK_STARTED,
    PARK_PENDING,
    PARKED,
    HANGUP_STARTED,
    FINISHED;

    public boolean isOneOf(CallState... states) {
        for (CallState s : states) {
            if (s == this) {
                return true;
            }
        }
        return false;
    }
}
