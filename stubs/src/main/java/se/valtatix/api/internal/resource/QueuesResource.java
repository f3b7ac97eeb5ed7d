/*
 * Stand-in for the maker's API library (not the maker's code): the queues resource.
 */
package se.valtatix.api.internal.resource;

import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;

public interface QueuesResource {

    /** Logs the member in to or out of the queue; returns the member with its key. */
    QueueMemberDTO updateQueueMember(QueueEntityKey queue, QueueMemberEntityKey member, QueueMemberDTO dto);
}
