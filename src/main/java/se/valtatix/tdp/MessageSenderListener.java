/*
 * Receives the outcome of sending a message: success or failure.
 */
package se.valtatix.tdp;

public interface MessageSenderListener {
	public void messageSentOK();
	public void messageNotSent();
}
