/*
 * Stand-in for the maker's home API library (not the maker's code): the fields a contact of the user's
 * customer can have beyond the common ones.
 */
package se.valtatix.homeapiclient.dao;

import java.util.ArrayList;
import java.util.List;

public class ContactTemplate {

    private final List<CustomContactField> mCustomFields = new ArrayList<>();

    public List<CustomContactField> getCustomFields() {
        return mCustomFields;
    }
}
