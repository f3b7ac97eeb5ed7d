/*
 * Applies the proxy settings stored in the preferences to the whole JVM through the standard
 * networking properties. NO_PROXY connects directly, SYSTEM_PROXY uses the operating system's
 * settings, HTTP_PROXY sends http and https through the given host and port, and SOCKS_PROXY sends
 * every socket through the given SOCKS host and port. Settings of the other types are cleared each
 * time. With authentication on, a default Authenticator answers proxy challenges (HTTP and SOCKS)
 * with the stored user name and password; with it off, none is installed.
 */
package se.valtatix.tdp.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.PreferenceStorage;

public final class Proxy {
    private static final Logger LOGGER = LoggerFactory.getLogger(Proxy.class);

    /** Persisted by name under the "proxy_type" preference. */
    public enum ProxyType {
        NO_PROXY,
        SYSTEM_PROXY,
        HTTP_PROXY,
        SOCKS_PROXY
    }

    private static final String[] PROXY_PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "socksProxyHost", "socksProxyPort" };

    private Proxy() {
    }

    /** Reads the proxy preferences and applies them to the JVM. */
    public static void initProxySettings(PreferenceStorage preferences) {
        ProxyType type;
        try {
            type = preferences.getProxyType();
        }
        catch (IllegalArgumentException e) {
            LOGGER.warn("Unknown stored proxy type, connecting directly", e);
            type = ProxyType.NO_PROXY;
        }
        final String host = preferences.getProxyHost().trim();
        final String port = preferences.getProxyPort().trim();

        for (String property : PROXY_PROPERTIES) {
            System.clearProperty(property);
        }
        System.setProperty("java.net.useSystemProxies", Boolean.toString(type == ProxyType.SYSTEM_PROXY));

        switch (type) {
            case HTTP_PROXY:
                setHostAndPort("http.proxyHost", "http.proxyPort", host, port);
                setHostAndPort("https.proxyHost", "https.proxyPort", host, port);
                break;
            case SOCKS_PROXY:
                setHostAndPort("socksProxyHost", "socksProxyPort", host, port);
                break;
            default:
                break;
        }
        LOGGER.info("Proxy settings: " + type + (host.isEmpty() ? "" : " " + host + ":" + port));

        if (type != ProxyType.NO_PROXY && preferences.getProxyAuth()) {
            final String username = preferences.getProxyUsername();
            final String password = preferences.getProxyPassword();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // SOCKS asks without marking the request as a proxy request.
                    boolean socks = getRequestingProtocol() != null && getRequestingProtocol().startsWith("SOCKS");
                    if (getRequestorType() == RequestorType.PROXY || socks) {
                        return new PasswordAuthentication(username, password != null ? password.toCharArray() : new char[0]);
                    }
                    return null;
                }
            });
        }
        else {
            Authenticator.setDefault(null);
        }
    }

    /** An empty host leaves the type without effect; an empty or non-numeric port keeps the default port. */
    private static void setHostAndPort(String hostProperty, String portProperty, String host, String port) {
        if (host.isEmpty()) {
            LOGGER.warn("No proxy host set");
            return;
        }
        System.setProperty(hostProperty, host);
        if (port.matches("\\d{1,5}")) {
            System.setProperty(portProperty, port);
        }
        else if (!port.isEmpty()) {
            LOGGER.warn("Ignoring invalid proxy port '" + port + "'");
        }
    }
}
