/*
 * Live contact for a queue, whose tiny icon shows whether its active profile is available. A queue
 * listener calls updateProfile when redirects change. updateProfile stores the queue it is given,
 * picks the gray or normal icon, and notifies subscribers through an event-bus proxy of
 * QueueProfileUpdatedCallBack.
 */
package se.valtatix.lisa.viewablecontact;

import org.eclipse.swt.graphics.Image;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18n;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.Utils;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueListenerAdapter;

public class ViewableContactQueue extends ViewableContactLive {

    public ViewableContactQueue(Queue queue, Application application) {
        super(ResourceHolder.SizedImages.QUEUE);
        mQueue = queue;
        setWrapper(new QueueWrapper(queue));
        mImage = ResourceHolder.Images.QUEUE_GRAY_TINY.getImage();
        mQueue.addQueueListener(new QueueListenerAdapter() {
            @Override
            public void onNewRedirects(Queue queue) {
                ViewableContactQueue.this.updateProfile(queue);
            }
        });
        // The proxy has to be in place before the updateProfile call below, because that call
        // notifies through it.
        mQueueProfileUpdatedCallbackProxy = (QueueProfileUpdatedCallBack) application.getEventBus()
                .getProxy(QueueProfileUpdatedCallBack.class);
        updateProfile(queue);

    }

    @Override
    public Image getImage(ResourceHolder.ImageSizes iconSize) {
        // The same tiny icon is returned for every requested size.
        return mImage;
    }

    @Override
    public final Queue getQueue() {
        return mQueue;
    }

    @Override
    public String getFormattedName() {
        String desc = mQueue.getDescription();
        // When the description trims to nothing, the queue's number is used instead.
        if (Utils.trimToNull(desc) == null) {
            desc = mQueue.getAnumber();
        }
        return desc;
    }

    @Override
    public String getCurrentProfileStatus() {
        Profile profile = mQueue.getActiveProfile();
        if (profile != null) {
            return I18n.trQueueDescription(profile.getDescription());
        } else {
            return "";
        }
    }


    private void updateProfile(Queue queue) {
        Profile activeProfile = queue.getActiveProfile();
        // The queue passed with the event replaces the stored one, so later reads use the latest
        // object.
        mQueue = queue;
        // The icon is gray only when an active profile exists and is unavailable. With no active
        // profile the normal icon is shown.
        if (activeProfile != null && !activeProfile.getAvailable()) {
            mImage = ResourceHolder.Images.QUEUE_GRAY_TINY.getImage();
        } else {
            mImage = ResourceHolder.Images.QUEUE_TINY.getImage();
        }
        mQueueProfileUpdatedCallbackProxy.onQueueProfileUpdated();
    }

    private Image mImage;
    private Queue mQueue;

    private QueueProfileUpdatedCallBack mQueueProfileUpdatedCallbackProxy;

    public interface QueueProfileUpdatedCallBack {
        @EventBus.Callback
        public void onQueueProfileUpdated();
    }
}
