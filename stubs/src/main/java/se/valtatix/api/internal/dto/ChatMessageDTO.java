/*
 * Stand-in for the maker's API library (not the maker's code): one message of a chat session.
 */
package se.valtatix.api.internal.dto;

import java.util.Date;

public class ChatMessageDTO {

    private ChatUserDTO mFrom;
    private String mMessage;
    private Date mSent;

    public ChatUserDTO getFrom() {
        return mFrom;
    }

    public void setFrom(ChatUserDTO from) {
        mFrom = from;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Date getSent() {
        return mSent;
    }

    public void setSent(Date sent) {
        mSent = sent;
    }
}
