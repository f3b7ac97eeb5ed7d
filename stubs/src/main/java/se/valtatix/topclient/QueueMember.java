/*
 * Stand-in for the maker's telephony client library (not the maker's code): an agent (extension)
 * of a call queue with its log-in state. One object per queue and extension.
 */
package se.valtatix.topclient;

public class QueueMember {

    private final Queue mQueue;
    private final String mAnumber;
    private final Extension mExtension;
    private volatile boolean mLoggedin;

    QueueMember(Queue queue, String anumber, Extension extension, boolean loggedin) {
        mQueue = queue;
        mAnumber = anumber;
        mExtension = extension;
        mLoggedin = loggedin;
    }

    void setLoggedin(boolean loggedin) {
        mLoggedin = loggedin;
    }

    public String getAnumber() {
        return mAnumber;
    }

    /** The member's extension, null if it is not monitored. */
    public Extension getExtension() {
        return mExtension;
    }

    public Queue getQueue() {
        return mQueue;
    }

    public boolean isLoggedin() {
        return mLoggedin;
    }

    @Override
    public String toString() {
        return "QueueMember[" + mAnumber + "@" + mQueue.getName() + (mLoggedin ? " in" : " out") + "]";
    }
}
