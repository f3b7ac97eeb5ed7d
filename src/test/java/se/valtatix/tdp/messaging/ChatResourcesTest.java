package se.valtatix.tdp.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.tpn.AbstractChatNotice;
import se.valtatix.api.internal.tpn.AbstractPushNotice;
import se.valtatix.api.internal.tpn.ChatAddUserNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.ChatRemoveUserNotice;
import se.valtatix.api.internal.tpn.ChatUpdateNameNotice;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.standin.Backend;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.net.ApplicationApiClient;

/**
 * Two logged-in users (the operator and the desktop user) chat through their own ChatResources;
 * the stand-in's push notices reach the other user's ChatResources as the programs hand them on.
 */
class ChatResourcesTest {

    /**
     * A chat user with no User object here, so no events are recorded for it; it only serves as a
     * group member.
     */
    private static final ChatUserEntityKey CECILIA = ChatUserEntityKey.fromString("chat-203");

    /**
     * Each User constructor adds itself here, and push searches this list.
     */
    private final List<User> mUsers = new ArrayList<>();
    /**
     * Kept in a field so the same listener instance can be removed after each test and swapped out
     * in the test that holds notices.
     */
    private final Backend.PushListener mPushListener = this::push;
    private User mOperator;
    private User mDesktop;

    @BeforeEach
    void logIn() {
        Backend.get().addPushListener(mPushListener);
        mOperator = new User("operator", "operator1", ClientDTO.ClientType.OPERATOR, EntityFilter.OPERATOR);
        mDesktop = new User("desktop", "desktop1", ClientDTO.ClientType.DESKTOP, EntityFilter.DESKTOP);
    }

    @AfterEach
    void logOut() {
        Backend.get().removePushListener(mPushListener);
        // Clears the property so a backend left unreachable by one test does not fail the next.
        System.clearProperty(Backend.UNREACHABLE_PROPERTY);
    }

    @Test
    void aSentMessageArrivesUnreadAtTheOtherUserUntilItIsRead() {
        ChatSessionDTO session = mOperator.openChatWith(mDesktop);

        mOperator.mChat.sendMessage(session, "Hello David", null);

        // In each recorded event, index 0 is the event name and the following indexes hold the
        // callback arguments in order, here the session and the message.
        Object[] notification = mDesktop.await("onNewMessageNotification");
        ChatSessionDTO arrived = (ChatSessionDTO) notification[1];
        assertEquals(session.getKey(), arrived.getKey());
        assertEquals("Hello David", ((ChatMessageDTO) notification[2]).getMessage());
        // The message counts as unread on the receiving side until markAsRead is called.
        assertEquals(1, mDesktop.mChat.getNumberOfUnreadMessages(arrived.getKey()));
        assertTrue(mDesktop.mChat.getChatSessionDescription(arrived, true).contains("Olivia Operator"));

        mDesktop.mChat.markAsRead(arrived.getKey());
        // Waiting for onMessageRead makes sure the read notice has been handled by push before the
        // count is checked.
        mDesktop.await("onMessageRead");
        assertEquals(0, mDesktop.mChat.getNumberOfUnreadMessages(arrived.getKey()));
    }

    @Test
    void twoMessagesWhoseNoticesArriveTogetherAreBothAnnounced() throws InterruptedException {
        ChatSessionDTO session = mOperator.openChatWith(mDesktop);
        BlockingQueue<String> held = new LinkedBlockingQueue<>();
        Backend.PushListener hold = (anumber, payload) -> {
            if (anumber.equals(mDesktop.mAnumber) && AbstractPushNotice.parse(payload) instanceof ChatNewMessageNotice) {
                held.add(payload);
            }
        };
        // The normal listener is replaced by one that only holds the desktop user's new-message
        // notices, so both can be handed on back to back after both sends; other notices in this
        // window reach no one.
        Backend.get().removePushListener(mPushListener);
        Backend.get().addPushListener(hold);
        try {
            mOperator.mChat.sendMessage(session, "One", null);
            mOperator.mChat.sendMessage(session, "Two", null);
            // Each poll waits up to 10 seconds for a held notice; both are collected before either
            // is handed to push.
            List<String> notices = Arrays.asList(held.poll(10, TimeUnit.SECONDS), held.poll(10, TimeUnit.SECONDS));
            for (String notice : notices) {
                push(mDesktop.mAnumber, notice);
            }
        } finally {
            Backend.get().removePushListener(hold);
        }

        // The two sends run in parallel, so either may be announced first
        Set<String> announced = new HashSet<>();
        // Two awaits take two announcements, and a Set compares them regardless of order.
        announced.add(((ChatMessageDTO) mDesktop.await("onNewMessageNotification")[2]).getMessage());
        announced.add(((ChatMessageDTO) mDesktop.await("onNewMessageNotification")[2]).getMessage());
        assertEquals(Set.of("One", "Two"), announced);
    }

