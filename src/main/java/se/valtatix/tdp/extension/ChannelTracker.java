/*
 * Mirrors the live channels of one Extension into MutableChannelState records and tells registered
 * bindings whenever those records change. The constructor registers an extension listener; each
 * call event goes through updateMCS, which creates or merges a record for the channel, and then a
 * fresh getState snapshot is pushed through the proxy binding to every consumer. mMutableState is
 * the shared state, locked by synchronizing on the map, which also guards mIgnoreChannels.
 * mIgnoreChannels hides channels from getChannels and getState until their hangup removes them.
 * Transfers and getCurrentState all pick one record with getRelevantState, and stop() detaches the
 * listener added at construction.
 */
package se.valtatix.tdp.extension;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Channel.Direction;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ExtensionListener;
import se.valtatix.topclient.ExtensionListenerAdapter;
import se.valtatix.topclient.Profile;

/**
 * One instance per Extension. Construction registers the listener at once, so events that arrive
 * before any addBinding call update records but reach an empty proxy.
 */
public final class ChannelTracker {
    private static final boolean DEBUG = false;

    /**
     * Writes one line to standard error: the extension's A-number, this tracker's identity hash as
     * eight hex digits, and the counts of tracked and ignored channels, then the text.
     */
    private void debugPrint(String text) {
        if ("0123456789".equals(mExtension.getAnumber())) {
        }
        System.err.println(String.format("%s - 0x%08x - #mcs=%d, #ignored=%d -  %s",
                mExtension.getAnumber(), System.identityHashCode(this),
                mMutableState.size(), mIgnoreChannels.size(), text));
    }

    /**
     * Coarse summary returned by getCurrentState, which only ever returns DOWN, RINGING or UP.
     */
    public static enum ExtensionState {
        DOWN,
        RINGING,
        UP,
        UNKNOWN;
    }

    private static final Logger LOG = LoggerFactory.getLogger(ChannelTracker.class);

    /**
     * Day-granular date that forms part of the profile cache key in onNewRedirects, so the key
     * changes at least once per day and forces a profile refresh.
     */
    private static final SimpleDateFormat DAYFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Last cache key computed by onNewRedirects. It starts null, so the first call always differs
     * from it and notifies.
     */
    private final AtomicReference<String> mProfileCache;

    private final Extension mExtension;
    /**
     * One record per Channel, kept in insertion order. Lookups depend on Channel's equals and
     * hashCode, and removeMCS takes the first match in this order.
     */
    private final LinkedHashMap<Channel, MutableChannelState> mMutableState = new LinkedHashMap<Channel, MutableChannelState>();
    /**
     * Channels left out of getChannels and getState. A channel is added after a successful blind
     * transfer of a mobile-extension call and removed one by one in removeMCS on hangup.
     */
    private final HashSet<Channel> mIgnoreChannels = new HashSet<Channel>();

    public ChannelTracker(Extension extension) {
        mProfileCache = new AtomicReference<String>();
        mExtension = extension;
        // The same listener instance must be passed to removeExtensionListener in stop(), which is
        // why it is a field.
        mExtension.addExtensionListener(mExtensionListener);
    }

    /**
     * Returns the extension's channels minus the ignored ones. removeAll acts directly on the
     * collection that getChannels returned.
     */
    private Collection<Channel> getChannels() {
        final Collection<Channel> channels = mExtension.getChannels();
        synchronized (mMutableState) {
            channels.removeAll(mIgnoreChannels);
        }
        return channels;
    }

    /**
     * Callback contract for consumers of the tracker. onChannelStateUpdate normally receives a
     * getState snapshot; from reloadState with notify, it receives the map's values view right
     * after clearing.
     */
    public static interface ChannelTrackerBinding {
        public void setDisconnected();

        public void reloadVoicemails();

        public void updateProfile(Extension e);

        public void onChannelStateUpdate(Collection<MutableChannelState> state);
    }

