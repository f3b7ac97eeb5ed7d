/*
 * Checks how Proxy.initProxySettings turns stored proxy preferences into JVM-wide system
 * properties and into answers to password requests. Each step writes preferences, applies them and
 * reads the properties back as one joined string, where an unset property shows as "null". These
 * properties and the Authenticator are global to the JVM. tearDown therefore clears the
 * preferences and applies NO_PROXY, so later tests start without a proxy.
 */
package se.valtatix.tdp.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.valtatix.tdp.PreferenceStorage;

class ProxyTest {
    private final PreferenceStorage mPrefs = new PreferenceStorage(ProxyTest.class) {};

    @AfterEach
    void tearDown() {
        // Clearing the stored values alone would leave the system properties behind.
        // initProxySettings must run again with NO_PROXY to remove them.
        mPrefs.getBackend().clear();
        mPrefs.setProxyType(Proxy.ProxyType.NO_PROXY);
        Proxy.initProxySettings(mPrefs);
    }

    @Test
    void eachProxyTypeSetsItsOwnPropertiesAndClearsTheOthers() {
        mPrefs.setProxyHost("127.0.0.1");
        mPrefs.setProxyPort("3128");

        mPrefs.setProxyType(Proxy.ProxyType.HTTP_PROXY);
        Proxy.initProxySettings(mPrefs);
        // HTTP sets host and port for both http and https and leaves socksProxyHost unset.
        assertEquals("127.0.0.1:3128 127.0.0.1:3128 null", props("http") + " " + props("https") + " " + System.getProperty("socksProxyHost"));

        mPrefs.setProxyType(Proxy.ProxyType.SOCKS_PROXY);
        Proxy.initProxySettings(mPrefs);
        // Switching to SOCKS must also remove the http properties set by the previous step.
        assertEquals("null 127.0.0.1 3128", System.getProperty("http.proxyHost") + " " + System.getProperty("socksProxyHost") + " " + System.getProperty("socksProxyPort"));

        mPrefs.setProxyType(Proxy.ProxyType.SYSTEM_PROXY);
        Proxy.initProxySettings(mPrefs);
        // SYSTEM_PROXY hands the choice to the platform via java.net.useSystemProxies=true and
        // clears the SOCKS host.
        assertEquals("null true", System.getProperty("socksProxyHost") + " " + System.getProperty("java.net.useSystemProxies"));

        mPrefs.setProxyType(Proxy.ProxyType.NO_PROXY);
        Proxy.initProxySettings(mPrefs);
        // NO_PROXY leaves host and port unset ("null:null") but sets useSystemProxies explicitly
        // to "false".
        assertEquals("null:null false", props("http") + " " + System.getProperty("java.net.useSystemProxies"));
    }

    @Test
    void proxyCredentialsAnswerProxyChallengesOnlyAndInvalidPortIsLeftOut() {
        mPrefs.setProxyType(Proxy.ProxyType.HTTP_PROXY);
        mPrefs.setProxyHost("127.0.0.1");
        // "31a8" is not a number, so the port property is expected to be left out while the host
        // is still set.
        mPrefs.setProxyPort("31a8");
        mPrefs.setProxyAuth(true);
        mPrefs.setProxyUsername("operator");
        mPrefs.setProxyPassword("secret");
        Proxy.initProxySettings(mPrefs);

        assertEquals("127.0.0.1:null", props("http"));
        // This asks the JVM's default Authenticator. A PROXY request is expected to get the stored
        // username and password; the port is not what is being tested here.
        PasswordAuthentication proxyAuth = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http",
                "proxy", "basic", null, Authenticator.RequestorType.PROXY);
        assertEquals("operator/secret", proxyAuth.getUserName() + "/" + new String(proxyAuth.getPassword()));
        // A SERVER challenge from the same host must get null, so the proxy credentials are not
        // given to a web server.
        assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http",
                "server", "basic", null, Authenticator.RequestorType.SERVER));
    }

    /**
     * Joins host and port as "host:port"; string concatenation writes an unset property as "null".
     */
    private static String props(String scheme) {
        return System.getProperty(scheme + ".proxyHost") + ":" + System.getProperty(scheme + ".proxyPort");
    }
}
