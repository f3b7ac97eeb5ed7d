/*
 * The chat model of one logged-in client. It keeps the user's chat sessions (with their unread
 * counts and last messages, as the server reports them) and the messages loaded so far per session,
 * all fetched through the ApiClient's chat resource on its worker threads. Requests of the GUI
 * (switch to a chat, send, mark read, create, rename or leave a group, invite and uninvite) and the
 * chat push notices the programs hand over (updateMessages, onMessageRead, addMember, removeMember,
 * updateChatGroupNameLocally) change that state and are announced on the application's event bus
 * through the ChatResourcesCallback, ChatResourceLoadCallback and ChatGUISwitch proxies. State is
 * guarded by this object's monitor; the bus calls are made outside it.
 */
package se.valtatix.tdp.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.resource.AttachmentResource;
import se.valtatix.api.internal.resource.ChatResource;
import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ResourceHolder;

public class ChatResources implements Application.ApplicationComponent {

    private static final Logger LOG = LoggerFactory.getLogger(ChatResources.class);

    /**
     * Messages fetched at a time: the latest ones of a session seen for the first time, and each
     * batch of older ones.
     */
    private static final int MESSAGE_PAGE_SIZE = 30;

    /** Why the GUI is asked to switch: a user's action, or something else (a result, a removal). */
    public enum Cause {
        MANUAL, OTHER
    }

    /** Requests to the chat windows to show a conversation, the member editor or an email chat. */
    public interface ChatGUISwitch {
        @EventBus.Callback
        void switchToEmailChat(String email, String message);

        @EventBus.Callback
        void switchToEditSession(ChatSessionDTO chatSession);

        /**
         * Shows the session with message as the initial input (may be null); a null session means
         * that no conversation could be opened, or that the window is opened without one.
         */
        @EventBus.Callback
        void switchToChat(ChatSessionDTO chatSession, Cause cause, String message);
    }

    /** Messages that were loaded: later ones are appended to a conversation, older ones prepended. */
    public interface ChatResourceLoadCallback {
        @EventBus.Callback
        void onLaterMessagesLoaded(ChatSessionDTO chatSession, List<ChatMessageDTO> messages);

        /** An empty list means that the session has no older messages. */
        @EventBus.Callback
        void onOlderMessagesLoaded(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages);
    }

    /** Changes of the chat state and failures of the requests. */
    public interface ChatResourcesCallback {
        @EventBus.Callback
        void onNewMessageNotification(ChatSessionDTO chatSession, ChatMessageDTO message);

        @EventBus.Callback
        void onMessageRead(ChatSessionDTO chatSession);

        @EventBus.Callback
        void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions);

        @EventBus.Callback
        void onFailedToSendMessage(ChatSessionDTO chatSession, ChatMessageDTO message);

