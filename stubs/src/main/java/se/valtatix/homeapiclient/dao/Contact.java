/*
 * Stand-in for the maker's home API library (not the maker's code): an entry of the home contact book:
 * an id ("0" for a new, unsaved contact), a type and string fields keyed by CommonFields names or
 * custom labels.
 */
package se.valtatix.homeapiclient.dao;

import java.util.Set;

public interface Contact {

    enum CommonFields {
        ADRESS, ALTTELEPHONE1, ALTTELEPHONE2, ANSWERMESSAGE, ANUMBER, CITY, COMPANYNAME, COUNTRY, CUSTOMERID,
        CUSTOMER_DESCRIPTION, DEPARTMENT, DESCRIPTION, DISPLAYNAME, EMAIL, FIRSTNAME, ID, KEYWORDS, LASTNAME,
        MOBILE, OCCUPATION, POSTALCODE, READ_ONLY, REGNR
    }

    enum ContactType {
        BOUND, EXTRA, GLOBAL, HIDDEN, PERSONAL, SHARED, UNKNOWN
    }

    String getId();

    Set<String> getFieldKeys();

    ContactField getField(CommonFields field);

    /** The field with this key; never null (an unknown key gives a field without value). */
    ContactField getField(String key);

    boolean hasField(CommonFields field);

    ContactType getType();

    boolean hasAvatar();

    /** The last known position, or null. */
    GeoPosition getGeoPosition();
}
