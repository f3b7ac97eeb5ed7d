/*
 * Declares one EventBus callback, pickFirstCall, which receives a Queue.
 */
package se.valtatix.tdp;

import se.valtatix.eventbus.EventBus;
import se.valtatix.topclient.Queue;

public interface QueueControlEvents {
    @EventBus.Callback
    void pickFirstCall(Queue queue);
}
