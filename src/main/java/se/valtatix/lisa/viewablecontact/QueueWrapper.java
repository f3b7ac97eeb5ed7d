/*
 * Adapts a Queue to the Wrapper interface, giving its number and using its description as both
 * first name and display name.
 */
package se.valtatix.lisa.viewablecontact;

import se.valtatix.topclient.Queue;

public class QueueWrapper extends Wrapper {

    private final Queue mQueue;

    public QueueWrapper(Queue queue) {
        mQueue = queue;
    }

    @Override
    public String getAnumber() {
        return mQueue.getAnumber();
    }

    @Override
    public String getFirstName() {
        return mQueue.getDescription();
    }

    @Override
    public String getDisplayName() {
        return mQueue.getDescription();
    }
}
