/*
 * Stand-in for the maker's home API library (not the maker's code): one field value of a contact.
 */
package se.valtatix.homeapiclient.dao;

public interface ContactField {

    String getValue();

    /** The value, or fallback when there is none. */
    String getValue(String fallback);
}
