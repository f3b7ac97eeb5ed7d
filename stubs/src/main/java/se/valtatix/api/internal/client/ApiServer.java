/*
 * Stand-in for the maker's API library (not the maker's code): the server side of the internal
 * REST API, answered in-process from the stand-in backend's state. One instance serves one
 * ApiClient and implements every resource interface; each call first checks the client's
 * credentials (NotAuthorizedException when they are wrong, a ProcessingException caused by a
 * ConnectException when the backend is marked unreachable) and then reads or changes the state
 * under the Backend's monitor. The chat resource keeps its sessions, messages and read marks in the
 * backend's "chatSessions" and "chatMessages" lists and sends the chat push notices to the members'
 * clients through Backend.push once it has left the monitor.
 */
package se.valtatix.api.internal.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.CallerIdDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ConferenceMemberDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.CustomContactFieldsDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.SipInfoDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.CustomerEntityKey;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.resource.AttachmentResource;
import se.valtatix.api.internal.resource.ChatResource;
import se.valtatix.api.internal.resource.ClientsResource;
import se.valtatix.api.internal.resource.ConferencesResource;
import se.valtatix.api.internal.resource.ContactsResource;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.MassEditResource;
import se.valtatix.api.internal.resource.QueuesResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.resource.VoicemailsResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.tpn.ChatAddUserNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.ChatRemoveUserNotice;
import se.valtatix.api.internal.tpn.ChatUpdateNameNotice;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.standin.Backend;

