/*
 * Stand-in for the maker's API library (not the maker's code): a chat session (a conversation
 * between users, or a named chat room) with its members, and, as the requesting user sees it, the
 * number of unread messages and the last message.
 */
package se.valtatix.api.internal.dto;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.entity.ChatSessionEntityKey;

public class ChatSessionDTO {

    private ChatSessionEntityKey mKey;
    private String mDescription;
    private Boolean mIsChatRoom;
    private List<ChatUserDTO> mMembers = new ArrayList<>();
    private Integer mUnreadMessages;
    private ChatMessageDTO mLastMessage;

    public ChatSessionEntityKey getKey() {
        return mKey;
    }

    public void setKey(ChatSessionEntityKey key) {
        mKey = key;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Boolean getIsChatRoom() {
        return mIsChatRoom;
    }

    public void setIsChatRoom(Boolean isChatRoom) {
        mIsChatRoom = isChatRoom;
    }

    public List<ChatUserDTO> getMembers() {
        return mMembers;
    }

    public Integer getUnreadMessages() {
        return mUnreadMessages;
    }

    public void setUnreadMessages(Integer unreadMessages) {
        mUnreadMessages = unreadMessages;
    }

    public ChatMessageDTO getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(ChatMessageDTO lastMessage) {
        mLastMessage = lastMessage;
    }
}
