/*
 * Stand-in for the maker's telephony client library (not the maker's code): QueueListener with
 * empty bodies.
 */
package se.valtatix.topclient;

public class QueueListenerAdapter implements QueueListener {

    @Override
    public void onQueueJoin(QueueEntry entry) {
    }

    @Override
    public void onQueueLeave(QueueEntry entry) {
    }

    @Override
    public void onNewQueueMember(QueueMember member) {
    }

    @Override
    public void onQueueMemberUpdate(QueueMember member) {
    }

    @Override
    public void onRemovedQueueMember(QueueMember member) {
    }

    @Override
    public void onNewRedirects(Queue queue) {
    }

    @Override
    public void onNewProfile(Queue queue, Profile profile) {
    }
}
