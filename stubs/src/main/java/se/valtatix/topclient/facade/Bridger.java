/*
 * Stand-in for the maker's telephony client library (not the maker's code): connects the other
 * parties of two calls of one extension with each other (the operator leaves both calls).
 */
package se.valtatix.topclient.facade;

public class Bridger {

    /** Result of a bridge, on a connection thread. */
    public interface BridgeCallback {
        void onCompleted(boolean successful);
    }

    private final ExtensionTracker mTracker;

    Bridger(ExtensionTracker tracker) {
        mTracker = tracker;
    }

    public boolean canBridge() {
        return mTracker.isConnected();
    }

    public void startBridge(final Call call1, final Call call2, final BridgeCallback callback) {
        mTracker.connection().runAsync(() -> {
            boolean ok = mTracker.connection().command("bridge", "owner", mTracker.getExtension().getAnumber(),
                    "callid1", call1.getCallId(), "callid2", call2.getCallId()) != null;
            if (callback != null) {
                callback.onCompleted(ok);
            }
        });
    }
}
