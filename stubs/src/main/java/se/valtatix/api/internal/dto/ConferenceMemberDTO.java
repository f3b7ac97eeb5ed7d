/*
 * Stand-in for the maker's API library (not the maker's code): a participant of a conference.
 */
package se.valtatix.api.internal.dto;

import java.util.Date;

/**
 * Plain holder of a conference member's contact, number, join time and caller id.
 */
public class ConferenceMemberDTO {

    private ContactDTO mContact;
    private String mNumber;
    private Date mJoinTime;
    private CallerIdDTO mCallerId;

    public ContactDTO getContact() {
        return mContact;
    }

    public void setContact(ContactDTO contact) {
        mContact = contact;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public Date getJoinTime() {
        return mJoinTime;
    }

    public void setJoinTime(Date joinTime) {
        mJoinTime = joinTime;
    }

    public CallerIdDTO getCallerId() {
        return mCallerId;
    }

    public void setCallerId(CallerIdDTO callerId) {
        mCallerId = callerId;
    }
}
