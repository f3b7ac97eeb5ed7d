/*
 * Stand-in for the maker's home/telephony client library (not the maker's code): couples the
 * user's home account (HomeUser of the home replacement) with the live telephony connection
 * (TopConnection). initHomeUser logs in to home with the technical number and password and gets the
 * telephony server's settings (the stand-in server on 127.0.0.1); start() connects. The connection's
 * events reach the subclass's callbacks on the connection's event thread, never the UI thread:
 * onSyncStart, onNewExtension/Queue/Refer/Callgroup for each object once, onSyncStop; on a lost
 * connection onDisconnect, then onReconnect, onSyncStart, only the changes, onSyncStop.
 */
package se.valtatix.hometopclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.HttpHomeClient;
import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.standin.PbxServer;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.ClientParams;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Logger;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.TopConnection;

public abstract class HomeTopClient {

    /** The telephony configuration could not be had when logging in. */
    public static class HomeTopClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public HomeTopClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final HomeUser mHomeUser = new HomeUser(new HttpHomeClient());
    private volatile TopConnection mTopConnection;
    private volatile Logger mLog;
    private volatile String mAnumber;
    private volatile Extension mMyExtension;
    private final List<Extension> mExtensions = new CopyOnWriteArrayList<>();
    private final List<Queue> mQueues = new CopyOnWriteArrayList<>();
    private final List<Refer> mRefers = new CopyOnWriteArrayList<>();
    private final List<Callgroup> mCallgroups = new CopyOnWriteArrayList<>();

    public HomeTopClient() {
    }

    /**
     * Logs the user in to home (technical number as user name) and gets the telephony settings.
     * Returns false when home rejects the credentials.
     */
    public boolean initHomeUser(Operator.OperatorType type, String technicalNumber, String password, String language,
            ClientParams params) throws HomeClient.HomeClientAuthenticationException, HomeTopClientException,
            HomeClient.HomeClientException {
        try {
            mHomeUser.login(technicalNumber, password);
        } catch (HomeClient.HomeClientAuthenticationException e) {
            return false;
        }
        final String host;
        final int port;
        try {
            PbxServer server = PbxServer.get();
            host = server.getHost();
            port = server.getPort();
        } catch (IOException e) {
            throw new HomeTopClientException("Failed to get configuration when logging in", e);
        }
        mAnumber = mHomeUser.getUsername();
        final String anumber = mAnumber;
        TopConnection connection = new TopConnection(() -> new TopConnection.TopConnectionSettings() {
            @Override
            public String getHost() {
                return host;
            }

            @Override
            public int getPort() {
                return port;
            }

            @Override
            public String getUsername() {
                return technicalNumber;
            }

            @Override
            public String getPassword() {
                return password;
            }

            @Override
            public String getAnumber() {
                return anumber;
            }
        }, params, mConnectionListener);
        if (mLog != null) {
            connection.setLog(mLog);
        }
        mTopConnection = connection;
        return true;
    }

    public HomeUser getHomeUser() {
        return mHomeUser;
    }

    /** The telephony connection, null before initHomeUser. */
    public TopConnection getTopConnection() {
        return mTopConnection;
    }

    /** The logged-in user's own extension (the object given to onNewExtension), null before the sync. */
    public Extension getMyExtension() {
        return mMyExtension;
    }

    public Collection<Extension> getExtensions() {
        return new ArrayList<>(mExtensions);
    }

    public Collection<Callgroup> getCallgroups() {
        return new ArrayList<>(mCallgroups);
    }

    public List<Queue> getQueues() {
        return new ArrayList<>(mQueues);
    }

    public List<Refer> getRefers() {
        return new ArrayList<>(mRefers);
    }

    public void refreshQueueMembers() {
        TopConnection c = mTopConnection;
        if (c != null) {
            c.refreshQueueMembers();
        }
    }

    public void resync() {
        TopConnection c = mTopConnection;
        if (c != null) {
            c.resync();
        }
    }

