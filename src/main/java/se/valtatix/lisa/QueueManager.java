/*
 * Tracks whether each queue is inactive or manual, attaches the registered call-count listeners to
 * manual queues, and saves inactive queue names as a comma-separated option. Queues arrive through
 * an event-bus subscription, and their first state comes from that saved option. Listeners are
 * attached only to queues that arrive after addListener, so they must be registered first. States
 * are saved when application resources are released.
 */
package se.valtatix.lisa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.Options;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListener;

public class QueueManager implements Application.ApplicationComponent {

    /**
     * The field initializers below run before this body, so mNewQueueListener and the maps already
     * exist when the subscription is made.
     */
    public QueueManager(Lisa application) {
        mHomeTopClient = application.getComponent(OperatorHomeTopClient.class);

        application.getEventBus().subscribe(ApplicationListener.NewQueueListener.class, mNewQueueListener);
    }

    public final static int QUEUE_MODE_INACTIVE = 5;
    public final static int QUEUE_MODE_MANUAL = 10;
    public static final String OPTION_INACTIVE_QUEUES = "lisa.inactive_queues";

    /**
     * A queue with no recorded state counts as inactive.
     */
    public final int getQueueState(Queue queue) {
        Integer i = queueStates.get(queue);
        if(i != null) {
            return i;
        }
        return QUEUE_MODE_INACTIVE;
    }

    public void setQueueState(Queue queue, int state) {
        // Detaching listeners and calling onQueueRemoved lowers each counter by the queue's
        // current entries. Manual mode does the reverse.
        if(state == QUEUE_MODE_INACTIVE) {
            Integer previous = queueStates.put(queue, QUEUE_MODE_INACTIVE);
            if (previous == null || previous == QUEUE_MODE_INACTIVE) {
                return;
            }

            for (LisaQueueListener listener : mQueueCallCountListeners) {
                queue.removeQueueListener(listener);
                listener.onQueueRemoved(queue);
            }
        } else if(state == QUEUE_MODE_MANUAL) {
            Integer previous = queueStates.put(queue, QUEUE_MODE_MANUAL);
            if (previous != null && previous == QUEUE_MODE_MANUAL) {
                return;
            }

            for (LisaQueueListener listener : mQueueCallCountListeners) {
                queue.addQueueListener(listener);
                listener.onQueueAdded(queue);
            }
        } else {
            // Any other value is only logged, and the stored state stays unchanged.
            mLogger.error("Tried to save unknown queue state: "+state);
        }
    }

    public void saveQueueStates() {
        // Stays null when no queue is inactive, so the option is then saved as null. For example,
        // inactive a and c with manual b give "a,c", in HashMap iteration order.
        String saveString = null;
        for (Queue queue : queueStates.keySet()) {
            if (queueStates.get(queue) == QUEUE_MODE_INACTIVE) {
                saveString = (saveString == null ? "" : saveString + ",") + queue.getName();
            }
        }
        try {
            Options.getInstance().setOption(mHomeTopClient.getHomeUser(), OPTION_INACTIVE_QUEUES, saveString);
        } catch (HomeClient.HomeClientAuthenticationException ex) {
            mLogger.warn("Failed to save queuestates");
            mHomeTopClient.handleError(ex);
        } catch (HomeClient.HomeClientException ex) {
            mLogger.info("Failed to save queuestates");
        }
    }

    private final ApplicationListener.NewQueueListener mNewQueueListener = new ApplicationListener.NewQueueListener() {
        @Override
        public void onNewQueue(Queue queue) {
            // The saved list is reread for every new queue, and names must match exactly.
            String inactiveQueues = Options.getInstance().getOption(OPTION_INACTIVE_QUEUES);
            ArrayList<String> inactiveQueueNames = new ArrayList<String>();
            if (inactiveQueues != null) {
                for(String inactiveQueue : inactiveQueues.split(",")) {
                    inactiveQueueNames.add(inactiveQueue);
                }
            }
            if(inactiveQueueNames.contains(queue.getName())) {
                queueStates.put(queue, QUEUE_MODE_INACTIVE);
            } else {
                queueStates.put(queue, QUEUE_MODE_MANUAL);
                for(QueueListener listener : mQueueCallCountListeners) {
                    queue.addQueueListener(listener);
                }
                // Calls already waiting are replayed as joins so counters include them. Inactive
                // queues get neither listeners nor replay.
                for(QueueEntry entry : queue.getQueueEntries().values()) {
                    for(QueueListener listener : mQueueCallCountListeners) {
                        listener.onQueueJoin(entry);
                    }
                }
            }
        }
    };

    public void addListener(LisaQueueListener listener) {
        mQueueCallCountListeners.add(listener);
    }

    @Override
    public void releaseApplicationResources() {
        saveQueueStates();
    }

    @Override
    public boolean hasApplicationResources() {
        // Always false, although releaseApplicationResources still saves states.
        return false;
    }

    private ArrayList<LisaQueueListener> mQueueCallCountListeners = new ArrayList<LisaQueueListener>();

    /**
     * Only queues seen by onNewQueue or setQueueState have an entry.
     */
    private Map<Queue,Integer> queueStates = new HashMap<Queue, Integer>();

    private final OperatorHomeTopClient mHomeTopClient;
    private final Logger mLogger = Logger.getLogger(getClass());
}
