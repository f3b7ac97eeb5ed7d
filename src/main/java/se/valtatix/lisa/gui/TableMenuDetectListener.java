/*
 * Passes a menu-detect event to tableMenuDetected only if it comes more than 10 ms after the
 * previous one.
 */
package se.valtatix.lisa.gui;

import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;

/**
 * Table has problem that causes menu detect to be called twice.
 *
 * This listener solves this by only firing event on first event.
 * This might be problematic if onRightClick and a Doubleclick/OpenItem, since this filter will swallow the doubleclick/OpenItem for the longer holdtime
 *
 */
abstract public class TableMenuDetectListener implements MenuDetectListener {
	private long lastEvent;

	@Override
	public void menuDetected(MenuDetectEvent mde) {
		long now = System.currentTimeMillis();
		if (now - lastEvent > 10) {
			tableMenuDetected(mde);
		}

		// This is updated even for dropped events, so events at 0, 5 and 12 ms fire only once.
		lastEvent = now;
	}

	abstract public void tableMenuDetected(MenuDetectEvent mde);
}
