/*
 * Stand-in for the maker's telephony client library (not the maker's code): events of one call
 * queue, on the connection's event thread.
 */
package se.valtatix.topclient;

public interface QueueListener {

    void onQueueJoin(QueueEntry entry);

    /** The entry left the queue; its leave reason is set ("Answer" = answered). */
    void onQueueLeave(QueueEntry entry);

    void onNewQueueMember(QueueMember member);

    /** Log-in state of a member changed. */
    void onQueueMemberUpdate(QueueMember member);

    void onRemovedQueueMember(QueueMember member);

    /** The queue's active profile changed. */
    void onNewRedirects(Queue queue);

    void onNewProfile(Queue queue, Profile profile);
}
