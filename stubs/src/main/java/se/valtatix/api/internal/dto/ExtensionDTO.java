/*
 * Stand-in for the maker's API library (not the maker's code): an extension (a user's line) with its
 * keys, its own number (top route key), its contact card, SIP state and call log.
 */
package se.valtatix.api.internal.dto;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

public class ExtensionDTO {

    private ExtensionEntityKey mKey;
    private ChatUserEntityKey mChatUserKey;
    private ContactDTO mContact;
    private String mTopRouteKey;
    private SipInfoDTO mSipInfo;
    private List<LoggedCallDTO> mLoggedCalls = new ArrayList<>();

    public ExtensionEntityKey getKey() {
        return mKey;
    }

    public void setKey(ExtensionEntityKey key) {
        mKey = key;
    }

    public ChatUserEntityKey getChatUserKey() {
        return mChatUserKey;
    }

    public void setChatUserKey(ChatUserEntityKey chatUserKey) {
        mChatUserKey = chatUserKey;
    }

    public ContactDTO getContact() {
        return mContact;
    }

    public void setContact(ContactDTO contact) {
        mContact = contact;
    }

    public String getTopRouteKey() {
        return mTopRouteKey;
    }

    public void setTopRouteKey(String topRouteKey) {
        mTopRouteKey = topRouteKey;
    }

    public SipInfoDTO getSipInfo() {
        return mSipInfo;
    }

    public void setSipInfo(SipInfoDTO sipInfo) {
        mSipInfo = sipInfo;
    }

    public List<LoggedCallDTO> getLoggedCalls() {
        return mLoggedCalls;
    }

    public void setLoggedCalls(List<LoggedCallDTO> loggedCalls) {
        mLoggedCalls = loggedCalls;
    }
}
