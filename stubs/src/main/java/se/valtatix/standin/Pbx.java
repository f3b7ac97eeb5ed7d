/*
 * Stand-in for the maker's telephony server (not the maker's code): a small PBX that keeps
 * extensions, channels, calls, parked calls and queues with their entries and members, loaded from
 * the shared fixture (Backend.get(): "extensions", "queues", "refers", "callgroups",
 * "incomingCalls"). It carries out originate, ring/answer (an extension answers after its
 * "answerAfter" seconds, -1 = never; a number outside the fixture answers after one second),
 * hang up, redirect (to voicemail, overriding diversions, put on hold), park/unpark, queue pick,
 * directed pickup, bridging, attended transfer, do-not-disturb, queue member log in/out and profile
 * changes, tells users who asked about an extension (presence notifications) when it becomes
 * reachable, and plays the fixture's scripted incoming calls. Every change is reported as a JSON
 * event to the observers (the TOP server connections of PbxServer); softphones register an Endpoint
 * (the softphone stand-in does so in se.valtatix.phone.PbxLink). All state is guarded by the monitor
 * of this object; endpoint callbacks and timers run on daemon threads of their own, never while the
 * monitor is held.
 */
package se.valtatix.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ReachableNotice;

public final class Pbx {

    private static final Logger LOG = LoggerFactory.getLogger(Pbx.class);

    /** Seconds an unanswered call rings before it goes to the called extension's voicemail. */
    static final int RING_TIMEOUT = 60;
    /** Seconds a caller stays connected to voicemail (leaving a message) before it ends. */
    static final int VOICEMAIL_SECONDS = 3;

    private static Pbx sInstance;

    /** The one PBX of this JVM, created on first use from the shared fixture. */
    public static synchronized Pbx get() {
        if (sInstance == null) {
            sInstance = new Pbx(Backend.get());
        }
        return sInstance;
    }

    /** SIP side of a softphone registered for an extension: the PBX tells it of its calls. */
    public interface Endpoint {
        void onIncoming(String channelId, String callerNumber, String callerName, boolean autoAnswer);

        void onRemoteRinging(String channelId);

        void onConnected(String channelId);

        void onHangup(String channelId, int sipCode);
    }

    /** Receives every PBX event as a JSON object; called with the PBX monitor held, must not block. */
    interface Observer {
        void onEvent(JSONObject event);
    }

    // ---------------------------------------------------------------- state records

    static final class Prof {
        final int mPlusid;
        final String mDescription;
        final boolean mAvailable;

        Prof(int plusid, String description, boolean available) {
            mPlusid = plusid;
            mDescription = description;
            mAvailable = available;
        }

        JSONObject toJson() {
            return new JSONObject().put("plusid", mPlusid).put("desc", mDescription).put("available", mAvailable);
        }
    }

    /** An extension (a monitored phone) of the PBX. */
    static final class Ext {
        String mKey;
        String mNumber;
        String mAnumber;
        String mFirstname;
        String mLastname;
        String mEmail;
        String mMobile;
        String mFixed;
        String mNote;
        int mAnswerAfter;
        int mPosition;
        boolean mDnd;
        int mActivePlusid;
        Date mUntil;
        int mVoicemails;
        final List<Prof> mProfiles = new ArrayList<>();
        Endpoint mEndpoint;

        Prof activeProfile() {
            for (Prof p : mProfiles) {
                if (p.mPlusid == mActivePlusid) {
                    return p;
                }
            }
            return null;
        }

        boolean available() {
            Prof p = activeProfile();
            return p == null || p.mAvailable;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject().put("anumber", mAnumber).put("number", mNumber)
                    .put("first", mFirstname).put("last", mLastname).put("email", mEmail)
                    .put("mobile", mMobile).put("note", mNote == null ? "" : mNote).put("position", mPosition)
                    .put("dnd", mDnd).put("vm", mVoicemails).put("mailbox", mKey).put("active", mActivePlusid)
                    .put("until", mUntil == null ? JSONObject.NULL : (Object) mUntil.getTime());
            JSONArray profiles = new JSONArray();
            for (Prof p : mProfiles) {
                profiles.put(p.toJson());
            }
            return o.put("profiles", profiles);
        }
    }

    /** One call leg. owner is the a-number of the extension it belongs to, null for outside legs. */
    final class Chan {
        final String mId;
        final String mName;
        final Ext mOwner;
        /** The outside party's own number (legs without an owner). */
        String mNumber;
        String mCallId;
        String mDirection;
        int mState;
        String mCallerId;
        String mCallerIdName;
        String mDestination;
        String mQueue;
        final long mStart = System.currentTimeMillis();
        Chan mLink;
        String mPreLink;
        String mOriginalLink;
        String mRequester;
        boolean mQueueCall;
        boolean mPicked;
        String mRdnis;
        String mOriginalRdnis;
        String mOriginalCallerId;
        boolean mHold;
        boolean mHungup;
        /** When this leg was first linked to another (answered), 0 while never. */
        long mAnswered;
        /** The pending dial in which this leg is the ringing target. */
        Dial mRingingFor;
        /** The pending dial that this leg is waiting on as the calling party. */
        Dial mDialing;
        /** Where this leg waits while not linked: a queue entry, a parking slot or voicemail. */
        Object mWaitingIn;

        Chan(Ext owner, String kind) {
            long n = ++mCounter;
            mId = (System.currentTimeMillis() / 1000) + "." + n;
            mOwner = owner;
            mName = kind + "-" + String.format("%08x", n);
        }

        String party() {
            return mOwner != null ? mOwner.mAnumber : mNumber;
        }

        JSONObject toJson() {
            return new JSONObject().put("id", mId).put("name", mName)
                    .put("owner", mOwner == null ? JSONObject.NULL : (Object) mOwner.mAnumber)
                    .put("callid", mCallId == null ? JSONObject.NULL : (Object) mCallId)
                    .put("dir", mDirection).put("state", mState).put("cid", nz(mCallerId))
                    .put("cidname", nz(mCallerIdName)).put("dest", nz(mDestination)).put("queue", nz(mQueue))
                    .put("start", mStart).put("link", mLink == null ? JSONObject.NULL : (Object) mLink.mName)
                    .put("prelink", nz(mPreLink)).put("olink", nz(mOriginalLink)).put("requester", nz(mRequester))
                    .put("qcall", mQueueCall).put("picked", mPicked).put("rdnis", nz(mRdnis))
                    .put("ordnis", nz(mOriginalRdnis)).put("ocid", nz(mOriginalCallerId)).put("hold", mHold);
        }
    }

    /** A pending dial: mCaller waits while mTarget rings. */
    final class Dial {
        final Chan mCaller;
        final Chan mTarget;
        final Ext mTargetExt;
        final boolean mAutoAnswer;
        /** The first leg of a click-to-dial: answering it runs mOnAnswer instead of linking. */
        boolean mOriginate;
        ScheduledFuture<?> mTimer;
        /** Runs (under the monitor) when the target answers, after the two legs are linked. */
        Runnable mOnAnswer;
        /** Runs (under the monitor) when the target does not answer; default: caller hangs up. */
        Runnable mOnFail;

