/*
 * Stand-in for the maker's API library (not the maker's code): the session resource. ApiClient hands
 * an implementation on the stand-in backend to InternalApiRunnable.run.
 */
package se.valtatix.api.internal.resource;

import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.util.RequestConfig;

public interface SessionResource {

    /** The session of the client's user; a wrong password throws NotAuthorizedException. */
    SessionDTO getLoggedInSession(RequestConfig config);

    /** Ends the session. */
    void logout();
}
