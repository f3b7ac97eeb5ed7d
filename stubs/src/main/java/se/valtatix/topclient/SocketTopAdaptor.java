/*
 * Stand-in for the maker's telephony client library (not the maker's code): the TCP transport of a
 * TopConnection. It holds the socket to the telephony server and reads and writes the line protocol
 * (one JSON object per line, see se.valtatix.standin.PbxServer). Closing the socket from outside
 * makes the connection reconnect.
 */
package se.valtatix.topclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketTopAdaptor {

    private static final int CONNECT_TIMEOUT = 5000;

    private final Socket socket = new Socket();
    private BufferedReader mReader;
    private Writer mWriter;

    SocketTopAdaptor() {
    }

    /** Connects; UnknownHostException and ConnectException tell why it failed. */
    void connect(String host, int port) throws IOException {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** The next line from the server, null at the end of the stream. */
    String readLine() throws IOException {
        return mReader.readLine();
    }

    synchronized void send(String line) throws IOException {
        if (mWriter == null) {
            throw new IOException("Not connected");
        }
        mWriter.write(line);
        mWriter.write('\n');
        mWriter.flush();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public String toString() {
        return "SocketTopAdaptor[" + socket + "]";
    }
}
