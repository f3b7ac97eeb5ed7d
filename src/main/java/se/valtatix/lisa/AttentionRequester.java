/*
 * Draws the operator's attention to the main window (on Windows its taskbar button flashes until
 * the window comes to the front) when a call joins a watched queue and, once addChatSubscription
 * has run, when a chat message from someone else arrives. Nothing happens while the main window is
 * the active window. Queue events come from the QueueManager this listener is added to, chat
 * events from the application's event bus; both may arrive off the UI thread.
 */
package se.valtatix.lisa;

import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.topclient.QueueEntry;

public class AttentionRequester extends LisaQueueListener.AbstractImpl implements Application.ApplicationComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttentionRequester.class);

    public AttentionRequester(Shell mainShell) {
        mShell = mainShell;
    }

    @Override
    public void onQueueJoin(QueueEntry entry) {
        requestAttention();
    }

    /**
     * Starts drawing attention on chat messages from others. A second call replaces the earlier
     * subscription, so a new chat session does not double the requests.
     */
    public synchronized void addChatSubscription(final Lisa lisa) {
        removeChatSubscription();

        mEventBus = lisa.getEventBus();
        mChatCallback = new ChatResources.ChatResourcesCallback.AbstractImpl() {
            @Override
            public void onNewMessageNotification(ChatSessionDTO chatSession, ChatMessageDTO message) {
                if (!isOwnMessage(lisa, message)) {
                    requestAttention();
                }
            }
        };
        mEventBus.subscribe(ChatResources.ChatResourcesCallback.class, mChatCallback);
    }

    /**
     * A message the operator wrote (e.g. from another device) needs no attention. Without a
     * directory or a sender the message counts as someone else's.
     */
    private static boolean isOwnMessage(Lisa lisa, ChatMessageDTO message) {
        ContactDirectory2 directory = lisa.findComponent(ContactDirectory2.class);
        if (directory == null || message == null || message.getFrom() == null) {
            return false;
        }
        try {
            return directory.isSelf((ChatUserEntityKey) message.getFrom().getKey());
        } catch (RuntimeException e) {
            LOGGER.warn("Could not tell who sent a chat message", e);
            return false;
        }
    }

    private void requestAttention() {
        UI.asyncExec(new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                if (mShell.getDisplay().getActiveShell() != mShell) {
                    Toolkit.getPlatformToolkit().requestAttention(mShell, true);
                }
            }
        });
    }

    private void removeChatSubscription() {
        if (mChatCallback != null) {
            mEventBus.unsubscribe(ChatResources.ChatResourcesCallback.class, mChatCallback);
            mChatCallback = null;
        }
    }

    @Override
    public synchronized void releaseApplicationResources() {
        removeChatSubscription();
    }

    @Override
    public synchronized boolean hasApplicationResources() {
        return mChatCallback != null;
    }

    private final Shell mShell;
    private EventBus mEventBus;
    private ChatResources.ChatResourcesCallback mChatCallback;
}
