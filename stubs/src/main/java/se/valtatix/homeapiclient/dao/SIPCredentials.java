/*
 * Stand-in for the maker's home API library (not the maker's code): the softphone's SIP account.
 */
package se.valtatix.homeapiclient.dao;

public class SIPCredentials {

    private final String mServerFQDN;
    private final String mUsername;
    private final String mPassword;
    private final String mUseragent;

    public SIPCredentials(String serverFQDN, String username, String password, String useragent) {
        mServerFQDN = serverFQDN;
        mUsername = username;
        mPassword = password;
        mUseragent = useragent;
    }

    public String getServerFQDN() {
        return mServerFQDN;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /** The user agent that last registered on the account. */
    public String getUseragent() {
        return mUseragent;
    }
}