    /**
     * Fans every callback out to all registered bindings in registration order. The copy-on-write
     * list lets a binding be added while another thread is delivering, and each loop sees the list
     * as it was when the loop began.
     */
    private final class ChannelTrackerProxyBinding implements ChannelTrackerBinding {

        private final CopyOnWriteArrayList<ChannelTrackerBinding> mBindings = new CopyOnWriteArrayList<ChannelTrackerBinding>();

        /**
         * There is no duplicate check, so a binding added twice receives every callback twice.
         */
        private void addBinding(ChannelTrackerBinding binding) {
            mBindings.add(binding);
        }

        @Override
        public void reloadVoicemails() {
            for (ChannelTrackerBinding binding : mBindings) {
                binding.reloadVoicemails();
            }
        }

        @Override
        public void updateProfile(Extension e) {
            for (ChannelTrackerBinding binding : mBindings) {
                binding.updateProfile(e);
            }
        }

        @Override
        public void setDisconnected() {
            for (ChannelTrackerBinding binding : mBindings) {
                binding.setDisconnected();
            }
        }

        @Override
        public void onChannelStateUpdate(Collection<MutableChannelState> state) {
            for (ChannelTrackerBinding binding : mBindings) {
                binding.onChannelStateUpdate(state);
            }
        }

    }

    /**
     * All notifications go through this one proxy, and no shown code replaces it after
     * construction.
     */
    private ChannelTrackerProxyBinding mProxyBinding = new ChannelTrackerProxyBinding();

    /**
     * Rejects null here, because a null binding would otherwise fail only later, inside a proxy
     * loop.
     */
    public void addBinding(ChannelTrackerBinding binding) {
        if (binding == null) {
            throw new IllegalArgumentException("Binding must not be null");
        }
        mProxyBinding.addBinding(binding);
    }

    /**
     * Only forwards to the bindings; the records and the extension listener stay as they are.
     */
    public void setDisconnected() {
        mProxyBinding.setDisconnected();
    }

    /**
     * Example: two live, non-bridge records in states 6 and 5 sort with 6 first, giving UP. If
     * there are no records, or all of them are hung up, allHungUp returns true and the result is
     * DOWN, so the null case of getRelevantState is never reached here.
     */
    public ExtensionState getCurrentState() {
        final Collection<MutableChannelState> state = getState();

        if (MutableChannelState.allHungUp(state)) {
            return ExtensionState.DOWN;
        } else {
            final MutableChannelState mcs = MutableChannelState.getRelevantState(state);
            // States 4 and 6 and the not-yet-detected value -1 map to UP, 5 maps to RINGING, and
            // any other number maps to DOWN.
            if (mcs.getState() == 6 || mcs.getState() == 4 || mcs.getState() == MutableChannelState.CS_NOTYETDETECTED) {
                return ExtensionState.UP;
            } else if (mcs.getState() == 5) {
                return ExtensionState.RINGING;
            } else {
                return ExtensionState.DOWN;
            }
        }
    }

    /**
     * Rebuilds every record from scratch by replaying the extension's current channels through the
     * same listener methods that live events use.
     */
    public void reloadState(boolean notify) {
        // Calls must be accessed in synch directly on the mutable state
        synchronized (mMutableState) {
            // Clearing first drops records for channels that have vanished and discards all old
            // associations.
            mMutableState.clear();
            if (notify) {
                // With notify set, bindings first see an empty state, then one update for each
                // replayed channel, sent from inside the listener methods.
                mProxyBinding.onChannelStateUpdate(mMutableState.values());
            }
            final Collection<Channel> channels = getChannels();
            if (channels!=null){
                for (final Channel channel : channels) {
                    // An incoming mobile-extension channel is replayed only when it is already in
                    // state 6; in any other state it gets no record.
                    if (channel.isIncomingMex() && channel.getState() != 6) {
                        continue;
                    }
                    // State 4 or 6 is replayed as a link and state 5 as a new call, and only the
                    // new-call path associates records. The listener methods re-enter the lock in
                    // updateMCS, which Java allows because monitors are reentrant.
                    switch (channel.getState()) {
                    case 4:
                    case 6:
                        mExtensionListener.onLink(channel.getUniqueId());
                        break;
                    case 5:
                        mExtensionListener.onNewCall(channel.getUniqueId());
                        break;
                    default:
                        break;
                    }
                }
            }
            
        }
        // Runs after the lock is released and whether or not notify is set, so every reload also
        // refreshes the bindings' profile.
        mProxyBinding.updateProfile(mExtension);
    }

