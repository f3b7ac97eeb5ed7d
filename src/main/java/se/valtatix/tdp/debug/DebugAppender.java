/*
 * Log4j appender that keeps recent logging events in memory so they can be attached to a crash log
 * or sent as a user-initiated debug report. Events go into a bounded queue that grows, or drops
 * its oldest entry, depending on age and size. drainLoggingEvents empties the queue and returns
 * only the newest time window. sendDebugReport formats that window with the shared report layout
 * and uploads it on the application's executor.
 */
package se.valtatix.tdp.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.utils.MemTrace;

public class DebugAppender extends AppenderSkeleton {
	private static final int DEFAULT_BUFFER_SIZE = 500;
	private static final int MAX_NBR_OF_ROWS = 16000;
	private static final Logger LOG = LoggerFactory.getLogger(DebugAppender.class);
	private final String mInstanceId;
	private final int timeToSaveLogsInMs;
	/**
	 * The queue is replaced by a larger one when it grows, so every access locks on this reference
	 * rather than on the queue.
	 */
	private final AtomicReference<LinkedBlockingQueue<LoggingEvent>> mLogBufferRef = new AtomicReference<>();

	public DebugAppender(String instanceId, int timeToSaveLogsInMs) {
		mLogBufferRef.set(new LinkedBlockingQueue<>(DEFAULT_BUFFER_SIZE));
		mInstanceId = instanceId;
		setThreshold(Level.ALL);
		layout = new PatternLayout(ReportingAppender.LOG_FORMAT);
		this.timeToSaveLogsInMs = timeToSaveLogsInMs;
	}
	
	@Override
	protected void append(LoggingEvent loggingEvent) {
		synchronized (mLogBufferRef) {
			if (mLogBufferRef.get().remainingCapacity() == 0) {
				LoggingEvent oldestEvent = mLogBufferRef.get().peek();
				if (oldestEvent != null) {
					long now = System.currentTimeMillis();
					// On a full queue, the oldest event is dropped if it is older than the window
					// or the queue already holds 16000 rows. Otherwise capacity doubles: 500,
					// 1000, 2000, 4000, 8000, 16000.
					boolean discard = (now - oldestEvent.timeStamp) > timeToSaveLogsInMs;
					boolean canGrow = (mLogBufferRef.get().size() < MAX_NBR_OF_ROWS);
					if (discard || !canGrow) {
						mLogBufferRef.get().poll();
					} else {
						LinkedBlockingQueue<LoggingEvent> newBuffer =
								new LinkedBlockingQueue<LoggingEvent>(mLogBufferRef.get().size() * 2);
						mLogBufferRef.get().drainTo(newBuffer);
						mLogBufferRef.set(newBuffer);
					}
				}
			}
			// Either branch above leaves room, so this offer is not refused.
			mLogBufferRef.get().offer(loggingEvent);
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
		synchronized (mLogBufferRef) {
			mLogBufferRef.get().clear();
		}
	}
	
	public List<LoggingEvent> drainLoggingEvents() {
		List<LoggingEvent> log = new ArrayList<LoggingEvent>();
		synchronized (mLogBufferRef) {
			mLogBufferRef.get().drainTo(log);
		}
		int rows = log.size();
		int offset;
		// Walking back from the newest event, the loop stops at the first one that is at least the
		// window older, and that event is kept. For stamps 0, 100, 9000, 9500, 10000 and a 5000 ms
		// window, it stops at index 1 and returns four events. If no event is that old, offset
		// reaches 0 and all are returned.
		if (rows > 0) {
			long time = log.get(rows - 1).timeStamp;
			offset = rows;
			for (int i = 0; i < rows; i++) {
				offset--;
				LoggingEvent event = log.get(offset);
				if ((time - event.timeStamp) >= timeToSaveLogsInMs) {
					LOG.debug("Stopped looking for new log rows (time:" + time + " - event.timestamp:" + event.timeStamp + ") > " + timeToSaveLogsInMs);
					break;
				}
			}
			LOG.debug("Drained " + rows + " debug log rows with [" + offset + "," + rows + "[ = " + (rows - offset) + " rows in given time span");
			MemTrace.print(true);
			// Older rows were already removed from the queue, so they are discarded here.
			log = log.subList(offset, rows);
		} else {
			LOG.info("No debug log to drain");
		}
		return log;
	}

	public void sendDebugReport(final HomeUser homeUser, final Application application, final Runnable onSuccess) {
		application.getComponent(ExecutorWrapper.class).execute(new Runnable() {
			@Override
			public void run() {
				List<LoggingEvent> log = drainLoggingEvents();
				// Nothing is sent when the drain is empty, and onSuccess runs only when the report
				// call returns true.
				if (!log.isEmpty()) {
					StringBuilder sb = new StringBuilder();
		
					for (LoggingEvent loggingEvent : log) {
						sb.append(getMessage(loggingEvent));
					}
		
					boolean success = homeUser.report(sb.toString(), mInstanceId, HomeClient.ReportReason.USER_INITIATED, Utils.getGitSha1(),
							String.valueOf(System.currentTimeMillis()));
					if (success) {
						onSuccess.run();
						LOG.info("Debug log transmitted successfully");
					} else {
						LOG.warn("Failed to send debug report");
					}
					MemTrace.print(true);
				} else {
					LOG.warn("No debug log to send");
				}
			}
		});
	}
	
	private String getMessage(LoggingEvent loggingEvent) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(layout.format(loggingEvent));
		if (loggingEvent.getThrowableInformation() != null) {
			for (String log : loggingEvent.getThrowableInformation().getThrowableStrRep()) {
				logMessage.append(log).append("\n");
			}
		}
		return logMessage.toString();
	}

}
