/*
 * Queue listener type for lisa, with AbstractImpl giving empty bodies for every callback so that
 * implementers override only the events they need.
 */
package se.valtatix.lisa;

import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListener;
import se.valtatix.topclient.QueueMember;

public interface LisaQueueListener extends QueueListener {

    /**
     * Abstract only so that it cannot be created directly; every method is empty, so a subclass
     * that overrides nothing ignores all queue events.
     */
    abstract class AbstractImpl implements LisaQueueListener {

        @Override
        public void onQueueAdded(Queue queue){

        }

        @Override
        public void onQueueRemoved(Queue queue){

        }

        @Override
        public void onQueueJoin(QueueEntry entry){

        }

        public void onQueueLeave(QueueEntry entry){

        }

        public void onNewQueueMember(QueueMember queueMember){

        }

        public void onRemovedQueueMember(QueueMember queueMember){

        }

        public void onQueueMemberUpdate(QueueMember queueMember){

        }

        @Override
        public void onNewRedirects(Queue queue){

        }

        @Override
        public void onNewProfile(Queue profile, Profile memberprofile){

        }
    }

    public void onQueueAdded(Queue queue);
    public void onQueueRemoved(Queue queue);
}