        Dial(Chan caller, Chan target, Ext targetExt, boolean autoAnswer) {
            mCaller = caller;
            mTarget = target;
            mTargetExt = targetExt;
            mAutoAnswer = autoAnswer;
        }
    }

    static final class Member {
        final String mAnumber;
        boolean mLoggedIn = true;

        Member(String anumber) {
            mAnumber = anumber;
        }
    }

    final class Entry {
        final String mId = "e" + (++mCounter);
        final QueueRec mQueue;
        final Chan mCaller;
        final int mJoinTime = (int) (System.currentTimeMillis() / 1000);
        final String mRdnis;

        Entry(QueueRec queue, Chan caller, String rdnis) {
            mQueue = queue;
            mCaller = caller;
            mRdnis = rdnis;
        }

        JSONObject toJson() {
            int pos = 1;
            for (Entry e : mQueue.mEntries.values()) {
                if (e == this) {
                    break;
                }
                pos++;
            }
            return new JSONObject().put("id", mId).put("queue", mQueue.mName).put("cid", nz(mCaller.mNumber))
                    .put("ocid", nz(mCaller.mOriginalCallerId)).put("rdnis", nz(mRdnis)).put("join", mJoinTime)
                    .put("pos", pos);
        }
    }

    final class QueueRec {
        String mId;
        String mName;
        String mAnumber;
        String mDescription;
        int mPosition;
        final List<Member> mMembers = new ArrayList<>();
        final Map<String, Entry> mEntries = new LinkedHashMap<>();
        final List<Prof> mProfiles = new ArrayList<>();
        int mActivePlusid;
        Date mUntil;

        JSONObject toJson() {
            JSONArray members = new JSONArray();
            for (Member m : mMembers) {
                members.put(new JSONObject().put("anumber", m.mAnumber).put("in", m.mLoggedIn));
            }
            JSONArray entries = new JSONArray();
            for (Entry e : mEntries.values()) {
                entries.put(e.toJson());
            }
            JSONArray profiles = new JSONArray();
            for (Prof p : mProfiles) {
                profiles.put(p.toJson());
            }
            return new JSONObject().put("name", mName).put("anumber", mAnumber).put("desc", mDescription)
                    .put("position", mPosition).put("members", members).put("entries", entries)
                    .put("profiles", profiles).put("active", mActivePlusid)
                    .put("until", mUntil == null ? JSONObject.NULL : (Object) mUntil.getTime());
        }
    }

    /** A call of an extension parked by that extension: the other party waits here. */
    static final class Parked {
        final Ext mOwner;
        final String mCallId;
        final Chan mRemote;
        final String mDirection;

        Parked(Ext owner, String callId, Chan remote, String direction) {
            mOwner = owner;
            mCallId = callId;
            mRemote = remote;
            mDirection = direction;
        }
    }

    /** An attended transfer in progress. */
    final class Transfer {
        final String mId = "at" + (++mCounter);
        final Ext mOwner;
        final Chan mOwnLeg;
        final Chan mRemote;
        Chan mConsult;
        Chan mTarget;
        boolean mConfirmed;

        Transfer(Ext owner, Chan ownLeg, Chan remote) {
            mOwner = owner;
            mOwnLeg = ownLeg;
            mRemote = remote;
        }
    }

    // ---------------------------------------------------------------- fields

    private final Backend mBackend;
    private long mCounter;
    private final List<Ext> mExtensions = new ArrayList<>();
    private final List<QueueRec> mQueues = new ArrayList<>();
    private final JSONArray mRefers;
    private final JSONArray mCallgroups;
    private final Map<String, Chan> mChannels = new LinkedHashMap<>();
    private final List<Parked> mParked = new ArrayList<>();
    private final Map<String, Transfer> mTransfers = new LinkedHashMap<>();
    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mTimer;
    private final ExecutorService mEndpointExecutor;
    private boolean mScriptStarted;

