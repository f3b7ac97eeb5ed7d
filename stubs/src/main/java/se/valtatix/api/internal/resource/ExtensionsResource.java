/*
 * Stand-in for the maker's API library (not the maker's code): the extensions resource: colleagues,
 * one extension's call log and voice messages, and presence notifications.
 */
package se.valtatix.api.internal.resource;

import java.util.Date;
import java.util.List;

import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;

public interface ExtensionsResource {

    /** Every extension the user can see, each with its contact card. */
    List<ExtensionDTO> getExtensions(RequestConfig config, EntityFilter filter);

    /** One extension with its call log. */
    ExtensionDTO getExtension(ExtensionEntityKey key, RequestConfig config);

    /** The extension's call log between from and to (null: no bound), newest first, at most limit entries. */
    List<LoggedCallDTO> getLoggedCalls(ExtensionEntityKey key, Date from, Date to, Integer limit);

    /** The extension's personal voice messages. */
    List<VoiceMessageDTO> getVoiceMessages(ExtensionEntityKey key, RequestConfig config);

    /** The audio (WAV) of a personal voice message; fetching it marks the message read. */
    byte[] getVoiceMessageAudio(ExtensionEntityKey key, String uniqueId);

    void removeVoiceMessage(ExtensionEntityKey key, String uniqueId);

    /** Asks to be told (a ReachableNotice) when target becomes reachable. */
    void createPresenceNotification(ExtensionEntityKey own, ExtensionEntityKey target);

    void deletePresenceNotification(ExtensionEntityKey own, ExtensionEntityKey target);
}
