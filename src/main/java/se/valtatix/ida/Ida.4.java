/*
 * Turns server pushes and chat, voicemail and conference events into desktop reactions: tab
 * badges, popup notifications, buddy-list rebuilds and status-bar errors. Each listener is
 * subscribed on the application event bus and paired with a registered ApplicationComponent whose
 * release unsubscribes that same instance, so releasing application resources removes every
 * listener. The listeners share the missed-call counter, the callable number and the collaborator
 * fields, and they read those fields without null checks. Widget changes are posted through
 * UI.asyncExec, and the presence cleanup and buddy-list rebuild are handed to runOnOtherThread.
 */
package se.valtatix.ida;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.tpn.AbstractChatNotice;
import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ChatAddUserNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.ChatRemoveUserNotice;
import se.valtatix.api.internal.tpn.ChatUpdateNameNotice;
import se.valtatix.api.internal.tpn.LastQueueMemberNotice;
import se.valtatix.api.internal.tpn.ReachableNotice;
import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * The collaborator fields below are read inside the listeners with no null checks, so each must be
 * assigned before addSubscriptions runs and before any event is published.
 */
public final class Ida extends Application implements WinLogin.WinLoginListener {
    /**
     * Static and not final; here it is used only when the user calls from an availability popup,
     * so it must hold a logger by the time that runnable runs.
     */
    private static Logger LOGGER;

    /**
     * Severity passed to setStatusMessage; the listeners here only ever report ERROR.
     */
    public enum StatusMessageType {SUCCESS, ERROR, INFO}

    /**
     * Counts every call push since start; it is only incremented here and never reset, and the
     * atomic increment gives each push its own distinct count.
     */
    private final AtomicInteger mNumberMissedCalls = new AtomicInteger(0);

    /**
     * Supplies contact avatars for chat and availability popups, both as an immediate image and
     * through a later callback.
     */
    private ContactAvatarCache mAvatarCache;

    /**
     * Read for the popup toggle, the show-profiles flag and the extension sort order; final, so it
     * is fixed for the object's life.
     */
    private final IdaPreferenceStorage mPreferenceStorage;
    /**
     * hasSIP decides whether availability popups offer a call action, and hasTightBlf decides the
     * buddy-list view mode.
     */
    private DesktopConfiguration mConfiguration;

    /**
     * Rebuilt whenever new conferences arrive.
     */
    private BuddyListComposite mBuddyListComposite;
    /**
     * Its icons are repainted to show the missed-call count after each call push.
     */
    private DesktopTabFolder.DesktopTabItem mCallhistoryTab;

    /**
     * Set by the call-when-available action just before callOrTransfer(null) and read back for the
     * log line; atomic because it is written from a popup callback.
     */
    private final AtomicReference<String> mCallableNumber = new AtomicReference<>();

    /**
     * Provides the logged-in extension's A-number, which is used to internationalize numbers from
     * availability pushes.
     */
    private ExtensionTracker mExtensionTracker;
    /**
     * Only isActive and requestAttention are used here, to decide whether a new message should
     * flag the conversation window.
     */
    private ConversationShell2 mConversationShell2;
    /**
     * Holds chat sessions and unread counts; the chat push listener forwards every parsed notice
     * to it.
     */
    private ChatResources mChatResources;
    /**
     * Resolves the logged-in extension, maps chat users to extensions and looks up contacts by
     * number.
     */
    private ContactDirectory2 mContactDirectory2;
    /**
     * Its presence notification is deleted once the watched extension reports itself reachable.
     */
    private PresenceNotificationHandler mPresenceNotificationHandler;

    /**
     * Its push subscription is started inside addSubscriptions, before the voice message callback
     * is subscribed.
     */
    private Voicemail mVoicemail;

