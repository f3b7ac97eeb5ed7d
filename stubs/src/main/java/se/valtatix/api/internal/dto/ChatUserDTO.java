/*
 * Stand-in for the maker's API library (not the maker's code): a participant of chat sessions.
 */
package se.valtatix.api.internal.dto;

import se.valtatix.api.internal.entity.ChatUserEntityKey;

public class ChatUserDTO {

    private ChatUserEntityKey mKey;

    public ChatUserEntityKey getKey() {
        return mKey;
    }

    public void setKey(ChatUserEntityKey key) {
        mKey = key;
    }
}
