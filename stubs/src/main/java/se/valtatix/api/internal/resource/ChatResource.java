/*
 * Stand-in for the maker's API library (not the maker's code): the chat resource of the logged-in
 * user: the chat sessions the user is a member of, their messages, members, group names and read
 * marks. Keys are those of the session, message and chat user entities; a member of a session is a
 * colleague's chat user or, for SMS conversations, a phone number.
 */
package se.valtatix.api.internal.resource;

import java.util.List;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;

public interface ChatResource {

    /** The sessions the user is a member of, the one with the latest message first. */
    List<ChatSessionDTO> getChatSessions();

    /** One session of the user (NotFoundException when the user is not a member). */
    ChatSessionDTO getChatSession(ChatSessionEntityKey sessionKey);

    /**
     * Creates a session of the user and the given members (keys and numbers). A chat room needs a
     * description (its name); a conversation that is no room is returned as it already exists when
     * the user has one with exactly these members.
     */
    ChatSessionDTO createChatSession(ChatSessionDTO session);

    /** Renames a chat room; the other fields of the argument are ignored. */
    ChatSessionDTO updateChatSession(ChatSessionEntityKey sessionKey, ChatSessionDTO session);

    /** Adds a colleague to a chat room. */
    ChatSessionDTO addChatSessionMember(ChatSessionEntityKey sessionKey, ChatUserEntityKey chatUserKey);

    /** Removes a member (also the user, who then leaves the room). */
    void removeChatSessionMember(ChatSessionEntityKey sessionKey, ChatUserEntityKey chatUserKey);

    /**
     * Messages of the session in the order they were sent: those before and/or after the given
     * messages (null for no bound), at most limit of them (null for all), the latest ones when only
     * before or no bound is given and the earliest ones after the after-bound otherwise.
     */
    List<ChatMessageDTO> getChatMessages(ChatSessionEntityKey sessionKey, ChatMessageEntityKey before,
            ChatMessageEntityKey after, Integer limit);

    /** Sends a message (text and/or an uploaded attachment) to the session; returns it as stored. */
    ChatMessageDTO sendChatMessage(ChatSessionEntityKey sessionKey, ChatMessageDTO message);

    /** Marks the session's messages up to and including the given one as read by the user. */
    void markChatMessagesRead(ChatSessionEntityKey sessionKey, ChatMessageEntityKey messageKey);
}
