/*
 * Stand-in for the maker's home API library (not the maker's code): the home account of the logged-in
 * user: its a-number and its mobile extension.
 */
package se.valtatix.homeapiclient.dao;

public class Account {

    /** The short number the user's mobile phone has as an extension. */
    public static class MobileExtension {

        private final String mExtension;

        public MobileExtension(String extension) {
            mExtension = extension;
        }

        public String getExtension() {
            return mExtension;
        }
    }

    private final String mAnumber;
    private final MobileExtension mMobileExtension;

    public Account(String anumber, MobileExtension mobileExtension) {
        mAnumber = anumber;
        mMobileExtension = mobileExtension;
    }

    public String getAnumber() {
        return mAnumber;
    }

    /** The mobile extension, or null. */
    public MobileExtension getMobileExtension() {
        return mMobileExtension;
    }
}
