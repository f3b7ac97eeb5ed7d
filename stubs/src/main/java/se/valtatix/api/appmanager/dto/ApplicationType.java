/*
 * Stand-in for the maker's app-manager library (not the maker's code): which program an update
 * check is for.
 */
package se.valtatix.api.appmanager.dto;

public enum ApplicationType {
    DESKTOP, OPERATOR
}
