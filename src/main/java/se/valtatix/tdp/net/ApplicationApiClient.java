/*
 * API client for the application: every request it makes carries a header with the client type,
 * and as an application component it logs out of its session on shutdown. Release marks the
 * component as released first and then waits at most 500 ms for the logout, so a slow server
 * cannot hold up termination.
 */
package se.valtatix.tdp.net;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.i18n.I18n;
import se.valtatix.tdp.Application;

public class ApplicationApiClient extends ApiClient implements Application.ApplicationComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationApiClient.class);
    private static final String CLIENT_TYPE_HEADER = "X-TVXClientType";

    public ApplicationApiClient(final String loginName, final String password, ClientDTO.ClientType clientType) {
        super(loginName, password, I18n.getLocale(), false);
        // Both constructors add the same client-type header; the second one also passes a call
        // timeout to ApiClient.
        addRequestHeader(CLIENT_TYPE_HEADER, clientType.toString());
    }

    public ApplicationApiClient(final String loginName, final String password, int callTimeoutMillis, ClientDTO.ClientType clientType) {
        super(loginName, password, I18n.getLocale(), false, callTimeoutMillis);
        addRequestHeader(CLIENT_TYPE_HEADER, clientType.toString());
    }

    @Override
    public void releaseApplicationResources() {
        // Set before the logout is attempted, so hasApplicationResources reports false even when
        // the logout fails or times out.
        mReleased = true;

        try {
            // log out from home session when application terminates
            execute(new ApiClient.InternalApiRunnable<SessionResource, Void>() {

                @Override
                public Void run(SessionResource resource) {
                    resource.logout();
                    return null;
                }

                public void onError(ApiClient.ApiClientException ae) {
                    LOGGER.debug("When logging out from home session", ae);
                }
            }).get(500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while releasing resources", e);
        } catch (ExecutionException e) {
            LOGGER.warn("Error while releasing resources", e);
        } catch (TimeoutException e) {
            LOGGER.info("Logout was not performed in allotted time", e);
        }
    }

    @Override
    public boolean hasApplicationResources() {
        return !mReleased;
    }

    /**
     * volatile because release and the resource check may run on different threads.
     */
    private volatile boolean mReleased = false;
}
