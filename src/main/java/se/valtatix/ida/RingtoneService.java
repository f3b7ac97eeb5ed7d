/*
 * Maps a fixed set of ringtone names to softphone ringtones, sets the incoming ringtone by name
 * and plays timed previews. A preview starts on the phone at once, and a task on the application's
 * ExecutorWrapper stops it after five seconds and then runs the caller's callback.
 * mOnRingtoneStopped holds that pending task, so a new preview or stopSampleRingtone can cancel
 * it.
 */
package se.valtatix.ida;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ExecutorWrapper;

public class RingtoneService {

	private static final int RINGTONE_SAMPLE_DURATION_SECONDS = 5;
	private static final String STANDARD_RINGTONE_NAME = "Standard";
	
    /**
     * Display name to ringtone; its key set is what getRingtones lists and isValidRingtone
     * accepts.
     */
    private final Map<String, Softphone.Ringtone> mRingtones = new HashMap<>();
	private final Softphone mPhone;
	private final Application mApplication;

	/**
	 * Scheduled stop task of the latest preview; each playSampleRingtone replaces it.
	 */
	private Future mOnRingtoneStopped;

	public RingtoneService(Application application, Softphone phone) {

		mApplication = application;
		mPhone = phone;

		mRingtones.put(STANDARD_RINGTONE_NAME, Softphone.Ringtone.STANDARD);
		mRingtones.put("Scale", Softphone.Ringtone.SCALE);
		mRingtones.put("Standardslow", Softphone.Ringtone.STANDARD_SLOW);
		mRingtones.put("Ringring", Softphone.Ringtone.RING);
		mRingtones.put("Fancy", Softphone.Ringtone.FANCY);
		mRingtones.put("Dove", Softphone.Ringtone.DOVE);
	}

	public void setRingtone(String ringtoneName) {

		// A null or unknown name finds no entry and falls through to STANDARD.
		Softphone.Ringtone ringtone = mRingtones.get(ringtoneName);
		
		if(ringtone != null) {
		    mPhone.setIncomingRingtone(ringtone);
		}
		else {
			mPhone.setIncomingRingtone(Softphone.Ringtone.STANDARD);
		}
	}

	public void playSampleRingtone(String ringtoneName, Runnable onRingtoneStopped) {

		Softphone.Ringtone ringtone = mRingtones.get(ringtoneName);
		
		// Cancelling the earlier timer keeps it from stopping this new preview early; false leaves
		// an already running task uninterrupted.
		if (mOnRingtoneStopped != null) {
			mOnRingtoneStopped.cancel(false);
		}

		mPhone.playIncomingRingtoneSample(ringtone);

		mOnRingtoneStopped = mApplication.getComponent(ExecutorWrapper.class).schedule(() -> {
			mPhone.stopIncomingRingtoneSample();
			onRingtoneStopped.run();
		}, RINGTONE_SAMPLE_DURATION_SECONDS, TimeUnit.SECONDS);
	}

	public void stopSampleRingtone() {

		// Future.cancel returns true only while the stop task has not run yet, so a finished
		// preview is not stopped twice; the callback is not run on this path.
		if (mOnRingtoneStopped.cancel(false)) {
			mPhone.stopIncomingRingtoneSample();
		}
	}

	public List<String> getRingtones() {

		List<String> ringtones = new ArrayList<>(mRingtones.keySet());
		// Sorted by natural String order: Dove, Fancy, Ringring, Scale, Standard, Standardslow.
		Collections.sort(ringtones);
		return ringtones;
	}

	public String getDefaultRingtone() {
		return STANDARD_RINGTONE_NAME;
	}
	
	public boolean isValidRingtone(String ringtoneName) {
	    if(ringtoneName == null) {
	        return false;
	    }
	    
	    return mRingtones.containsKey(ringtoneName);
	}
}