    /**
     * Works on a copy, so removing ignored channels never touches the tracked map. An ignored
     * channel with no record logs an error; this happens, for example, after reloadState has
     * cleared the map while that channel is still ignored.
     */
    private Collection<MutableChannelState> getState() {
        synchronized (mMutableState) {
            final HashMap<Channel, MutableChannelState> clone = new HashMap<Channel, MutableChannelState>(
                    mMutableState);
            for (final Channel removeChannel : mIgnoreChannels) {
                if (clone.remove(removeChannel) == null) {
                    LOG.error("Failed to remove ignore channel. Is channel lingering in ignore channels list after it has disappeared?");
                }
            }
            return clone.values();
        }
    }

    /**
     * Detaches the listener registered in the constructor. Records and bindings are kept.
     */
    public void stop() {
        mExtension.removeExtensionListener(mExtensionListener);
    }

    /**
     * Hangs up only the incoming mobile-extension channels that are not ignored. A false result
     * from hangup is logged, not retried.
     */
    public void hangupMexChannels() {
        Collection<Channel> channels = getChannels();

        for (Channel channel : channels) {
            if (channel.isIncomingMex()) {
                if (!channel.hangup()) {
                    LOG.warn("Failed to hang up MEX channel '" + channel.getUniqueId()+ "' for '" + mExtension.getAnumber() + "'");
                }
            }
        }
    }

    /**
     * Hangs up every channel that is not ignored; the result of each hangup is discarded.
     */
    public void hangupChannels() {
        Collection<Channel> channels = getChannels();

        if (channels != null) {
            for (Channel channel : channels) {
                channel.hangup();
            }
        } else {
            LOG.warn("Unable to hangup channels because none can be found for '"
                    + mExtension.getAnumber() + "'");
        }
    }

    /**
     * Perform a blind transfer of the call to the specified destination.
     */
    public boolean blindTransfer(String destination) {
        LOG.info("Blind transfer started to '"+ destination + "'");
        boolean success = false;
        MutableChannelState relevantState = MutableChannelState.getRelevantState(getState());
        // The transfer proceeds only when the best-ranked record that is not ignored is in state
        // 6.
        if(relevantState != null && relevantState.getState() == 6) {
    
            Channel channel = null;
            // The map goes from channel to record, so the channel is found by a reverse lookup
            // that compares record identity.
            synchronized (mMutableState) {
                for(Channel key : mMutableState.keySet()) {
                    if(mMutableState.get(key) == relevantState) {
                        channel = key;
                        break;
                    }
                }
            }
            
            if(channel != null) {
                // The second argument is false for an incoming mobile-extension call and true
                // otherwise.
                success = channel.redirectFull(destination, relevantState.isIncomingMex() ? false : true);
                if(success) {
                    if(relevantState.isIncomingMex()) {
                        LOG.info("Blind transferring channel on mobile extension");
                        // After the transfer, the mobile-extension channel is ignored, so it no
                        // longer counts in getState or getChannels until its hangup reaches
                        // removeMCS.
                        synchronized (mMutableState) {
                            mIgnoreChannels.add(channel);
                        }
                    }
                }
            } else {
                LOG.error("Unable to locate channel. Aborting blind transfer.");
            }
        } else {
            LOG.error("No channel found in appropriate up-state. Aborting blind transfer.");
        }
        
        return success;
    }