    @Test
    void aCreatedGroupReachesItsMembersAndIsRenamedForAll() {
        // The desktop user and the third key plus the operator who creates the group make the
        // three members asserted below.
        mOperator.mChat.createGroupSession(Arrays.asList(mDesktop.ownKey(), CECILIA), "Sales");
        ChatSessionDTO group = (ChatSessionDTO) mOperator.await("switchToChat")[1];
        assertTrue(group.getIsChatRoom());
        assertEquals(3, group.getMembers().size());
        // Skips added-member events for other members or sessions until the desktop user's own
        // membership arrives, after which the group is known to the desktop ChatResources.
        mDesktop.awaitAddedMember(group.getKey(), mDesktop.ownKey());
        assertEquals("Sales", mDesktop.mChat.getChatSession(group.getKey()).getDescription());

        mOperator.mChat.updateChatGroupName(group, "Sales team");

        // Both users must raise onChatGroupNameChanged; the desktop user's comes from the pushed
        // name notice handed to updateChatGroupNameLocally.
        mOperator.await("onChatGroupNameChanged");
        assertEquals("Sales team", mOperator.mChat.getChatSessionDescription(mOperator.mChat.getChatSession(group.getKey()), false));
        ChatSessionDTO renamed = (ChatSessionDTO) mDesktop.await("onChatGroupNameChanged")[1];
        assertEquals("Sales team", renamed.getDescription());
    }

    @Test
    void aSendThatFailsIsReportedWithTheMessage() {
        ChatSessionDTO session = mOperator.openChatWith(mDesktop);
        // Set only after the session is open, so only the send fails.
        System.setProperty(Backend.UNREACHABLE_PROPERTY, "true");

        ChatMessageDTO message = mOperator.mChat.sendMessage(session, "Lost", null);

        // The failure arrives as an event carrying the same session and message instances, checked
        // with assertSame, and the message still has no key.
        Object[] failure = mOperator.await("onFailedToSendMessage");
        assertSame(session, failure[1]);
        assertSame(message, failure[2]);
        assertNull(message.getKey());
    }

    /** Hands a push notice to the ChatResources of the user with this a-number, as Lisa and Ida do. */
    private void push(String anumber, String payload) {
        // Parsed once for all users; notices that are not chat notices reach no ChatResources.
        AbstractPushNotice notice = AbstractPushNotice.parse(payload);
        for (User user : mUsers) {
            // Only users whose a-number equals the push target receive the notice.
            if (!user.mAnumber.equals(anumber) || !(notice instanceof AbstractChatNotice)) {
                continue;
            }
            ChatResources chat = user.mChat;
            // The session key string becomes an entity key first, and the notice type then picks
            // the ChatResources method; chat notices of other types are ignored.
            ChatSessionEntityKey session = ChatSessionEntityKey.fromString(((AbstractChatNotice) notice).getSessionKey());
            if (notice instanceof ChatNewMessageNotice) {
                // The silent flag is passed through unchanged.
                chat.updateMessages(session, ChatMessageEntityKey.fromString(((ChatNewMessageNotice) notice).getMessageKey()), notice.isSilent());
            } else if (notice instanceof ChatMessageReadNotice) {
                chat.onMessageRead(session, ChatMessageEntityKey.fromString(((ChatMessageReadNotice) notice).getMessageKey()));
            } else if (notice instanceof ChatAddUserNotice) {
                chat.addMember(session, ChatUserEntityKey.fromString(((ChatAddUserNotice) notice).getChatuserKey()));
            } else if (notice instanceof ChatRemoveUserNotice) {
                chat.removeMember(session, ChatUserEntityKey.fromString(((ChatRemoveUserNotice) notice).getChatuserKey()));
            } else if (notice instanceof ChatUpdateNameNotice) {
                chat.updateChatGroupNameLocally(session, ((ChatUpdateNameNotice) notice).getName());
            }
        }
    }

