/*
 * Supplies the stored list of messages exchanged with a given peer.
 */
package se.valtatix.tdp;

import java.util.List;

import se.valtatix.homeapiclient.dao.Message;

public interface MessageLogBinding {
	public List<Message> getLog(String peer);
}
