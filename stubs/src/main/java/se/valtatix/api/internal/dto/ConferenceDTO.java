/*
 * Stand-in for the maker's API library (not the maker's code): a conference room with its
 * dial-in number, PIN, open/closed state and current members.
 */
package se.valtatix.api.internal.dto;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.entity.ConferenceEntityKey;

/**
 * Mutable conference holder whose member list starts empty and has no setter, so callers add to
 * the list getConferenceMembers returns.
 */
public class ConferenceDTO {

    public enum ConferenceState {
        open, closed
    }

    private ConferenceEntityKey mKey;
    private String mName;
    private NumberDTO mNumber;
    private String mPin;
    private ConferenceState mState;
    private List<ConferenceMemberDTO> mConferenceMembers = new ArrayList<>();

    public ConferenceEntityKey getKey() {
        return mKey;
    }

    public void setKey(ConferenceEntityKey key) {
        mKey = key;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public NumberDTO getNumber() {
        return mNumber;
    }

    public void setNumber(NumberDTO number) {
        mNumber = number;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public ConferenceState getState() {
        return mState;
    }

    public void setState(ConferenceState state) {
        mState = state;
    }

    public List<ConferenceMemberDTO> getConferenceMembers() {
        return mConferenceMembers;
    }
}
