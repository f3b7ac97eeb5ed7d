/*
 * Stand-in for the maker's API library (not the maker's code): a shared voicemail box with its
 * messages; the box's name is its contact's first name.
 */
package se.valtatix.api.internal.dto;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.entity.VoicemailEntityKey;

public class VoicemailDTO {

    private VoicemailEntityKey mKey;
    private ContactDTO mContact;
    private List<VoiceMessageDTO> mVoiceMessages = new ArrayList<>();

    public VoicemailEntityKey getKey() {
        return mKey;
    }

    public void setKey(VoicemailEntityKey key) {
        mKey = key;
    }

    public ContactDTO getContact() {
        return mContact;
    }

    public void setContact(ContactDTO contact) {
        mContact = contact;
    }

    public List<VoiceMessageDTO> getVoiceMessages() {
        return mVoiceMessages;
    }
}