    /**
     * Returns null on every failure path; an AttendedTransfer comes back only from the extension,
     * once the channel is confirmed to be still listed.
     */
    public AttendedTransfer attendedTransfer(String destination) {
        AttendedTransfer at = null;
        MutableChannelState relevantState = MutableChannelState.getRelevantState(getState());
        if (relevantState != null && relevantState.getState() == 6) {

            Channel channel = null;
            synchronized (mMutableState) {
                for (Channel key : mMutableState.keySet()) {
                    if (mMutableState.get(key) == relevantState) {
                        channel = key;
                        break;
                    }
                }
            }

            if (channel != null) {
                final String uniqueId = channel.getUniqueId();
                
                // Verify that channel is still available
                String actUniqueId = null;
                // Checks the extension's full channel list, ignored channels included, matching by
                // unique-id string rather than by Channel identity.
                for (Channel c : mExtension.getChannels()) {
                    if (c.getUniqueId().equals(uniqueId)) {
                        actUniqueId = uniqueId;
                        break;
                    }
                }

                if (actUniqueId != null) {
                    // The extension's own A-number is passed as the third argument.
                    at = mExtension.attendedTransfer(actUniqueId, destination,
                            mExtension.getAnumber());
                } else {
                    LOG.error("Expected channel was not found when starting attended transfer, aborting.");
                    // Dumps the tracked records and the live channels to the error log, so the
                    // mismatch can be seen.
                    for(MutableChannelState s : getState()) {
                        LOG.error(" -- " + s);
                    }
                    for(Channel c : mExtension.getChannels()) {
                        LOG.error(" == " + c);
                    }
                }
            } else {
                LOG.error("Unable to locate channel. Aborting attended transfer.");
            }
        } else {
            LOG.error("No channel found in appropriate up-state. Aborting attended transfer.");
        }

        return at;
    }

    /**
     * Class containing information about a channel related extension state.
     * 
     */
    public static final class MutableChannelState {
        /**
         * Equals the initial value of mState, so a record's state reads as this value until a
         * report changes it; getCurrentState treats it as UP.
         */
        private static final int CS_NOTYETDETECTED = -1;

        /**
         * Ranks records for getRelevantState: live before hung up, then non-bridge before bridge,
         * then the higher state number first through o2 minus o1. Example: live records in states
         * 4 and 6 sort as 6, 4, while a hung-up 6 sorts after a live 4.
         */
        private static final Comparator<MutableChannelState> COMPARATOR = new Comparator<MutableChannelState>() {
            @Override
            public int compare(MutableChannelState o1, MutableChannelState o2) {
                if (o1.mHungUp && !o2.mHungUp) {
                    return 1;
                } else if (!o1.mHungUp && o2.mHungUp) {
                    return -1;
                }

                if (o1.mBridge && !o2.mBridge) {
                    return 1;
                } else if (!o1.mBridge && o2.mBridge) {
                    return -1;
                }

                return o2.mState - o1.mState;
            }
        };

