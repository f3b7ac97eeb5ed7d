/*
 * Stand-in for the maker's telephony client library (not the maker's code): a call queue, live:
 * its waiting entries, its members with their log-in state and its (opening-hours) profiles. One
 * object per queue for the whole session; entries and members keep their objects too.
 */
package se.valtatix.topclient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public class Queue {

    private final TopConnection mConnection;
    private final String mName;
    private volatile String mAnumber;
    private volatile String mDescription;
    private volatile int mPosition;
    private final Profiles mProfiles;
    private final Map<String, QueueEntry> mEntries = new LinkedHashMap<>();
    private final Map<String, QueueMember> mMembers = new LinkedHashMap<>();
    private final List<QueueListener> mListeners = new CopyOnWriteArrayList<>();

    Queue(TopConnection connection, JSONObject json) {
        mConnection = connection;
        mName = json.getString("name");
        mProfiles = new Profiles(json.optString("anumber", mName));
    }

    /** Applies a queue snapshot (sync or refresh) and tells the listeners what changed. */
    void update(JSONObject json, boolean withEntries) {
        mAnumber = json.optString("anumber", mName);
        mDescription = json.optString("desc", mName);
        mPosition = json.optInt("position");
        boolean[] activeChanged = new boolean[1];
        for (Profile p : mProfiles.update(json, activeChanged)) {
            fire(l -> l.onNewProfile(this, p));
        }
        if (activeChanged[0]) {
            fire(l -> l.onNewRedirects(this));
        }
        Set<String> members = new HashSet<>();
        for (Object o : json.optJSONArray("members")) {
            JSONObject m = (JSONObject) o;
            members.add(m.getString("anumber"));
            member(m.getString("anumber"), m.optBoolean("in"));
        }
        List<QueueMember> removed = new ArrayList<>();
        synchronized (this) {
            for (QueueMember m : new ArrayList<>(mMembers.values())) {
                if (!members.contains(m.getAnumber())) {
                    mMembers.remove(m.getAnumber());
                    removed.add(m);
                }
            }
        }
        for (QueueMember m : removed) {
            fire(l -> l.onRemovedQueueMember(m));
        }
        if (withEntries) {
            Set<String> ids = new HashSet<>();
            for (Object o : json.optJSONArray("entries")) {
                JSONObject e = (JSONObject) o;
                ids.add(e.getString("id"));
                join(e);
            }
            List<QueueEntry> gone = new ArrayList<>();
            synchronized (this) {
                for (QueueEntry e : mEntries.values()) {
                    if (!ids.contains(e.getId())) {
                        gone.add(e);
                    }
                }
            }
            for (QueueEntry e : gone) {
                leave(e.getId(), "Unknown");
            }
        }
    }

    /** A member's log-in state as reported; a new member is announced. */
    void member(String anumber, boolean loggedin) {
        QueueMember member;
        boolean isNew = false;
        boolean changed = false;
        synchronized (this) {
            member = mMembers.get(anumber);
            if (member == null) {
                member = new QueueMember(this, anumber, mConnection.extension(anumber), loggedin);
                mMembers.put(anumber, member);
                isNew = true;
            } else if (member.isLoggedin() != loggedin) {
                member.setLoggedin(loggedin);
                changed = true;
            }
        }
        final QueueMember m = member;
        if (isNew) {
            fire(l -> l.onNewQueueMember(m));
        } else if (changed) {
            fire(l -> l.onQueueMemberUpdate(m));
        }
    }

    void join(JSONObject json) {
        QueueEntry entry;
        synchronized (this) {
            if (mEntries.containsKey(json.getString("id"))) {
                return;
            }
            entry = new QueueEntry(this, json);
            mEntries.put(entry.getId(), entry);
            renumber();
        }
        fire(l -> l.onQueueJoin(entry));
    }

    void leave(String id, String reason) {
        QueueEntry entry;
        synchronized (this) {
            entry = mEntries.remove(id);
            if (entry == null) {
                return;
            }
            entry.setLeaveReason(reason);
            renumber();
        }
        fire(l -> l.onQueueLeave(entry));
    }

    private void renumber() {
        int position = 1;
        for (QueueEntry e : mEntries.values()) {
            e.setPosition(position++);
        }
    }

    private void fire(Consumer<QueueListener> event) {
        for (QueueListener l : mListeners) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                mConnection.log().error("Queue listener failed", e);
            }
        }
    }

    /** The queue's name, "q_" followed by its numeric id. */
    public String getName() {
        return mName;
    }

    public String getAnumber() {
        return mAnumber;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getPosition() {
        return mPosition;
    }

    public synchronized List<QueueMember> getMembers() {
        return new ArrayList<>(mMembers.values());
    }

    /** The waiting entries by waiting-call id, in the order they joined (a copy). */
    public synchronized Map<String, QueueEntry> getQueueEntries() {
        return new LinkedHashMap<>(mEntries);
    }

    public List<Profile> getProfiles() {
        return mProfiles.list();
    }

    public Profile getActiveProfile() {
        return mProfiles.active();
    }

    public Date getActiveProfileUntil() {
        return mProfiles.until();
    }

    public void addQueueListener(QueueListener listener) {
        mListeners.add(listener);
    }

    public void removeQueueListener(QueueListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public String toString() {
        return "Queue[" + mName + " " + mDescription + "]";
    }
}
