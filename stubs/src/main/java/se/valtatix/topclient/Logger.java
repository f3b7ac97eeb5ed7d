/*
 * Stand-in for the maker's telephony client library (not the maker's code): the log sink the
 * library writes to; the application plugs in its own (tdp.TopLogger).
 */
package se.valtatix.topclient;

public interface Logger {

    void debug(String message, Throwable t);

    void debug(String message);

    void info(String message, Throwable t);

    void info(String message);

    void error(String message, Throwable t);

    void error(String message);

    void fatal(String message, Throwable t);

    void fatal(String message);
}
