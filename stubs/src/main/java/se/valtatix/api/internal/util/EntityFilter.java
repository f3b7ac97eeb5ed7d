/*
 * Stand-in for the maker's API library (not the maker's code): which application's view of the
 * extensions and voicemail boxes a request asks for. The stand-in backend shows both the same.
 */
package se.valtatix.api.internal.util;

public enum EntityFilter {
    DESKTOP, OPERATOR
}
