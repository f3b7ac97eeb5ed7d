/*
 * Stand-in for the maker's home API library (not the maker's code): the transport of the home API,
 * with its request observers, its exceptions and the reasons a log report is sent for. The one
 * implementation is HttpHomeClient.
 */
package se.valtatix.homeapiclient;

import java.util.Locale;

public interface HomeClient {

    /** Told when home requests start and end. */
    interface HomeClientObserver {
        void requestStarted(String request, int numOutstanding);

        void requestCompleted(String request, boolean success, int numOutstanding, long timeMs);

        default void requestCompleted(String request, boolean success, int numOutstanding) {
        }

        /** Called once when the observer is added, with the number of requests under way. */
        default void init(int numOutstanding) {
        }
    }

    /** A home request failed; the cause tells why (for example the host could not be reached). */
    class HomeClientException extends Exception {

        private static final long serialVersionUID = 1L;

        public HomeClientException(String message) {
            super(message);
        }

        public HomeClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The credentials were refused, or the session has ended. */
    class HomeClientAuthenticationException extends Exception {

        private static final long serialVersionUID = 1L;

        public HomeClientAuthenticationException(String message) {
            super(message);
        }
    }

    /** Why a log report is sent; the texts are the lower-case names. */
    enum ReportReason {
        ROLLOVER, RUNTIME_ERROR, DEBUG_CRASH, TIMER, USER_INITIATED, LOGOUT, CRASH, UNKNOWN;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The reason with this text, or UNKNOWN. */
        public static ReportReason fromText(String text) {
            for (ReportReason reason : values()) {
                if (reason.toString().equals(text)) {
                    return reason;
                }
            }
            return UNKNOWN;
        }
    }

    /** Sets the User-Agent sent with every home request. */
    void setUserAgent(String userAgent);

    void addHomeClientObserver(HomeClientObserver observer);

    void removeHomeClientObserver(HomeClientObserver observer);
}