    /** One logged-in client: its application with the directory and ChatResources, and the bus events it saw. */
    private final class User {
        /**
         * Each User has its own Application, so its event bus and components stay separate from
         * the other user's.
         */
        private final Application mApplication = new Application();
        private final ContactDirectory2 mDirectory;
        private final ChatResources mChat;
        private final String mAnumber;
        private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();

        User(String login, String password, ClientDTO.ClientType type, EntityFilter filter) {
            ApplicationApiClient apiClient = new ApplicationApiClient(login, password, type);
            mDirectory = mApplication.registerComponent(new ContactDirectory2(filter, apiClient, new RuntimeConfig()));
            // populate must succeed before the logged-in extension is read for the a-number and
            // the chat key.
            assertTrue(mDirectory.populate());
            // The top route key of the logged-in extension is the a-number that push matches
            // against.
            mAnumber = mDirectory.getLoggedInExtension().getTopRouteKey();
            ClientDTO client = new ClientDTO();
            client.setClientType(type);
            // The ClientDTO given to ChatResources carries only the client type.
            mChat = mApplication.registerComponent(new ChatResources(apiClient, client, mApplication));
            // Records five callbacks as arrays of event name then arguments; callbacks not
            // overridden keep AbstractImpl's behaviour and are not recorded.
            mApplication.getEventBus().subscribe(ChatResources.ChatResourcesCallback.class, new ChatResources.ChatResourcesCallback.AbstractImpl() {
                @Override
                public void onNewMessageNotification(ChatSessionDTO chatSession, ChatMessageDTO message) {
                    mEvents.add(new Object[] {"onNewMessageNotification", chatSession, message});
                }

                @Override
                public void onMessageRead(ChatSessionDTO chatSession) {
                    mEvents.add(new Object[] {"onMessageRead", chatSession});
                }

                @Override
                public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
                    mEvents.add(new Object[] {"onAddedMember", chatSession, chatUserKey});
                }

                @Override
                public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
                    mEvents.add(new Object[] {"onChatGroupNameChanged", chatSession});
                }

                @Override
                public void onFailedToSendMessage(ChatSessionDTO chatSession, ChatMessageDTO message) {
                    mEvents.add(new Object[] {"onFailedToSendMessage", chatSession, message});
                }
            });
            // Only switchToChat is recorded, with the session and the cause; the other switches do
            // nothing.
            mApplication.getEventBus().subscribe(ChatResources.ChatGUISwitch.class, new ChatResources.ChatGUISwitch() {
                @Override
                public void switchToEmailChat(String email, String message) {
                }

                @Override
                public void switchToEditSession(ChatSessionDTO chatSession) {
                }

                @Override
                public void switchToChat(ChatSessionDTO chatSession, ChatResources.Cause cause, String message) {
                    mEvents.add(new Object[] {"switchToChat", chatSession, cause});
                }
            });
            // Registers this user so push can deliver notices to it.
            mUsers.add(this);
        }

        ChatUserEntityKey ownKey() {
            return mDirectory.getLoggedInExtension().getChatUserKey();
        }

        /** Opens the conversation with the other user and returns its session. */
        ChatSessionDTO openChatWith(User other) {
            // Opens a manual chat whose only listed member is the other user's chat key.
            mChat.switchToChatWithMembers(Arrays.asList(other.ownKey()), ChatResources.Cause.MANUAL);
            ChatSessionDTO session = (ChatSessionDTO) await("switchToChat")[1];
            assertNotNull(session);
            // The opened session must also have become the current conversation.
            assertEquals(session.getKey(), mChat.getCurrentConversation());
            return session;
        }

        /** The next event of this name; earlier events of other names are dropped. */
        Object[] await(String name) {
            try {
                // Each poll waits up to 10 seconds; events with other names are taken and lost, so
                // a test that waits for several kinds must await them in the order they come.
                for (Object[] event; (event = mEvents.poll(10, TimeUnit.SECONDS)) != null;) {
                    if (event[0].equals(name)) {
                        return event;
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
            }
            // fail always throws; its generic return type lets it stand as the method's return
            // value.
            return fail("No " + name + " for " + mAnumber);
        }

        void awaitAddedMember(ChatSessionEntityKey session, ChatUserEntityKey member) {
            Object[] event;
            do {
                // Each await waits up to 10 seconds per event, not in total, and fails if no
                // added-member event comes within that time.
                event = await("onAddedMember");
            } while (!((ChatSessionDTO) event[1]).getKey().equals(session) || !event[2].equals(member));
        }
    }
}
