/*
 * Stand-in for the maker's telephony (TOP) server endpoint (not the maker's code): a TCP server on
 * 127.0.0.1 that speaks the line protocol of the stand-in TopConnection to the stand-in PBX (Pbx).
 * Port: system property "top.port", else a free one. Each line is one JSON object.
 *
 * Client to server: {"cmd":"login","user","password","anumber","params":{}} first; then commands
 * {"cmd":..., "rid":n, ...} (originate, hangup, hangupchan, hangupall, park, unpark, redirect,
 * redirectchan, pickupchan, callpickup, pick, bridge, atstart, atcomplete, atcancel, dnd,
 * queuemembers, resync), each answered by {"ev":"reply","rid":n,"ok":bool,"result":...}.
 * Server to client: the sync (syncstart, ext, queue, refer, callgroup, chan, callstatus, syncstop),
 * then live events (chan with what = newcall/newstate/callerid/dial/link/unlink/hangup, ext with
 * what = redirects/voicemail, queue, qjoin, qleave, qmember, callstatus, at, push, setting) and
 * {"ev":"error","reason":...} before a refused login is closed.
 */
package se.valtatix.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PbxServer {

    private static final Logger LOG = LoggerFactory.getLogger(PbxServer.class);

    /** System property naming the port to listen on. */
    public static final String PORT_PROPERTY = "top.port";

    private static PbxServer sInstance;

    private final ServerSocket mServerSocket;
    private final Pbx mPbx;

    /** The running server, started on first use. */
    public static synchronized PbxServer get() throws IOException {
        if (sInstance == null) {
            sInstance = new PbxServer(Pbx.get(), Integer.getInteger(PORT_PROPERTY, 0));
        }
        return sInstance;
    }

    private PbxServer(Pbx pbx, int port) throws IOException {
        mPbx = pbx;
        mServerSocket = new ServerSocket();
        mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "top-server");
        t.setDaemon(true);
        t.start();
        LOG.info("Stand-in TOP server listening on 127.0.0.1:{}", getPort());
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket s = mServerSocket.accept();
                new Connection(s).start();
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) {
                    LOG.warn("Accept failed", e);
                }
            }
        }
    }

    /** One client: a reader thread for commands and a writer thread for events. */
    private final class Connection implements Pbx.Observer {
        private final Socket mSocket;
        private final BlockingQueue<JSONObject> mOut = new LinkedBlockingQueue<>();
        private volatile boolean mClosed;

        Connection(Socket socket) {
            mSocket = socket;
        }

        void start() {
            Thread reader = new Thread(this::readLoop, "top-server-reader");
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(this::writeLoop, "top-server-writer");
            writer.setDaemon(true);
            writer.start();
        }

        @Override
        public void onEvent(JSONObject event) {
            if (!mClosed) {
                mOut.add(event);
            }
        }

        private void writeLoop() {
            try (Writer w = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8)) {
                while (true) {
                    JSONObject o = mOut.take();
                    if (o.has("close")) {
                        break;
                    }
                    w.write(o.toString());
                    w.write('\n');
                    if (mOut.isEmpty()) {
                        w.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                LOG.debug("TOP client writer ended: {}", e.toString());
            } finally {
                close();
            }
        }

        private void close() {
            if (!mClosed) {
                mClosed = true;
                mPbx.removeObserver(this);
                mOut.add(new JSONObject().put("close", true));
                try {
                    mSocket.close();
                } catch (IOException e) {
                    LOG.debug("Close failed", e);
                }
            }
        }

        private void readLoop() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(mSocket.getInputStream(),
                    StandardCharsets.UTF_8))) {
                String line = r.readLine();
                JSONObject login = line == null ? null : new JSONObject(line);
                if (login == null || !"login".equals(login.optString("cmd"))
                        || !mPbx.authenticate(login.optString("user"), login.optString("password"))
                        || mPbx.findExt(login.optString("anumber")) == null) {
                    mOut.add(new JSONObject().put("ev", "error").put("reason", "refused")
                            .put("message", "Login refused"));
                    mOut.add(new JSONObject().put("close", true));
                    return;
                }
                sync();
                mPbx.startScript();
                while ((line = r.readLine()) != null) {
                    if (!line.isEmpty()) {
                        handle(new JSONObject(line));
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOG.debug("TOP client reader ended: {}", e.toString());
            } finally {
                close();
            }
        }

        /** The sync and the observer registration happen under the PBX monitor: no event gets lost. */
        private void sync() {
            synchronized (mPbx) {
                mPbx.removeObserver(this);
                mOut.addAll(mPbx.syncEvents());
                mPbx.addObserver(this);
            }
        }

        private void handle(JSONObject c) {
            Object result;
            String owner = c.optString("owner");
            String callId = c.optString("callid");
            switch (c.optString("cmd")) {
            case "originate":
                result = mPbx.originate(owner, c.optString("number"), c.optBoolean("voicemail"),
                        c.optBoolean("override"), c.optBoolean("autoanswer"));
                break;
            case "hangup":
                result = mPbx.hangupCall(owner, callId);
                break;
            case "hangupchan":
                result = mPbx.hangupChannel(c.optString("chan"));
                break;
            case "hangupall":
                result = mPbx.hangupAll(owner);
                break;
            case "park":
                result = mPbx.park(owner, callId);
                break;
            case "unpark":
                result = mPbx.unpark(owner, callId, c.optBoolean("autoanswer", true));
                break;
            case "redirect":
                result = mPbx.redirectCall(owner, callId, c.optString("number"), c.optBoolean("override"),
                        c.optBoolean("voicemail"), c.optBoolean("hold"));
                break;
            case "redirectchan":
                result = mPbx.redirectChannel(c.optString("chan"), c.optString("number"), c.optBoolean("autoanswer"));
                break;
            case "pickupchan":
                result = mPbx.pickupChannel(c.optString("chan"), c.optString("number"), c.optBoolean("autoanswer"));
                break;
            case "callpickup":
                result = mPbx.callPickup(owner, c.optString("other"));
                break;
            case "pick":
                result = mPbx.pick(owner, c.optString("queue"), c.optString("entry"), c.optBoolean("autoanswer"));
                break;
            case "bridge":
                result = mPbx.bridge(owner, c.optString("callid1"), c.optString("callid2"));
                break;
            case "atstart":
                result = mPbx.startTransfer(owner, callId, c.optString("number"));
                break;
            case "atcomplete":
                result = mPbx.completeTransfer(c.optString("id"));
                break;
            case "atcancel":
                result = mPbx.cancelTransfer(c.optString("id"));
                break;
            case "dnd":
                result = mPbx.setDnd(owner, c.optBoolean("on"));
                break;
            case "queuemembers":
                result = mPbx.queueMembers();
                break;
            case "resync":
                sync();
                result = Boolean.TRUE;
                break;
            default:
                result = null;
                break;
            }
            boolean ok = result != null && !Boolean.FALSE.equals(result)
                    && !(result instanceof String && ((String) result).startsWith("!"));
            mOut.add(new JSONObject().put("ev", "reply").put("rid", c.optLong("rid")).put("ok", ok)
                    .put("result", result == null ? JSONObject.NULL : result));
        }
    }
}
