/*
 * Stand-in for the maker's telephony client library (not the maker's code): an attended
 * (consultation) transfer of one call. start() holds the other party and calls the target from the
 * user's phone; complete() connects the held party with the target; cancel() ends the consultation
 * and reconnects the held party. Progress comes from the server's "at" events.
 */
package se.valtatix.topclient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttendedTransfer {

    private final TopConnection mConnection;
    private final String mOwner;
    private final String mCallOrChannelId;
    private final String mDestination;
    private final List<AttendedTransferListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile String mUniqueId;

    AttendedTransfer(TopConnection connection, String owner, String callOrChannelId, String destination) {
        mConnection = connection;
        mOwner = owner;
        mCallOrChannelId = callOrChannelId;
        mDestination = destination;
    }

    public void addListener(AttendedTransferListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(AttendedTransferListener listener) {
        mListeners.remove(listener);
    }

    /** Starts the transfer; false (and onStartError) if the server refused it. */
    public boolean start() {
        Object result = mConnection.commandResult("atstart", "owner", mOwner, "callid", mCallOrChannelId,
                "number", mDestination);
        if (result instanceof String && !((String) result).startsWith("!")) {
            mUniqueId = (String) result;
            mConnection.registerTransfer(mUniqueId, this);
            return true;
        }
        final String message = result instanceof String ? ((String) result).substring(1) : "transfer failed";
        mConnection.runAsync(() -> {
            for (AttendedTransferListener l : mListeners) {
                l.onStartError(message);
            }
        });
        return false;
    }

    public boolean complete() {
        return mUniqueId != null && mConnection.command("atcomplete", "id", mUniqueId) != null;
    }

    public boolean cancel() {
        return mUniqueId != null && mConnection.command("atcancel", "id", mUniqueId) != null;
    }

    /** The id of the transfer, null before a successful start. */
    public String getUniqueId() {
        return mUniqueId;
    }

    /** Applies a server "at" event (on the connection's event thread). */
    void onEvent(String what, Channel target) {
        for (AttendedTransferListener l : mListeners) {
            switch (what) {
            case "targetpickup":
                l.onTargetPickup(target);
                break;
            case "confirmation":
                l.onConfirmation();
                break;
            case "completion":
                l.onCompletion();
                break;
            case "cancel":
                l.onCancel();
                break;
            default:
                break;
            }
        }
    }
}
