/*
 * Stand-in for the maker's API library (not the maker's code): the caller id a conference member
 * dialled in with; unknown when the number was withheld.
 */
package se.valtatix.api.internal.dto;

public class CallerIdDTO {

    private final boolean mUnknown;
    private final String mE164;

    public CallerIdDTO(String e164) {
        mE164 = e164;
        mUnknown = e164 == null || e164.isEmpty();
    }

    public boolean getUnknown() {
        return mUnknown;
    }

    public String getE164() {
        return mE164;
    }
}
