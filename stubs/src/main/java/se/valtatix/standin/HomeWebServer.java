/*
 * Stand-in for the maker's home web application (not the maker's code): a tiny HTTP server on
 * 127.0.0.1 (a free port) that serves the calendar page /external/externalcalendar3.jsp?anumber=...
 * as plain HTML from the backend's "calendar" entries of that number. The request must carry the
 * JSESSIONID cookie of a live home session (see HttpHomeClient), otherwise it gets 401.
 */
package se.valtatix.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HomeWebServer {

    private static HomeWebServer sInstance;

    private final HttpServer mServer;

    private HomeWebServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/external/externalcalendar3.jsp", this::calendar);
        mServer.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "HomeWebServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /** The running server, started on first use. */
    public static synchronized HomeWebServer get() throws IOException {
        if (sInstance == null) {
            sInstance = new HomeWebServer();
        }
        return sInstance;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private void calendar(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String session = cookie(exchange, "JSESSIONID");
        Backend backend = Backend.get();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Calendar</title></head><body>\n");
        int status;
        synchronized (backend) {
            if (session == null || backend.find("homeSessions", "id", session) == null) {
                status = 401;
                html.append("<p>Not logged in</p>\n");
            } else {
                status = 200;
                String anumber = query.getOrDefault("anumber", "");
                html.append("<h1>").append(escape(anumber)).append("</h1>\n<table>\n");
                for (Object o : backend.list("calendar")) {
                    JSONObject entry = (JSONObject) o;
                    if (entry.getString("anumber").equals(anumber)) {
                        html.append("<tr><td>").append(escape(entry.getString("start"))).append("</td><td>")
                                .append(escape(entry.getString("end"))).append("</td><td>")
                                .append(escape(entry.getString("title"))).append("</td></tr>\n");
                    }
                }
                html.append("</table>\n");
                if (!"true".equals(query.get("readonly"))) {
                    html.append("<p>editable</p>\n");
                }
            }
        }
        html.append("</body></html>\n");
        byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
