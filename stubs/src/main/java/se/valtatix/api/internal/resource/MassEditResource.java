/*
 * Stand-in for the maker's API library (not the maker's code): the customer administration resource.
 */
package se.valtatix.api.internal.resource;

import se.valtatix.api.internal.dto.CustomContactFieldsDTO;
import se.valtatix.api.internal.entity.CustomerEntityKey;

public interface MassEditResource {

    /** The customer's own contact field names. */
    CustomContactFieldsDTO getCustomContactFields(CustomerEntityKey key);
}
