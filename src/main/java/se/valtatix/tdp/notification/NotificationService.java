/*
 * Static entry point for desktop notifications. Each new* call fetches the service for
 * Display.getDefault(), creating it lazily, and that service holds one NotificationArea per
 * monitor. A notification is created once in every area, and the caller gets back a single wrapper
 * that forwards each setter and clear to all the per-monitor copies. The same text and avatar
 * therefore appear on every screen. Call and message wrappers remember that they were cleared and
 * ignore later updates, while subscriber and last-queue-member wrappers always forward. clearAll
 * empties every area and drops the cached services, so the next call builds fresh areas with the
 * current position.
 */
package se.valtatix.tdp.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NotificationService {
    
    /**
     * Specifies notification position on screen.
     */
    public enum NotificationPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }
    
    /**
     * Subscriber notification.
     */
    public interface SubscriberNotification extends Notification {
        /**
         * Runnables set here are forwarded to the copy on every monitor.
         */
        void setCallRunnable(Runnable runnable);
        void setUnsubscribeRunnable(Runnable runnable);
    }
    
    /**
     * Call notification.
     */
    public interface CallNotification extends Notification {

        void setAnswerRunnable(Runnable answerRunnable);
        void setHangupRunnable(Runnable hangupRunnable);
        void setContactRunnable(Runnable contactRunnable);
        void setMessageRunnable(Runnable messageRunnable);
    }
    
    /**
     * Last queue member notification.
     */
    
    public interface LastQueueMemberNotification extends Notification {
    	//No action to take currently
    }
    
    /**
     * Message notification.
     */
    public interface MessageNotification extends Notification {
    	//No action to take currently
    }
    
    /**
     * Basic interface implemented by each notification type.
     */
    private interface Notification {
        void setAvatar(final Image image);
        void setTexts(final String text1, final String text2);
        void clear();
    }

    /**
     * Slot size and avatar size.
     */
    static final Point DEFAULT_SLOT_SIZE = new Point(320, 65);
    /**
     * 65 - 6 = 59 pixels, a little less than the slot height, used by MessageNotificationControl
     * when it rounds the avatar image.
     */
    static final int DEFAULT_AVATAR_SIZE = DEFAULT_SLOT_SIZE.y - 6; 
    
    /**
     * Logger instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationService.class);
    /**
     * One service per Display. It is filled in getInstance and emptied in clearAll, both while
     * holding NOTIFICATION_INSTANCE_MUTEX.
     */
    private static final Map<Display, NotificationService> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Notification position.
     */
    private static NotificationPosition NOTIFICATION_POSITION = NotificationPosition.TOP_RIGHT;
    
    /**
     * Notification instance mutex.
     */
    private static final Object NOTIFICATION_INSTANCE_MUTEX = new Object();
    
    /**
     * One notification area per monitor.
     */
    private NotificationArea[] mNotificationArea;

    /**
     * @param position a notification position
     */
    public static synchronized void init(NotificationPosition position) {
        // Areas that already exist keep their old position. The new value is used once clearAll
        // has dropped the existing services.
        NOTIFICATION_POSITION = position;
    }

    public static void clearAll() {
        // Each cached service clears its areas before the map is emptied. The removed services are
        // never returned again.
        synchronized(NOTIFICATION_INSTANCE_MUTEX) {
            for (NotificationService ns : INSTANCES.values()) {
                ns.clearInstance();
            }
            INSTANCES.clear();
        }
    }
    
    /**
     * Disposes the notification service.
     */
    public static void shutdown() {
        clearAll();
    }

    private static NotificationService getInstance() {
        // Services are keyed by the default display, so all callers share the same service and the
        // same areas.
        final Display defaultDisplay = Display.getDefault();
        final NotificationService existing = INSTANCES.get(defaultDisplay);
        if (existing != null) {
            return existing;
        }
        final NotificationService[] instance = new NotificationService[1];
        // NotificationArea creates SWT shells and composites, which must be built on the
        // display's thread. Display.syncExec runs the constructor there and waits. The lock is
        // taken on the display's thread, so the caller holds no lock while it waits.
        defaultDisplay.syncExec(new Runnable() {
            @Override
            public void run() {
                synchronized (NOTIFICATION_INSTANCE_MUTEX) {
                    if (!INSTANCES.containsKey(defaultDisplay)) {
                        INSTANCES.put(defaultDisplay, new NotificationService(defaultDisplay, NOTIFICATION_POSITION));
                    }
                    // The check, the creation and this read all happen under one lock, so a
                    // concurrent clearAll cannot remove the entry in between.
                    instance[0] = INSTANCES.get(defaultDisplay);
                }
            }
        });
        return instance[0];
    }
    
    public static MessageNotification newMessageNotification(String text1, String text2,
    		Runnable clickRunnable) {
    	// Each call creates a separate notification on every monitor. A null clickRunnable means
    	// the slots react to no clicks.
    	return getInstance().newMessageInstance(text1, text2, clickRunnable);
    }
    
    /**
     * @return a new call notification instance
     */
    public static CallNotification newCallNotification() {
        // Creating each per-monitor copy also brings that area's shell to the front.
        return getInstance().newCallNotificationInstance();
    }
    
    /**
     * @param text1 first text part
     * @param text2 second text part
     * @return subscriber notification
     */
    public static SubscriberNotification newSubscriberNotification(
            final String text1, final String text2) {
        return getInstance().newSubscriberNotificationInstance(text1, text2);
    }
    
    public static LastQueueMemberNotification newLastQueueMemberNotification(String description, String details) {
    	// The copies are placed in each area's call container.
    	return getInstance().newLastQueueMemberNotificationInstance(description, details);
    }

    /**
     * Constructor.
     */
    private NotificationService(final Display display, final NotificationPosition position) {
        //Notification area per monitor
        final Monitor[] monitors = display.getMonitors();
        // Index i of this array matches index i of the monitor list read at construction. Monitors
        // that appear later get no area until the service is rebuilt.
        mNotificationArea = new NotificationArea[monitors.length];
        
        //Setup notification areas
        for (int i = 0; i < monitors.length; i++) {
            mNotificationArea[i] = new NotificationArea(display, monitors[i], position);
        }
    }
    
    private void clearInstance() {
        for (int i = 0; i < mNotificationArea.length; i++) {
            // Each area disposes its slots inside its own UI.syncExec call.
            mNotificationArea[i].clearNotificationArea();
        }
    }

    /**
     * @param text1 first text part
     * @param text2 second text part
     * @param clickRunnable runnable invoked on click, may be null
     * @return message notification
     */
    private MessageNotification newMessageInstance(final String text1, 
    		final String text2, final Runnable clickRunnable) {
    	// Element i is the copy shown by mNotificationArea[i].
    	final MessageNotification[] messageNotifications = 
    			new MessageNotification[mNotificationArea.length];
    	for (int i = 0; i < messageNotifications.length; i++) {
    		messageNotifications[i] = mNotificationArea[i].newMessageNotification(
    				text1, text2, clickRunnable);
    	}
    	
    	return new MessageNotification() {
    		// Set once by clear and never reset.
    		private final AtomicBoolean mCleared = new AtomicBoolean(false);
    		
			@Override
			public void setTexts(String text1, String text2) {
				// After clear, updates are dropped silently, unlike in the call wrapper, which
				// logs them.
				if(!mCleared.get()) {
					for (int i = 0; i < messageNotifications.length; i++) {
						messageNotifications[i].setTexts(text1, text2);
					}
				}
			}
			
			@Override
			public void setAvatar(Image image) {
				if(!mCleared.get()) {
					for (int i = 0; i < messageNotifications.length; i++) {
						messageNotifications[i].setAvatar(image);
					}
				}
			}
			
			@Override
			public void clear() {
				// The flag is raised before the copies are cleared, so setter calls that check it
				// afterwards skip slots that are being disposed.
				mCleared.set(true);
				for (int i = 0; i < messageNotifications.length; i++) {
					messageNotifications[i].clear();
				}
			}
		};
    
    }
    
    /**
     * @return later filled call notification
     */
    private CallNotification newCallNotificationInstance() {
        // One call slot is made per monitor. For example, two monitors log 2 and produce two
        // slots.
        LOGGER.info(String.format("Creating %d new call notification area(s)", 
                mNotificationArea.length));
        final CallNotification[] callNotifications = new CallNotification[mNotificationArea.length];
        for (int i = 0; i < mNotificationArea.length; i++) {
            final CallNotification cn = mNotificationArea[i].newCallNotification();
            callNotifications[i] = cn;
        }
        return new CallNotification() {
            private final AtomicBoolean mCleared = new AtomicBoolean(false);
            
            @Override
            public void setAvatar(Image image) {
                if(mCleared.get()) {
                    // The new Exception is never thrown. It only supplies a stack trace showing
                    // which caller touched a cleared call notification.
                    LOGGER.warn("Notification has already been cleared", new Exception());
                }
                else {
                    for (int i = 0; i < callNotifications.length; i++) {
                        callNotifications[i].setAvatar(image);
                    }
                }
            }
            @Override
            public void setMessageRunnable(Runnable r) {
                if(mCleared.get()) {
                    LOGGER.warn("Notification has already been cleared", new Exception());
                }
                else {
                    for (int i = 0; i < callNotifications.length; i++) {
                        callNotifications[i].setMessageRunnable(r);
                    }
                }
            }
            @Override
            public void setHangupRunnable(Runnable r) {
                if(mCleared.get()) {
                    LOGGER.warn("Notification has already been cleared", new Exception());
                }
                else {
                    for (int i = 0; i < callNotifications.length; i++) {
                        callNotifications[i].setHangupRunnable(r);
                    }
                }
            }
            @Override
            public void setContactRunnable(Runnable r) {
                if(mCleared.get()) {
                    LOGGER.warn("Notification has already been cleared", new Exception());
                }
                else {
                    for (int i = 0; i < callNotifications.length; i++) {
                        callNotifications[i].setContactRunnable(r);
                    }
                }
            }
            @Override
            public void setAnswerRunnable(Runnable r) {
                if(mCleared.get()) {
                    LOGGER.warn("Notification has already been cleared", new Exception());
                }
                else {
                    for (int i = 0; i < callNotifications.length; i++) {
                        callNotifications[i].setAnswerRunnable(r);
                    }
                }
            }
			@Override
			public void setTexts(String text1, String text2) {
				if(mCleared.get()) {
                    LOGGER.warn("Notification has already been cleared", new Exception());
                }
                else {
                    // Both texts are written to the info log as given, including a null as "null".
                    LOGGER.info("Setting call notification information: "
                    		+ "text1 - " + text1 + ", text2 - " + text2);
                    for (int i = 0; i < callNotifications.length; i++) {
                        callNotifications[i].setTexts(text1, text2);
                    }
                }			
			}
			@Override
			public void clear() {
				LOGGER.info("Removing call notification");
				// As in the message wrapper, the flag is raised before the copies are cleared.
				// Later calls log a warning instead of reaching the disposed slots.
				mCleared.set(true);
				for (int i = 0; i < callNotifications.length; i++) {
					callNotifications[i].clear();
				}
			}
        };
    }
    
    /**
     * @param text1 first text
     * @param text2 second text
     * @return newly created subscriber notification
     */
    private SubscriberNotification newSubscriberNotificationInstance(final String text1, final String text2) {
        final SubscriberNotification[] subscriberNotifications = 
                new SubscriberNotification[mNotificationArea.length];
        for (int i = 0; i < mNotificationArea.length; i++) {
            subscriberNotifications[i] = mNotificationArea[i].newSubscriberNotification(text1, text2);
        }
        return new SubscriberNotification() {
            @Override
            public void setCallRunnable(Runnable r) {
                // This wrapper has no cleared flag, so every call is forwarded, even after clear.
                for (int i = 0; i < subscriberNotifications.length; i++) {
                    subscriberNotifications[i].setCallRunnable(r);
                }
            }
            @Override
            public void setAvatar(Image image) {
                for (int i = 0; i < subscriberNotifications.length; i++) {
                    subscriberNotifications[i].setAvatar(image);
                }
            }
            @Override
            public void setUnsubscribeRunnable(Runnable r) {
                for (int i = 0; i < subscriberNotifications.length; i++) {
                    subscriberNotifications[i].setUnsubscribeRunnable(r);
                }
            }
            @Override
            public void setTexts(String text1, String text2) {
                for (int i = 0; i < subscriberNotifications.length; i++) {
                    subscriberNotifications[i].setTexts(text1, text2);
                }
            }
            @Override
            public void clear() {
                for (int i = 0; i < subscriberNotifications.length; i++) {
                    subscriberNotifications[i].clear();
                }
            }
        };
    }
    
    
    
    /**
     * @param text1 description text
     * @param text2 details text
     * @return LastQueueMemberNotification
     */
    private LastQueueMemberNotification newLastQueueMemberNotificationInstance(
    		String text1, String text2) {
    	final LastQueueMemberNotification[] lastQueueMemberNotifications = 
                new LastQueueMemberNotification[mNotificationArea.length];
        for (int i = 0; i < mNotificationArea.length; i++) {
            lastQueueMemberNotifications[i] = 
            		mNotificationArea[i].newLastQueueMemberNotification(text1, text2);
        }
        // This wrapper also forwards unconditionally. clear only clears the per-monitor copies and
        // does not block later calls.
        LastQueueMemberNotification lqmn = new LastQueueMemberNotification() {
			@Override
			public void setAvatar(Image image) {
				for (int i = 0; i < lastQueueMemberNotifications.length; i++) {
					lastQueueMemberNotifications[i].setAvatar(image);
				}
			}

			@Override
			public void setTexts(String text1, String text2) {
				for (int i = 0; i < lastQueueMemberNotifications.length; i++) {
					lastQueueMemberNotifications[i].setTexts(text1, text2);
				}
			}

			@Override
			public void clear() {
				for (int i = 0; i < lastQueueMemberNotifications.length; i++) {
					lastQueueMemberNotifications[i].clear();
				}
			}
        };
        return lqmn;
    	
    }
}
