/*
 * Stand-in for the maker's telephony client library (not the maker's code): a call group (several
 * phones reached by one number) as the telephony server reports it.
 */
package se.valtatix.topclient;

public class Callgroup {

    private final String mAnumber;
    private volatile String mDescription;

    Callgroup(String anumber, String description) {
        mAnumber = anumber;
        mDescription = description;
    }

    public String getAnumber() {
        return mAnumber;
    }

    public String getDescription() {
        return mDescription;
    }

    void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return "Callgroup[" + mAnumber + " " + mDescription + "]";
    }
}
