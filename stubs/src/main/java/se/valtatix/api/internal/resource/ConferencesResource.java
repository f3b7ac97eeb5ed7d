/*
 * Stand-in for the maker's API library (not the maker's code): the conference rooms resource.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public interface ConferencesResource {

    List<ConferenceDTO> getConferences(RequestConfig config);

    /** Stores the conference's state (open/closed); returns the stored copy. */
    ConferenceDTO updateConference(ConferenceEntityKey key, ConferenceDTO conference);
}
