/*
 * Callback contract for conversation events: messages with method, timestamp and direction,
 * errors, typing status, and contacts joining or leaving.
 */
package se.valtatix.tdp.messaging;

import java.util.Date;

import se.valtatix.homeapiclient.dao.Message;

interface ConversationObserver {
	void onMessage(final Message.MessageMethod method, final Date timestamp, final ConversationContactAdapter contact, final String message, final Message.MessageDirection messageDirection);
	void onError(final ConversationContactAdapter contact, final String errorString);
	void onStatus(final String message, final boolean is_writing);
	void onJoin(final ConversationContactAdapter contact);
	void onLeave(final ConversationContactAdapter contact);
}
