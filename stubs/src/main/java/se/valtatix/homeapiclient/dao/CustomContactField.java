/*
 * Stand-in for the maker's home API library (not the maker's code): a customer's own contact field;
 * labels starting with "_" are hidden.
 */
package se.valtatix.homeapiclient.dao;

public class CustomContactField {

    private final String mLabel;

    public CustomContactField(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
