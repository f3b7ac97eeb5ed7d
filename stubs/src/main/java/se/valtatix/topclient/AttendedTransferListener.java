/*
 * Stand-in for the maker's telephony client library (not the maker's code): progress of an
 * attended transfer; called on a connection thread, never on the UI thread.
 */
package se.valtatix.topclient;

public interface AttendedTransferListener {

    /** The transfer target answered (its channel). */
    void onTargetPickup(Channel channel);

    /** The transfer can now be completed or cancelled. */
    void onConfirmation();

    void onCompletion();

    void onCancel();

    /** The transfer could not start; a message containing "pending" means another one is running. */
    void onStartError(String message);
}
