/*
 * Stand-in for the maker's home API library (not the maker's code): an outgoing text message.
 */
package se.valtatix.homeapiclient.dao;

public class SMS {

    private final String mNumber;
    private final String mMessage;

    public SMS(String number, String message) {
        mNumber = number;
        mMessage = message;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getMessage() {
        return mMessage;
    }
}
