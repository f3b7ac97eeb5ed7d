/*
 * Stand-in for the maker's home API library (not the maker's code): an outgoing message (an e-mail) with
 * its method, subject and text.
 */
package se.valtatix.homeapiclient.dao;

public class Message {

    public enum MessageMethod {
        EMAIL, SMS
    }

    public enum MessageDirection {
        INCOMING, OUTGOING
    }

    private final MessageMethod mMethod;
    private final String mSubject;
    private final String mText;
    private String mEmail;

    public Message(MessageMethod method, String subject, String text) {
        mMethod = method;
        mSubject = subject;
        mText = text;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public MessageMethod getMethod() {
        return mMethod;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getText() {
        return mText;
    }

    public String getEmail() {
        return mEmail;
    }
}