class ApiServer implements SessionResource, ExtensionsResource, ContactsResource, VoicemailsResource,
        ClientsResource, ConferencesResource, QueuesResource, MassEditResource, AttachmentResource, ChatResource {

    /** The largest chat attachment the server stores (20 MiB). */
    private static final int MAX_ATTACHMENT_SIZE = 20 * 1024 * 1024;

    /** The longest chat message text the server stores. */
    private static final int MAX_MESSAGE_LENGTH = 65535;

    /** Bytes per second of the generated voice message audio (8 kHz, 8 bit, mono). */
    private static final int AUDIO_RATE = 8000;

    private final String mLogin;
    private final String mPassword;

    ApiServer(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    /** This server as the resource of the given interface. */
    Object resource(Class<?> type) {
        if (!type.isInstance(this)) {
            throw new IllegalArgumentException("No such resource: " + type.getName());
        }
        return this;
    }

    // ---- credentials and failures

    private static Backend backend() {
        return Backend.get();
    }

    /** The authenticated user; the caller holds the Backend monitor. */
    private JSONObject user() {
        if (Backend.isUnreachable()) {
            throw new ProcessingException(new ConnectException("Connection refused"));
        }
        JSONObject user = backend().authenticate(mLogin, mPassword);
        if (user == null) {
            throw new NotAuthorizedException(new StatusResponse(Response.Status.UNAUTHORIZED));
        }
        return user;
    }

    private JSONObject ownExtension() {
        return backend().extensionOf(user());
    }

    private String ownAnumber() {
        return ownExtension().getString("anumber");
    }

    private static ForbiddenException forbidden() {
        return new ForbiddenException(new StatusResponse(Response.Status.FORBIDDEN));
    }

    private static NotFoundException notFound() {
        return new NotFoundException(new StatusResponse(Response.Status.NOT_FOUND));
    }

    private static JSONObject extension(EntityKey key) {
        JSONObject ext = key == null ? null : backend().find("extensions", "key", ExtensionEntityKey.KIND + "-" + key.getId());
        if (ext == null) {
            throw notFound();
        }
        return ext;
    }

    // ---- SessionResource

    @Override
    public SessionDTO getLoggedInSession(RequestConfig config) {
        synchronized (backend()) {
            JSONObject user = user();
            user.put("apiSession", true);
            SessionDTO session = new SessionDTO();
            session.setExtension(extensionDTO(backend().extensionOf(user), true));
            session.setDebugLevelLogging(user.has("debugLogging") ? user.getBoolean("debugLogging") : null);
            return session;
        }
    }

    @Override
    public void logout() {
        synchronized (backend()) {
            user().put("apiSession", false);
        }
    }

    // ---- ExtensionsResource

    @Override
    public List<ExtensionDTO> getExtensions(RequestConfig config, EntityFilter filter) {
        synchronized (backend()) {
            user();
            List<ExtensionDTO> result = new ArrayList<>();
            for (Object o : backend().list("extensions")) {
                result.add(extensionDTO((JSONObject) o, false));
            }
            return result;
        }
    }

    @Override
    public ExtensionDTO getExtension(ExtensionEntityKey key, RequestConfig config) {
        synchronized (backend()) {
            user();
            return extensionDTO(extension(key), true);
        }
    }

    @Override
    public List<LoggedCallDTO> getLoggedCalls(ExtensionEntityKey key, Date from, Date to, Integer limit) {
        synchronized (backend()) {
            user();
            List<LoggedCallDTO> calls = loggedCalls(extension(key).getString("anumber"));
            calls.removeIf(c -> from != null && c.getStartTime().before(from) || to != null && c.getStartTime().after(to));
            return limit == null || calls.size() <= limit ? calls : new ArrayList<>(calls.subList(0, limit));
        }
    }

    @Override
    public List<VoiceMessageDTO> getVoiceMessages(ExtensionEntityKey key, RequestConfig config) {
        synchronized (backend()) {
            return voiceMessages(ownMailbox(key));
        }
    }

    @Override
    public byte[] getVoiceMessageAudio(ExtensionEntityKey key, String uniqueId) {
        synchronized (backend()) {
            return audio(ownMailbox(key), uniqueId);
        }
    }

    @Override
    public void removeVoiceMessage(ExtensionEntityKey key, String uniqueId) {
        String mailbox;
        synchronized (backend()) {
            mailbox = ownMailbox(key);
            remove(mailbox, uniqueId);
        }
        // The PBX then tells the extension that its mailbox changed, as the server's MWI does
        backend().fireChanged("voiceMessages", new JSONObject().put("mailbox", mailbox));
    }

    @Override
    public void createPresenceNotification(ExtensionEntityKey own, ExtensionEntityKey target) {
        synchronized (backend()) {
            String owner = ownMailbox(own);
            String targetKey = extension(target).getString("key");
            if (findPresence(owner, targetKey) == null) {
                backend().list("presenceNotifications").put(new JSONObject().put("owner", owner).put("target", targetKey));
            }
        }
    }

    @Override
    public void deletePresenceNotification(ExtensionEntityKey own, ExtensionEntityKey target) {
        synchronized (backend()) {
            String owner = ownMailbox(own);
            JSONArray list = backend().list("presenceNotifications");
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject p = list.getJSONObject(i);
                if (p.getString("owner").equals(owner) && p.getString("target").equals(String.valueOf(target))) {
                    list.remove(i);
                }
            }
        }
    }

    private JSONObject findPresence(String owner, String target) {
        for (Object o : backend().list("presenceNotifications")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("owner").equals(owner) && p.getString("target").equals(target)) {
                return p;
            }
        }
        return null;
    }

    /** The key string of the user's own extension, which must be the given key. */
    private String ownMailbox(EntityKey key) {
        JSONObject own = ownExtension();
        if (key == null || !own.getString("key").equals(ExtensionEntityKey.KIND + "-" + key.getId())) {
            throw forbidden();
        }
        return own.getString("key");
    }

    // ---- ContactsResource

    @Override
    public List<ContactDTO> listContacts() {
        synchronized (backend()) {
            List<ContactDTO> result = new ArrayList<>();
            for (JSONObject c : backend().contactsFor(ownAnumber())) {
                result.add(contactDTO(c));
            }
            return result;
        }
    }

    @Override
    public List<ContactDTO> lookupContactsUsingNumber(String number) {
        synchronized (backend()) {
            List<ContactDTO> fixed = new ArrayList<>();
            List<ContactDTO> other = new ArrayList<>();
            for (JSONObject c : backend().contactsFor(ownAnumber())) {
                ContactDTO dto = contactDTO(c);
                if (number != null && number.equals(dto.getFixedNumber())) {
                    fixed.add(dto);
                } else if (number != null && number.equals(dto.getMobileNumber())) {
                    other.add(dto);
                }
            }
            fixed.addAll(other);
            return fixed;
        }
    }

    @Override
    public ContactDTO getContactUsingEntityKey(ContactEntityKey key) {
        synchronized (backend()) {
            JSONObject c = backend().contactFor(ownAnumber(), String.valueOf(key.getId()));
            if (c == null) {
                throw notFound();
            }
            return contactDTO(c);
        }
    }

    @Override
    public byte[] getAvatarData(ContactEntityKey key) {
        synchronized (backend()) {
            JSONObject c = backend().contactFor(ownAnumber(), String.valueOf(key.getId()));
            return c == null || !c.has("avatar") ? null : Base64.getDecoder().decode(c.getString("avatar"));
        }
    }

    // ---- VoicemailsResource

    @Override
    public List<VoicemailDTO> getVoicemails(RequestConfig config, EntityFilter filter) {
        synchronized (backend()) {
            String own = ownExtension().getString("key");
            List<VoicemailDTO> result = new ArrayList<>();
            for (Object o : backend().list("voicemails")) {
                JSONObject box = (JSONObject) o;
                if (box.getJSONArray("extensions").toList().contains(own)) {
                    VoicemailDTO dto = new VoicemailDTO();
                    dto.setKey(new VoicemailEntityKey(Backend.idOf(box.getString("key"))));
                    ContactDTO contact = new ContactDTO();
                    contact.setFirstName(box.getString("name"));
                    contact.setCustomerKey(new CustomerEntityKey(Integer.valueOf(box.getString("customer"))));
                    dto.setContact(contact);
                    dto.getVoiceMessages().addAll(voiceMessages(box.getString("key")));
                    result.add(dto);
                }
            }
            return result;
        }
    }

    @Override
    public byte[] getVoiceMessageAudio(VoicemailEntityKey key, String uniqueId) {
        synchronized (backend()) {
            return audio(sharedMailbox(key), uniqueId);
        }
    }

    @Override
    public void removeVoiceMessage(VoicemailEntityKey key, String uniqueId) {
        synchronized (backend()) {
            remove(sharedMailbox(key), uniqueId);
        }
    }

    /** The key string of a shared box the user's extension belongs to. */
    private String sharedMailbox(VoicemailEntityKey key) {
        String own = ownExtension().getString("key");
        JSONObject box = backend().find("voicemails", "key", String.valueOf(key));
        if (box == null) {
            throw notFound();
        }
        if (!box.getJSONArray("extensions").toList().contains(own)) {
            throw forbidden();
        }
        return box.getString("key");
    }

    private List<VoiceMessageDTO> voiceMessages(String mailbox) {
        List<VoiceMessageDTO> result = new ArrayList<>();
        for (Object o : backend().list("voiceMessages")) {
            JSONObject m = (JSONObject) o;
            if (m.getString("mailbox").equals(mailbox)) {
                VoiceMessageDTO dto = new VoiceMessageDTO();
                dto.setUniqueId(m.getString("uniqueId"));
                dto.setNumber(m.optString("number"));
                dto.setReceivedDate(Backend.parseDate(m.getString("received")));
                dto.setDurationInSeconds(m.optInt("duration"));
                dto.setVoiceMessageState(VoiceMessageDTO.VoiceMessageState.valueOf(m.optString("state", "unread")));
                result.add(dto);
            }
        }
        result.sort(Comparator.comparing(VoiceMessageDTO::getReceivedDate).reversed());
        return result;
    }

    private JSONObject message(String mailbox, String uniqueId) {
        JSONObject m = backend().find("voiceMessages", "uniqueId", uniqueId);
        if (m == null || !m.getString("mailbox").equals(mailbox)) {
            throw notFound();
        }
        return m;
    }

    /** The message as WAV audio (silence of its length); fetching it marks it read. */
    private byte[] audio(String mailbox, String uniqueId) {
        JSONObject m = message(mailbox, uniqueId);
        m.put("state", VoiceMessageDTO.VoiceMessageState.read.name());
        return silence(Math.max(1, m.optInt("duration")));
    }

    private void remove(String mailbox, String uniqueId) {
        JSONObject m = message(mailbox, uniqueId);
        JSONArray list = backend().list("voiceMessages");
        for (int i = 0; i < list.length(); i++) {
            if (list.get(i) == m) {
                list.remove(i);
                return;
            }
        }
    }

    /** A mono 8-bit PCM WAV file of the given length in seconds. */
    static byte[] silence(int seconds) {
        int data = seconds * AUDIO_RATE;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(AUDIO_RATE)
                .putInt(AUDIO_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(data);
        for (int i = 0; i < data; i++) {
            b.put((byte) 0x80);
        }
        return b.array();
    }

    // ---- ClientsResource

    @Override
    public ClientDTO register(ExtensionEntityKey key, ClientDTO client) {
        synchronized (backend()) {
            String ext = ownMailbox(key);
            JSONArray clients = backend().list("clients");
            for (int i = clients.length() - 1; i >= 0; i--) {
                JSONObject c = clients.getJSONObject(i);
                if (c.getString("extension").equals(ext) && c.optString("token").equals(String.valueOf(client.getToken()))) {
                    clients.remove(i);
                }
            }
            clients.put(new JSONObject().put("extension", ext).put("type", String.valueOf(client.getClientType()))
                    .put("token", String.valueOf(client.getToken())).put("description", String.valueOf(client.getDescription()))
                    .put("version", String.valueOf(client.getVersion())));
            ClientDTO stored = new ClientDTO();
            stored.setClientType(client.getClientType());
            stored.setToken(client.getToken());
            stored.setDescription(client.getDescription());
            stored.setVersion(client.getVersion());
            return stored;
        }
    }

    // ---- ConferencesResource

    @Override
    public List<ConferenceDTO> getConferences(RequestConfig config) {
        synchronized (backend()) {
            user();
            List<ConferenceDTO> result = new ArrayList<>();
            for (Object o : backend().list("conferences")) {
                result.add(conferenceDTO((JSONObject) o));
            }
            return result;
        }
    }

    @Override
    public ConferenceDTO updateConference(ConferenceEntityKey key, ConferenceDTO conference) {
        synchronized (backend()) {
            user();
            JSONObject c = backend().find("conferences", "id", key.getId());
            if (c == null) {
                throw notFound();
            }
            if (conference.getState() != null) {
                c.put("state", conference.getState().name());
            }
            return conferenceDTO(c);
        }
    }

    private ConferenceDTO conferenceDTO(JSONObject c) {
        ConferenceDTO dto = new ConferenceDTO();
        dto.setKey(new ConferenceEntityKey(c.getInt("id")));
        dto.setName(c.getString("name"));
        dto.setNumber(number(c.getString("number")));
        dto.setPin(c.optString("pin", null));
        dto.setState(ConferenceDTO.ConferenceState.valueOf(c.optString("state", "closed")));
        for (Object o : c.optJSONArray("members") == null ? new JSONArray() : c.getJSONArray("members")) {
            JSONObject m = (JSONObject) o;
            ConferenceMemberDTO member = new ConferenceMemberDTO();
            member.setNumber(m.optString("number", null));
            member.setCallerId(new CallerIdDTO(m.optString("number", null)));
            member.setJoinTime(Backend.parseDate(m.getString("joined")));
            JSONObject contact = m.has("contact") ? backend().contactFor(ownAnumber(), m.getString("contact")) : null;
            member.setContact(contact == null ? null : contactDTO(contact));
            dto.getConferenceMembers().add(member);
        }
        return dto;
    }

    // ---- QueuesResource

    @Override
    public QueueMemberDTO updateQueueMember(QueueEntityKey queue, QueueMemberEntityKey member, QueueMemberDTO dto) {
        JSONObject q;
        synchronized (backend()) {
            user();
            q = backend().find("queues", "id", queue.getId());
            JSONObject ext = backend().find("extensions", "key", ExtensionEntityKey.KIND + "-" + member.getId());
            if (q == null || ext == null) {
                throw notFound();
            }
            JSONArray members = q.getJSONArray("members");
            String number = ext.getString("number");
            boolean isMember = members.toList().contains(number);
            if (dto.isLoggedIn() && !isMember) {
                members.put(number);
            } else if (!dto.isLoggedIn() && isMember) {
                for (Iterator<Object> it = members.iterator(); it.hasNext();) {
                    if (number.equals(it.next())) {
                        it.remove();
                    }
                }
            }
        }
        backend().fireChanged("queues", q);
        QueueMemberDTO result = new QueueMemberDTO();
        result.setKey(member);
        result.setLoggedIn(dto.isLoggedIn());
        return result;
    }

    // ---- MassEditResource

    @Override
    public CustomContactFieldsDTO getCustomContactFields(CustomerEntityKey key) {
        synchronized (backend()) {
            user();
            JSONObject customer = backend().find("customers", "id", key.getId());
            if (customer == null) {
                throw notFound();
            }
            CustomContactFieldsDTO dto = new CustomContactFieldsDTO();
            for (Object name : customer.optJSONArray("customFields") == null ? new JSONArray() : customer.getJSONArray("customFields")) {
                dto.getContactFields().put(String.valueOf(name), "");
            }
            return dto;
        }
    }

    // ---- AttachmentResource

    @Override
    public InputStream fetchAttachment(String uuid) {
        synchronized (backend()) {
            user();
            JSONObject a = backend().find("attachments", "uuid", uuid);
            if (a == null) {
                throw notFound();
            }
            return new ByteArrayInputStream(Base64.getDecoder().decode(a.optString("data")));
        }
    }

    @Override
    public AttachmentDTO uploadAttachment(String fileName, InputStream data) {
        byte[] bytes;
        try {
            bytes = data.readNBytes(MAX_ATTACHMENT_SIZE + 1);
        } catch (java.io.IOException e) {
            throw new ProcessingException(e);
        }
        if (bytes.length > MAX_ATTACHMENT_SIZE || fileName == null || fileName.isEmpty()) {
            throw new BadRequestException(new StatusResponse(Response.Status.BAD_REQUEST));
        }
        synchronized (backend()) {
            user();
            JSONObject a = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("fileName", fileName)
                    .put("size", bytes.length).put("data", Base64.getEncoder().encodeToString(bytes));
            backend().list("attachments").put(a);
            return attachmentDTO(a);
        }
    }

    private static AttachmentDTO attachmentDTO(JSONObject a) {
        AttachmentDTO dto = new AttachmentDTO();
        dto.setUuid(a.getString("uuid"));
        dto.setFileName(a.optString("fileName", a.getString("uuid")));
        dto.setFileSize(a.has("size") ? a.getInt("size") : Base64.getDecoder().decode(a.optString("data")).length);
        return dto;
    }

    // ---- ChatResource
    //
    // State: "chatSessions" items {id, key "chatsession-<id>", name, room, members: ["chat-201", "+4670..."],
    // read: {"chat-201": <id of the last message read>}}; "chatMessages" items {id, key "chatmsg-<id>",
    // session, from, text, sent, attachment (uuid)}.

    /** Push notices collected under the monitor: a-number, payload, a-number, payload, ... */
    private static final class Pushes extends ArrayList<String> {
        private static final long serialVersionUID = 1L;

        /** The notice for every colleague member of the session. */
        void toMembers(JSONObject session, String payload) {
            for (Object m : session.getJSONArray("members")) {
                String anumber = backend().anumberOfChatUser(String.valueOf(m));
                if (anumber != null) {
                    add(anumber);
                    add(payload);
                }
            }
        }

        void send() {
            for (int i = 0; i + 1 < size(); i += 2) {
                backend().push(get(i), get(i + 1));
            }
        }
    }

    /** The key string of the user's chat user. */
    private String ownChatUser() {
        return ownExtension().getString("chatUser");
    }

    /** The session with this key of which the user is a member. */
    private JSONObject chatSession(ChatSessionEntityKey key, String chatUser) {
        JSONObject s = key == null ? null : backend().find("chatSessions", "key", key.toString());
        if (s == null || !s.getJSONArray("members").toList().contains(chatUser)) {
            throw notFound();
        }
        return s;
    }

    private static List<JSONObject> chatMessages(JSONObject session) {
        List<JSONObject> result = new ArrayList<>();
        for (Object o : backend().list("chatMessages")) {
            JSONObject m = (JSONObject) o;
            if (m.getString("session").equals(session.getString("key"))) {
                result.add(m);
            }
        }
        result.sort(Comparator.comparingInt(m -> m.getInt("id")));
        return result;
    }

    @Override
    public List<ChatSessionDTO> getChatSessions() {
        synchronized (backend()) {
            String me = ownChatUser();
            List<ChatSessionDTO> result = new ArrayList<>();
            for (Object o : backend().list("chatSessions")) {
                JSONObject s = (JSONObject) o;
                if (s.getJSONArray("members").toList().contains(me)) {
                    result.add(chatSessionDTO(s, me));
                }
            }
            result.sort(Comparator.comparing((ChatSessionDTO s) -> s.getLastMessage() == null ? new Date(0)
                    : s.getLastMessage().getSent()).reversed());
            return result;
        }
    }

    @Override
    public ChatSessionDTO getChatSession(ChatSessionEntityKey sessionKey) {
        synchronized (backend()) {
            String me = ownChatUser();
            return chatSessionDTO(chatSession(sessionKey, me), me);
        }
    }

    @Override
    public ChatSessionDTO createChatSession(ChatSessionDTO session) {
        Pushes pushes = new Pushes();
        ChatSessionDTO result;
        synchronized (backend()) {
            String me = ownChatUser();
            boolean room = Boolean.TRUE.equals(session.getIsChatRoom());
            String name = session.getDescription() == null ? "" : session.getDescription().trim();
            Set<String> members = new LinkedHashSet<>();
            members.add(me);
            for (ChatUserDTO member : session.getMembers()) {
                if (member.getKey() != null) {
                    String key = member.getKey().toString();
                    if (backend().find("extensions", "chatUser", key) == null) {
                        throw notFound();
                    }
                    members.add(key);
                } else if (member.getNumber() != null && !member.getNumber().trim().isEmpty() && !room) {
                    members.add(member.getNumber().trim());
                }
            }
            if (room ? name.isEmpty() : members.size() < 2) {
                throw new BadRequestException(new StatusResponse(Response.Status.BAD_REQUEST));
            }
            if (!room) {
                for (Object o : backend().list("chatSessions")) {
                    JSONObject s = (JSONObject) o;
                    if (!s.optBoolean("room") && new LinkedHashSet<>(s.getJSONArray("members").toList()).equals(members)) {
                        return chatSessionDTO(s, me);
                    }
                }
            }
            int id = backend().nextId("chatSessions", "id");
            JSONObject s = new JSONObject().put("id", id).put("key", new ChatSessionEntityKey(id).toString())
                    .put("name", room ? name : JSONObject.NULL).put("room", room).put("members", new JSONArray(members))
                    .put("read", new JSONObject());
            backend().list("chatSessions").put(s);
            if (room) {
                for (String member : members) {
                    if (!member.equals(me)) {
                        pushes.toMembers(s, ChatAddUserNotice.payload(s.getString("key"), member));
                    }
                }
            }
            result = chatSessionDTO(s, me);
        }
        pushes.send();
        return result;
    }

    @Override
    public ChatSessionDTO updateChatSession(ChatSessionEntityKey sessionKey, ChatSessionDTO session) {
        Pushes pushes = new Pushes();
        ChatSessionDTO result;
        synchronized (backend()) {
            String me = ownChatUser();
            JSONObject s = chatSession(sessionKey, me);
            String name = session.getDescription() == null ? "" : session.getDescription().trim();
            if (!s.optBoolean("room") || name.isEmpty()) {
                throw new BadRequestException(new StatusResponse(Response.Status.BAD_REQUEST));
            }
            s.put("name", name);
            pushes.toMembers(s, ChatUpdateNameNotice.payload(s.getString("key"), name));
            result = chatSessionDTO(s, me);
        }
        pushes.send();
        return result;
    }

    @Override
    public ChatSessionDTO addChatSessionMember(ChatSessionEntityKey sessionKey, ChatUserEntityKey chatUserKey) {
        Pushes pushes = new Pushes();
        ChatSessionDTO result;
        synchronized (backend()) {
            String me = ownChatUser();
            JSONObject s = chatSession(sessionKey, me);
            String member = String.valueOf(chatUserKey);
            if (!s.optBoolean("room")) {
                throw new BadRequestException(new StatusResponse(Response.Status.BAD_REQUEST));
            }
            if (backend().find("extensions", "chatUser", member) == null) {
                throw notFound();
            }
            if (!s.getJSONArray("members").toList().contains(member)) {
                s.getJSONArray("members").put(member);
                pushes.toMembers(s, ChatAddUserNotice.payload(s.getString("key"), member));
            }
            result = chatSessionDTO(s, me);
        }
        pushes.send();
        return result;
    }

    @Override
    public void removeChatSessionMember(ChatSessionEntityKey sessionKey, ChatUserEntityKey chatUserKey) {
        Pushes pushes = new Pushes();
        synchronized (backend()) {
            String me = ownChatUser();
            JSONObject s = chatSession(sessionKey, me);
            String member = String.valueOf(chatUserKey);
            JSONArray members = s.getJSONArray("members");
            if (!s.optBoolean("room") && !member.equals(me)) {
                throw new BadRequestException(new StatusResponse(Response.Status.BAD_REQUEST));
            }
            if (!members.toList().contains(member)) {
                throw notFound();
            }
            pushes.toMembers(s, ChatRemoveUserNotice.payload(s.getString("key"), member));
            for (int i = members.length() - 1; i >= 0; i--) {
                if (member.equals(members.getString(i))) {
                    members.remove(i);
                }
            }
            if (!s.optBoolean("room") || members.isEmpty()) {
                removeChatSession(s);
            }
        }
        pushes.send();
    }

    /** Drops a session and its messages from the state. */
    private static void removeChatSession(JSONObject session) {
        JSONArray sessions = backend().list("chatSessions");
        for (int i = sessions.length() - 1; i >= 0; i--) {
            if (sessions.get(i) == session) {
                sessions.remove(i);
            }
        }
        JSONArray messages = backend().list("chatMessages");
        for (int i = messages.length() - 1; i >= 0; i--) {
            if (messages.getJSONObject(i).getString("session").equals(session.getString("key"))) {
                messages.remove(i);
            }
        }
    }

    @Override
    public List<ChatMessageDTO> getChatMessages(ChatSessionEntityKey sessionKey, ChatMessageEntityKey before,
            ChatMessageEntityKey after, Integer limit) {
        synchronized (backend()) {
            JSONObject s = chatSession(sessionKey, ownChatUser());
            List<JSONObject> messages = chatMessages(s);
            messages.removeIf(m -> before != null && m.getInt("id") >= before.getId()
                    || after != null && m.getInt("id") <= after.getId());
            if (limit != null && messages.size() > limit) {
                messages = after != null && before == null ? messages.subList(0, limit)
                        : messages.subList(messages.size() - limit, messages.size());
            }
            List<ChatMessageDTO> result = new ArrayList<>();
            for (JSONObject m : messages) {
                result.add(chatMessageDTO(m));
            }
            return result;
        }
    }

    @Override
    public ChatMessageDTO sendChatMessage(ChatSessionEntityKey sessionKey, ChatMessageDTO message) {
        Pushes pushes = new Pushes();
        ChatMessageDTO result;
        synchronized (backend()) {
            String me = ownChatUser();
            JSONObject s = chatSession(sessionKey, me);
            String text = message.getMessage() == null ? "" : message.getMessage();
            JSONObject attachment = message.getAttachment() == null ? null
                    : backend().find("attachments", "uuid", message.getAttachment().getUuid());
            if (message.getAttachment() != null && attachment == null) {
                throw notFound();
            }
            if (text.trim().isEmpty() && attachment == null || text.length() > MAX_MESSAGE_LENGTH) {
                throw new BadRequestException(new StatusResponse(Response.Status.BAD_REQUEST));
            }
            int id = backend().nextId("chatMessages", "id");
            JSONObject m = new JSONObject().put("id", id).put("key", new ChatMessageEntityKey(id).toString())
                    .put("session", s.getString("key")).put("from", me).put("text", text)
                    .put("sent", Backend.formatDate(new Date()));
            if (attachment != null) {
                m.put("attachment", attachment.getString("uuid"));
            }
            backend().list("chatMessages").put(m);
            s.getJSONObject("read").put(me, id);
            pushes.toMembers(s, ChatNewMessageNotice.payload(s.getString("key"), m.getString("key"), false));
            result = chatMessageDTO(m);
        }
        pushes.send();
        return result;
    }

    @Override
    public void markChatMessagesRead(ChatSessionEntityKey sessionKey, ChatMessageEntityKey messageKey) {
        Pushes pushes = new Pushes();
        synchronized (backend()) {
            String me = ownChatUser();
            JSONObject s = chatSession(sessionKey, me);
            JSONObject m = messageKey == null ? null : backend().find("chatMessages", "key", messageKey.toString());
            if (m == null || !m.getString("session").equals(s.getString("key"))) {
                throw notFound();
            }
            JSONObject read = s.getJSONObject("read");
            if (read.optInt(me) < m.getInt("id")) {
                read.put(me, m.getInt("id"));
                pushes.toMembers(s, ChatMessageReadNotice.payload(s.getString("key"), m.getString("key")));
            }
        }
        pushes.send();
    }

    private static ChatSessionDTO chatSessionDTO(JSONObject s, String viewer) {
        ChatSessionDTO dto = new ChatSessionDTO();
        dto.setKey(ChatSessionEntityKey.fromString(s.getString("key")));
        dto.setIsChatRoom(s.optBoolean("room"));
        dto.setDescription(s.optString("name", null));
        for (Object o : s.getJSONArray("members")) {
            ChatUserDTO member = new ChatUserDTO();
            String m = String.valueOf(o);
            if (m.startsWith(ChatUserEntityKey.KIND + "-")) {
                member.setKey(ChatUserEntityKey.fromString(m));
            } else {
                member.setNumber(m);
            }
            dto.getMembers().add(member);
        }
        int read = s.getJSONObject("read").optInt(viewer);
        int unread = 0;
        JSONObject last = null;
        for (JSONObject m : chatMessages(s)) {
            if (m.getInt("id") > read && !m.getString("from").equals(viewer)) {
                unread++;
            }
            last = m;
        }
        dto.setUnreadMessages(unread);
        dto.setLastMessage(last == null ? null : chatMessageDTO(last));
        return dto;
    }

    private static ChatMessageDTO chatMessageDTO(JSONObject m) {
        ChatMessageDTO dto = new ChatMessageDTO();
        dto.setKey(ChatMessageEntityKey.fromString(m.getString("key")));
        ChatUserDTO from = new ChatUserDTO();
        from.setKey(ChatUserEntityKey.fromString(m.getString("from")));
        dto.setFrom(from);
        dto.setMessage(m.optString("text"));
        dto.setSent(Backend.parseDate(m.getString("sent")));
        JSONObject a = m.has("attachment") ? backend().find("attachments", "uuid", m.getString("attachment")) : null;
        dto.setAttachment(a == null ? null : attachmentDTO(a));
        return dto;
    }

    // ---- DTOs from the state

    private ExtensionDTO extensionDTO(JSONObject ext, boolean withCalls) {
        ExtensionDTO dto = new ExtensionDTO();
        dto.setKey(new ExtensionEntityKey(Backend.idOf(ext.getString("key"))));
        dto.setChatUserKey(new ChatUserEntityKey(Backend.idOf(ext.getString("chatUser"))));
        dto.setTopRouteKey(ext.getString("anumber"));
        dto.setContact(contactDTO(backend().extensionContact(ext, null)));
        if (ext.has("sipRegistrationExpiry")) {
            SipInfoDTO sip = new SipInfoDTO();
            sip.setRegistrationExpiry(ext.getInt("sipRegistrationExpiry"));
            dto.setSipInfo(sip);
        }
        if (withCalls) {
            dto.setLoggedCalls(loggedCalls(ext.getString("anumber")));
        }
        return dto;
    }

    private List<LoggedCallDTO> loggedCalls(String anumber) {
        List<LoggedCallDTO> result = new ArrayList<>();
        for (Object o : backend().list("cdrs")) {
            JSONObject cdr = (JSONObject) o;
            if (cdr.getString("anumber").equals(anumber)) {
                LoggedCallDTO call = new LoggedCallDTO();
                call.setNumber(cdr.getString("number"));
                call.setTelephoneNumber(number(cdr.getString("number")));
                call.setStartTime(Backend.parseDate(cdr.getString("time")));
                call.setDurationInSeconds(cdr.optInt("duration"));
                call.setLoggedCallType(LoggedCallDTO.LoggedCallType.valueOf(cdr.getString("direction").toLowerCase(Locale.ROOT)));
                List<ContactDTO> contacts = matching(anumber, cdr.getString("number"));
                call.setContact(contacts.isEmpty() ? null : contacts.get(0));
                result.add(call);
            }
        }
        result.sort(Comparator.comparing(LoggedCallDTO::getStartTime).reversed());
        return result;
    }

    private List<ContactDTO> matching(String viewer, String number) {
        List<ContactDTO> result = new ArrayList<>();
        String e164 = PhoneNumberUtils.convertToE164(number);
        for (JSONObject c : backend().contactsFor(viewer)) {
            ContactDTO dto = contactDTO(c);
            if (e164.equals(PhoneNumberUtils.convertToE164(dto.getFixedNumber()))
                    || e164.equals(PhoneNumberUtils.convertToE164(dto.getMobileNumber()))) {
                result.add(dto);
            }
        }
        return result;
    }

    /** The API form of a contact view of the backend (see Backend.contactsFor). */
    static ContactDTO contactDTO(JSONObject view) {
        JSONObject f = view.getJSONObject("fields");
        ContactDTO dto = new ContactDTO();
        dto.setKey(new ContactEntityKey(Integer.valueOf(view.getString("id"))));
        String type = view.optString("type", "SHARED");
        dto.setType("EXTRA".equals(type) || "UNKNOWN".equals(type) ? ContactDTO.ContactDTOType.hidden
                : ContactDTO.ContactDTOType.valueOf(type.toLowerCase(Locale.ROOT)));
        String customer = view.optString("customer", f.optString("CUSTOMERID"));
        if (!customer.isEmpty()) {
            dto.setCustomerKey(new CustomerEntityKey(Integer.valueOf(customer)));
        }
        dto.setFirstName(f.optString("FIRSTNAME", null));
        dto.setLastName(f.optString("LASTNAME", null));
        dto.setCompanyName(f.optString("COMPANYNAME", null));
        dto.setEmail(f.optString("EMAIL", null));
        dto.setDepartment(f.optString("DEPARTMENT", null));
        dto.setAddress(f.optString("ADRESS", null));
        dto.setCity(f.optString("CITY", null));
        dto.setCountry(f.optString("COUNTRY", null));
        dto.setDescription(f.optString("DESCRIPTION", null));
        dto.setKeywords(f.optString("KEYWORDS", null));
        dto.setOccupation(f.optString("OCCUPATION", null));
        dto.setPostalcode(f.optString("POSTALCODE", null));
        String fixed = view.optString("fixed", f.optString("ANUMBER", ""));
        dto.setFixed(fixed.isEmpty() ? null : number(fixed));
        String mobile = f.optString("MOBILE", "");
        dto.setMobile(mobile.isEmpty() ? null : number(mobile));
        for (String key : new String[] {"ANSWERMESSAGE", "CUSTOMER_DESCRIPTION"}) {
            if (f.has(key)) {
                dto.getAdditionalFields().put(key, f.getString(key));
            }
        }
        if (view.has("avatar")) {
            dto.setAvatarResource("/contacts/" + view.getString("id") + "/avatar");
        }
        return dto;
    }

    /** A number in its forms; national numbers ("08...") count as Swedish. */
    static NumberDTO number(String text) {
        String international = text.startsWith("0") && !text.startsWith("00") ? "+46" + text.substring(1) : text;
        NumberDTO dto = new NumberDTO();
        dto.setNumber(international);
        dto.setE164(international);
        if (international.startsWith("+46")) {
            dto.setCountryCode("SE");
            dto.setNationalFormat("0" + international.substring(3));
        } else {
            dto.setNationalFormat(international);
        }
        return dto;
    }
}