    /**
     * Subscribes seven listeners, each followed at once by a component that undoes it, and ends
     * with the conference setup; calling it twice would subscribe duplicate listeners and register
     * duplicate components.
     */
    private void addSubscriptions() {
        final EventBus eventBus = getEventBus();

        // Every call notice is treated as a missed call; the notice's own content is not
        // inspected.
        final PushProxy.CallPushListener callPushListener = new PushProxy.CallPushListener() {
            @Override
            public void onPush(CallNotice callNotice) {
                // The count is taken before posting, so each UI runnable paints the value from its
                // own push rather than reading the field again later.
                final int numberMissedCalls = mNumberMissedCalls.incrementAndGet();

                UI.asyncExec(new UI.UIRunnable() {
                    @Override
                    public void run() {
                        // The unselected, pressed and selected icons are chosen by the count, with
                        // a transparent 37x22 image as the fourth image.
                        mCallhistoryTab
                                .setImages(ResourceHolder.CallListIcons.getUnselected(numberMissedCalls),
                                        ResourceHolder.CallListIcons.getPressed(numberMissedCalls),
                                        ResourceHolder.CallListIcons.getSelected(numberMissedCalls),
                                        ResourceHolder.Images.TRANSPARENT_37x22.getImage());
                    }
                });
            }
        };
        // Subscriptions are keyed by listener interface, so the unsubscribe must pass the same
        // class and the same instance.
        eventBus.subscribe(PushProxy.CallPushListener.class, callPushListener);
        // The flag only reports state: after release hasApplicationResources returns false, but a
        // second release would still call unsubscribe again.
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(PushProxy.CallPushListener.class, callPushListener);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Dispatches on the concrete notice type; keys arrive as strings and are parsed with
        // fromString, and any other notice subtype is ignored.
        PushProxy.ChatPushListener chatPushListener = new PushProxy.ChatPushListener() {
            @Override
            public void onPush(AbstractChatNotice abstractChatNotice) {
                if (abstractChatNotice instanceof ChatNewMessageNotice) {
                    ChatNewMessageNotice chatNewMessageNotice = (ChatNewMessageNotice) abstractChatNotice;
                    ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(chatNewMessageNotice.getSessionKey());
                    ChatMessageEntityKey messageKey = ChatMessageEntityKey.fromString(chatNewMessageNotice.getMessageKey());
                    // The silent flag is passed through, so the chat resources decide whether a
                    // silent message raises a notification.
                    mChatResources.updateMessages(sessionKey, messageKey, chatNewMessageNotice.isSilent());
                } else if (abstractChatNotice instanceof ChatMessageReadNotice) {
                    ChatMessageReadNotice cmrn = (ChatMessageReadNotice) abstractChatNotice;
                    ChatMessageEntityKey messageKey = ChatMessageEntityKey.fromString(cmrn.getMessageKey());
                    ChatSessionEntityKey chatSessionKey = ChatSessionEntityKey.fromString(cmrn.getSessionKey());
                    // Parsed in message-then-session order here, but passed to onMessageRead as
                    // session first.
                    mChatResources.onMessageRead(chatSessionKey, messageKey);
                } else if (abstractChatNotice instanceof ChatAddUserNotice) {
                    ChatAddUserNotice caun = (ChatAddUserNotice) abstractChatNotice;
                    ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(caun.getSessionKey());
                    ChatUserEntityKey chatUserKey = ChatUserEntityKey.fromString(caun.getChatuserKey());
                    mChatResources.addMember(sessionKey, chatUserKey);
                } else if (abstractChatNotice instanceof ChatRemoveUserNotice) {
                    ChatRemoveUserNotice crun = (ChatRemoveUserNotice) abstractChatNotice;
                    ChatSessionEntityKey chatSessionKey = ChatSessionEntityKey.fromString(crun.getSessionKey());
                    ChatUserEntityKey chatUserKey = ChatUserEntityKey.fromString(crun.getChatuserKey());
                    mChatResources.removeMember(chatSessionKey, chatUserKey);
                } else if (abstractChatNotice instanceof ChatUpdateNameNotice) {
                    // Name changes carry their session key on the base notice type, so no cast is
                    // needed until the new name is read.
                    ChatSessionEntityKey sessionKey = ChatSessionEntityKey.fromString(abstractChatNotice.getSessionKey());
                    mChatResources.updateChatGroupNameLocally(sessionKey, ((ChatUpdateNameNotice) abstractChatNotice).getName());
                }
            }
        };
        eventBus.subscribe(PushProxy.ChatPushListener.class, chatPushListener);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(PushProxy.ChatPushListener.class, chatPushListener);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Extends AbstractImpl, so only the overridden callbacks react and the rest keep the base
        // behaviour.
        ChatResources.ChatResourcesCallback.AbstractImpl chatResourcesCallback = new ChatResources.ChatResourcesCallback.AbstractImpl() {
            @Override
            public void onNewMessageNotification(final ChatSessionDTO chatSession, final ChatMessageDTO message) {
                UI.asyncExec(new UI.UIRunnable() {
                    @Override
                    public void run() {
                        // Looked up on the UI thread at run time; getLoggedInExtension must return
                        // non-null or the sender comparison fails.
                        final ExtensionDTO ownExtension = mContactDirectory2.getLoggedInExtension();
                        final ChatUserEntityKey senderKey = (ChatUserEntityKey) message.getFrom().getKey();
                        // Messages the user sent, or that arrive while the conversation window is
                        // active, raise neither attention nor a popup.
                        if (!mConversationShell2.isActive() && !senderKey.equals(ownExtension.getChatUserKey())) {
                            // A null chat-room flag counts as a one-to-one chat, so only rooms
                            // skip the attention request.
                            if (chatSession.getIsChatRoom() == null || !chatSession.getIsChatRoom()) {
                                mConversationShell2.requestAttention(true);
                            }
                            // The preference gates only the popup; the attention request above
                            // happens regardless.
                            if (mPreferenceStorage.getNotification()) {
                                final ExtensionDTO contactExtension = mContactDirectory2.getContactExtensionFromChatUserKey(senderKey);
                                // A sender with no known extension gets no popup at all.
                                if (contactExtension != null) {
                                    // Null-safe reading of the room flag: null or false both mean
                                    // a one-to-one chat, so the title becomes the sender's display
                                    // name.
                                    final boolean isChatRoom = chatSession.getIsChatRoom() != null && chatSession.getIsChatRoom();
                                    final String description;
                                    if (isChatRoom) {
                                        description = chatSession.getDescription();
                                    } else {
                                        description = ContactDirectory2.getDisplayName(contactExtension, false);
                                    }

                                    // The body is the message text, a newline, then for rooms
                                    // "from" lowercased plus the sender's name; with message "hi"
                                    // from sender X in a room it reads "hi\nfrom X", and a
                                    // one-to-one chat ends after the newline.
                                    final NotificationService.MessageNotification mn = NotificationService.newMessageNotification(description, message.getMessage() + "\n" + (isChatRoom ? I18nString.From.toString().toLowerCase() + " " + ContactDirectory2.getDisplayName(contactExtension, false) : ""), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clicking clears every popup, not just this one, then
                                            // opens the session with a MANUAL cause.
                                            NotificationService.clearAll();
                                            mChatResources.switchToChat(chatSession, ChatResources.Cause.MANUAL);
                                        }
                                    });

                                    if (contactExtension.getContact() != null) {
                                        // The avatar returned at once is shown immediately and
                                        // replaced when the callback delivers a non-null image;
                                        // the last argument is true only when the contact has an
                                        // avatar resource.
                                        mn.setAvatar(mAvatarCache.retrieveAvatar((ContactEntityKey) contactExtension.getContact().getKey(), new ContactAvatarCache.AvatarCallback() {
                                            @Override
                                            public void onAvatar(Image image) {
                                                if (image != null) {
                                                    mn.setAvatar(image);
                                                }
                                            }
                                        }, contactExtension.getContact().getAvatarResource() != null));
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onMessageRead(ChatSessionDTO chatSession) {
                // The unread total is recomputed from the chat resources rather than adjusted, so
                // duplicate read events cannot drive it below the real count.
                setUnreadMessages(mChatResources.getTotalNumberOfUnreadMessages());
            }

            @Override
            public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
                // Only membership changes that concern the logged-in user rebuild the buddy list;
                // changes for other members are ignored.
                if (mContactDirectory2.getLoggedInExtension().getChatUserKey().equals(chatUserKey)) {
                    updateBuddyList();
                }
            }

            @Override
            public void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
                if (mContactDirectory2.getLoggedInExtension().getChatUserKey().equals(chatUserKey)) {
                    updateBuddyList();
                }
            }

            @Override
            public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
                // Any group rename rebuilds the buddy list so the new name appears.
                updateBuddyList();
            }

            @Override
            public void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions) {
                // After a history reload the unread badge is recomputed from all sessions.
                setUnreadMessages(mChatResources.getTotalNumberOfUnreadMessages());
            }
        };
        eventBus.subscribe(ChatResources.ChatResourcesCallback.class, chatResourcesCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(ChatResources.ChatResourcesCallback.class, chatResourcesCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        ChatResources.ChatResourceLoadCallback chatResourceLoadCallback = new ChatResources.ChatResourceLoadCallback() {
            @Override
            public void onLaterMessagesLoaded(ChatSessionDTO chatSession, List<ChatMessageDTO> messages) {
                // Newly loaded messages may be unread, so the total is refreshed.
                setUnreadMessages(mChatResources.getTotalNumberOfUnreadMessages());
            }

            // Older messages are left alone here, since they do not change the unread total.
            @Override
            public void onOlderMessagesLoaded(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages) {
            }
        };
        eventBus.subscribe(ChatResources.ChatResourceLoadCallback.class, chatResourceLoadCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(ChatResources.ChatResourceLoadCallback.class, chatResourceLoadCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Only failed chat switches are handled; edit-session and email-chat switches do nothing.
        ChatResources.ChatGUISwitch chatGUISwitch = new ChatResources.ChatGUISwitch() {
            @Override
            public void switchToEditSession(ChatSessionDTO chatSession) {
            }

            @Override
            public void switchToChat(ChatSessionDTO chatSession, ChatResources.Cause cause, String message) {
                // A null session means the chat could not be opened; failures with cause OTHER are
                // not reported to the user.
                if (chatSession == null && cause != ChatResources.Cause.OTHER) {
                    setStatusMessage(StatusMessageType.ERROR, I18nString.Failed_to_open_chat.toString(), true);
                }
            }

            @Override
            public void switchToEmailChat(String email, String message) {
            }
        };
        eventBus.subscribe(ChatResources.ChatGUISwitch.class, chatGUISwitch);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(ChatResources.ChatGUISwitch.class, chatGUISwitch);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Shows an "is available" popup for watched numbers and always clears the matching
        // presence notification.
        final PushProxy.ReachablePushListener reachablePushListener = new PushProxy.ReachablePushListener() {
            @Override
            public void onPush(final ReachableNotice reachableNotice) {
                // Silent notices skip the popup but still fall through to the presence cleanup
                // below.
                if (!reachableNotice.isSilent()) {
                    final String TITLE = I18nString.Person_is_available.toString();
                    final String number = reachableNotice.getNumber();
                    // The popup first shows the raw number; the async lookup below may replace it
                    // with the contact's name.
                    final NotificationService.SubscriberNotification sn = NotificationService.newSubscriberNotification(TITLE, number);

                    Runnable callRunnable = null;
                    // Without SIP the call runnable stays null, so the popup is created with no
                    // call action.
                    if (mConfiguration.hasSIP()) {
                        callRunnable = new Runnable() {
                            @Override
                            public void run() {
                                sn.clear();
                                // The pushed number is internationalized against the user's own
                                // A-number before being stored as the number to call.
                                setCallableNumber(
                                        Utils.getInternationalizedNumber(number, mExtensionTracker.getExtension().getAnumber())
                                );
                                LOGGER.info("User chose to call when '" + mCallableNumber.get() + "' became available");
                                // Called with null so the stored callable number is the only
                                // input.
                                callOrTransfer(null);
                            }
                        };
                    }

                    sn.setCallRunnable(callRunnable);
                    // Unsubscribing here only dismisses the popup.
                    sn.setUnsubscribeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            sn.clear();
                        }
                    });

                    // If a contact matches, the title is kept and the number is replaced by the
                    // display name; with no match the number stays.
                    mContactDirectory2.lookupBestMatchAsync(number, new ContactDirectory2.LookupSingleContactCallable() {
                        @Override
                        public void onResult(ContactDTO contact) {
                            if (contact != null) {
                                String displayName = ContactDirectory2.getDisplayName(contact, true);
                                sn.setTexts(TITLE, displayName);
                                if (contact.getKey() != null) {
                                    // Same pattern as chat popups: immediate avatar, replaced when
                                    // the callback supplies a non-null image, and a lookup only
                                    // when the contact has a key.
                                    sn.setAvatar(mAvatarCache.retrieveAvatar((ContactEntityKey) contact.getKey(), new ContactAvatarCache.AvatarCallback() {
                                        @Override
                                        public void onAvatar(Image image) {
                                            if (image != null) {
                                                sn.setAvatar(image);
                                            }
                                        }
                                    }, contact.getAvatarResource() != null));
                                }
                            }
                        }
                    });
                }
                // Runs off the current thread; the extension key string is parsed, with true and
                // null as the remaining arguments.
                runOnOtherThread(new Runnable() {
                    @Override
                    public void run() {
                        mPresenceNotificationHandler.deletePresenceNotification(
                                ExtensionEntityKey.fromString(reachableNotice.getExtensionKey()),
                                true,
                                null
                        );
                    }
                });
            }
        };
        eventBus.subscribe(PushProxy.ReachablePushListener.class, reachablePushListener);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(PushProxy.ReachablePushListener.class, reachablePushListener);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Reports that the last member has logged out of a queue; this popup is not gated by the
        // notification preference.
        final PushProxy.LastQueueMemeberPushListener lastQueueMemeberPushListener = new PushProxy.LastQueueMemeberPushListener() {
            @Override
            public void onPush(LastQueueMemberNotice lastQueueMemberNotice) {
                final String description;
                // A missing description falls back to the queue name.
                if (lastQueueMemberNotice.getDescription() == null) {
                    description = lastQueueMemberNotice.getQueue();
                } else {
                    description = lastQueueMemberNotice.getDescription();
                }

                // The current time is formatted short in the app locale and inserted into the
                // translated pattern, so a logout at 14:05 yields that pattern with "14:05" filled
                // in.
                final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, I18n.getLocale());
                final String details = String.format(I18nString.Last_person_logged_out_from.toString(), timeFormat.format(new Date()));

                NotificationService.newLastQueueMemberNotification(description, details);
            }
        };
        eventBus.subscribe(PushProxy.LastQueueMemeberPushListener.class, lastQueueMemeberPushListener);
        registerComponent(new Application.ApplicationComponent() {
            private boolean mReleased = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(PushProxy.LastQueueMemeberPushListener.class, lastQueueMemeberPushListener);
                mReleased = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !mReleased;
            }
        });

        // The push subscription is started before the callback below is subscribed.
        mVoicemail.startPushSubscription();
        Voicemail.VoiceMessageCallback voiceMessageCallback = new Voicemail.VoiceMessageCallback() {
            @Override
            public void onNewVoiceMessage(final boolean isSilent, final String callerId) {
                // Silent messages and a disabled notification preference both suppress the popup.
                if (!isSilent) {
                    if (mPreferenceStorage.getNotification()) {
                        UI.asyncExec(new UI.UIRunnable() {
                            @Override
                            public void run() {
                                // A null caller id shows the unknown-contact text; clicking only
                                // clears all popups and opens nothing.
                                final NotificationService.MessageNotification mn = NotificationService
                                        .newMessageNotification(I18nString.You_have_a_new_voice_message.toString(),
                                                callerId != null ? callerId : I18nString.Unknown_Contact.toString(),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        NotificationService.clearAll();
                                                    }
                                                }
                                        );
                                // The contact lookup runs only when a caller id exists; its result
                                // updates the popup already shown.
                                if (callerId != null) {
                                    mContactDirectory2.lookupBestMatchAsync(callerId, new ContactDirectory2.LookupSingleContactCallable() {
                                        @Override
                                        public void onResult(ContactDTO contact) {
                                            updateVoiceMessageNotificationWithContact(mn, contact);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onUpdatedVoicemails() {
                // Forwards to mVoicemailCallback, which must be set before voicemail updates
                // arrive.
                mVoicemailCallback.updateVoicemails();
            }

            @Override
            public void onFetchVoicemailError() {
                // Fetch failures surface only as a status-bar error.
                setStatusMessage(StatusMessageType.ERROR, I18nString.An_error_occurred_when_fetching_voicemessages.toString(), true);
            }
        };
        eventBus.subscribe(Voicemail.VoiceMessageCallback.class, voiceMessageCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(Voicemail.VoiceMessageCallback.class, voiceMessageCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Conference listeners are registered last, with the same subscribe-and-register pattern.
        conferencesNotificationSetup();
    }

    /**
     * Subscribes the conference callback and registers a component that unsubscribes it when
     * application resources are released.
     */
    private void conferencesNotificationSetup() {
        final EventBus eventBus = getEventBus();

        Conferences.ConferencesCallback.Adapter conferencesCallback = new Conferences.ConferencesCallback.Adapter() {
            @Override
            public void onNewConferences() {
                // The rebuild runs off the calling thread, and each new-conferences event triggers
                // a full recreate.
                runOnOtherThread(new Runnable() {
                    @Override
                    public void run() {
                        // Simplifies to "not tight BLF, or show profiles": without tight BLF the
                        // view is always expanded, and with it the profiles preference decides.
                        boolean expandedView = !mConfiguration.hasTightBlf() || (mConfiguration.hasTightBlf() && mPreferenceStorage.getShowProfiles());
                        // Recreated from mBuddyGroupBinding with the stored sort order and the
                        // computed view mode; the last argument is always false here.
                        mBuddyListComposite.recreate(mBuddyGroupBinding, mPreferenceStorage.getExtensionSortOrder(), expandedView, false);
                    }
                });
            }

            @Override
            public void onConferencesError(Conferences.ConferenceAction action) {
                // Actions other than GET and UPDATE keep the generic error text.
                String msg = I18nString.An_error_occured.toString();
                switch (action) {
                    case GET:
                        msg =  I18nString.An_error_occurred_when_fetching_conferences.toString();
                        break;
                    case UPDATE:
                        msg = I18nString.An_error_occurred_when_updating_the_conference.toString();
                        break;
                }

                // Every conference failure is shown as an ERROR status message with the final flag
                // set to true.
                setStatusMessage(StatusMessageType.ERROR, msg, true);
            }
        };
        eventBus.subscribe(Conferences.ConferencesCallback.class, conferencesCallback);
        registerComponent(new Application.ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                eventBus.unsubscribe(Conferences.ConferencesCallback.class, conferencesCallback);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });
    }
}
