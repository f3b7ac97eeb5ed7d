/*
 * Stand-in for the maker's home API library (not the maker's code): the home transport. The home
 * API itself is answered in-process by the stand-in backend (see HomeUser); the home web pages
 * (the calendar) come from the stand-in's HomeWebServer on 127.0.0.1, which getHost names. Each
 * logged-in user has a context whose cookie store holds the session's JSESSIONID cookie.
 *
 * Use: HomeUser user = new HomeUser(new HttpHomeClient()); user.login(username, password);
 * username is the user's login name or a-number, the password the same as for the API.
 */
package se.valtatix.homeapiclient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.standin.Backend;
import se.valtatix.standin.HomeWebServer;

@SuppressWarnings("deprecation")
public class HttpHomeClient implements HomeClient {

    private static final Logger LOG = LoggerFactory.getLogger(HttpHomeClient.class);

    /** A home request, run by HomeUser through {@link #request}. */
    interface Call<T> {
        T call() throws HomeClientAuthenticationException, HomeClientException;
    }

    private final List<HomeClientObserver> mObservers = new CopyOnWriteArrayList<>();
    private final Map<HomeUser, HttpContext> mContexts = new ConcurrentHashMap<>();
    private final AtomicInteger mOutstanding = new AtomicInteger();
    private volatile String mUserAgent = "Valtatix";
    private HttpHost mHost;

    /** Gives the user's context a cookie store holding the session's JSESSIONID cookie. */
    void addSession(HomeUser user, String session) {
        BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", session);
        cookie.setDomain(getHost().getHostName());
        cookie.setPath("/");
        CookieStore cookies = new BasicCookieStore();
        cookies.addCookie(cookie);
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, cookies);
        mContexts.put(user, context);
    }

    /** The home web server: http on the loopback address. */
    public synchronized HttpHost getHost() {
        if (mHost == null) {
            try {
                mHost = new HttpHost(InetAddress.getLoopbackAddress().getHostAddress(), HomeWebServer.get().getPort(), "http");
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in home web server cannot start", e);
            }
        }
        return mHost;
    }

    /** The user's HTTP context, whose cookie store holds the session cookie. */
    public HttpContext getContext(HomeUser user) {
        HttpContext context = mContexts.get(user);
        if (context == null) {
            context = new BasicHttpContext();
            context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        }
        return context;
    }

    @Override
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public void addHomeClientObserver(HomeClientObserver observer) {
        mObservers.add(observer);
        observer.init(mOutstanding.get());
    }

    @Override
    public void removeHomeClientObserver(HomeClientObserver observer) {
        mObservers.remove(observer);
    }

    /** Runs one home request, telling the observers; fails as an unreachable host when the backend is marked so. */
    <T> T request(String name, Call<T> call) throws HomeClientAuthenticationException, HomeClientException {
        long start = System.currentTimeMillis();
        int outstanding = mOutstanding.incrementAndGet();
        for (HomeClientObserver observer : mObservers) {
            observer.requestStarted(name, outstanding);
        }
        boolean success = false;
        try {
            if (Backend.isUnreachable()) {
                HttpHost host = getHost();
                throw new HomeClientException("Cannot reach home",
                        new HttpHostConnectException(new ConnectException("Connection refused"), host));
            }
            LOG.debug("Home request {} ({})", name, mUserAgent);
            T result = call.call();
            success = true;
            return result;
        } finally {
            outstanding = mOutstanding.decrementAndGet();
            long time = System.currentTimeMillis() - start;
            for (HomeClientObserver observer : mObservers) {
                observer.requestCompleted(name, success, outstanding, time);
            }
        }
    }

    void forget(HomeUser user) {
        mContexts.remove(user);
    }
}
