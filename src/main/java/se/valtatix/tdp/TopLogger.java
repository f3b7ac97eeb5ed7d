/*
 * Adapts the queue library's logging interface to an SLF4J logger, shifting severities down one
 * step: library errors go to warn and fatal messages go to error with a "FATAL: " prefix.
 */
package se.valtatix.tdp;

import se.valtatix.topclient.Logger;

public class TopLogger implements Logger {
	
	private org.slf4j.Logger mLog;

	public TopLogger(final org.slf4j.Logger log) {
		super();
		// The SLF4J logger is stored as given, and every method delegates to it.
		mLog = log;
	}

	@Override
	public void debug(final String output, final Throwable t) {
		mLog.debug(output, t);
	}

	@Override
	public void debug(final String output) {
		mLog.debug(output);
	}

	@Override
	public void info(final String output, final Throwable t) {
		mLog.info(output, t);
	}

	@Override
	public void info(final String output) {
		mLog.info(output);
	}

	@Override
	public void error(final String output, final Throwable t) {
		// Library errors are logged at warn level
		mLog.warn(output, t);
	}

	@Override
	public void error(final String output) {
		mLog.warn(output);
	}

	@Override
	public void fatal(final String output, final Throwable t) {
		mLog.error("FATAL: " + output, t);
	}

	@Override
	public void fatal(final String output) {
		mLog.error("FATAL: " + output);
	}

}
