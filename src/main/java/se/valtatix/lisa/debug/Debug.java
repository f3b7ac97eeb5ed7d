/*
 * Sets up and tears down the application's log4j logging and crash reporting. preinit runs first:
 * it opens the root level, caps some packages at INFO and logs system info. Outside test mode it
 * also attaches the reporting and debug appenders and installs a default uncaught exception
 * handler. init then attaches a LogUploader as the reporting appender's roll-over listener, and
 * finish detaches and closes both appenders. The remaining methods route user error reports and
 * runtime exceptions through the shared static state.
 */
package se.valtatix.lisa.debug;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.internal.Library;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.debug.ClientUncaughtExceptionHandler;
import se.valtatix.tdp.debug.DebugAppender;
import se.valtatix.tdp.debug.LogUploader;
import se.valtatix.tdp.debug.ReportingAppender;

/**
 * Misc debug related utility methods
 */
public class Debug {

    public static void preinit(boolean testmode) {
        sTestmode = testmode;

        // Stops log4j from configuring itself from a default file, so only the levels and
        // appenders set here apply.
        System.setProperty("log4j.defaultInitOverride", "true");
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.ALL);

        final org.slf4j.Logger logger = LoggerFactory.getLogger(Lisa.class);

        // The root logger is at ALL, so without these lines these packages would log at every
        // level; they are capped at INFO.
        Logger.getLogger("org.apache.http").setLevel(Level.INFO);
        Logger.getLogger("se.valtatix.phone").setLevel(Level.INFO);
    	Logger.getLogger("se.valtatix.homeapiclient").setLevel(Level.INFO);
    	Logger.getLogger("org.apache.directory").setLevel(Level.INFO);


    	logger.info(Utils.getSystemInfo(", ") + ", SWT = " + Library.SWT_VERSION);
    	logger.info(Utils.getEnvironment());

        if (!testmode) {
        	//stuff to only do when not in test mode.

        	initAppenders();

            sExceptionHandler = new ClientUncaughtExceptionHandler();
            sExceptionHandler.setAppenders(REPORT_LOGGER, DEBUG_APPENDER);
            Thread.setDefaultUncaughtExceptionHandler(sExceptionHandler);
        }

    }

	private static void initAppenders() {
		// The null check makes repeat calls add nothing, since both preinit and init call this. If
		// creation throws, REPORT_LOGGER stays null and DEBUG_APPENDER is not created, so a later
		// call tries again.
		if ( REPORT_LOGGER == null) {
			try {
				REPORT_LOGGER = ReportingAppender.create("operator");
				Logger.getRootLogger().addAppender(REPORT_LOGGER);

				// The debug appender takes the reporting appender's unique id, so it must be
				// created second.
				DEBUG_APPENDER = new DebugAppender(REPORT_LOGGER.getUniqueId(), MS_TO_KEEP_DEBUG_LOG);
				Logger.getRootLogger().addAppender(DEBUG_APPENDER);
			} catch (IOException e) {
				LOG.error("Failed to create ReportingLogger", e);
			}
		}
	}

    public static void init(Application application) {

    	// This also runs in test mode, where preinit skipped it, so the appenders get attached
    	// there but the uploader below is not created.
    	initAppenders();

        if (REPORT_LOGGER != null && !sTestmode) {

            REPORT_UPLOADER = new LogUploader(application, application.getComponent(OperatorHomeTopClient.class).getHomeUser());

            REPORT_LOGGER.setRollOverListener(REPORT_UPLOADER);
        }

    }

    public static void onLogout() {
        if (REPORT_LOGGER != null) {
            REPORT_LOGGER.onUserLogout();
        }
    }


    /**
     * Appenders are removed from the root logger before being closed, so no log call reaches a
     * closed appender. Nulling the fields lets a later initAppenders rebuild them.
     */
    public static void finish() {
        if (REPORT_LOGGER != null) {
            Logger.getRootLogger().removeAppender(REPORT_LOGGER);
            REPORT_LOGGER.close();
            REPORT_LOGGER = null;
        }
        REPORT_UPLOADER = null;

        if (DEBUG_APPENDER != null) {
            Logger.getRootLogger().removeAppender(DEBUG_APPENDER);

            DEBUG_APPENDER.close();
            DEBUG_APPENDER = null;
        }
    }

    public static void triggerUserErrorReport(HomeUser homeUser, Application application, Runnable onSuccess) {
    	if (sTestmode || DEBUG_APPENDER == null) {
    		return;
    	}
        DEBUG_APPENDER.sendDebugReport(homeUser, application, onSuccess);
    }


    /**
     * Outside test mode the exception goes to the handler set in preinit, so preinit must already
     * have run with testmode false. In test mode the exception is rethrown to the caller.
     */
    public static void handleUncaughtException(RuntimeException e) throws RuntimeException {
        if (!sTestmode) {
            Thread thread = Thread.currentThread();
            sExceptionHandler.uncaughtException(thread, e);
        } else {
            throw e;
        }

    }

    private final static Logger LOG = Logger.getLogger(Debug.class);

    public static ReportingAppender REPORT_LOGGER = null;
    public static DebugAppender DEBUG_APPENDER = null;
    private static final int MS_TO_KEEP_DEBUG_LOG = 300000;//5 minutes

    private static ClientUncaughtExceptionHandler sExceptionHandler;
    private static boolean sTestmode;

    private static LogUploader REPORT_UPLOADER;
}
