/*
 * Stand-in backend (not the maker's code): the one in-process server side that the replacements of
 * the maker's API, home and telephony libraries share. It holds users, extensions, contacts, queues,
 * profiles, voicemail, call records, chat, settings and features, loaded from a JSON fixture
 * (standin/fixture.json on the classpath, or the file named by the system property "standin.fixture").
 * All access to the state goes through the monitor of the Backend instance. Push notices for a user
 * go to the registered push listeners (see PushListener).
 */
package se.valtatix.standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

    public static final String FIXTURE_PROPERTY = "standin.fixture";

    /**
     * When this system property is "true", the stand-in servers count as unreachable: the API and
     * home replacements fail as a client does when the host refuses the connection.
     */
    public static final String UNREACHABLE_PROPERTY = "standin.unreachable";

    /** Told when a replacement changes an item of the state (for example a queue's members). */
    public interface ChangeListener {
        void changed(String list, JSONObject item);
    }

    private final List<ChangeListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Delivers a push notice (payload as AbstractPushNotice parses it) to the clients of the user
     * whose extension has this a-number; the telephony stand-in registers one that sends it over
     * the user's telephony links (HomeTopClient.onPush).
     */
    public interface PushListener {
        void push(String anumber, String payload);
    }

    private final List<PushListener> mPushListeners = new CopyOnWriteArrayList<>();

    private static Backend sInstance;

    private final JSONObject mRoot;

    private Backend(JSONObject root) {
        mRoot = root;
    }

    /** The shared backend, loaded on first use. */
    public static synchronized Backend get() {
        if (sInstance == null) {
            sInstance = new Backend(new JSONObject(readFixture()));
        }
        return sInstance;
    }

    /** Drops the state so that the next {@link #get()} loads the fixture anew. */
    public static synchronized void reset() {
        sInstance = null;
    }

    private static String readFixture() {
        try {
            String file = System.getProperty(FIXTURE_PROPERTY);
            if (file != null) {
                return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            }
            try (InputStream in = Backend.class.getResourceAsStream("/standin/fixture.json")) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the stand-in fixture", e);
        }
    }

    /** The whole state; callers synchronize on this Backend while they read or change it. */
    public JSONObject root() {
        return mRoot;
    }

    /** The named top-level list of the state, created empty when the fixture has none. */
    public synchronized JSONArray list(String name) {
        JSONArray list = mRoot.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            mRoot.put(name, list);
        }
        return list;
    }

    /** The first object of the named list whose field has the given value, or null. */
    public synchronized JSONObject find(String list, String field, Object value) {
        for (Object o : list(list)) {
            JSONObject item = (JSONObject) o;
            if (item.has(field) && String.valueOf(item.get(field)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    /** The user with this login name (or a-number) and password, or null. */
    public synchronized JSONObject authenticate(String login, String password) {
        JSONObject user = find("users", "login", login);
        if (user == null) {
            JSONObject ext = find("extensions", "anumber", login);
            user = ext == null ? null : find("users", "extension", ext.getString("number"));
        }
        return user != null && user.getString("password").equals(password) ? user : null;
    }

    /** The user with this login name, or null. */
    public synchronized JSONObject user(String login) {
        return find("users", "login", login);
    }

    /** The extension of the user, or null. */
    public synchronized JSONObject extensionOf(JSONObject user) {
        return user == null ? null : find("extensions", "number", user.getString("extension"));
    }

    /** The user whose extension has this a-number (top route key), or null. */
    public synchronized JSONObject userByAnumber(String anumber) {
        JSONObject ext = find("extensions", "anumber", anumber);
        return ext == null ? null : find("users", "extension", ext.getString("number"));
    }

    /** The id after the kind prefix of a key such as "ext-201", as a number. */
    public static int idOf(String key) {
        return Integer.parseInt(key.substring(key.lastIndexOf('-') + 1));
    }

    /** One above the highest numeric value of the field in the named list (at least 1). */
    public synchronized int nextId(String list, String field) {
        int max = 0;
        for (Object o : list(list)) {
            max = Math.max(max, Integer.parseInt(String.valueOf(((JSONObject) o).get(field))));
        }
        return max + 1;
    }

    /**
     * Reads an ISO-8601 instant such as "2026-12-17T09:15:00Z", or a duration before now such as
     * "-P1DT8H" (so call records stay recent); null for null or "".
     */
    public static Date parseDate(String text) {
        return text == null || text.isEmpty() ? null
                : Date.from(text.startsWith("-P") ? Instant.now().plus(Duration.parse(text)) : Instant.parse(text));
    }

    /** The ISO-8601 form of the date, or null. */
    public static String formatDate(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    /** True when the system property {@link #UNREACHABLE_PROPERTY} says the servers are down. */
    public static boolean isUnreachable() {
        return Boolean.getBoolean(UNREACHABLE_PROPERTY);
    }

    public void addChangeListener(ChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        mListeners.remove(listener);
    }

    /** Tells the listeners that the item of the named list was changed; call it outside the monitor. */
    public void fireChanged(String list, JSONObject item) {
        for (ChangeListener listener : mListeners) {
            listener.changed(list, item);
        }
    }

    public void addPushListener(PushListener listener) {
        mPushListeners.add(listener);
    }

    public void removePushListener(PushListener listener) {
        mPushListeners.remove(listener);
    }

    /** Hands a push notice for the user of this a-number to the push listeners; call it outside the monitor. */
    public void push(String anumber, String payload) {
        for (PushListener listener : mPushListeners) {
            listener.push(anumber, payload);
        }
    }

    /** The a-number of the extension whose chat user has this key string (e.g. "chat-201"), or null. */
    public synchronized String anumberOfChatUser(String chatUserKey) {
        JSONObject ext = find("extensions", "chatUser", chatUserKey);
        return ext == null ? null : ext.optString("anumber", null);
    }

    /**
     * The contact book as the user with this a-number sees it, as views {id, type, customer,
     * fields, avatar}: the directory entries (personal ones only for their owner) and one BOUND
     * entry for each extension, whose fields come from the extension and its "contactFields" edits.
     */
    public synchronized List<JSONObject> contactsFor(String anumber) {
        List<JSONObject> result = new java.util.ArrayList<>();
        for (Object o : list("contacts")) {
            JSONObject c = (JSONObject) o;
            if (!"PERSONAL".equals(c.optString("type")) || c.optString("owner").equals(anumber)) {
                result.add(c);
            }
        }
        for (Object o : list("extensions")) {
            result.add(extensionContact((JSONObject) o, anumber));
        }
        return result;
    }

    /** The contact view with this id as the user with this a-number sees it, or null. */
    public synchronized JSONObject contactFor(String anumber, String id) {
        for (JSONObject c : contactsFor(anumber)) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The BOUND contact view of an extension; only its own user may edit it. */
    public synchronized JSONObject extensionContact(JSONObject ext, String viewer) {
        JSONObject fields = new JSONObject();
        String name = ext.optString("name");
        int space = name.indexOf(' ');
        fields.put("FIRSTNAME", space < 0 ? name : name.substring(0, space));
        fields.put("LASTNAME", space < 0 ? "" : name.substring(space + 1));
        fields.put("DISPLAYNAME", name);
        fields.put("ANUMBER", ext.optString("anumber"));
        fields.put("MOBILE", ext.optString("mobile"));
        fields.put("EMAIL", ext.optString("email"));
        fields.put("DEPARTMENT", ext.optString("department"));
        fields.put("CUSTOMERID", ext.optString("customer"));
        JSONObject customer = find("customers", "id", ext.optString("customer"));
        if (customer != null) {
            fields.put("COMPANYNAME", customer.optString("name"));
        }
        JSONObject edits = ext.optJSONObject("contactFields");
        if (edits != null) {
            for (String key : edits.keySet()) {
                fields.put(key, edits.get(key));
            }
        }
        fields.put("READ_ONLY", String.valueOf(!ext.optString("anumber").equals(viewer)));
        JSONObject view = new JSONObject();
        view.put("id", ext.getString("number"));
        view.put("type", "BOUND");
        view.put("customer", ext.optString("customer"));
        view.put("fixed", ext.optString("fixed"));
        view.put("fields", fields);
        view.put("extension", ext.getString("key"));
        if (ext.has("avatar")) {
            view.put("avatar", ext.get("avatar"));
        }
        if (ext.has("contactUpdated")) {
            view.put("updated", ext.get("contactUpdated"));
        }
        return view;
    }
}
