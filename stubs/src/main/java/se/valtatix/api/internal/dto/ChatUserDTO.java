/*
 * Stand-in for the maker's API library (not the maker's code): a participant of chat sessions: a
 * colleague's chat user (key) or an SMS recipient (number, key null).
 */
package se.valtatix.api.internal.dto;

import se.valtatix.api.internal.entity.ChatUserEntityKey;

public class ChatUserDTO {

    private ChatUserEntityKey mKey;
    private String mNumber;

    public ChatUserEntityKey getKey() {
        return mKey;
    }

    public void setKey(ChatUserEntityKey key) {
        mKey = key;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }
}
