/*
 * Filters SWT menu-detect events so that bursts arriving within 10 ms of each other trigger the
 * handler only once.
 */
package se.valtatix.lisa.gui.queues;

import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;

public abstract class TableMenuDetect implements MenuDetectListener {
	@Override
	public final void menuDetected(MenuDetectEvent e) {
		long now = System.currentTimeMillis();
		// The timestamp is updated even when an event is ignored. Events at 0, 5 and 12 ms thus
		// run the handler only for the first, because each gap is under or equal to 10 ms.
		if (now-mLastInvocation > 10) {
			handleMenuDetectEvent(e);
		}
		mLastInvocation = now;
	}
	
	public abstract void handleMenuDetectEvent(MenuDetectEvent e);
	
	private long mLastInvocation = 0;
}
