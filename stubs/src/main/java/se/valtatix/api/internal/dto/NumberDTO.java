/*
 * Stand-in for the maker's API library (not the maker's code): a telephone number in its
 * international ("+46..."), E.164 and national forms with its ISO region.
 */
package se.valtatix.api.internal.dto;

public class NumberDTO {

    private String mNumber;
    private String mE164;
    private String mNationalFormat;
    private String mCountryCode;

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getE164() {
        return mE164;
    }

    public void setE164(String e164) {
        mE164 = e164;
    }

    public String getNationalFormat() {
        return mNationalFormat;
    }

    public void setNationalFormat(String nationalFormat) {
        mNationalFormat = nationalFormat;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
