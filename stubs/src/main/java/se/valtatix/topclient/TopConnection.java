/*
 * Stand-in for the maker's telephony client library (not the maker's code): the connection to the
 * telephony (TOP) server. A connection thread asks the ServerSettingsCallback for host, port and
 * login before every attempt, connects a SocketTopAdaptor, logs in and reads the server's lines;
 * replies to commands are handed to the waiting caller, every other event is applied in order on
 * one event thread, which keeps the directory (one Extension, Queue, Refer and Callgroup object each
 * for the whole session) and tells the TopConnectionListener. When the socket drops, the thread
 * waits as long as the BackOffCalculator says, reconnects and re-syncs, reporting only what changed.
 */
package se.valtatix.topclient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class TopConnection {

    /** Delay before reconnect attempt n. */
    public interface BackOffCalculator {
        long calc(int reconnectAttempt);
    }

    /** Asked for the server settings before every connect attempt. */
    public interface ServerSettingsCallback {
        TopConnectionSettings requestSettings();
    }

    public interface TopConnectionSettings {
        String getHost();

        int getPort();

        String getUsername();

        String getPassword();

        String getAnumber();
    }

    /** Receives the connection and directory events, on the connection's event thread. */
    public interface TopConnectionListener {
        void onConnectionError(String reason, String message);

        void onDisconnect();

        void onReconnect();

        void onSyncStart();

        void onSyncStop();

        void onNewExtension(Extension extension);

        void onRemovedExtension(Extension extension);

        void onNewQueue(Queue queue);

        void onRemovedQueue(Queue queue);

        void onNewRefer(Refer refer);

        void onRemovedRefer(Refer refer);

        void onNewCallgroup(Callgroup callgroup);

        void onRemovedCallgroup(Callgroup callgroup);

        void onPush(String payload);

        void setSetting(String name, String value);
    }

    private static final long REPLY_TIMEOUT = 10000;
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    /** Read before every reconnect, so it can be replaced while the connection runs. */
    private final BackOffCalculator DEFAULT_BACKOFF_CALC = new BackOffCalculator() {
        @Override
        public long calc(int reconnectAttempt) {
            return Math.min(30000L, 250L << Math.min(reconnectAttempt, 7));
        }
    };

    private ServerSettingsCallback mSettingsCallback;
    private volatile SocketTopAdaptor ta;

    private final ClientParams mParams;
    private final TopConnectionListener mListener;
    private final int mInstance = INSTANCES.incrementAndGet();
    private volatile Logger mLog = new SilentLogger();
    private volatile Thread.UncaughtExceptionHandler mExceptionHandler;
    private volatile boolean mRunning;
    private volatile boolean mConnected;
    private Thread mConnectionThread;
    private final ExecutorService mEvents;
    private final ExecutorService mAsync;
    private final AtomicLong mRequestIds = new AtomicLong();
    private final Map<Long, CompletableFuture<JSONObject>> mPending = new ConcurrentHashMap<>();
    private final Map<String, AttendedTransfer> mTransfers = new ConcurrentHashMap<>();
    private volatile String mAnumber;
    private volatile long mConnectedSince;
    private final AtomicInteger mConnects = new AtomicInteger();

    // Directory, changed only on the event thread
    private final Map<String, Extension> mExtensions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Queue> mQueues = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Refer> mRefers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Callgroup> mCallgroups = Collections.synchronizedMap(new LinkedHashMap<>());
    private boolean mSyncing;
    private boolean mReconnected;
    private final Set<String> mSeen = new HashSet<>();
    private final Map<Extension, Set<String>> mSeenChannels = new HashMap<>();

    public TopConnection(ServerSettingsCallback settingsCallback, ClientParams params, TopConnectionListener listener) {
        mSettingsCallback = settingsCallback;
        mParams = params != null ? params : new ClientParams();
        mListener = listener;
        mEvents = Executors.newSingleThreadExecutor(r -> thread(r, "top-events-" + mInstance));
        mAsync = Executors.newCachedThreadPool(r -> thread(r, "top-async-" + mInstance));
    }

    private Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        Thread.UncaughtExceptionHandler h = mExceptionHandler;
        if (h != null) {
            t.setUncaughtExceptionHandler(h);
        }
        return t;
    }

    public void setLog(Logger log) {
        mLog = log != null ? log : new SilentLogger();
    }

    Logger log() {
        return mLog;
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        mExceptionHandler = handler;
        Thread t = mConnectionThread;
        if (t != null) {
            t.setUncaughtExceptionHandler(handler);
        }
    }

    /** Starts the connection thread; returns at once. */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mConnectionThread = thread(this::connectionLoop, "top-connection-" + mInstance);
        mConnectionThread.start();
    }

    /** Closes the connection for good. */
    public synchronized void stop() {
        mRunning = false;
        SocketTopAdaptor adaptor = ta;
        if (adaptor != null) {
            adaptor.close();
        }
        if (mConnectionThread != null) {
            mConnectionThread.interrupt();
        }
        mEvents.shutdown();
        mAsync.shutdown();
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** True while logged in to the server. */
    public boolean isConnected() {
        return mConnected;
    }

    /** Logs what the connection is doing. */
    public void debug() {
        SocketTopAdaptor adaptor = ta;
        mLog.info("TopConnection #" + mInstance + ": running=" + mRunning + ", connected=" + mConnected
                + ", adaptor=" + adaptor + ", connects=" + mConnects.get() + ", since="
                + (mConnectedSince == 0 ? "-" : new java.util.Date(mConnectedSince).toString()) + ", extensions="
                + mExtensions.size() + ", queues=" + mQueues.size() + ", pending commands=" + mPending.size());
    }

    /** Closes the socket now; the connection thread reconnects as usual. */
    public void dropConnection() {
        SocketTopAdaptor adaptor = ta;
        if (adaptor != null) {
            adaptor.close();
        }
    }

    private void connectionLoop() {
        int attempt = 0;
        while (mRunning) {
            TopConnectionSettings settings = mSettingsCallback.requestSettings();
            SocketTopAdaptor adaptor = new SocketTopAdaptor();
            boolean loggedIn = false;
            try {
                adaptor.connect(settings.getHost(), settings.getPort());
                ta = adaptor;
                mAnumber = settings.getAnumber();
                JSONObject params = new JSONObject();
                for (Map.Entry<ClientParams.ClientParam, String> p : mParams.asMap().entrySet()) {
                    params.put(p.getKey().name(), p.getValue());
                }
                adaptor.send(new JSONObject().put("cmd", "login").put("user", settings.getUsername())
                        .put("password", settings.getPassword()).put("anumber", settings.getAnumber())
                        .put("params", params).toString());
                String line;
                while ((line = adaptor.readLine()) != null) {
                    JSONObject json = new JSONObject(line);
                    if (!loggedIn && "syncstart".equals(json.optString("ev"))) {
                        loggedIn = true;
                        attempt = 0;
                        mConnects.incrementAndGet();
                        mConnectedSince = System.currentTimeMillis();
                    }
                    handleLine(json);
                }
                if (!loggedIn) {
                    mLog.info("Connection closed by the server before login");
                }
            } catch (UnknownHostException e) {
                postError("hosterror", e.getMessage());
            } catch (ConnectException e) {
                postError("refused", e.getMessage());
            } catch (IOException | RuntimeException e) {
                if (mRunning) {
                    mLog.info("Connection to the TOP server lost: " + e);
                    if (!loggedIn) {
                        postError("ioerror", e.toString());
                    }
                }
            } finally {
                adaptor.close();
                ta = null;
                for (CompletableFuture<JSONObject> f : mPending.values()) {
                    f.complete(null);
                }
                if (loggedIn) {
                    post(this::disconnected);
                }
            }
            if (!mRunning) {
                break;
            }
            attempt++;
            try {
                long delay = DEFAULT_BACKOFF_CALC.calc(attempt);
                mLog.debug("Reconnecting to TOP in " + delay + " ms (attempt " + attempt + ")");
                Thread.sleep(Math.max(delay, 0));
            } catch (InterruptedException e) {
                if (!mRunning) {
                    break;
                }
            }
        }
    }

    private void postError(String reason, String message) {
        if (mRunning) {
            post(() -> mListener.onConnectionError(reason, message));
        }
    }

    private void disconnected() {
        if (mConnected) {
            mConnected = false;
            mReconnected = true;
            mListener.onDisconnect();
        }
    }

    private void handleLine(JSONObject json) {
        if ("reply".equals(json.optString("ev"))) {
            CompletableFuture<JSONObject> f = mPending.remove(json.getLong("rid"));
            if (f != null) {
                f.complete(json);
            }
        } else {
            post(() -> apply(json));
        }
    }

    /** Runs task on the event thread, after every event received so far. */
    public void post(Runnable task) {
        try {
            mEvents.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    mLog.error("TOP event handling failed", e);
                    Thread.UncaughtExceptionHandler h = mExceptionHandler;
                    if (h != null) {
                        h.uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            mLog.debug("Connection stopped, event dropped");
        }
    }

    /** Runs task on a worker thread of the connection (never the UI thread). */
    public void runAsync(Runnable task) {
        try {
            mAsync.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            mLog.debug("Connection stopped, task dropped");
        }
    }

    /**
     * Sends a command and waits for its reply. args are name/value pairs. Returns the result
     * (Boolean.TRUE when the command has none), or null when it failed, timed out or the connection
     * is down.
     */
    public Object command(String name, Object... args) {
        JSONObject reply = request(name, args);
        if (reply == null || !reply.optBoolean("ok")) {
            return null;
        }
        Object result = reply.opt("result");
        return result == null || result == JSONObject.NULL ? Boolean.TRUE : result;
    }

    /** As command, but returns the result also when the command failed (e.g. an error text). */
    Object commandResult(String name, Object... args) {
        JSONObject reply = request(name, args);
        if (reply == null) {
            return null;
        }
        Object result = reply.opt("result");
        return result == JSONObject.NULL ? null : result;
    }

    private JSONObject request(String name, Object... args) {
        SocketTopAdaptor adaptor = ta;
        if (adaptor == null) {
            mLog.info("Not connected, command " + name + " dropped");
            return null;
        }
        long rid = mRequestIds.incrementAndGet();
        JSONObject cmd = new JSONObject().put("cmd", name).put("rid", rid);
        for (int i = 0; i + 1 < args.length; i += 2) {
            cmd.put((String) args[i], args[i + 1] == null ? JSONObject.NULL : args[i + 1]);
        }
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        mPending.put(rid, reply);
        try {
            adaptor.send(cmd.toString());
            return reply.get(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            mLog.error("Command " + name + " failed: " + e);
            return null;
        } finally {
            mPending.remove(rid);
        }
    }

    /** Asks the server for the queues' members again and reports the log-in changes. */
    public void refreshQueueMembers() {
        runAsync(() -> {
            Object result = command("queuemembers");
            if (result instanceof org.json.JSONArray) {
                org.json.JSONArray queues = (org.json.JSONArray) result;
                post(() -> {
                    for (Object o : queues) {
                        JSONObject json = (JSONObject) o;
                        Queue q = mQueues.get(json.getString("name"));
                        if (q != null) {
                            q.update(json, false);
                        }
                    }
                });
            }
        });
    }

    /** Asks the server for the whole directory again; only changes are reported. */
    public void resync() {
        runAsync(() -> command("resync"));
    }

    void registerTransfer(String id, AttendedTransfer transfer) {
        mTransfers.put(id, transfer);
    }

    /** The queue of this name, null if the server reported none (used by the facade). */
    public Queue getQueue(String name) {
        return name == null ? null : mQueues.get(name);
    }

    Extension extension(String anumber) {
        return anumber == null ? null : mExtensions.get(anumber);
    }

    // ---------------------------------------------------------------- events (event thread)

    private void apply(JSONObject json) {
        switch (json.optString("ev")) {
        case "syncstart":
            mSyncing = true;
            mSeen.clear();
            mSeenChannels.clear();
            if (mReconnected) {
                mReconnected = false;
                mListener.onReconnect();
            }
            mListener.onSyncStart();
            break;
        case "syncstop":
            syncStop();
            break;
        case "ext":
            applyExtension(json.getJSONObject("ext"));
            break;
        case "queue":
            applyQueue(json.getJSONObject("queue"));
            break;
        case "refer":
            applyRefer(json.getJSONObject("refer"));
            break;
        case "callgroup":
            applyCallgroup(json.getJSONObject("callgroup"));
            break;
        case "chan":
            applyChannel(json.getString("what"), json.getJSONObject("chan"));
            break;
        case "callstatus": {
            Extension e = extension(json.getString("owner"));
            if (e != null) {
                e.callStatus(json.getString("callid"), json.getString("status"), json.optString("dir", null),
                        json.optString("cid", null));
            }
            break;
        }
        case "qjoin": {
            Queue q = mQueues.get(json.getString("queue"));
            if (q != null) {
                q.join(json.getJSONObject("entry"));
            }
            break;
        }
        case "qleave": {
            Queue q = mQueues.get(json.getString("queue"));
            if (q != null) {
                q.leave(json.getString("id"), json.optString("reason"));
            }
            break;
        }
        case "qmember": {
            Queue q = mQueues.get(json.getString("queue"));
            if (q != null) {
                q.member(json.getString("anumber"), json.optBoolean("in"));
            }
            break;
        }
        case "at":
            applyTransfer(json);
            break;
        case "push":
            if (!json.has("anumber") || json.getString("anumber").equals(mAnumber)) {
                mListener.onPush(json.getString("payload"));
            }
            break;
        case "setting":
            mListener.setSetting(json.getString("name"), json.optString("value", null));
            break;
        case "error":
            mListener.onConnectionError(json.optString("reason"), json.optString("message"));
            break;
        default:
            mLog.debug("Unknown TOP event " + json);
            break;
        }
    }

    private void applyExtension(JSONObject json) {
        String anumber = json.getString("anumber");
        if (mSyncing) {
            mSeen.add("e:" + anumber);
        }
        Extension e = mExtensions.get(anumber);
        if (e == null) {
            e = new Extension(this, json);
            mExtensions.put(anumber, e);
            mListener.onNewExtension(e);
        } else {
            e.update(json);
        }
    }

    private void applyQueue(JSONObject json) {
        String name = json.getString("name");
        if (mSyncing) {
            mSeen.add("q:" + name);
        }
        Queue q = mQueues.get(name);
        if (q == null) {
            q = new Queue(this, json);
            q.update(json, true);
            mQueues.put(name, q);
            mListener.onNewQueue(q);
        } else {
            q.update(json, true);
        }
    }

    private void applyRefer(JSONObject json) {
        String anumber = json.getString("anumber");
        if (mSyncing) {
            mSeen.add("r:" + anumber);
        }
        Refer r = mRefers.get(anumber);
        if (r == null) {
            r = new Refer(json);
            r.update(json);
            mRefers.put(anumber, r);
            mListener.onNewRefer(r);
        } else {
            r.update(json);
        }
    }

    private void applyCallgroup(JSONObject json) {
        String anumber = json.getString("anumber");
        if (mSyncing) {
            mSeen.add("g:" + anumber);
        }
        Callgroup g = mCallgroups.get(anumber);
        if (g == null) {
            g = new Callgroup(anumber, json.optString("description", anumber));
            mCallgroups.put(anumber, g);
            mListener.onNewCallgroup(g);
        } else {
            g.setDescription(json.optString("description", anumber));
        }
    }

    private void applyChannel(String what, JSONObject json) {
        Extension e = json.isNull("owner") ? null : extension(json.getString("owner"));
        if (e == null) {
            return;
        }
        if (mSyncing) {
            mSeenChannels.computeIfAbsent(e, k -> new HashSet<>()).add(json.getString("id"));
        }
        e.channelEvent(what, json);
    }

    private void applyTransfer(JSONObject json) {
        String what = json.getString("what");
        AttendedTransfer t = "completion".equals(what) || "cancel".equals(what) ? mTransfers.remove(json.getString("id"))
                : mTransfers.get(json.getString("id"));
        if (t == null) {
            return;
        }
        Channel target = null;
        if (json.has("chan")) {
            JSONObject chan = json.getJSONObject("chan");
            Extension owner = chan.isNull("owner") ? null : extension(chan.getString("owner"));
            target = owner != null ? owner.getChannel(chan.getString("id")) : null;
            if (target == null) {
                target = new Channel(this, chan);
            }
        }
        t.onEvent(what, target);
    }

    /** End of a (re)sync: whatever the server did not report again is gone. */
    private void syncStop() {
        mSyncing = false;
        removeUnseen(mExtensions, "e:", mListener::onRemovedExtension);
        removeUnseen(mQueues, "q:", mListener::onRemovedQueue);
        removeUnseen(mRefers, "r:", mListener::onRemovedRefer);
        removeUnseen(mCallgroups, "g:", mListener::onRemovedCallgroup);
        for (Extension e : new ArrayList<>(mExtensions.values())) {
            Set<String> alive = mSeenChannels.get(e);
            e.dropChannelsExcept(alive != null ? alive : Collections.<String>emptySet());
        }
        mConnected = true;
        mListener.onSyncStop();
    }

    private <T> void removeUnseen(Map<String, T> map, String prefix, java.util.function.Consumer<T> removed) {
        List<T> gone = new ArrayList<>();
        synchronized (map) {
            for (Map.Entry<String, T> entry : new ArrayList<>(map.entrySet())) {
                if (!mSeen.contains(prefix + entry.getKey())) {
                    map.remove(entry.getKey());
                    gone.add(entry.getValue());
                }
            }
        }
        for (T t : gone) {
            removed.accept(t);
        }
    }

    /** Log sink used until the application sets its own. */
    private static final class SilentLogger implements Logger {
        @Override
        public void debug(String message, Throwable t) {
        }

        @Override
        public void debug(String message) {
        }

        @Override
        public void info(String message, Throwable t) {
        }

        @Override
        public void info(String message) {
        }

        @Override
        public void error(String message, Throwable t) {
        }

        @Override
        public void error(String message) {
        }

        @Override
        public void fatal(String message, Throwable t) {
        }

        @Override
        public void fatal(String message) {
        }
    }
}
