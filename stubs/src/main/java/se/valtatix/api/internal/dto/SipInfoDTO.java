/*
 * Stand-in for the maker's API library (not the maker's code): SIP registration state of an
 * extension; an expiry above 0 means a terminal is registered.
 */
package se.valtatix.api.internal.dto;

public class SipInfoDTO {

    private Integer mRegistrationExpiry;

    public Integer getRegistrationExpiry() {
        return mRegistrationExpiry;
    }

    public void setRegistrationExpiry(Integer registrationExpiry) {
        mRegistrationExpiry = registrationExpiry;
    }
}