    public void setLog(Logger log) {
        mLog = log;
        TopConnection c = mTopConnection;
        if (c != null) {
            c.setLog(log);
        }
    }

    /** Connects to the telephony server in the background; returns at once. */
    public void start() {
        TopConnection c = mTopConnection;
        if (c == null) {
            throw new IllegalStateException("initHomeUser has not succeeded");
        }
        c.start();
    }

    public void stop() {
        TopConnection c = mTopConnection;
        if (c != null) {
            c.stop();
        }
    }

    /** A connect attempt failed ("hosterror", "refused", ...); the connection retries by itself. */
    public void onConnectionError(String reason, String message) {
        Logger log = mLog;
        if (log != null) {
            log.info("Connection to TOP failed: " + reason + " (" + message + ")");
        }
    }

    public abstract void onSyncStart();

    public abstract void onSyncStop();

    public abstract void onNewExtension(Extension extension);

    public abstract void onRemovedExtension(Extension extension);

    public abstract void onNewQueue(Queue queue);

    public abstract void onRemovedQueue(Queue queue);

    public abstract void onNewRefer(Refer refer);

    public abstract void onRemovedRefer(Refer refer);

    public abstract void onNewCallgroup(Callgroup callgroup);

    public abstract void onRemovedCallgroup(Callgroup callgroup);

    public abstract void onDisconnect();

    public abstract void onReconnect();

    public abstract void onPush(String payload);

    public abstract void setSetting(String name, String value);

    /** A home request made on the user's behalf was rejected. */
    public abstract void handleError(HomeClient.HomeClientAuthenticationException e);

    private final TopConnection.TopConnectionListener mConnectionListener = new TopConnection.TopConnectionListener() {
        @Override
        public void onConnectionError(String reason, String message) {
            HomeTopClient.this.onConnectionError(reason, message);
        }

        @Override
        public void onDisconnect() {
            HomeTopClient.this.onDisconnect();
        }

        @Override
        public void onReconnect() {
            HomeTopClient.this.onReconnect();
        }

        @Override
        public void onSyncStart() {
            HomeTopClient.this.onSyncStart();
        }

        @Override
        public void onSyncStop() {
            HomeTopClient.this.onSyncStop();
        }

        @Override
        public void onNewExtension(Extension extension) {
            mExtensions.add(extension);
            if (extension.getAnumber().equals(mAnumber)) {
                mMyExtension = extension;
            }
            HomeTopClient.this.onNewExtension(extension);
        }

        @Override
        public void onRemovedExtension(Extension extension) {
            mExtensions.remove(extension);
            if (extension == mMyExtension) {
                mMyExtension = null;
            }
            HomeTopClient.this.onRemovedExtension(extension);
        }

        @Override
        public void onNewQueue(Queue queue) {
            mQueues.add(queue);
            HomeTopClient.this.onNewQueue(queue);
        }

        @Override
        public void onRemovedQueue(Queue queue) {
            mQueues.remove(queue);
            HomeTopClient.this.onRemovedQueue(queue);
        }

        @Override
        public void onNewRefer(Refer refer) {
            mRefers.add(refer);
            HomeTopClient.this.onNewRefer(refer);
        }

        @Override
        public void onRemovedRefer(Refer refer) {
            mRefers.remove(refer);
            HomeTopClient.this.onRemovedRefer(refer);
        }

        @Override
        public void onNewCallgroup(Callgroup callgroup) {
            mCallgroups.add(callgroup);
            HomeTopClient.this.onNewCallgroup(callgroup);
        }

        @Override
        public void onRemovedCallgroup(Callgroup callgroup) {
            mCallgroups.remove(callgroup);
            HomeTopClient.this.onRemovedCallgroup(callgroup);
        }

        @Override
        public void onPush(String payload) {
            HomeTopClient.this.onPush(payload);
        }

        @Override
        public void setSetting(String name, String value) {
            HomeTopClient.this.setSetting(name, value);
        }
    };
}
