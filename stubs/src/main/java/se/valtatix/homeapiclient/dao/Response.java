/*
 * Stand-in for the maker's home API library (not the maker's code): the server's answer to an upload,
 * with an HTTP-like code and a text.
 */
package se.valtatix.homeapiclient.dao;

public class Response {

    private final Integer mResponseCode;
    private final String mResponseText;

    public Response(Integer responseCode, String responseText) {
        mResponseCode = responseCode;
        mResponseText = responseText;
    }

    public Integer getResponseCode() {
        return mResponseCode;
    }

    public String getResponseText() {
        return mResponseText;
    }
}
