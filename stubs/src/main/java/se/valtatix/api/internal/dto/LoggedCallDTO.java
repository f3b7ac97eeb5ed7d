/*
 * Stand-in for the maker's API library (not the maker's code): one entry of an extension's call log.
 */
package se.valtatix.api.internal.dto;

import java.util.Date;

/**
 * Plain call-log holder; the duration is a primitive int, so an entry never given one reads as
 * zero seconds, not null.
 */
public class LoggedCallDTO {

    public enum LoggedCallType {
        missed, outgoing, incoming
    }

    private String mNumber;
    private Date mStartTime;
    private int mDurationInSeconds;
    private LoggedCallType mLoggedCallType;
    private ContactDTO mContact;
    private NumberDTO mTelephoneNumber;

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    public int getDurationInSeconds() {
        return mDurationInSeconds;
    }

    public void setDurationInSeconds(int durationInSeconds) {
        mDurationInSeconds = durationInSeconds;
    }

    public LoggedCallType getLoggedCallType() {
        return mLoggedCallType;
    }

    public void setLoggedCallType(LoggedCallType loggedCallType) {
        mLoggedCallType = loggedCallType;
    }

    public ContactDTO getContact() {
        return mContact;
    }

    public void setContact(ContactDTO contact) {
        mContact = contact;
    }

    public NumberDTO getTelephoneNumber() {
        return mTelephoneNumber;
    }

    public void setTelephoneNumber(NumberDTO telephoneNumber) {
        mTelephoneNumber = telephoneNumber;
    }
}
