/*
 * Checks that ApplicationApiClient logs in through a SessionResource request and reports failures
 * both ways. Both tests call logIn, which submits a request that asks for the logged-in session
 * and whose onError records the cause of the wrapped exception. A test can then compare that cause
 * with the one the Future fails with. One test expects the fixture operator's extension numbers.
 * The other expects a wrong password to surface as NotAuthorizedException.
 */
package se.valtatix.tdp.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.NotAuthorizedException;

import org.junit.jupiter.api.Test;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.util.RequestConfig;

class ApplicationApiClientTest {

    /**
     * Returns the request's Future without waiting on it. errorCause stays null unless onError
     * runs, and then it holds the cause rather than the ApiClientException wrapper.
     */
    private static Future<SessionDTO> logIn(ApplicationApiClient client, AtomicReference<Throwable> errorCause) {
        // The anonymous subclass keeps SessionResource in its generic superclass, which is where
        // ApiClient.resourceType reads the resource to hand to run.
        return client.execute(new ApiClient.InternalApiRunnable<SessionResource, SessionDTO>() {
            @Override
            public SessionDTO run(SessionResource resource) {
                return resource.getLoggedInSession(RequestConfig.ABBREVIATED);
            }

            // Storing the cause, not the wrapper, lets the test compare it by identity with the
            // Future's cause.
            public void onError(ApiClient.ApiClientException e) {
                errorCause.set(e.getCause());
            }
        });
    }

    @Test
    void fixtureOperatorLogsInToItsExtension() throws Exception {
        ApplicationApiClient client = new ApplicationApiClient("operator", "operator1", 6 * 60 * 1000, ClientDTO.ClientType.OPERATOR);

        // get() blocks until the worker thread finishes. The error reference is never read in this
        // test.
        SessionDTO session = logIn(client, new AtomicReference<>()).get();

        // number() turns the national 0812345201 into +46812345201 by dropping the leading 0 and
        // prefixing +46.
        assertEquals("0812345201", session.getExtension().getTopRouteKey());
        assertEquals("+46812345201", session.getExtension().getContact().getFixedNumber());
    }

    @Test
    void wrongPasswordFailsWithTheAuthenticationErrorTheProgramsMap() {
        ApplicationApiClient client = new ApplicationApiClient("desktop", "wrong", ClientDTO.ClientType.DESKTOP);
        AtomicReference<Throwable> errorCause = new AtomicReference<>();

        // The Future fails with the resource's exception itself, so get() throws an
        // ExecutionException whose cause is that exception.
        ExecutionException e = assertThrows(ExecutionException.class, () -> logIn(client, errorCause).get());

        // Ida reads the Future's cause; onError gets the same failure wrapped.
        assertInstanceOf(NotAuthorizedException.class, e.getCause());
        // assertSame demands one and the same exception object on both paths, not merely equal
        // ones.
        assertSame(e.getCause(), errorCause.get());
    }
}