    private Pbx(Backend backend) {
        mBackend = backend;
        mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "pbx-timer"));
        mEndpointExecutor = Executors.newSingleThreadExecutor(r -> daemon(r, "pbx-endpoints"));
        JSONArray refers;
        JSONArray callgroups;
        synchronized (backend) {
            int position = 0;
            for (Object o : backend.list("extensions")) {
                JSONObject j = (JSONObject) o;
                Ext e = new Ext();
                e.mKey = j.optString("key");
                e.mNumber = j.optString("number");
                e.mAnumber = j.optString("anumber", e.mNumber);
                String name = j.optString("name", e.mNumber);
                int space = name.indexOf(' ');
                e.mFirstname = space < 0 ? name : name.substring(0, space);
                e.mLastname = space < 0 ? "" : name.substring(space + 1);
                e.mEmail = j.optString("email", null);
                e.mMobile = j.optString("mobile", null);
                e.mFixed = j.optString("fixed", null);
                e.mNote = j.optString("operatorNote", "");
                e.mAnswerAfter = j.optInt("answerAfter", 2);
                e.mDnd = j.optBoolean("dnd", false);
                e.mPosition = ++position;
                e.mVoicemails = unreadMessages(backend, e.mKey);
                mExtensions.add(e);
                loadProfiles(backend, e.mAnumber, e.mProfiles, state -> {
                    e.mActivePlusid = state.optInt("plusid");
                    e.mUntil = Backend.parseDate(state.optString("end", null));
                    e.mNote = state.optString("operatorNote", e.mNote);
                });
            }
            position = 0;
            for (Object o : backend.list("queues")) {
                JSONObject j = (JSONObject) o;
                QueueRec q = new QueueRec();
                q.mName = j.getString("name");
                q.mAnumber = j.optString("anumber", q.mName);
                q.mDescription = j.optString("title", q.mName);
                q.mPosition = ++position;
                q.mId = j.optString("id");
                updateMembers(q, j.optJSONArray("members"));
                loadProfiles(backend, q.mAnumber, q.mProfiles, state -> {
                    q.mActivePlusid = state.optInt("plusid");
                    q.mUntil = Backend.parseDate(state.optString("end", null));
                });
                mQueues.add(q);
            }
            refers = new JSONArray();
            position = 0;
            for (Object o : backend.list("refers")) {
                JSONObject j = (JSONObject) o;
                refers.put(referJson(backend, j.getString("anumber"), j.optString("description", j.getString("anumber")),
                        ++position));
            }
            callgroups = new JSONArray(backend.list("callgroups").toString());
        }
        mRefers = refers;
        mCallgroups = callgroups;
        backend.addChangeListener(this::backendChanged);
        backend.addPushListener(this::pushed);
    }

    /** A push notice the API replacement sends to the user of anumber goes over the TOP links. */
    private synchronized void pushed(String anumber, String payload) {
        emit(new JSONObject().put("ev", "push").put("anumber", anumber).put("payload", payload));
    }

    /** The refer as sent to clients, with its profiles from the backend. */
    private static JSONObject referJson(Backend backend, String anumber, String description, int position) {
        List<Prof> profiles = new ArrayList<>();
        JSONObject[] active = new JSONObject[1];
        loadProfiles(backend, anumber, profiles, state -> active[0] = state);
        JSONArray list = new JSONArray();
        for (Prof p : profiles) {
            list.put(p.toJson());
        }
        Date until = active[0] == null ? null : Backend.parseDate(active[0].optString("end", null));
        return new JSONObject().put("anumber", anumber).put("description", description).put("position", position)
                .put("profiles", list).put("active", active[0] == null ? profiles.get(0).mPlusid : active[0].optInt("plusid"))
                .put("until", until == null ? JSONObject.NULL : (Object) until.getTime());
    }

    /**
     * Reads the profiles of a number from the backend's "profiles" list (as the home replacement
     * keeps them); the active one is handed to active. A number without profiles gets the default set.
     */
    private static void loadProfiles(Backend backend, String anumber, List<Prof> into,
            java.util.function.Consumer<JSONObject> active) {
        into.clear();
        for (Object o : backend.list("profiles")) {
            JSONObject p = (JSONObject) o;
            if (anumber.equals(p.optString("anumber"))) {
                into.add(new Prof(p.getInt("plusid"), p.optString("description", ""), p.optBoolean("available", true)));
                if (p.optBoolean("active")) {
                    active.accept(p);
                }
            }
        }
        if (into.isEmpty()) {
            readProfiles(into, null);
        }
    }

    private static int unreadMessages(Backend backend, String mailbox) {
        int n = 0;
        for (Object o : backend.list("voiceMessages")) {
            JSONObject m = (JSONObject) o;
            if (m.optString("mailbox").equals(mailbox) && "unread".equals(m.optString("state", "unread"))) {
                n++;
            }
        }
        return n;
    }

    /** Members as the backend lists them are logged in; members no longer listed are logged out. */
    private void updateMembers(QueueRec q, JSONArray listed) {
        List<String> in = new ArrayList<>();
        for (int i = 0; listed != null && i < listed.length(); i++) {
            Ext e = findExt(listed.getString(i));
            in.add(e != null ? e.mAnumber : listed.getString(i));
        }
        for (String anumber : in) {
            Member m = null;
            for (Member x : q.mMembers) {
                if (x.mAnumber.equals(anumber)) {
                    m = x;
                }
            }
            if (m == null) {
                q.mMembers.add(new Member(anumber));
                emit(new JSONObject().put("ev", "qmember").put("queue", q.mName).put("anumber", anumber).put("in", true));
            } else if (!m.mLoggedIn) {
                m.mLoggedIn = true;
                emit(new JSONObject().put("ev", "qmember").put("queue", q.mName).put("anumber", anumber).put("in", true));
            }
        }
        for (Member m : q.mMembers) {
            if (!in.contains(m.mAnumber) && m.mLoggedIn) {
                m.mLoggedIn = false;
                emit(new JSONObject().put("ev", "qmember").put("queue", q.mName).put("anumber", m.mAnumber).put("in", false));
            }
        }
    }

    /** Changes the home and API replacements made to the shared backend. */
    private void backendChanged(String list, JSONObject item) {
        synchronized (this) {
            synchronized (mBackend) {
                switch (list) {
                case "profiles":
                    profilesChanged(item.optString("anumber"));
                    break;
                case "queues":
                    for (QueueRec q : mQueues) {
                        if (q.mId.equals(item.optString("id"))) {
                            updateMembers(q, item.optJSONArray("members"));
                        }
                    }
                    break;
                case "voiceMessages":
                    for (Ext e : mExtensions) {
                        int n = unreadMessages(mBackend, e.mKey);
                        if (n != e.mVoicemails || e.mKey.equals(item.optString("mailbox"))) {
                            e.mVoicemails = n;
                            // Like MWI, also a removed message that was already heard is reported
                            emit(new JSONObject().put("ev", "ext").put("what", "voicemail")
                                    .put("ext", e.toJson().put("vmChanged", true)));
                        }
                    }
                    break;
                case "transfers":
                    Ext owner = findExt(item.optString("anumber"));
                    for (Transfer t : new ArrayList<>(mTransfers.values())) {
                        if (t.mOwner == owner && t.mConfirmed) {
                            completeTransfer(t.mId);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void profilesChanged(String anumber) {
        for (Ext e : mExtensions) {
            if (e.mAnumber.equals(anumber)) {
                loadProfiles(mBackend, anumber, e.mProfiles, state -> {
                    e.mActivePlusid = state.optInt("plusid");
                    e.mUntil = Backend.parseDate(state.optString("end", null));
                    e.mNote = state.optString("operatorNote", "");
                });
                emitExt(e, "redirects");
                reachable(e);
            }
        }
        for (QueueRec q : mQueues) {
            if (q.mAnumber.equals(anumber)) {
                loadProfiles(mBackend, anumber, q.mProfiles, state -> {
                    q.mActivePlusid = state.optInt("plusid");
                    q.mUntil = Backend.parseDate(state.optString("end", null));
                });
                emit(new JSONObject().put("ev", "queue").put("queue", q.toJson()));
            }
        }
        for (int i = 0; i < mRefers.length(); i++) {
            JSONObject r = mRefers.getJSONObject(i);
            if (r.getString("anumber").equals(anumber)) {
                JSONObject fresh = referJson(mBackend, anumber, r.getString("description"), r.getInt("position"));
                mRefers.put(i, fresh);
                emit(new JSONObject().put("ev", "refer").put("refer", fresh));
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void readProfiles(List<Prof> into, JSONArray profiles) {
        if (profiles != null) {
            for (Object o : profiles) {
                JSONObject p = (JSONObject) o;
                into.add(new Prof(p.getInt("plusid"), p.getString("description"), p.optBoolean("available", true)));
            }
        }
        if (into.isEmpty()) {
            into.add(new Prof(0, "Available", true));
            into.add(new Prof(1, "Lunch", false));
            into.add(new Prof(2, "Meeting", false));
            into.add(new Prof(3, "Gone for the day", false));
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- observers and sync

    void addObserver(Observer observer) {
        mObservers.add(observer);
    }

    void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    private void emit(JSONObject event) {
        for (Observer o : mObservers) {
            o.onEvent(event);
        }
    }

    private void emitChan(Chan c, String what) {
        emit(new JSONObject().put("ev", "chan").put("what", what).put("chan", c.toJson()));
    }

    private void emitExt(Ext e, String what) {
        emit(new JSONObject().put("ev", "ext").put("what", what).put("ext", e.toJson()));
    }

    /**
     * The full state as the list of sync events, sent to a client after it has logged in; the
     * caller holds the monitor, so no live event can come between the sync and the ones after it.
     */
    synchronized List<JSONObject> syncEvents() {
        List<JSONObject> events = new ArrayList<>();
        events.add(new JSONObject().put("ev", "syncstart"));
        for (Ext e : mExtensions) {
            events.add(new JSONObject().put("ev", "ext").put("what", "sync").put("ext", e.toJson()));
        }
        for (QueueRec q : mQueues) {
            events.add(new JSONObject().put("ev", "queue").put("queue", q.toJson()));
        }
        for (Object r : mRefers) {
            events.add(new JSONObject().put("ev", "refer").put("refer", r));
        }
        for (Object g : mCallgroups) {
            events.add(new JSONObject().put("ev", "callgroup").put("callgroup", g));
        }
        for (Chan c : mChannels.values()) {
            events.add(new JSONObject().put("ev", "chan").put("what", "sync").put("chan", c.toJson()));
        }
        for (Parked p : mParked) {
            events.add(callStatus(p.mOwner, p.mCallId, "parked").put("dir", p.mDirection)
                    .put("cid", nz(p.mRemote.party())));
        }
        events.add(new JSONObject().put("ev", "syncstop"));
        return events;
    }

    /** True for a known user with this password (the TOP login uses the home credentials). */
    boolean authenticate(String user, String password) {
        return mBackend.authenticate(user, password) != null;
    }

    /** Starts the fixture's scripted incoming calls; their delays count from the first call of this. */
    synchronized void startScript() {
        if (mScriptStarted) {
            return;
        }
        mScriptStarted = true;
        JSONArray calls;
        synchronized (mBackend) {
            calls = new JSONArray(mBackend.list("incomingCalls").toString());
        }
        for (Object o : calls) {
            final JSONObject call = (JSONObject) o;
            schedule(call.optDouble("after", 0), () -> incomingCall(call.getString("caller"),
                    call.optString("callerName", ""), call.optString("queue", null), call.optString("extension", null)));
        }
    }

    private ScheduledFuture<?> schedule(double seconds, Runnable task) {
        return mTimer.schedule(() -> {
            try {
                synchronized (Pbx.this) {
                    task.run();
                }
            } catch (RuntimeException e) {
                LOG.error("PBX task failed", e);
            }
        }, (long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    private void toEndpoint(Ext e, java.util.function.Consumer<Endpoint> action) {
        final Endpoint endpoint = e == null ? null : e.mEndpoint;
        if (endpoint != null) {
            mEndpointExecutor.execute(() -> {
                try {
                    action.accept(endpoint);
                } catch (RuntimeException ex) {
                    LOG.error("Softphone endpoint failed", ex);
                }
            });
        }
    }

    // ---------------------------------------------------------------- lookups

    private static String normalize(String number) {
        if (number == null) {
            return null;
        }
        String n = number.replaceAll("[\\s\\-()]", "");
        if (n.startsWith("+46")) {
            n = "0" + n.substring(3);
        } else if (n.startsWith("0046")) {
            n = "0" + n.substring(4);
        }
        return n;
    }

    synchronized Ext findExt(String number) {
        String n = normalize(number);
        if (n == null || n.isEmpty()) {
            return null;
        }
        for (Ext e : mExtensions) {
            if (n.equals(e.mNumber) || n.equals(e.mAnumber) || n.equals(normalize(e.mFixed))) {
                return e;
            }
        }
        return null;
    }

    private QueueRec findQueue(String name) {
        String n = normalize(name);
        for (QueueRec q : mQueues) {
            if (q.mName.equals(name) || q.mAnumber.equals(n)) {
                return q;
            }
        }
        return null;
    }

    private Chan ownLeg(String owner, String callId) {
        for (Chan c : mChannels.values()) {
            if (c.mOwner != null && c.mOwner.mAnumber.equals(owner) && callId.equals(c.mCallId)) {
                return c;
            }
        }
        return null;
    }

    private Parked parked(String owner, String callId) {
        for (Parked p : mParked) {
            if (p.mOwner.mAnumber.equals(owner) && p.mCallId.equals(callId)) {
                return p;
            }
        }
        return null;
    }

    /** The party at the other end of a leg: its linked leg, the leg it rings for, or the one it dials. */
    private Chan remoteOf(Chan c) {
        if (c.mLink != null) {
            return c.mLink;
        }
        if (c.mRingingFor != null) {
            return c.mRingingFor.mCaller;
        }
        if (c.mDialing != null) {
            return c.mDialing.mTarget;
        }
        return null;
    }

    private JSONObject callStatus(Ext owner, String callId, String status) {
        return new JSONObject().put("ev", "callstatus").put("owner", owner.mAnumber).put("callid", callId)
                .put("status", status);
    }

    // ---------------------------------------------------------------- leg primitives

    private Chan newLeg(Ext owner, String direction, String kind) {
        Chan c = new Chan(owner, owner != null ? "SIP/" + owner.mNumber : kind);
        c.mDirection = direction;
        c.mCallId = owner != null ? "c" + (++mCounter) : null;
        mChannels.put(c.mId, c);
        return c;
    }

    private void link(Chan a, Chan b) {
        unlink(a);
        unlink(b);
        refreshCallerId(a, b);
        refreshCallerId(b, a);
        a.mLink = b;
        b.mLink = a;
        a.mPreLink = b.mName;
        b.mPreLink = a.mName;
        a.mWaitingIn = null;
        b.mWaitingIn = null;
        a.mHold = false;
        b.mHold = false;
        a.mState = 6;
        b.mState = 6;
        a.mAnswered = a.mAnswered == 0 ? System.currentTimeMillis() : a.mAnswered;
        b.mAnswered = b.mAnswered == 0 ? System.currentTimeMillis() : b.mAnswered;
        emitChan(a, "link");
        emitChan(b, "link");
        toEndpoint(a.mOwner, ep -> ep.onConnected(a.mId));
        toEndpoint(b.mOwner, ep -> ep.onConnected(b.mId));
    }

    /** Extension leg a now talks to b: its caller id becomes b's number (announced when it changed). */
    private void refreshCallerId(Chan a, Chan b) {
        String number = b.party();
        if (a.mOwner != null && number != null && !number.equals(a.mCallerId) && !"voicemail".equals(number)) {
            a.mCallerId = number;
            if (b.mOwner != null) {
                a.mCallerIdName = (b.mOwner.mFirstname + " " + b.mOwner.mLastname).trim();
            } else {
                a.mCallerIdName = b.mCallerIdName;
            }
            emitChan(a, "callerid");
        }
    }

    private void unlink(Chan a) {
        Chan b = a.mLink;
        if (b != null) {
            a.mLink = null;
            b.mLink = null;
            if (!a.mHungup) {
                emitChan(a, "unlink");
            }
            if (!b.mHungup) {
                emitChan(b, "unlink");
            }
        }
    }

    /**
     * Ends a leg. With cascade, the party it talks to (or the target it dials) ends too; without it
     * the other party is left for the caller to move on.
     */
    private void hangupLeg(Chan c, boolean cascade, int sipCode) {
        if (c == null || c.mHungup) {
            return;
        }
        c.mHungup = true;
        Chan peer = c.mLink;
        if (peer != null) {
            c.mLink = null;
            peer.mLink = null;
            emitChan(peer, "unlink");
        }
        Dial dialing = c.mDialing;
        c.mDialing = null;
        if (dialing != null) {
            cancelDial(dialing);
            hangupLeg(dialing.mTarget, false, 487);
        }
        Dial ringing = c.mRingingFor;
        c.mRingingFor = null;
        if (ringing != null && ringing.mCaller.mDialing == ringing) {
            // The target rejected or was hung up while ringing
            cancelDial(ringing);
            ringing.mCaller.mDialing = null;
            if (cascade && ringing.mOnFail != null) {
                ringing.mOnFail.run();
            }
        }
        if (c.mWaitingIn instanceof Entry) {
            leaveQueue((Entry) c.mWaitingIn, "Abandon");
        } else if (c.mWaitingIn instanceof Parked) {
            Parked p = (Parked) c.mWaitingIn;
            mParked.remove(p);
            emit(callStatus(p.mOwner, p.mCallId, "ended"));
        }
        c.mWaitingIn = null;
        for (Transfer t : new ArrayList<>(mTransfers.values())) {
            if (t.mConsult == c || t.mTarget == c) {
                // The consultation ended before completion: back to the held party
                endTransfer(t, "cancel");
                if (!t.mOwnLeg.mHungup && !t.mRemote.mHungup) {
                    link(t.mOwnLeg, t.mRemote);
                }
            } else if (t.mRemote == c || t.mOwnLeg == c) {
                endTransfer(t, "cancel");
                hangupLeg(t.mConsult, true, 200);
            }
        }
        if (c.mOwner != null) {
            logCall(c);
        }
        emitChan(c, "hangup");
        mChannels.remove(c.mId);
        if (c.mOwner != null) {
            reachable(c.mOwner);
        }
        final int code = sipCode;
        toEndpoint(c.mOwner, ep -> ep.onHangup(c.mId, code));
        if (cascade && peer != null) {
            hangupLeg(peer, true, 200);
        }
    }

    /**
     * Once e is available and in no call, tells each user who asked for it (the API's
     * "presenceNotifications") with a Reachable push notice, and forgets the request.
     */
    private void reachable(Ext e) {
        if (!e.available()) {
            return;
        }
        for (Chan c : mChannels.values()) {
            if (c.mOwner == e) {
                return;
            }
        }
        synchronized (mBackend) {
            JSONArray asked = mBackend.list("presenceNotifications");
            for (int i = asked.length() - 1; i >= 0; i--) {
                if (asked.getJSONObject(i).getString("target").equals(e.mKey)) {
                    JSONObject owner = mBackend.find("extensions", "key", asked.getJSONObject(i).getString("owner"));
                    asked.remove(i);
                    emit(new JSONObject().put("ev", "push").put("anumber", owner.optString("anumber"))
                            .put("payload", ReachableNotice.payload(false, e.mAnumber, e.mKey)));
                }
            }
        }
    }

    /**
     * Adds the ended leg of an extension to the backend's call log ("cdrs"), as the server logs calls,
     * and pushes a missed call to the extension's user.
     */
    private void logCall(Chan c) {
        boolean in = "IN".equals(c.mDirection);
        JSONObject cdr = new JSONObject().put("anumber", c.mOwner.mAnumber)
                .put("number", nz(in ? c.mCallerId : c.mDestination))
                .put("direction", !in ? "OUTGOING" : c.mAnswered != 0 ? "INCOMING" : "MISSED")
                .put("time", Backend.formatDate(new Date(c.mStart)))
                .put("duration", c.mAnswered == 0 ? 0 : (System.currentTimeMillis() - c.mAnswered) / 1000);
        synchronized (mBackend) {
            // The program of the extension's user ("lisa", "ida"), which LastSpoke asks for
            JSONObject user = mBackend.userByAnumber(c.mOwner.mAnumber);
            if (user != null) {
                cdr.put("feature", user.getString("type").toLowerCase(Locale.ROOT));
            }
            mBackend.list("cdrs").put(cdr);
        }
        if ("MISSED".equals(cdr.getString("direction"))) {
            pushed(c.mOwner.mAnumber, CallNotice.payload());
        }
    }

    private void cancelDial(Dial d) {
        if (d.mTimer != null) {
            d.mTimer.cancel(false);
            d.mTimer = null;
        }
    }

    /**
     * Lets caller reach number: an extension rings (answering after its delay, or at once with
     * autoAnswer, or when its softphone answers), an outside number answers after one second. A
     * busy, do-not-disturb or unavailable extension diverts to its voicemail unless
     * overrideDiversions. Returns the ringing target leg, or null if nothing could be dialled.
     */
    private Dial dial(Chan caller, String number, boolean toVoicemail, boolean overrideDiversions,
            boolean autoAnswer) {
        Ext ext = findExt(number);
        if (toVoicemail || (ext != null && !overrideDiversions && (ext.mDnd || !ext.available()))) {
            return voicemail(caller, ext, number);
        }
        Chan target = newLeg(ext, "IN", ext == null ? "SIP/trunk" : null);
        target.mNumber = number;
        target.mState = 5;
        target.mCallerId = caller.party();
        target.mCallerIdName = caller.mOwner != null ? (caller.mOwner.mFirstname + " " + caller.mOwner.mLastname).trim()
                : caller.mCallerIdName;
        target.mOriginalCallerId = caller.mOriginalCallerId != null && !caller.mOriginalCallerId.isEmpty()
                ? caller.mOriginalCallerId : target.mCallerId;
        target.mDestination = ext != null ? ext.mAnumber : number;
        target.mPreLink = caller.mName;
        target.mOriginalLink = caller.mName;
        Dial d = new Dial(caller, target, ext, autoAnswer);
        target.mRingingFor = d;
        caller.mDialing = d;
        caller.mWaitingIn = null;
        if (caller.mDestination == null || caller.mDestination.isEmpty()) {
            caller.mDestination = target.mDestination;
        }
        d.mOnFail = () -> {
            if (caller.mOwner == null && ext != null) {
                voicemail(caller, ext, ext.mAnumber);
            } else {
                hangupLeg(caller, true, 486);
            }
        };
        emitChan(target, "newcall");
        emitChan(target, "dial");
        emitChan(caller, "dial");
        toEndpoint(caller.mOwner, ep -> ep.onRemoteRinging(caller.mId));
        if (ext != null && ext.mEndpoint != null) {
            final String cid = target.mCallerId;
            final String cname = target.mCallerIdName;
            toEndpoint(ext, ep -> ep.onIncoming(target.mId, cid, cname, autoAnswer));
            d.mTimer = schedule(RING_TIMEOUT, () -> ringTimeout(d));
        } else if (ext == null) {
            d.mTimer = schedule(1, () -> answer(d));
        } else if (autoAnswer) {
            d.mTimer = schedule(0.3, () -> answer(d));
        } else if (ext.mAnswerAfter >= 0) {
            d.mTimer = schedule(ext.mAnswerAfter, () -> answer(d));
        } else {
            d.mTimer = schedule(RING_TIMEOUT, () -> ringTimeout(d));
        }
        return d;
    }

    private void ringTimeout(Dial d) {
        if (d.mTarget.mHungup || d.mCaller.mDialing != d) {
            return;
        }
        d.mTimer = null;
        d.mCaller.mDialing = null;
        d.mTarget.mRingingFor = null;
        hangupLeg(d.mTarget, false, 408);
        if (d.mOnFail != null) {
            d.mOnFail.run();
        }
    }

    /** The ringing target of d answers; the two legs are linked. */
    private void answer(Dial d) {
        Chan caller = d.mCaller;
        Chan target = d.mTarget;
        if (target.mHungup || caller.mHungup || caller.mDialing != d) {
            return;
        }
        cancelDial(d);
        caller.mDialing = null;
        target.mRingingFor = null;
        link(caller, target);
        if (d.mOnAnswer != null) {
            d.mOnAnswer.run();
        }
    }

    /** Caller is connected to the voicemail of ext, leaves a message and the call ends. */
    private Dial voicemail(Chan caller, Ext ext, String number) {
        if (ext == null) {
            return null;
        }
        Chan vm = newLeg(null, "IN", "Local/vm-" + ext.mNumber);
        vm.mNumber = "voicemail";
        vm.mCallerId = caller.party();
        vm.mDestination = ext.mAnumber;
        emitChan(vm, "newcall");
        link(caller, vm);
        schedule(VOICEMAIL_SECONDS, () -> {
            if (!vm.mHungup) {
                JSONObject message = new JSONObject().put("uniqueId", "vm-msg-" + vm.mId)
                        .put("mailbox", ext.mKey).put("number", nz(caller.party()))
                        .put("received", Backend.formatDate(new Date())).put("duration", VOICEMAIL_SECONDS)
                        .put("state", "unread");
                synchronized (mBackend) {
                    mBackend.list("voiceMessages").put(message);
                }
                ext.mVoicemails++;
                emitExt(ext, "voicemail");
                pushed(ext.mAnumber, new JSONObject().put("type", "MWI").put("silent", false)
                        .put("lastCallerId", nz(caller.party())).toString());
                hangupLeg(vm, true, 200);
            }
        });
        return new Dial(caller, vm, ext, true);
    }

    private void leaveQueue(Entry e, String reason) {
        if (e.mQueue.mEntries.remove(e.mId) != null) {
            e.mCaller.mWaitingIn = null;
            emit(new JSONObject().put("ev", "qleave").put("queue", e.mQueue.mName).put("id", e.mId)
                    .put("reason", reason));
        }
    }

    // ---------------------------------------------------------------- scripted calls

    /** An outside caller calls a queue (waits in it) or an extension (rings it). */
    synchronized void incomingCall(String caller, String callerName, String queue, String extension) {
        Chan c = newLeg(null, "OUT", "SIP/trunk");
        c.mNumber = caller;
        c.mCallerId = caller;
        c.mCallerIdName = callerName;
        c.mOriginalCallerId = caller;
        QueueRec q = queue != null ? findQueue(queue) : null;
        if (q != null) {
            c.mState = 6;
            c.mQueue = q.mName;
            c.mDestination = q.mAnumber;
            emitChan(c, "newcall");
            Entry e = new Entry(q, c, q.mAnumber);
            c.mWaitingIn = e;
            q.mEntries.put(e.mId, e);
            emit(new JSONObject().put("ev", "qjoin").put("queue", q.mName).put("entry", e.toJson()));
        } else if (extension != null) {
            c.mState = 4;
            emitChan(c, "newcall");
            if (dial(c, extension, false, false, false) == null) {
                hangupLeg(c, false, 404);
            }
        } else {
            LOG.warn("Scripted call from {} has neither a known queue nor an extension", caller);
            mChannels.remove(c.mId);
        }
    }

    // ---------------------------------------------------------------- commands from TOP clients

    /**
     * Click-to-dial from an extension: its own phone rings first (answered at once with
     * autoAnswer, by its softphone, or after its delay), then number is dialled. Returns the call id
     * of the extension's leg, null if owner is unknown or number empty.
     */
    synchronized String originate(String owner, String number, boolean toVoicemail, boolean overrideDiversions,
            boolean autoAnswer) {
        Ext ext = findExt(owner);
        if (ext == null || number == null || number.trim().isEmpty()) {
            return null;
        }
        Chan own = newLeg(ext, "OUT", null);
        own.mState = 5;
        own.mCallerId = number;
        own.mDestination = number;
        emitChan(own, "newcall");
        // The own phone is rung by a pseudo caller: the PBX itself
        Chan pseudo = new Chan(null, "Local/originate");
        Dial first = new Dial(pseudo, own, ext, autoAnswer);
        first.mOriginate = true;
        own.mRingingFor = first;
        Runnable onOwnAnswer = () -> {
            own.mRingingFor = null;
            own.mState = 4;
            emitChan(own, "newstate");
            toEndpoint(ext, ep -> ep.onConnected(own.mId));
            if (dial(own, number, toVoicemail, overrideDiversions, false) == null) {
                hangupLeg(own, true, 404);
            }
        };
        if (ext.mEndpoint != null) {
            pseudo.mDialing = first;
            first.mOnAnswer = onOwnAnswer;
            toEndpoint(ext, ep -> ep.onIncoming(own.mId, number, "", autoAnswer));
            first.mTimer = schedule(RING_TIMEOUT, () -> hangupLeg(own, true, 408));
        } else if (autoAnswer || ext.mAnswerAfter >= 0) {
            first.mTimer = schedule(autoAnswer ? 0.3 : ext.mAnswerAfter, () -> {
                if (!own.mHungup) {
                    onOwnAnswer.run();
                }
            });
        } else {
            first.mTimer = schedule(RING_TIMEOUT, () -> hangupLeg(own, true, 408));
        }
        return own.mCallId;
    }

    /** Hangs up the leg of owner's call (and with it the call), or ends a parked call. */
    synchronized boolean hangupCall(String owner, String callId) {
        Chan own = ownLeg(owner, callId);
        if (own != null) {
            hangupLeg(own, true, 200);
            return true;
        }
        Parked p = parked(owner, callId);
        if (p != null) {
            hangupLeg(p.mRemote, true, 200);
            return true;
        }
        return false;
    }

    synchronized boolean hangupChannel(String channelId) {
        Chan c = mChannels.get(channelId);
        if (c == null) {
            return false;
        }
        hangupLeg(c, true, 200);
        return true;
    }

    synchronized boolean hangupAll(String owner) {
        boolean any = false;
        for (Chan c : new ArrayList<>(mChannels.values())) {
            if (c.mOwner != null && c.mOwner.mAnumber.equals(owner)) {
                hangupLeg(c, true, 200);
                any = true;
            }
        }
        return any;
    }

    /** Parks owner's connected call: the other party waits, owner's leg ends, the call id stays. */
    synchronized boolean park(String owner, String callId) {
        Chan own = ownLeg(owner, callId);
        if (own == null || own.mLink == null) {
            return false;
        }
        Chan remote = own.mLink;
        Parked p = new Parked(own.mOwner, callId, remote, own.mDirection);
        unlink(own);
        remote.mWaitingIn = p;
        remote.mHold = true;
        mParked.add(p);
        hangupLeg(own, false, 200);
        // Like a real exchange, the parked report follows the reply to the park command
        schedule(0.2, () -> {
            if (mParked.contains(p)) {
                emit(callStatus(p.mOwner, callId, "parked").put("dir", p.mDirection).put("cid", nz(remote.party())));
            }
        });
        return true;
    }

    /** Takes a parked call back: owner's phone rings (auto-answered) and is linked to the party. */
    synchronized boolean unpark(String owner, String callId, boolean autoAnswer) {
        Parked p = parked(owner, callId);
        if (p == null) {
            return false;
        }
        mParked.remove(p);
        p.mRemote.mWaitingIn = null;
        ring(p.mOwner, p.mRemote, callId, p.mDirection, autoAnswer, null);
        return true;
    }

    /**
     * Rings ext for an existing party (unpark, pick, pickup): a new leg of ext with the given call id
     * (or a new one) that is linked to party when answered. Returns the new leg.
     */
    private Chan ring(Ext ext, Chan party, String callId, String direction, boolean autoAnswer, Entry entry) {
        Chan leg = newLeg(ext, direction, null);
        if (callId != null) {
            leg.mCallId = callId;
        }
        leg.mState = 5;
        leg.mCallerId = party.party();
        leg.mCallerIdName = party.mCallerIdName;
        leg.mOriginalCallerId = party.mOriginalCallerId;
        leg.mPreLink = party.mName;
        leg.mOriginalLink = party.mName;
        if (entry != null) {
            leg.mQueue = entry.mQueue.mName;
            leg.mQueueCall = true;
            leg.mPicked = true;
            leg.mRdnis = entry.mRdnis;
            leg.mOriginalRdnis = entry.mRdnis;
        }
        Dial d = new Dial(party, leg, ext, autoAnswer);
        leg.mRingingFor = d;
        party.mDialing = d;
        final Object waiting = party.mWaitingIn;
        d.mOnFail = () -> {
            // The party goes back where it waited (queue or parking) if the new leg is not answered
            if (waiting instanceof Entry) {
                party.mWaitingIn = waiting;
            } else if (waiting == null && party.mOwner == null) {
                voicemail(party, ext, ext.mAnumber);
            }
        };
        emitChan(leg, "newcall");
        if (entry != null) {
            emit(callStatus(ext, leg.mCallId, "queueinfo"));
        }
        if (ext.mEndpoint != null) {
            toEndpoint(ext, ep -> ep.onIncoming(leg.mId, leg.mCallerId, nz(leg.mCallerIdName), autoAnswer));
            d.mTimer = schedule(RING_TIMEOUT, () -> ringTimeout(d));
        } else if (autoAnswer || ext.mAnswerAfter >= 0) {
            d.mTimer = schedule(autoAnswer ? 0.3 : ext.mAnswerAfter, () -> answer(d));
        } else {
            d.mTimer = schedule(RING_TIMEOUT, () -> ringTimeout(d));
        }
        return leg;
    }

    /** Picks a waiting queue entry to owner's phone. Returns the call id, or null. */
    synchronized String pick(String owner, String queue, String entryId, boolean autoAnswer) {
        Ext ext = findExt(owner);
        QueueRec q = findQueue(queue);
        Entry e = q == null ? null : q.mEntries.get(entryId);
        if (ext == null || e == null) {
            return null;
        }
        Chan leg = ring(ext, e.mCaller, null, "IN", autoAnswer, e);
        e.mCaller.mWaitingIn = e;
        Dial d = leg.mRingingFor;
        d.mOnAnswer = () -> leaveQueue(e, "Answer");
        d.mOnFail = () -> e.mCaller.mWaitingIn = e;
        return leg.mCallId;
    }

    /**
     * Blind transfer of owner's call: the other party is sent to number (its voicemail with
     * toVoicemail) and owner's leg ends. A parked call can be transferred too. With putOnHold the
     * party hears hold music while the destination rings.
     */
    synchronized boolean redirectCall(String owner, String callId, String number, boolean overrideDiversions,
            boolean toVoicemail, boolean putOnHold) {
        Chan own = ownLeg(owner, callId);
        Chan remote;
        if (own != null) {
            remote = remoteOf(own);
        } else {
            Parked p = parked(owner, callId);
            if (p == null) {
                return false;
            }
            mParked.remove(p);
            remote = p.mRemote;
            emit(callStatus(p.mOwner, callId, "ended"));
        }
        return redirectParty(own, remote, number, overrideDiversions, toVoicemail, putOnHold, false);
    }

    private boolean redirectParty(Chan own, Chan remote, String number, boolean overrideDiversions,
            boolean toVoicemail, boolean putOnHold, boolean autoAnswer) {
        if (remote == null || number == null || number.isEmpty()) {
            return false;
        }
        if (own != null) {
            if (remote.mDialing == own.mRingingFor && remote.mDialing != null) {
                // Deflect a call that rings here
                cancelDial(remote.mDialing);
                remote.mDialing = null;
                own.mRingingFor = null;
            }
            unlink(own);
            hangupLeg(own, false, 200);
        }
        remote.mWaitingIn = null;
        remote.mHold = putOnHold;
        Dial d = dial(remote, number, toVoicemail, overrideDiversions, autoAnswer);
        if (d == null) {
            hangupLeg(remote, true, 404);
            return false;
        }
        return true;
    }

    /** Sends the other party of a channel to number (Channel.redirectFull). */
    synchronized boolean redirectChannel(String channelId, String number, boolean autoAnswer) {
        Chan c = mChannels.get(channelId);
        if (c == null) {
            return false;
        }
        Chan remote = c.mOwner == null ? c : remoteOf(c);
        return redirectParty(c.mOwner == null ? null : c, remote, number, false, false, false, autoAnswer);
    }

    /** Answers a channel that rings elsewhere from number's phone. Returns the new call id or null. */
    synchronized String pickupChannel(String channelId, String number, boolean autoAnswer) {
        Chan c = mChannels.get(channelId);
        Ext ext = findExt(number);
        if (c == null || ext == null || c.mRingingFor == null || c.mState != 5) {
            return null;
        }
        Dial old = c.mRingingFor;
        Chan party = old.mCaller;
        cancelDial(old);
        party.mDialing = null;
        c.mRingingFor = null;
        Entry entry = party.mWaitingIn instanceof Entry ? (Entry) party.mWaitingIn : null;
        hangupLeg(c, false, 200);
        Chan leg = ring(ext, party, null, "IN", autoAnswer, null);
        leg.mRdnis = c.mOwner != null ? c.mOwner.mAnumber : null;
        if (entry != null) {
            leg.mRingingFor.mOnAnswer = () -> leaveQueue(entry, "Answer");
        }
        return leg.mCallId;
    }

    /** Directed pickup: owner answers the call ringing on other's phone. */
    synchronized String callPickup(String owner, String other) {
        for (Chan c : new ArrayList<>(mChannels.values())) {
            if (c.mOwner != null && c.mOwner.mAnumber.equals(other) && c.mState == 5 && c.mRingingFor != null
                    && "IN".equals(c.mDirection)) {
                return pickupChannel(c.mId, owner, true);
            }
        }
        return null;
    }

    /** Connects the other parties of two of owner's calls with each other; owner's legs end. */
    synchronized boolean bridge(String owner, String callId1, String callId2) {
        Chan r1 = partyOf(owner, callId1);
        Chan r2 = partyOf(owner, callId2);
        if (r1 == null || r2 == null || r1 == r2) {
            return false;
        }
        Chan own1 = ownLeg(owner, callId1);
        Chan own2 = ownLeg(owner, callId2);
        Dial ringing2 = r2.mRingingFor;
        if (own1 != null) {
            unlink(own1);
            detach(own1);
        }
        if (own2 != null) {
            unlink(own2);
            detach(own2);
        }
        if (ringing2 != null && !r2.mHungup) {
            // The outgoing call still rings: the first party takes over the dial
            Dial d = new Dial(r1, r2, ringing2.mTargetExt, false);
            cancelDial(ringing2);
            r2.mRingingFor = d;
            r1.mDialing = d;
            r1.mWaitingIn = null;
            Ext e = d.mTargetExt;
            d.mTimer = e == null ? schedule(1, () -> answer(d))
                    : e.mEndpoint == null && e.mAnswerAfter >= 0 ? schedule(e.mAnswerAfter, () -> answer(d))
                    : schedule(RING_TIMEOUT, () -> ringTimeout(d));
        } else {
            r1.mWaitingIn = null;
            r2.mWaitingIn = null;
            link(r1, r2);
        }
        if (own1 != null) {
            hangupLeg(own1, false, 200);
        }
        if (own2 != null) {
            hangupLeg(own2, false, 200);
        }
        return true;
    }

    private void detach(Chan own) {
        if (own.mDialing != null) {
            own.mDialing.mCaller.mDialing = null;
            own.mDialing = null;
        }
    }

    private Chan partyOf(String owner, String callId) {
        Chan own = ownLeg(owner, callId);
        if (own != null) {
            return remoteOf(own);
        }
        Parked p = parked(owner, callId);
        if (p != null) {
            mParked.remove(p);
            emit(callStatus(p.mOwner, callId, "ended"));
            return p.mRemote;
        }
        return null;
    }

    /**
     * Starts an attended transfer of owner's connected call (given by call id or channel id): the
     * other party is held and owner's phone calls number. Returns the transfer id, or an error text
     * starting with "!".
     */
    synchronized String startTransfer(String owner, String callOrChannelId, String number) {
        Chan own = ownLeg(owner, callOrChannelId);
        if (own == null) {
            own = mChannels.get(callOrChannelId);
        }
        if (own == null || own.mLink == null) {
            return "!no connected call";
        }
        for (Transfer t : mTransfers.values()) {
            if (t.mOwner == own.mOwner) {
                return "!transfer pending";
            }
        }
        Chan remote = own.mLink;
        Transfer t = new Transfer(own.mOwner, own, remote);
        mTransfers.put(t.mId, t);
        unlink(own);
        remote.mHold = true;
        Chan consult = newLeg(own.mOwner, "OUT", null);
        consult.mState = 4;
        consult.mCallerId = number;
        consult.mDestination = number;
        t.mConsult = consult;
        emitChan(consult, "newcall");
        Dial d = dial(consult, number, false, false, false);
        if (d == null) {
            mTransfers.remove(t.mId);
            hangupLeg(consult, false, 404);
            link(own, remote);
            return "!unknown destination";
        }
        t.mTarget = d.mTarget;
        d.mOnAnswer = () -> {
            emit(atEvent(t, "targetpickup").put("chan", t.mTarget.toJson()));
            t.mConfirmed = true;
            emit(atEvent(t, "confirmation"));
        };
        d.mOnFail = () -> {
            if (mTransfers.containsKey(t.mId)) {
                endTransfer(t, "cancel");
                hangupLeg(consult, false, 200);
                link(t.mOwnLeg, t.mRemote);
            }
        };
        return t.mId;
    }

    private JSONObject atEvent(Transfer t, String what) {
        return new JSONObject().put("ev", "at").put("id", t.mId).put("owner", t.mOwner.mAnumber).put("what", what);
    }

    private void endTransfer(Transfer t, String what) {
        if (mTransfers.remove(t.mId) != null) {
            emit(atEvent(t, what));
        }
    }

    /** Completes a transfer: the held party and the target are connected, owner's legs end. */
    synchronized boolean completeTransfer(String id) {
        Transfer t = mTransfers.get(id);
        if (t == null || !t.mConfirmed || t.mTarget == null || t.mTarget.mHungup) {
            return false;
        }
        mTransfers.remove(id);
        unlink(t.mConsult);
        link(t.mRemote, t.mTarget);
        hangupLeg(t.mConsult, false, 200);
        hangupLeg(t.mOwnLeg, false, 200);
        emit(atEvent(t, "completion"));
        return true;
    }

    /** Cancels a transfer: the consultation call ends and owner talks to the held party again. */
    synchronized boolean cancelTransfer(String id) {
        Transfer t = mTransfers.get(id);
        if (t == null) {
            return false;
        }
        endTransfer(t, "cancel");
        hangupLeg(t.mConsult, true, 200);
        if (!t.mOwnLeg.mHungup && !t.mRemote.mHungup) {
            link(t.mOwnLeg, t.mRemote);
        }
        return true;
    }

    synchronized boolean setDnd(String owner, boolean on) {
        Ext e = findExt(owner);
        if (e == null) {
            return false;
        }
        if (e.mDnd != on) {
            e.mDnd = on;
            emitExt(e, "redirects");
        }
        return true;
    }

    /** The members of every queue with their login state (a refresh for clients). */
    synchronized JSONArray queueMembers() {
        JSONArray queues = new JSONArray();
        for (QueueRec q : mQueues) {
            queues.put(q.toJson());
        }
        return queues;
    }

    // ---------------------------------------------------------------- public API (softphone)

    public synchronized boolean register(String number, Endpoint endpoint) {
        Ext e = findExt(number);
        if (e == null) {
            return false;
        }
        e.mEndpoint = endpoint;
        return true;
    }

    public synchronized void unregister(String number, Endpoint endpoint) {
        Ext e = findExt(number);
        if (e != null && e.mEndpoint == endpoint) {
            e.mEndpoint = null;
        }
    }

    /** Outgoing call dialled on the phone of fromNumber; returns the phone's own channel id. */
    public synchronized String originate(String fromNumber, String toNumber) {
        Ext e = findExt(fromNumber);
        if (e == null || toNumber == null || toNumber.trim().isEmpty()) {
            return null;
        }
        Chan own = newLeg(e, "OUT", null);
        own.mState = 4;
        own.mCallerId = toNumber;
        own.mDestination = toNumber;
        emitChan(own, "newcall");
        if (dial(own, toNumber, false, false, false) == null) {
            hangupLeg(own, false, 404);
        }
        return own.mId;
    }

    public synchronized boolean answer(String channelId) {
        Chan c = mChannels.get(channelId);
        if (c == null || c.mRingingFor == null) {
            return false;
        }
        Dial d = c.mRingingFor;
        if (d.mOriginate) {
            cancelDial(d);
            c.mRingingFor = null;
            d.mCaller.mDialing = null;
            d.mOnAnswer.run();
            return true;
        }
        answer(d);
        return true;
    }

    public synchronized boolean ringing(String channelId) {
        Chan c = mChannels.get(channelId);
        if (c == null || c.mRingingFor == null) {
            return false;
        }
        Chan caller = c.mRingingFor.mCaller;
        toEndpoint(caller.mOwner, ep -> ep.onRemoteRinging(caller.mId));
        return true;
    }

    public synchronized boolean hangup(String channelId) {
        return hangup(channelId, 200);
    }

    public synchronized boolean hangup(String channelId, int sipCode) {
        Chan c = mChannels.get(channelId);
        if (c == null) {
            return false;
        }
        hangupLeg(c, true, sipCode);
        return true;
    }

    public synchronized boolean hold(String channelId, boolean onHold) {
        Chan c = mChannels.get(channelId);
        if (c == null || c.mLink == null) {
            return false;
        }
        c.mLink.mHold = onHold;
        emitChan(c.mLink, "newstate");
        return true;
    }

    public synchronized boolean sendDtmf(String channelId, char digit) {
        Chan c = mChannels.get(channelId);
        if (c == null || c.mState != 6) {
            return false;
        }
        LOG.debug("DTMF {} on {}", digit, c.mName);
        return true;
    }
}
