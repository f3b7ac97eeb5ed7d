/*
 * Uploads rolled-over log files to the home service while the log uploader preference is enabled,
 * and deletes what it sent. Each roll-over passes a per-second rate limit. Each file's reason,
 * version, instance id and creation time are read from the dash-separated parts of its name, with
 * defaults when parts are missing. The component subscribes to the preference in its constructor
 * and unsubscribes in releaseApplicationResources.
 */
package se.valtatix.tdp.debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.Utils;

public class LogUploader implements Application.ApplicationComponent, ReportingAppender.RollOverListener {
	
	private static final Logger LOGGER = Logger.getLogger(LogUploader.class);
	private static final int MAX_TRIGGERS_PER_SECOND = 3;
	private long mLastTrigger = 0;
	private final AtomicInteger mTriggerCount = new AtomicInteger();
	private final HomeUser mHomeUser;
	private boolean mEnabled;
	private final PreferenceStorage mPreferenceStorage;
	/**
	 * Keeps mEnabled in step with later preference changes. The constructor reads the starting
	 * value.
	 */
	private final PreferenceStorage.PreferenceListener<Boolean> mGetLogUploaderEnabledListener = new PreferenceStorage.PreferenceListener<Boolean>() {

		@Override
		public void onPreferenceChanged(Boolean newValue) {
			mEnabled = newValue;
		}
		
	};

	public LogUploader(Application application, HomeUser homeUser) {
		if (homeUser == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}
		mHomeUser = homeUser;
		mPreferenceStorage = application.getComponent(PreferenceStorage.class);
		mEnabled = mPreferenceStorage.getLogUploaderEnabled().get();
		mPreferenceStorage.getLogUploaderEnabled().subscribe(mGetLogUploaderEnabledListener);
	}
	
	@Override
	public void onRollOver(String... filenames) {
		if (!mEnabled) {
			return;
		}
		// A blocked call skips the whole batch, and its files stay on disk.
		if (isSpamming()) {
			return;
		}
		
		for (int i = 0; i < filenames.length; i++) {
			File file = new File(filenames[i]);
			HomeClient.ReportReason reason = getReason(file);
			long length = file.length();
			// Empty or absent files are removed without uploading, and a file whose upload fails
			// is kept on disk.
			if (length > 0) {
				if (uploadFile(file, reason)) {
					if (!file.delete()) {
						LOGGER.warn("Failed to delete log file " + file.getName());
					}
				} else {
					LOGGER.warn("Failed to upload file " + file.getName() + ". Leaving it in place.");
				}
			} else {
				if (!file.delete()) {
					LOGGER.warn("Failed to remove empty file " + file.getName());
				}
			}
		}
	}
	
	private HomeClient.ReportReason getReason(File file) {
		// After splitting on dashes, part 2 is the instance id, 3 the version, 4 the creation time
		// and 5 the reason. The reason is read only when there are exactly six parts, so
		// a-b-i-v-t-r yields reason text r.
		String[] nameParts = file.getName().split("-");
		if (nameParts.length == 6) {
			return HomeClient.ReportReason.fromText(nameParts[5]);
		} else {
			return HomeClient.ReportReason.UNKNOWN;
		}
	}
	
	private String getVersion(File file) {
		String[] nameParts = file.getName().split("-");
		if (nameParts.length > 3) {
			return nameParts[3];
		}
		return Utils.getGitSha1();
	}
	
	private String getInstanceId(File file) {
		String[] nameParts = file.getName().split("-");
		if (nameParts.length > 2) {
			return nameParts[2];
		}
		return "";
	}
	
	private String getCreationTime(File file) {
		String[] nameParts = file.getName().split("-");
		if (nameParts.length > 4) {
			return nameParts[4];
		}
		return String.valueOf(System.currentTimeMillis());
	}

	// Limits uploads to a few triggers within the same second
	private boolean isSpamming() {
		// Counting is per wall-clock second. The first call in a new second sets the count to 1
		// and passes, and the next two read 1 and 2 and pass. The fourth reads 3, warns once and
		// is blocked, and later calls in that second are blocked without a warning.
		synchronized(mTriggerCount) {
			long nowSecond = System.currentTimeMillis() / 1000;
			if (mLastTrigger == nowSecond) {
				int count = mTriggerCount.getAndIncrement();
				if (count == MAX_TRIGGERS_PER_SECOND) {
					LOGGER.warn("Not triggering upload due to spamming");
				}
				if (count >= MAX_TRIGGERS_PER_SECOND) {
					return true;
				}
			} else {
				mLastTrigger = nowSecond;
				mTriggerCount.set(1);
			}
			return false;
		}
	}
	
	private boolean uploadFile(File file, HomeClient.ReportReason reason) {
		StringBuilder sb = new StringBuilder();
		String line;
		String version = getVersion(file);
		String instanceId = getInstanceId(file);
		String creationTime = getCreationTime(file);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				while ((line = reader.readLine() ) != null) {
					sb.append(line).append("\n");
				}
				
				// The file is read before the dev-mode check. Dev mode reports success, so the
				// caller still deletes the file.
				if (Utils.isDevMode()) {
					LOGGER.info("Skipping " + instanceId + " log " + reason + "-file (" + file + ") upload because application is running in 'devmode'");
					return true;
				} else {
					return mHomeUser.report(sb.toString(), instanceId, reason, version, creationTime);
				}
			} finally {
				// Closes the reader on every path, including the returns above.
				reader.close();
			}
		} catch (FileNotFoundException e) {
			LOGGER.error("Failed to read log file", e);
		} catch (IOException e) {
			LOGGER.error("Error reading log file", e);
		}
		// Read errors end here as false, so the file is left in place.
		return false;
	}

	@Override
	public void releaseApplicationResources() {
		mPreferenceStorage.getLogUploaderEnabled().unsubscribe(mGetLogUploaderEnabledListener);
	}

	@Override
	public boolean hasApplicationResources() {
		return false;
	}
}
