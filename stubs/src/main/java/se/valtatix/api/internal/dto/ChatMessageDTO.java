/*
 * Stand-in for the maker's API library (not the maker's code): one message of a chat session, with
 * its key (null until the server has stored it), sender, text, time and an optional attachment.
 */
package se.valtatix.api.internal.dto;

import java.util.Date;

import se.valtatix.api.internal.entity.ChatMessageEntityKey;

public class ChatMessageDTO {

    private ChatMessageEntityKey mKey;
    private ChatUserDTO mFrom;
    private String mMessage;
    private Date mSent;
    private AttachmentDTO mAttachment;

    public ChatMessageEntityKey getKey() {
        return mKey;
    }

    public void setKey(ChatMessageEntityKey key) {
        mKey = key;
    }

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

    public AttachmentDTO getAttachment() {
        return mAttachment;
    }

    public void setAttachment(AttachmentDTO attachment) {
        mAttachment = attachment;
    }
}
