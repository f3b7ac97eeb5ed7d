/*
 * Wraps a single java.util.Timer whose daemon thread runs all scheduled tasks. Once released, the
 * field is set to null and every scheduling method silently drops new tasks, because a cancelled
 * Timer cannot be reused.
 */
package se.valtatix.lisa;

import java.util.Timer;
import java.util.TimerTask;

import se.valtatix.tdp.Application;

/**
 * A timer class for lisa.
 * Tasks added to this timer run on a daemon thread until cancel() is called.
 */
public class LisaTimer implements Application.ApplicationComponent {

	private Timer mTimer;
	
	public LisaTimer(String name) {
		mTimer = new Timer(name, true);
	}
	
	public void releaseApplicationResources() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	@Override
	public boolean hasApplicationResources() {
		return mTimer != null;
	}

	/**
	 * Runs the task at once and then every interval milliseconds at a fixed rate, so late runs are
	 * caught up in quick succession; addTimerTask uses a fixed delay instead, which shifts later
	 * runs after a late one.
	 */
	public void addFixedTimerTask(TimerTask tt, int interval) {
		if (mTimer != null) {
			mTimer.scheduleAtFixedRate(tt, 0, interval);
		}
	}
	
	public void addTimerTask(TimerTask tt, int interval) {
		if (mTimer != null) {
			mTimer.schedule(tt, 0, interval);
		}
	}
	
	public void schedule(TimerTask mTimerTask, int delay, int period) {
		if (mTimer != null) {
			mTimer.schedule(mTimerTask, delay, period);
		}
	}
	public void schedule(TimerTask timerTask, int delay) {
		if (mTimer != null) {
			mTimer.schedule(timerTask, delay);
		}
	}
	

	/**
	 * Stops the whole timer rather than a single task, and turns all later scheduling calls into
	 * no-ops.
	 */
	public void cancel() {
		releaseApplicationResources();
	}

}
