/*
 * Stand-in for the maker's API library (not the maker's code): the shared voicemail boxes resource.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

public interface VoicemailsResource {

    /** The shared boxes the user's extension belongs to, with their messages. */
    List<VoicemailDTO> getVoicemails(RequestConfig config, EntityFilter filter);

    /** The audio (WAV) of a message in a shared box; fetching it marks the message read. */
    byte[] getVoiceMessageAudio(VoicemailEntityKey key, String uniqueId);

    void removeVoiceMessage(VoicemailEntityKey key, String uniqueId);
}
