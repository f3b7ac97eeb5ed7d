/*
 * Stand-in for the maker's API library (not the maker's code): the client registration resource.
 */
package se.valtatix.api.internal.resource;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public interface ClientsResource {

    /** Registers (or re-registers, by token) a client program for the extension; returns the stored copy. */
    ClientDTO register(ExtensionEntityKey key, ClientDTO client);
}
