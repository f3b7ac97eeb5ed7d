/*
 * Hosts an SWT Browser inside the AbstractBrowser composite and passes URL and HTML loads straight
 * to it. It also copies the JSESSIONID cookie of a HomeUser's HTTP session into the browser.
 * loadCookies first clears all browser sessions, then reads the cookie store from the context of
 * the user's HttpHomeClient and sets the matching cookie for that client's host.
 */
package se.valtatix.tdp.gui;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.HttpHomeClient;
import se.valtatix.tdp.UI;

public class SWTBrowser extends AbstractBrowser
{
    private final Browser mBrowser;
    public SWTBrowser(final Composite composite, final int style)
    {
        super(composite, style);
        mBrowser = new Browser(this, 0);
        // An empty menu is installed in place of the browser's default context menu.
        mBrowser.setMenu(new Menu(getShell(), SWT.NONE));
        setLayout(new FillLayout());
    }
    
    @Override
    protected void loadUrl(final String url)
    {
        mBrowser.setUrl(url);
    }

    @Override
    protected void loadContent(final String content)
    {
        mBrowser.setText(content);
    }

    @Override
    public void loadCookies(final HomeUser homeUser)
        throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException
    {
        // The returned account itself is not used here
        homeUser.getAccount();
        // This call sits outside the runnable, so any checked exception it raises reaches the
        // caller before browser sessions are cleared.
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run()
            {
                // first destroy all old cookies from any old session
                Browser.clearSessions();

                // The cast requires the user's client to be an HttpHomeClient; any other type
                // throws ClassCastException.
                HttpHomeClient httpHomeClient = (HttpHomeClient)homeUser.getHomeClient();
                HttpHost host = httpHomeClient.getHost();
                HttpContext httpContext = httpHomeClient.getContext(homeUser);
                CookieStore cookieStore = (CookieStore)httpContext.getAttribute(ClientContext.COOKIE_STORE);
                for (Cookie cookie:cookieStore.getCookies()) {
                    if ("JSESSIONID".equals(cookie.getName())) {
                        String cookieValue = (cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain()); 
                        String cookieUrl = host.getSchemeName() + "://" + host.getHostName();
                        Browser.setCookie(cookieValue, cookieUrl);
                    }
                }
            }
        });
    }
}
