/*
 * Keeps a list of listeners of type T and runs a callback for each of them on the UI thread,
 * either queued with asyncExec or blocking with syncExec.
 */
package se.valtatix.lisa.gui;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.tdp.UI;

/**
 * Class to handle calls on GUI thread when ready
 *
 */
public class UIThreadCallbackHandler<T> {

	public void addListener(T listener) {
		mListeners.add(listener);
	}
	public void removeListener(T listener) {
		mListeners.remove(listener);
	}

	public void fireListenersAsync(final Callback<T> callback) {
		for (final T listener : mListeners) {
			// One runnable is posted per listener, so each callback runs separately, in list
			// order.
			UI.asyncExec(new UI.UIRunnable() {
				public void run() {
					callback.doCallback(listener);
				}
			});
		}
	}

	public void fireListeners(final Callback<T> callback) {
		for (final T listener : mListeners) {
			UI.syncExec(new UI.UIRunnable() {
				public void run() {
					callback.doCallback(listener);
				}
			});
		}
	}

	private List<T> mListeners = new ArrayList<T>();

	public interface Callback<T> {
		public void doCallback(T listener);
	}
}
