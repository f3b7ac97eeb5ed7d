/*
 * Stand-in for the maker's API library (not the maker's code): one voice message in a mailbox.
 */
package se.valtatix.api.internal.dto;

import java.util.Date;

public class VoiceMessageDTO {

    public enum VoiceMessageState {
        read, unread
    }

    private String mUniqueId;
    private Date mReceivedDate;
    private int mDurationInSeconds;
    private String mNumber;
    private VoiceMessageState mVoiceMessageState;

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public Date getReceivedDate() {
        return mReceivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        mReceivedDate = receivedDate;
    }

    public int getDurationInSeconds() {
        return mDurationInSeconds;
    }

    public void setDurationInSeconds(int durationInSeconds) {
        mDurationInSeconds = durationInSeconds;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public VoiceMessageState getVoiceMessageState() {
        return mVoiceMessageState;
    }

    public void setVoiceMessageState(VoiceMessageState voiceMessageState) {
        mVoiceMessageState = voiceMessageState;
    }
}