        @EventBus.Callback
        void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey);

        @EventBus.Callback
        void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey);

        @EventBus.Callback
        void onChatGroupNameChanged(ChatSessionDTO chatSession);

        @EventBus.Callback
        void onFailedToAddMember(ChatSessionDTO chatSession);

        @EventBus.Callback
        void onFailedToRemoveMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey);

        @EventBus.Callback
        void onFailedToChangeGroupName(ChatSessionDTO chatSession);

        /** Does nothing on every callback; subclasses override the ones they need. */
        static class AbstractImpl implements ChatResourcesCallback {
            @Override
            public void onNewMessageNotification(ChatSessionDTO chatSession, ChatMessageDTO message) {
            }

            @Override
            public void onMessageRead(ChatSessionDTO chatSession) {
            }

            @Override
            public void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions) {
            }

            @Override
            public void onFailedToSendMessage(ChatSessionDTO chatSession, ChatMessageDTO message) {
            }

            @Override
            public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
            }

            @Override
            public void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
            }

            @Override
            public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
            }

            @Override
            public void onFailedToAddMember(ChatSessionDTO chatSession) {
            }

            @Override
            public void onFailedToRemoveMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
            }

            @Override
            public void onFailedToChangeGroupName(ChatSessionDTO chatSession) {
            }
        }
    }

    /** Gets the avatar of a chat user once it has been downloaded (on the UI thread). */
    public interface AvatarRequester {
        void onNewAvatar(ChatUserEntityKey chatUserKey, Image avatar);
    }

    /** A session as the server reports it now, with the messages that followed the known ones. */
    private static final class SessionUpdate {
        private ChatSessionDTO mSession;
        private List<ChatMessageDTO> mMessages;
    }

    private final ApiClient mApiClient;
    private final ClientDTO mClient;
    private final Application mApplication;
    private final ChatResourcesCallback mChatResourcesCallback;
    private final ChatResourceLoadCallback mChatResourceLoadCallback;
    private final ChatGUISwitch mChatGUISwitch;

    /** The user's sessions by key, in the order the server listed them (latest message first). */
    private final Map<ChatSessionEntityKey, ChatSessionDTO> mSessions = new LinkedHashMap<ChatSessionEntityKey, ChatSessionDTO>();
    /** The messages loaded so far per session, oldest first. */
    private final Map<ChatSessionEntityKey, List<ChatMessageDTO>> mMessages = new HashMap<ChatSessionEntityKey, List<ChatMessageDTO>>();
    private volatile ChatSessionEntityKey mCurrentConversation;
    private volatile boolean mReleased = false;

    public ChatResources(ApiClient apiClient, ClientDTO client, Application application) {
        mApiClient = apiClient;
        mClient = client;
        mApplication = application;
        final EventBus eventBus = application.getEventBus();
        mChatResourcesCallback = eventBus.getProxy(ChatResourcesCallback.class);
        mChatResourceLoadCallback = eventBus.getProxy(ChatResourceLoadCallback.class);
        mChatGUISwitch = eventBus.getProxy(ChatGUISwitch.class);
    }

    //////////////////////////////////////////////////// Sessions

    /**
     * Fetches the user's sessions anew; the messages loaded for sessions that remain are kept.
     * Announced through onChatHistoryReloaded.
     */
    public void reloadChatHistory() {
        LOG.info("Reloading chat history of client " + (mClient != null ? mClient.getDescription() : null));
        execute(new ApiClient.InternalApiRunnable<ChatResource, List<ChatSessionDTO>>() {
            @Override
            public List<ChatSessionDTO> run(ChatResource chatResource) {
                return chatResource.getChatSessions();
            }

            @Override
            public void onResult(List<ChatSessionDTO> result) {
                final List<ChatSessionDTO> sessions;
                synchronized (ChatResources.this) {
                    mSessions.clear();
                    for (ChatSessionDTO session : result) {
                        mSessions.put(session.getKey(), session);
                    }
                    mMessages.keySet().retainAll(mSessions.keySet());
                    sessions = new ArrayList<ChatSessionDTO>(mSessions.values());
                }
                mChatResourcesCallback.onChatHistoryReloaded(sessions);
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to load the chat history", e);
            }
        });
    }

    /** The user's sessions, the one with the latest message first. */
    public synchronized List<ChatSessionDTO> getChatSessions() {
        final List<ChatSessionDTO> sessions = new ArrayList<ChatSessionDTO>(mSessions.values());
        sessions.sort(Comparator.comparing((ChatSessionDTO session) -> session.getLastMessage() == null || session.getLastMessage().getSent() == null
                ? new Date(0) : session.getLastMessage().getSent()).reversed());
        return sessions;
    }

    /** The known session with this key, or null. */
    public synchronized ChatSessionDTO getChatSession(ChatSessionEntityKey chatSessionKey) {
        return chatSessionKey == null ? null : mSessions.get(chatSessionKey);
    }

    /** The key of the conversation last switched to or marked, or null. */
    public ChatSessionEntityKey getCurrentConversation() {
        return mCurrentConversation;
    }

    /** Marks a conversation as the current one without showing it (e.g. when moving through a list). */
    public void setCurrentConversation(ChatSessionEntityKey chatSessionKey) {
        mCurrentConversation = chatSessionKey;
    }

    public synchronized int getNumberOfUnreadMessages(ChatSessionEntityKey chatSessionKey) {
        final ChatSessionDTO session = mSessions.get(chatSessionKey);
        return session == null || session.getUnreadMessages() == null ? 0 : session.getUnreadMessages();
    }

    public synchronized int getTotalNumberOfUnreadMessages() {
        int unread = 0;
        for (ChatSessionDTO session : mSessions.values()) {
            unread += session.getUnreadMessages() == null ? 0 : session.getUnreadMessages();
        }
        return unread;
    }

    /**
     * The name of a chat room; for other conversations the names of the members other than the
     * user (numbers for SMS recipients), e.g. "Anna A, +46701234567". withCompleteLastName as in
     * ContactDirectory2.getDisplayName.
     */
    public String getChatSessionDescription(ChatSessionDTO chatSession, boolean withCompleteLastName) {
        if (chatSession == null) {
            return "";
        }
        if (Boolean.TRUE.equals(chatSession.getIsChatRoom()) && chatSession.getDescription() != null) {
            return chatSession.getDescription();
        }
        final ContactDirectory2 directory = mApplication.findComponent(ContactDirectory2.class);
        final ChatUserEntityKey ownKey = getOwnChatUserKey();
        final StringBuilder description = new StringBuilder();
        for (ChatUserDTO member : chatSession.getMembers()) {
            String name = member.getNumber();
            if (member.getKey() != null) {
                if (member.getKey().equals(ownKey)) {
                    continue;
                }
                final ExtensionDTO extension = directory == null ? null : directory.getContactExtensionFromChatUserKey(member.getKey());
                name = ContactDirectory2.getDisplayName(extension, withCompleteLastName);
                if (name == null) {
                    name = member.getKey().toString();
                }
            }
            if (name != null) {
                description.append(description.length() > 0 ? ", " : "").append(name);
            }
        }
        if (description.length() == 0 && chatSession.getDescription() != null) {
            return chatSession.getDescription();
        }
        return description.toString();
    }

    /** The chat user of the logged-in extension, or null while the directory does not know it. */
    ChatUserEntityKey getOwnChatUserKey() {
        final ContactDirectory2 directory = mApplication.findComponent(ContactDirectory2.class);
        if (directory == null) {
            return null;
        }
        try {
            final ExtensionDTO own = directory.getLoggedInExtension();
            return own == null ? null : own.getChatUserKey();
        } catch (NullPointerException e) {
            // The directory has not been populated yet.
            return null;
        }
    }

    //////////////////////////////////////////////////// Switching the GUI

    public void switchToChat(ChatSessionDTO chatSession, Cause cause) {
        switchToChat(chatSession, cause, null);
    }

    /** Makes the session the current conversation and asks the GUI to show it. */
    private void switchToChat(ChatSessionDTO chatSession, Cause cause, String message) {
        if (chatSession != null) {
            synchronized (this) {
                if (!mSessions.containsKey(chatSession.getKey())) {
                    mSessions.put(chatSession.getKey(), chatSession);
                }
            }
            mCurrentConversation = chatSession.getKey();
        }
        mChatGUISwitch.switchToChat(chatSession, cause, message);
    }

    public void switchToChatWithMembers(List<ChatUserEntityKey> chatUserKeys, Cause cause) {
        switchToChatWithMembers(chatUserKeys, new ArrayList<String>(), cause, null);
    }

    public void switchToChatWithMembers(List<ChatUserEntityKey> chatUserKeys, List<String> mobileNumbers, Cause cause) {
        switchToChatWithMembers(chatUserKeys, mobileNumbers, cause, null);
    }

    /**
     * Opens the conversation of the user with exactly these colleagues and SMS numbers, created on
     * the server when there is none yet, with initialMessage in its input. When that fails the GUI
     * is switched with a null session.
     */
    public void switchToChatWithMembers(List<ChatUserEntityKey> chatUserKeys, List<String> mobileNumbers, final Cause cause, final String initialMessage) {
        final ChatSessionDTO request = new ChatSessionDTO();
        request.setIsChatRoom(false);
        addMembers(request, chatUserKeys, mobileNumbers);
        createAndSwitch(request, cause, initialMessage, "a chat with " + chatUserKeys + " " + mobileNumbers);
    }

    /** Creates the session on the server and switches to it; on failure the GUI is switched with a null session. */
    private void createAndSwitch(final ChatSessionDTO request, final Cause cause, final String initialMessage, final String what) {
        execute(new ApiClient.InternalApiRunnable<ChatResource, ChatSessionDTO>() {
            @Override
            public ChatSessionDTO run(ChatResource chatResource) {
                return chatResource.createChatSession(request);
            }

            @Override
            public void onResult(ChatSessionDTO result) {
                switchToChat(keep(result), cause, initialMessage);
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to open " + what, e);
                mChatGUISwitch.switchToChat(null, cause, initialMessage);
            }
        });
    }

    public void switchToEmailChat(String email, String message) {
        mChatGUISwitch.switchToEmailChat(email, message);
    }

    /** Asks the GUI to show the member editor of the session. */
    public void switchToEditSession(ChatSessionDTO chatSession) {
        mChatGUISwitch.switchToEditSession(chatSession);
    }

    //////////////////////////////////////////////////// Groups and members

    /** Creates a chat room of the user and these colleagues and switches to it. */
    public void createGroupSession(List<ChatUserEntityKey> chatUserKeys, String name) {
        final ChatSessionDTO request = new ChatSessionDTO();
        request.setIsChatRoom(true);
        request.setDescription(name);
        addMembers(request, chatUserKeys, null);
        createAndSwitch(request, Cause.MANUAL, null, "the group " + name);
    }

    /**
     * Adds a colleague to a chat room. With reportResult the result is announced at once
     * (onAddedMember or onFailedToAddMember); otherwise only the push notice that follows tells.
     */
    public void invite(final ChatSessionEntityKey chatSessionKey, final boolean reportResult, final ChatUserEntityKey chatUserKey) {
        execute(new ApiClient.InternalApiRunnable<ChatResource, ChatSessionDTO>() {
            @Override
            public ChatSessionDTO run(ChatResource chatResource) {
                return chatResource.addChatSessionMember(chatSessionKey, chatUserKey);
            }

            @Override
            public void onResult(ChatSessionDTO result) {
                keep(result);
                if (reportResult) {
                    mChatResourcesCallback.onAddedMember(result, chatUserKey);
                }
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to add " + chatUserKey + " to " + chatSessionKey, e);
                mChatResourcesCallback.onFailedToAddMember(knownOrKeyOnly(chatSessionKey));
            }
        });
    }

    /** Removes a colleague from a chat room; announced through onRemovedMember or onFailedToRemoveMember. */
    public void uninvite(final ChatSessionEntityKey chatSessionKey, final ChatUserEntityKey chatUserKey) {
        removeFromSession(chatSessionKey, chatUserKey);
    }

    /** The user leaves the chat room; announced like uninvite, with the user's own chat user key. */
    public void removeGroup(final ChatSessionEntityKey chatSessionKey) {
        removeFromSession(chatSessionKey, getOwnChatUserKey());
    }

    private void removeFromSession(final ChatSessionEntityKey chatSessionKey, final ChatUserEntityKey chatUserKey) {
        execute(new ApiClient.InternalApiRunnable<ChatResource, Void>() {
            @Override
            public Void run(ChatResource chatResource) {
                chatResource.removeChatSessionMember(chatSessionKey, chatUserKey);
                return null;
            }

            @Override
            public void onResult(Void result) {
                mChatResourcesCallback.onRemovedMember(removeMemberLocally(chatSessionKey, chatUserKey), chatUserKey);
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to remove " + chatUserKey + " from " + chatSessionKey, e);
                mChatResourcesCallback.onFailedToRemoveMember(knownOrKeyOnly(chatSessionKey), chatUserKey);
            }
        });
    }

    /** Renames a chat room; announced through onChatGroupNameChanged or onFailedToChangeGroupName. */
    public void updateChatGroupName(final ChatSessionDTO chatSession, final String name) {
        final ChatSessionDTO request = new ChatSessionDTO();
        request.setDescription(name);
        execute(new ApiClient.InternalApiRunnable<ChatResource, ChatSessionDTO>() {
            @Override
            public ChatSessionDTO run(ChatResource chatResource) {
                return chatResource.updateChatSession(chatSession.getKey(), request);
            }

            @Override
            public void onResult(ChatSessionDTO result) {
                mChatResourcesCallback.onChatGroupNameChanged(keep(result));
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to rename " + chatSession.getKey(), e);
                mChatResourcesCallback.onFailedToChangeGroupName(chatSession);
            }
        });
    }

    //////////////////////////////////////////////////// Push notices

    /** A ChatUpdateName notice: the room got a new name. */
    public void updateChatGroupNameLocally(ChatSessionEntityKey chatSessionKey, String name) {
        final ChatSessionDTO session;
        synchronized (this) {
            session = mSessions.get(chatSessionKey);
            if (session != null) {
                session.setDescription(name);
            }
        }
        if (session != null) {
            mChatResourcesCallback.onChatGroupNameChanged(session);
        } else {
            refreshSession(chatSessionKey, new SessionListener() {
                @Override
                public void onSession(ChatSessionDTO chatSession) {
                    mChatResourcesCallback.onChatGroupNameChanged(chatSession);
                }
            });
        }
    }

    /**
     * A ChatNewMessage notice: loads the messages that followed the known ones (announced through
     * onLaterMessagesLoaded) and, unless silent, announces the new message itself through
     * onNewMessageNotification.
     */
    public void updateMessages(final ChatSessionEntityKey chatSessionKey, final ChatMessageEntityKey chatMessageKey, final boolean silent) {
        loadLaterMessages(chatSessionKey, silent ? null : chatMessageKey);
    }

    /** A ChatMessageRead notice: the session's unread count is fetched anew; announced through onMessageRead. */
    public void onMessageRead(final ChatSessionEntityKey chatSessionKey, ChatMessageEntityKey chatMessageKey) {
        refreshSession(chatSessionKey, new SessionListener() {
            @Override
            public void onSession(ChatSessionDTO chatSession) {
                mChatResourcesCallback.onMessageRead(chatSession);
            }
        });
    }

    /** A ChatAddUser notice (also the user's own joining of a room); announced through onAddedMember. */
    public void addMember(ChatSessionEntityKey chatSessionKey, final ChatUserEntityKey chatUserKey) {
        refreshSession(chatSessionKey, new SessionListener() {
            @Override
            public void onSession(ChatSessionDTO chatSession) {
                mChatResourcesCallback.onAddedMember(chatSession, chatUserKey);
            }
        });
    }

    /**
     * A ChatRemoveUser notice; announced through onRemovedMember. When the server no longer shows
     * the session to the user, the user was the one removed and the session is dropped.
     */
    public void removeMember(final ChatSessionEntityKey chatSessionKey, final ChatUserEntityKey chatUserKey) {
        if (getChatSession(chatSessionKey) == null) {
            return;
        }
        execute(new ApiClient.InternalApiRunnable<ChatResource, ChatSessionDTO>() {
            @Override
            public ChatSessionDTO run(ChatResource chatResource) {
                return chatResource.getChatSession(chatSessionKey);
            }

            @Override
            public void onResult(ChatSessionDTO result) {
                mChatResourcesCallback.onRemovedMember(keep(result), chatUserKey);
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                if (e.getCause() instanceof NotFoundException) {
                    mChatResourcesCallback.onRemovedMember(removeMemberLocally(chatSessionKey, chatUserKey), chatUserKey);
                } else {
                    LOG.warn("Failed to update " + chatSessionKey + " after a member was removed", e);
                }
            }
        });
    }

    //////////////////////////////////////////////////// Messages

    /** The messages of the session loaded so far, oldest first. */
    public synchronized List<ChatMessageDTO> getMessages(ChatSessionEntityKey chatSessionKey) {
        final List<ChatMessageDTO> messages = mMessages.get(chatSessionKey);
        return messages == null ? new ArrayList<ChatMessageDTO>() : new ArrayList<ChatMessageDTO>(messages);
    }

    /** Loads the messages that followed the known ones (the latest ones at first); announced through onLaterMessagesLoaded. */
    public void loadLaterMessages(ChatSessionEntityKey chatSessionKey) {
        loadLaterMessages(chatSessionKey, null);
    }

    /**
     * Also announces the message with notifyKey through onNewMessageNotification once it is
     * loaded.
     */
    private void loadLaterMessages(final ChatSessionEntityKey chatSessionKey, final ChatMessageEntityKey notifyKey) {
        final ChatMessageEntityKey after;
        synchronized (this) {
            final List<ChatMessageDTO> known = mMessages.get(chatSessionKey);
            after = known == null || known.isEmpty() ? null : known.get(known.size() - 1).getKey();
        }
        execute(new ApiClient.InternalApiRunnable<ChatResource, SessionUpdate>() {
            @Override
            public SessionUpdate run(ChatResource chatResource) {
                final SessionUpdate update = new SessionUpdate();
                update.mSession = chatResource.getChatSession(chatSessionKey);
                update.mMessages = chatResource.getChatMessages(chatSessionKey, null, after, after == null ? MESSAGE_PAGE_SIZE : null);
                return update;
            }

            @Override
            public void onResult(SessionUpdate update) {
                final ChatSessionDTO session = keep(update.mSession);
                final List<ChatMessageDTO> added = addMessages(chatSessionKey, update.mMessages, false);
                if (!added.isEmpty()) {
                    mChatResourceLoadCallback.onLaterMessagesLoaded(session, added);
                }
                for (ChatMessageDTO message : getMessages(chatSessionKey)) {
                    if (message.getKey().equals(notifyKey)) {
                        mChatResourcesCallback.onNewMessageNotification(session, message);
                    }
                }
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to load messages of " + chatSessionKey, e);
            }
        });
    }

    /**
     * Loads a batch of the messages before the earliest known one; announced through
     * onOlderMessagesLoaded (an empty list when there are none).
     */
    public void loadOlderMessages(final ChatSessionEntityKey chatSessionKey) {
        final ChatMessageEntityKey before;
        synchronized (this) {
            final List<ChatMessageDTO> known = mMessages.get(chatSessionKey);
            before = known == null || known.isEmpty() ? null : known.get(0).getKey();
        }
        if (before == null) {
            loadLaterMessages(chatSessionKey);
            return;
        }
        execute(new ApiClient.InternalApiRunnable<ChatResource, List<ChatMessageDTO>>() {
            @Override
            public List<ChatMessageDTO> run(ChatResource chatResource) {
                return chatResource.getChatMessages(chatSessionKey, before, null, MESSAGE_PAGE_SIZE);
            }

            @Override
            public void onResult(List<ChatMessageDTO> result) {
                mChatResourceLoadCallback.onOlderMessagesLoaded(chatSessionKey, addMessages(chatSessionKey, result, true));
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to load older messages of " + chatSessionKey, e);
            }
        });
    }

    /**
     * Sends a message with an optional attached file (uploaded first). The returned message, which
     * gets its key and time once the server has stored it, is announced through
     * onLaterMessagesLoaded; a failure is announced through onFailedToSendMessage with the returned
     * object.
     */
    public ChatMessageDTO sendMessage(final ChatSessionDTO chatSession, String text, final Path attachment) {
        final ChatMessageDTO message = new ChatMessageDTO();
        message.setMessage(text);
        message.setSent(new Date());
        final ChatUserDTO from = new ChatUserDTO();
        from.setKey(getOwnChatUserKey());
        message.setFrom(from);
        if (attachment == null) {
            sendMessage(chatSession, message);
        } else {
            execute(new ApiClient.InternalApiRunnable<AttachmentResource, AttachmentDTO>() {
                @Override
                public AttachmentDTO run(AttachmentResource attachmentResource) {
                    try (InputStream in = Files.newInputStream(attachment)) {
                        return attachmentResource.uploadAttachment(attachment.getFileName().toString(), in);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }

                @Override
                public void onResult(AttachmentDTO result) {
                    message.setAttachment(result);
                    sendMessage(chatSession, message);
                }

                @Override
                public void onError(ApiClient.ApiClientException e) {
                    LOG.warn("Failed to upload " + attachment, e);
                    mChatResourcesCallback.onFailedToSendMessage(chatSession, message);
                }
            });
        }
        return message;
    }

    private void sendMessage(final ChatSessionDTO chatSession, final ChatMessageDTO message) {
        execute(new ApiClient.InternalApiRunnable<ChatResource, ChatMessageDTO>() {
            @Override
            public ChatMessageDTO run(ChatResource chatResource) {
                return chatResource.sendChatMessage(chatSession.getKey(), message);
            }

            @Override
            public void onResult(ChatMessageDTO result) {
                message.setKey(result.getKey());
                message.setSent(result.getSent());
                message.setFrom(result.getFrom());
                message.setAttachment(result.getAttachment());
                final List<ChatMessageDTO> sent = new ArrayList<ChatMessageDTO>();
                sent.add(message);
                final List<ChatMessageDTO> added = addMessages(chatSession.getKey(), sent, false);
                final ChatSessionDTO session = knownOrKeyOnly(chatSession.getKey());
                synchronized (ChatResources.this) {
                    session.setLastMessage(message);
                }
                if (!added.isEmpty()) {
                    mChatResourceLoadCallback.onLaterMessagesLoaded(session, added);
                }
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to send a message to " + chatSession.getKey(), e);
                mChatResourcesCallback.onFailedToSendMessage(chatSession, message);
            }
        });
    }

    /**
     * Marks the session's messages read up to the latest one when it has unread ones; announced
     * through onMessageRead.
     */
    public void markAsRead(final ChatSessionEntityKey chatSessionKey) {
        final ChatSessionDTO session;
        final ChatMessageEntityKey latest;
        synchronized (this) {
            session = mSessions.get(chatSessionKey);
            if (session == null || session.getUnreadMessages() == null || session.getUnreadMessages() == 0) {
                return;
            }
            final List<ChatMessageDTO> known = mMessages.get(chatSessionKey);
            latest = known != null && !known.isEmpty() ? known.get(known.size() - 1).getKey()
                    : session.getLastMessage() != null ? session.getLastMessage().getKey() : null;
        }
        if (latest == null) {
            return;
        }
        execute(new ApiClient.InternalApiRunnable<ChatResource, Void>() {
            @Override
            public Void run(ChatResource chatResource) {
                chatResource.markChatMessagesRead(chatSessionKey, latest);
                return null;
            }

            @Override
            public void onResult(Void result) {
                synchronized (ChatResources.this) {
                    session.setUnreadMessages(0);
                }
                mChatResourcesCallback.onMessageRead(session);
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to mark messages of " + chatSessionKey + " read", e);
            }
        });
    }

    //////////////////////////////////////////////////// Avatars

    /**
     * The avatar of the extension's contact as far as it is cached now (a placeholder otherwise);
     * a downloaded one is handed to the requester later.
     */
    public Image requestAvatar(final ExtensionDTO extension, final AvatarRequester avatarRequester) {
        final ContactAvatarCache avatarCache = mApplication.findComponent(ContactAvatarCache.class);
        if (extension == null || extension.getContact() == null || avatarCache == null) {
            return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
        }
        return avatarCache.retrieveAvatar((ContactEntityKey) extension.getContact().getKey(), new ContactAvatarCache.AvatarCallback() {
            @Override
            public void onAvatar(Image avatar) {
                if (avatar != null) {
                    avatarRequester.onNewAvatar(extension.getChatUserKey(), avatar);
                }
            }
        }, extension.getContact().getAvatarResource() != null);
    }

    //////////////////////////////////////////////////// Helpers

    private interface SessionListener {
        void onSession(ChatSessionDTO chatSession);
    }

    /** Fetches the session anew, keeps it and hands it to the listener. */
    private void refreshSession(final ChatSessionEntityKey chatSessionKey, final SessionListener listener) {
        execute(new ApiClient.InternalApiRunnable<ChatResource, ChatSessionDTO>() {
            @Override
            public ChatSessionDTO run(ChatResource chatResource) {
                return chatResource.getChatSession(chatSessionKey);
            }

            @Override
            public void onResult(ChatSessionDTO result) {
                listener.onSession(keep(result));
            }

            @Override
            public void onError(ApiClient.ApiClientException e) {
                LOG.warn("Failed to update chat session " + chatSessionKey, e);
            }
        });
    }

    /**
     * Stores the server's view of a session. A session already known keeps its object, so that
     * references held by the GUI see the change; it is returned.
     */
    private synchronized ChatSessionDTO keep(ChatSessionDTO fresh) {
        final ChatSessionDTO known = mSessions.get(fresh.getKey());
        if (known == null) {
            mSessions.put(fresh.getKey(), fresh);
            return fresh;
        }
        known.setDescription(fresh.getDescription());
        known.setIsChatRoom(fresh.getIsChatRoom());
        known.getMembers().clear();
        known.getMembers().addAll(fresh.getMembers());
        known.setUnreadMessages(fresh.getUnreadMessages());
        known.setLastMessage(fresh.getLastMessage());
        return known;
    }

    /** The known session, or one with only the key for reports about sessions that are not known. */
    private synchronized ChatSessionDTO knownOrKeyOnly(ChatSessionEntityKey chatSessionKey) {
        ChatSessionDTO session = mSessions.get(chatSessionKey);
        if (session == null) {
            session = new ChatSessionDTO();
            session.setKey(chatSessionKey);
        }
        return session;
    }

    /**
     * Takes a member out of the known session; when it is the user, the session itself is dropped.
     * Returns the session.
     */
    private synchronized ChatSessionDTO removeMemberLocally(ChatSessionEntityKey chatSessionKey, ChatUserEntityKey chatUserKey) {
        final ChatSessionDTO session = knownOrKeyOnly(chatSessionKey);
        session.getMembers().removeIf(member -> chatUserKey != null && chatUserKey.equals(member.getKey()));
        final ChatUserEntityKey ownKey = getOwnChatUserKey();
        if (chatUserKey != null && chatUserKey.equals(ownKey)) {
            mSessions.remove(chatSessionKey);
            mMessages.remove(chatSessionKey);
            if (chatSessionKey.equals(mCurrentConversation)) {
                mCurrentConversation = null;
            }
        }
        return session;
    }

    /**
     * Adds the messages not known yet to the session's list, before the known ones when older;
     * returns those added, oldest first.
     */
    private synchronized List<ChatMessageDTO> addMessages(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages, boolean older) {
        List<ChatMessageDTO> known = mMessages.get(chatSessionKey);
        if (known == null) {
            known = new ArrayList<ChatMessageDTO>();
            mMessages.put(chatSessionKey, known);
        }
        final Set<ChatMessageEntityKey> knownKeys = new HashSet<ChatMessageEntityKey>();
        for (ChatMessageDTO message : known) {
            knownKeys.add(message.getKey());
        }
        final List<ChatMessageDTO> added = new ArrayList<ChatMessageDTO>();
        for (ChatMessageDTO message : messages) {
            if (message.getKey() != null && knownKeys.add(message.getKey())) {
                added.add(message);
            }
        }
        known.addAll(older ? 0 : known.size(), added);
        known.sort(Comparator.comparing((ChatMessageDTO message) -> message.getKey().getId()));
        final ChatSessionDTO session = mSessions.get(chatSessionKey);
        if (session != null && !older && !known.isEmpty()) {
            session.setLastMessage(known.get(known.size() - 1));
        }
        return added;
    }

    private static void addMembers(ChatSessionDTO session, List<ChatUserEntityKey> chatUserKeys, List<String> mobileNumbers) {
        if (chatUserKeys != null) {
            for (ChatUserEntityKey chatUserKey : chatUserKeys) {
                final ChatUserDTO member = new ChatUserDTO();
                member.setKey(chatUserKey);
                session.getMembers().add(member);
            }
        }
        if (mobileNumbers != null) {
            for (String number : mobileNumbers) {
                final ChatUserDTO member = new ChatUserDTO();
                member.setNumber(number);
                session.getMembers().add(member);
            }
        }
    }

    private <R, T> void execute(ApiClient.InternalApiRunnable<R, T> runnable) {
        if (mReleased) {
            LOG.debug("Chat resources are released; request dropped");
            return;
        }
        mApiClient.execute(runnable);
    }

    @Override
    public void releaseApplicationResources() {
        mReleased = true;
        synchronized (this) {
            mSessions.clear();
            mMessages.clear();
        }
    }

    @Override
    public boolean hasApplicationResources() {
        return !mReleased;
    }
}