        /**
         * Also returns true for an empty collection, which getCurrentState relies on to report
         * DOWN when there are no calls.
         */
        public static final boolean allHungUp(Collection<MutableChannelState> states) {
            for (MutableChannelState mcs : states) {
                if (!mcs.mHungUp) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns null for null or empty input. Otherwise it sorts a copy, leaving the caller's
         * collection untouched, and takes the first element. Collections.sort is stable, so ties
         * keep the input order, which for getState is a HashMap's order.
         */
        public static final MutableChannelState getRelevantState(Collection<MutableChannelState> states) {
            if (states == null || states.isEmpty()) {
                return null;
            }
            final ArrayList<MutableChannelState> list = new ArrayList<MutableChannelState>(
                    states);
            Collections.sort(list, COMPARATOR);
            return list.get(0);
        }

        /**
         * Null, empty or whitespace-only input gives null. Any other string comes back trimmed.
         */
        private static String trimToNull(String t) {
            if (t == null) {
                return null;
            }

            if (t.length() == 0) {
                return null;
            }

            final String trimmed = t.trim();
            return trimmed.length() == 0 ? null : trimmed;
        }

        /*
         * Identification of channels is not as easy as one can imagine.
         * Direction estimation is alone a big pain. Though, the states are
         * reported rather easy...
         */

        private final long mInstantiationTime;

        /**
         * Taken from the first channel report and then kept, except where update forces it to IN
         * or OUT.
         */
        private Direction mDirection;
        /**
         * Sticky: once a channel name starting with "Bridge/" has been seen, this stays true.
         */
        private boolean mBridge;
        /**
         * The state number from the latest report; -1 until the first update.
         */
        private int mState;
        /**
         * Zero means not yet set. The first report's start time is kept, and a later report with a
         * different time only logs a warning.
         */
        private long mStarttime;

        private boolean mIsIncomingMex;
        private boolean mIsOutgoingMex;
        private String mCallerId;
        private String mCallerName;
        private String mDestination;
        private String mQueueName;
        private boolean mIsIncomingQueueCall;

        /**
         * Every distinct unique id seen for this record. removeMCS searches it when the id no
         * longer maps to a tracked channel.
         */
        private ArrayList<String> mUniqueIds;
        /**
         * Event names in arrival order, duplicates kept; only toString reads them.
         */
        private ArrayList<String> mEvents;
        private ArrayList<String> mNames;
        /**
         * Records linked both ways by associateMCS and unlinked on hangup. The text getters fall
         * back to these records when this one has no value.
         */
        private HashSet<MutableChannelState> mAssoc;
        private boolean mHungUp;

        {
            // Runs for every construction. The creation time feeds the two-second association
            // window in associateMCS.
            mInstantiationTime = System.currentTimeMillis();

            mDirection = Direction.UNKNOWN;
            mBridge = false;
            mState = -1;
            mStarttime = 0l;

            mIsIncomingMex = false;
            mIsOutgoingMex = false;
            mCallerId = null;
            mCallerName = null;
            mDestination = null;
            mQueueName = null;
            mIsIncomingQueueCall = false;

            mUniqueIds = new ArrayList<String>();
            mEvents = new ArrayList<String>();
            mNames = new ArrayList<String>();
            mAssoc = new HashSet<MutableChannelState>();
            mHungUp = false;
        }

        private void setHungup() {
            mHungUp = true;
        }

        public boolean hasBeenHungUp() {
            return mHungUp;
        }

        /**
         * Merges one channel report into the record. It is synchronized on the record, so reports
         * for the same channel apply one at a time. Direction is settled first, then the bridge,
         * mobile and queue flags, then the text fields, ids and start time, and the state last.
         */
        private synchronized void update(Channel channel, String event) {
            // Reads direction from the channel only while it is still UNKNOWN, so later reports
            // cannot change a known direction here.
            if (mDirection == Direction.UNKNOWN) {
                mDirection = channel.getDirection();
                // For cases where direction is not given, but destination is
                // available, we know it is outgoing.
                if (mDirection == Direction.UNKNOWN && channel.getDestination() != null) {
                    mDirection = Direction.OUT;
                }
            }
            if (channel.getName() != null && channel.getName().startsWith("Bridge/")) {
                mBridge = true;
            }
            // First match wins. An incoming mobile-extension channel forces IN. An UNKNOWN
            // direction in state 4 becomes OUT. A queue name, or an UNKNOWN direction with no
            // destination but a caller name, marks an incoming queue call. Otherwise a "newstate"
            // event with an UNKNOWN direction gives IN. The getters see earlier reports and
            // associated records, because this report's text fields are stored further down.
            if (channel.isIncomingMex()) {
                mDirection = Direction.IN;
                mIsIncomingMex = true;
            } else if (mDirection == Direction.UNKNOWN
                    && channel.getState() == 4) {
                // Direction - Does not make any sense to go *up* via ring but
                // could be in this case
                mDirection = Direction.OUT;
            } else if (channel.getQueuename() != null
                    || (mDirection == Direction.UNKNOWN && getDestination() == null && getCallerName() != null)) {
                mIsIncomingQueueCall = true;
                mDirection = Direction.IN;
            } else {
                if (mDirection == Direction.UNKNOWN && "newstate".equals(event)) {
                    mDirection = Direction.IN;
                }
            }
            // A name containing "mexout" marks an outgoing mobile-extension call; like the other
            // flags, this one is never cleared.
            if (trimToNull(channel.getName()) != null && channel.getName().contains("mexout")) {
                mIsOutgoingMex = true;
            }
            // Caller id, caller name and destination are overwritten by any later report whose
            // text is non-blank and does not contain "nknown" in any case, so a later "Unknown"
            // never erases a known value.
            if (trimToNull(channel.getCallerId()) != null
                    && !channel.getCallerId().toLowerCase().contains("nknown")) {
                mCallerId = channel.getCallerId().trim();
            }
            if (trimToNull(channel.getCallerIdName()) != null
                    && !channel.getCallerIdName().toLowerCase().contains("nknown")) {
                mCallerName = channel.getCallerIdName().trim();
            }
            if (trimToNull(channel.getDestination()) != null
                    && !channel.getDestination().toLowerCase().contains("nknown")) {
                mDestination = channel.getDestination().trim();
            }
            if (trimToNull(channel.getQueuename()) != null) {
                mQueueName = channel.getQueuename().trim();
            }
            // Ids and names behave as ordered sets: a value already present is not added again,
            // and null counts as a value.
            if (!mUniqueIds.contains(channel.getUniqueId())) {
                mUniqueIds.add(channel.getUniqueId());
            }
            if (!mNames.contains(channel.getName())) {
                mNames.add(channel.getName());
            }
            if (mStarttime == 0l) {
                mStarttime = channel.getStarttime();
            } else if (mStarttime != channel.getStarttime()) {
                LOG.warn("Channel start time mismatch **************************************************************************************************");
            }
            // Always the last reported state, even when it drops to a lower number.
            mState = channel.getState();
            mEvents.add(event);
        }

        public Direction getDirection() {
            return mDirection;
        }

        public boolean isIncomingMex() {
            return mIsIncomingMex;
        }

        public boolean isOutgoingMex() {
            return mIsOutgoingMex;
        }

        public boolean isIncomingQueueCall() {
            return mIsIncomingQueueCall;
        }

        /**
         * Falls back to the first associated record that has a caller id; with several such
         * records, HashSet iteration order decides which one is used. The other text getters
         * follow the same pattern.
         */
        public String getCallerId() {
            if (mCallerId != null) {
                return mCallerId;
            }
            for (MutableChannelState mcs : mAssoc) {
                if (mcs.mCallerId != null) {
                    return mcs.mCallerId;
                }
            }
            return null;
        }

        public String getCallerName() {
            if (mCallerName != null) {
                return mCallerName;
            }
            for (MutableChannelState mcs : mAssoc) {
                if (mcs.mCallerName != null) {
                    return mcs.mCallerName;
                }
            }
            return null;
        }

        public String getDestination() {
            if (mDestination != null) {
                return mDestination;
            }
            for (MutableChannelState mcs : mAssoc) {
                if (mcs.mDestination != null) {
                    return mcs.mDestination;
                }
            }
            return null;
        }

        public String getQueueName() {
            if (mQueueName != null) {
                return mQueueName;
            }
            for (MutableChannelState mcs : mAssoc) {
                if (mcs.mQueueName != null) {
                    return mcs.mQueueName;
                }
            }
            return null;
        }

        public long getStarttime() {
            return mStarttime;
        }

        public int getState() {
            return mState;
        }

        public int getAssocCount() {
            return mAssoc.size();
        }

        public boolean isBridge() {
            return mBridge;
        }

        /**
         * Debug dump. The text getters include the fallback to associated records, so the caller
         * data printed may come from another record.
         */
        @Override
        public String toString() {
            return "@"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " IDs:"
                    + Arrays.toString(mUniqueIds.toArray())
                    + " / Starttime:"
                    + getStarttime()
                    + " / State:"
                    + getState()
                    + " / HungUp:"
                    + hasBeenHungUp()
                    + " / Direction:"
                    + getDirection()
                    + " / Bridge: "
                    + isBridge()
                    + " / IncomingMEX:"
                    + isIncomingMex()
                    + " / OutgoingMEX:"
                    + isOutgoingMex()
                    + " / IncomingQueue:"
                    + isIncomingQueueCall()
                    + " / CallerID:"
                    + getCallerId()
                    + " / CallerName:"
                    + getCallerName()
                    + " / Destination:"
                    + getDestination()
                    + " / QueueName:"
                    + getQueueName()
                    + " / Associated:"
                    + mAssoc.size()
                    + " / Events:"
                    + Arrays.toString(mEvents.toArray())
                    + " / Names:" + Arrays.toString(mNames.toArray());
        }
    }

    /**
     * Looks up the live Channel for the id, creates its record the first time it is seen, and
     * merges this event into it. It returns null when the extension no longer knows the id, after
     * logging the channels it does know.
     */
    private MutableChannelState updateMCS(String uniqueid, String event) {
        Channel key = mExtension.getChannel(uniqueid);
        if (key == null) {
            StringBuilder message = new StringBuilder();
            message.append("Unable to locate channel with on '"+ event+"' id '");
            message.append(uniqueid);
            message.append("' for '");
            message.append(mExtension.getAnumber());
            message.append("' (#MCS=").append(mMutableState.size());
            
            Collection<Channel> channels = getChannels();
            // If no channels remain that are not ignored and this is a hangup, the whole state is
            // rebuilt without notifying, which drops stale records.
            if(channels.isEmpty()) {
                if("hangup".equals(event)) {
                    reloadState(false);
                }
            } else {
                boolean first = true;
                
                message.append(" / channels: ");
                for(Channel channel : channels) {
                    if(!first) {
                        message.append(", ");
                    }
                    message.append(channel.getUniqueId()+" (@"+channel+")");
                    first = false;
                }
            }
            message.append(")");
            LOG.warn(message.toString());
            return null;
        }
        final MutableChannelState mutableChannelState;
        synchronized (mMutableState) {
            // Check and insert happen under the map lock, so two threads cannot create separate
            // records for one channel.
            if (!mMutableState.containsKey(key)) {
                mMutableState.put(key, new MutableChannelState());
            }
            mutableChannelState = mMutableState.get(key);
        }
        // The merge runs outside the map lock; update synchronizes on the record
        // itself instead.
        
        mutableChannelState.update(key, event);
        
        return mutableChannelState;
    }

    /**
     * Links the new record both ways with every other non-ignored record that has the same
     * direction and was created less than 2000 ms apart. Example: records created at 10000 and
     * 11500 ms are linked, but one created at 12100 ms is not linked to the first. Direction is
     * compared right after the first update, and links stay even if direction changes later.
     */
    private void associateMCS(final MutableChannelState mcs) {
        for (final MutableChannelState m : getState()) {
            if (m != mcs && m.getDirection() == mcs.getDirection()
                    && Math.abs(m.mInstantiationTime - mcs.mInstantiationTime) < 2000) {
                m.mAssoc.add(mcs);
                mcs.mAssoc.add(m);
            }
        }
    }

    /**
     * Returns the removed record, or null when neither the live channel nor any record's id
     * history matches.
     */
    private MutableChannelState removeMCS(String uniqueid) {

        Channel channel = mExtension.getChannel(uniqueid);
        synchronized (mMutableState) {
            // The id may no longer resolve to a tracked channel, so each record's id history is
            // searched, and the first match in insertion order wins.
            if (channel == null || !mMutableState.containsKey(channel)) {
                // Fall back to the first tracked channel that has seen this unique id
                search:
                for (Channel c : mMutableState.keySet()) {
                    MutableChannelState mcs = mMutableState.get(c);
                    for (String uid : mcs.mUniqueIds) {
                        if (uniqueid.equals(uid)) {
                            channel = c;
                            break search;
                        }
                    }
                }
            }

            if (channel != null) {
                // Hangup ends the ignoring of this channel, so the ignore set does not keep entries
                // for channels that are gone.
                if (mIgnoreChannels.remove(channel)) {
                    LOG.info("Removing previously ignored channel (uid="
                            + uniqueid + ") for '" + mExtension.getAnumber()
                            + "'");
                }
                return mMutableState.remove(channel);
            } else {
                LOG.warn("Unable to remove MCS (uid="+ uniqueid + ") for '"+ mExtension.getAnumber()+"'");
            }
        }

        return null;
    }

    /**
     * Also counts records of ignored channels. A hung-up record counts only until removeMCS
     * deletes it within the same onHangup call.
     */
    public boolean hasCall() {
        return !mMutableState.isEmpty();
    }

    /**
     * Each call event follows the same pattern: update the record, then push a fresh getState
     * snapshot to the bindings.
     */
    private final ExtensionListener mExtensionListener = new ExtensionListenerAdapter() {

        @Override
        public void onNewCall(String callid) {
            // Only new calls are associated; link, state and caller-id events never create
            // associations.
            MutableChannelState mcs = updateMCS(callid, "newcall");
            if (mcs != null) {
                associateMCS(mcs);
            }
            mProxyBinding.onChannelStateUpdate(getState());
        }

        @Override
        public void onHangup(String callid) {
            // The record is marked hung up and published before it is removed, so bindings see the
            // hung-up state exactly once.
            MutableChannelState mcs = updateMCS(callid, "hangup");
            if (mcs != null) {
                mcs.setHungup();
            }
            mProxyBinding.onChannelStateUpdate(getState());
            mcs = removeMCS(callid);
            if (mcs != null) {
                // Removes the dead record from every associated record, so their text getters stop
                // falling back to it.
                for (final MutableChannelState m : mcs.mAssoc) {
                    m.mAssoc.remove(mcs);
                }
            }
        }
        
        @Override
        public void onNewCallerId(String callid) {
            updateMCS(callid, "callerid");
            mProxyBinding.onChannelStateUpdate(getState());
        }
        
        @Override
        public void onLink(String callid) {
            updateMCS(callid, "link");
            mProxyBinding.onChannelStateUpdate(getState());
        }

        @Override
        public void onNewState(String callid) {
            updateMCS(callid, "newstate");
            mProxyBinding.onChannelStateUpdate(getState());
        }
        
        @Override
        public void onTransfer(String calledid, Extension from, Extension to) {
        }

        @Override
        public void onNewProfile(Extension ext, Profile profile) {
            final Profile activeProfile = mExtension.getActiveProfile();
            // Refreshes the bindings only when the changed profile is the active one, matched by
            // plus id.
            if (activeProfile != null && activeProfile.getPlusid() == profile.getPlusid()) {
                mProxyBinding.updateProfile(mExtension);
            }
        }

        // Only notifies the bindings when the profile-related cache key changes
        @Override
        public void onNewRedirects(Extension ext) {
            // The key joins the day, the active profile's plus id, its active-until value and the
            // operator note. A change in any of them triggers one updateProfile, and repeated
            // redirect events with the same key are suppressed.
            String cacheIndex = new String();
            final Profile activeProfile = mExtension.getActiveProfile();
            if (activeProfile != null) {
                final String day;
                synchronized (DAYFORMAT) {
                    day = DAYFORMAT.format(new Date());
                }
                cacheIndex = day + "-"
                        + activeProfile.getPlusid() + "-"
                        + mExtension.getActiveProfileUntil() + "-"
                        + mExtension.getOperatornote();
            }
            if (!cacheIndex.equals(mProfileCache.get())) {
                mProfileCache.set(cacheIndex);
                mProxyBinding.updateProfile(mExtension);
            }
        }

        @Override
        public void onVoicemailChanges() {
            // Forwarded unchanged to every binding; no tracked state is involved.
            mProxyBinding.reloadVoicemails();
        }
    };
}
