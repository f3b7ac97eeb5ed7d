package se.valtatix.tdp;

/**
 * Interface describing how to bind to another SMS program.
 */
public interface SMSBinding {

    /**
     * Sends an SMS-message to the given receiver and returns true if it succeeded.
     *
     * @param receiver Phone number receiving the SMS.
     * @param message SMS to deliver to the receiver.
     */
    boolean send(String receiver, String message);
}
