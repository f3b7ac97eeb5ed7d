/*
 * The event bus delivers the bridgeFailed callback asynchronously.
 */
package se.valtatix.lisa.mainview;

import se.valtatix.eventbus.EventBus;

public interface AlertListener {
	@EventBus.Callback(execution = EventBus.Execution.ASYNC)
	public void bridgeFailed();
}
