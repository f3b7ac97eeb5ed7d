/*
 * Stand-in for the maker's telephony client library (not the maker's code): one monitored PBX
 * extension, live. The TopConnection keeps one object per extension for the whole session (also
 * across reconnects), applies the server's reports to it on its event thread and tells the
 * extension's listeners.
 */
package se.valtatix.topclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public class Extension {

    private final TopConnection mConnection;
    private final String mAnumber;
    private volatile String mNumber;
    private volatile String mFirstname;
    private volatile String mLastname;
    private volatile String mEmail;
    private volatile String mMobile;
    private volatile String mOperatornote;
    private volatile int mPosition;
    private volatile boolean mDnd;
    private volatile int mVoicemails;
    private volatile String mMailbox;
    private final Profiles mProfiles;
    private final Map<String, Channel> mChannels = new ConcurrentHashMap<>();
    private final List<ExtensionListener> mListeners = new CopyOnWriteArrayList<>();

    Extension(TopConnection connection, JSONObject json) {
        mConnection = connection;
        mAnumber = json.getString("anumber");
        mProfiles = new Profiles(mAnumber);
        update(json);
    }

    /** Applies an extension snapshot and tells the listeners what changed. */
    void update(JSONObject json) {
        mNumber = json.optString("number");
        mFirstname = json.optString("first");
        mLastname = json.optString("last");
        mEmail = json.optString("email", null);
        mMobile = json.optString("mobile", null);
        mPosition = json.optInt("position");
        mMailbox = json.optString("mailbox");
        String note = json.optString("note");
        boolean dnd = json.optBoolean("dnd");
        int voicemails = json.optInt("vm");
        boolean[] activeChanged = new boolean[1];
        List<Profile> changedProfiles = mProfiles.update(json, activeChanged);
        boolean redirects = activeChanged[0] || !note.equals(mOperatornote) || dnd != mDnd;
        boolean voicemail = voicemails != mVoicemails || json.optBoolean("vmChanged");
        mOperatornote = note;
        mDnd = dnd;
        mVoicemails = voicemails;
        for (Profile p : changedProfiles) {
            fire(l -> l.onNewProfile(this, p));
        }
        if (redirects) {
            fire(l -> l.onNewRedirects(this));
        }
        if (voicemail) {
            fire(ExtensionListener::onVoicemailChanges);
        }
    }

    /** Applies a channel event of this extension (newcall, newstate, callerid, dial, link, unlink, hangup, sync). */
    void channelEvent(String what, JSONObject json) {
        String id = json.getString("id");
        Channel channel = mChannels.get(id);
        boolean callerIdChanged = false;
        if (channel == null) {
            if ("hangup".equals(what)) {
                return;
            }
            channel = new Channel(mConnection, json);
            mChannels.put(id, channel);
            fire(l -> l.onNewCall(id));
            // A call that arrives with its caller id reports it, as the server's callerid event does
            callerIdChanged = channel.getCallerId() != null;
        } else {
            String oldLink = channel.getLink();
            callerIdChanged = channel.update(json);
            if ("sync".equals(what)) {
                // A resync reports the channel as it is now
                what = Utils.nullsafeEquals(oldLink, channel.getLink()) ? "newstate"
                        : channel.getLink() != null ? "link" : "unlink";
            }
        }
        switch (what) {
        case "newstate":
            fire(l -> l.onNewState(id));
            break;
        case "callerid":
            fire(l -> l.onNewCallerId(id));
            break;
        case "dial":
            fire(l -> l.onDial(id));
            break;
        case "link":
            fire(l -> l.onLink(id));
            break;
        case "unlink":
            fire(l -> l.onUnlink(id));
            break;
        case "hangup":
            fire(l -> l.onHangup(id));
            mChannels.remove(id);
            break;
        default:
            break;
        }
        if (callerIdChanged && !"callerid".equals(what)) {
            fire(l -> l.onNewCallerId(id));
        }
    }

    /** A call of this extension changed without a channel of its own (parked, ended, queueinfo). */
    void callStatus(String callId, String status, String direction, String callerId) {
        fire(l -> l.onCallStatus(callId, status, direction, callerId));
    }

    /** After a resync: ends the channels the server no longer has. */
    void dropChannelsExcept(Collection<String> alive) {
        for (Channel c : new ArrayList<>(mChannels.values())) {
            if (!alive.contains(c.getUniqueId())) {
                fire(l -> l.onHangup(c.getUniqueId()));
                mChannels.remove(c.getUniqueId());
            }
        }
    }

    private void fire(Consumer<ExtensionListener> event) {
        for (ExtensionListener l : mListeners) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                mConnection.log().error("Extension listener failed", e);
            }
        }
    }

    public String getAnumber() {
        return mAnumber;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public String getLastname() {
        return mLastname;
    }

    /** Display name, null when the extension has none. */
    public String getName() {
        String name = ((mFirstname == null ? "" : mFirstname) + " " + (mLastname == null ? "" : mLastname)).trim();
        return name.isEmpty() ? null : name;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getOperatornote() {
        return mOperatornote;
    }

    public Profile getActiveProfile() {
        return mProfiles.active();
    }

    public String getActiveProfileName() {
        Profile p = mProfiles.active();
        return p == null ? null : p.getDescription();
    }

    /** End of the active profile, null when it is active indefinitely. */
    public Date getActiveProfileUntil() {
        return mProfiles.until();
    }

    /** True when the active profile counts as available and do-not-disturb is off. */
    public boolean getAvailable() {
        Profile p = mProfiles.active();
        return (p == null || p.getAvailable()) && !mDnd;
    }

    /** Number of channels (calls) the extension has now. */
    public int getCallCount() {
        return mChannels.size();
    }

    /** True when the extension has a voicemail box, whether or not it holds messages. */
    public boolean hasVoicemail() {
        return !mMailbox.isEmpty();
    }

    public int getPosition() {
        return mPosition;
    }

    /** A fresh, mutable copy of the extension's channels. */
    public Collection<Channel> getChannels() {
        return new ArrayList<>(mChannels.values());
    }

    public Channel getChannel(String uniqueId) {
        return uniqueId == null ? null : mChannels.get(uniqueId);
    }

    /** A (not yet started) attended transfer of the call on the given channel to destination. */
    public AttendedTransfer attendedTransfer(String channelUniqueId, String destination, String ownAnumber) {
        return new AttendedTransfer(mConnection, ownAnumber != null ? ownAnumber : mAnumber, channelUniqueId,
                destination);
    }

    public void addExtensionListener(ExtensionListener listener) {
        mListeners.add(listener);
    }

    public void removeExtensionListener(ExtensionListener listener) {
        mListeners.remove(listener);
    }

    /** The connection this extension is reported by (used by the facade to send commands). */
    public TopConnection getTopConnection() {
        return mConnection;
    }

    @Override
    public String toString() {
        return "Extension[" + mAnumber + " " + getName() + "]";
    }
}
