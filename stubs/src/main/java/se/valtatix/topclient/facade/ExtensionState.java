/*
 * Stand-in for the maker's telephony client library (not the maker's code): the state of a tracked
 * extension as the applications show it (UNVAILABLE spelled as the applications use it).
 */
package se.valtatix.topclient.facade;

public enum ExtensionState {
    AVAILABLE,
    UNVAILABLE,
    BUSY,
    RINGING,
    UNKNOWN
}
