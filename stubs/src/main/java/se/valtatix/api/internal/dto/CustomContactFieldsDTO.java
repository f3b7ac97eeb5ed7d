/*
 * Stand-in for the maker's API library (not the maker's code): the names of a customer's own
 * (custom) contact fields, mapped to their default values.
 */
package se.valtatix.api.internal.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomContactFieldsDTO {

    private final Map<String, String> mContactFields = new LinkedHashMap<>();

    public Map<String, String> getContactFields() {
        return mContactFields;
    }
}
