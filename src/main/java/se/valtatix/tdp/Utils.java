/*
 * Static helpers for the client application: application, version and environment reports for
 * logs, caller and number handling for calls and contacts, date and timer text, and SWT shell,
 * image and text-measuring routines. Most methods are independent and keep no state. The shared
 * state is the application name, detected once while the class loads, and the UI thread, which
 * registerUIThread must record before assertNotOnUIThread can recognise it. Methods that touch
 * widgets either expect to run on the SWT UI thread or hop onto it through UI.syncExec and wait
 * for the result. The version helpers build on each other: getVersion feeds getTypedAppVersion,
 * getBuild and, through getBuild, the Git hash helpers.
 */
package se.valtatix.tdp;

import com.sun.jna.Native;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import se.valtatix.api.internal.dto.SipInfoDTO;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.HttpHomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.facade.Call;

/**
 * Common utility methods.
 */
public final class Utils {
	
	/**
	 * Fully qualified name of the JDK-internal DNS cache policy class, loaded by reflection in
	 * setDnsTtl and getDnsTtl; if the running JVM lacks it, both methods end in their exception
	 * paths.
	 */
	private static String CACHE_POLICY_CLASS = "sun.net.InetAddressCachePolicy";
	
	private static Logger logger = Logger.getLogger(Utils.class);
	
	/**
	 * Used by formattedTimer and textualRoundedTime to split a count of seconds into hours and
	 * minutes.
	 */
	public static final int SECONDS_PER_HOUR = 60 * 60;
	public static final int SECONDS_PER_MINUTE = 60;
	
	/**
	 * Package-visible switch that makes isBeta return true whatever the betaversion system
	 * property says.
	 */
	static boolean IS_BETA = false;

	/**
	 * Prefers the original caller ID and falls back to the current one when it is null; unlike the
	 * Call overload, queueEntry must not be null.
	 */
	public static final String getCallerId(QueueEntry queueEntry) {
		String callerId = queueEntry.getOriginalCallerID();
		if (callerId == null)
			callerId = queueEntry.getCallerId();
		return callerId;
	}

	/**
	 * Same preference as the QueueEntry overload, but a null call yields null instead of failing.
	 */
	public static final String getCallerId(Call call) {
		String callerId = null;
		if (call != null) {
			callerId = call.getOriginalCallerId();
			if (callerId == null)
				callerId = call.getCallerId();
		}
		return callerId;
	}

	/**
	 * For a queue call that no one has picked yet the original redirecting number is used,
	 * otherwise the current one; a blank or null value comes back as null through trimToNull. call
	 * must not be null.
	 */
	public static String getRdnis(Call call) {
		String rdnis;
		if ((call.isQueueCall() && !call.isPicked()))
			rdnis = trimToNull(call.getOriginalRdnis());
		else
			rdnis = trimToNull(call.getRdnis());
		return rdnis;
	}

	/**
	 * Not for instansiating.
	 */
	private Utils() {
	}
	
	/**
	 * Caches the detected application name and also serves as the lock in getApplication, so
	 * detection runs at most once for this class.
	 */
	private final static AtomicReference<String> APPLICATION_NAME = new AtomicReference<String>();
	
	/**
	 * Thread recorded by registerUIThread; it stays null until then, so assertNotOnUIThread never
	 * throws before registration.
	 */
	private static Thread UI_THREAD = null;
	
	static {
		// Runs detection while the class first loads, so the name reflects the threads that exist
		// at that moment; later calls only read the cache.
		getApplication();
	}
	
	/**
	 * Retrieves the application that launched this ValtaTix-library.
	 * 
	 * @return the (unique) name of the application
	 */
	public static String getApplication() {
		synchronized(APPLICATION_NAME) {
			if( APPLICATION_NAME.get() == null ) {
				// Every live thread's stack is scanned, the current one included, so a matching
				// class anywhere on any stack counts.
				Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
				boolean desktop = false;
				boolean operator = false;
				
				for( Thread t : allStackTraces.keySet() ) {
					for( StackTraceElement ste : allStackTraces.get(t) ) {
						if( ste.getClassName().contains("se.valtatix.ida") ) {
							desktop = true;
						}
						else if( ste.getClassName().contains("se.valtatix.lisa") ) {
							operator = true;
						}
					}
				}
				
				// Exclusive or: exactly one of the two package markers must have been seen; seeing
				// both or neither falls through to the default below.
				if( desktop ^ operator ) {
					APPLICATION_NAME.set(desktop ? "desktop" : "operator");
				}
				else {
					// can't determine unambiguously what really launched this, either none of the above 
					// or both
					logger.warn("Failed to retrieve the unique appliaction name, defaulting to 'tdp'");
					// The fallback is cached as well, so detection is not retried even if a
					// matching class appears on a stack later.
					APPLICATION_NAME.set("tdp");
				}
			}
			
			return APPLICATION_NAME.get();
		}
	}

	/**
	 * Returns version of TopTray, either determined from the JAR-manifest, or 
	 * SNAPSHOT when the manifest has none.
	 * 
	 * @return
	 */
	public static String getVersion() {
		// Reads Specification-Version from the manifest of this class's package; classes run
		// outside a packaged JAR usually have none, which yields SNAPSHOT.
		String version = Utils.class.getPackage().getSpecificationVersion();
		if ( version == null )
			version = "SNAPSHOT";
		return version;
	}
	
	/**
	 * Builds a CRLF-separated report of selected time zone, class path and deployment properties;
	 * keys not set in this JVM are skipped rather than printed empty.
	 */
	public static String getEnvironment() {
		Properties p = System.getProperties();
		StringBuilder messageBuilder = new StringBuilder("Properties:\r\n");
		for( String key : new String[] { 
				"user.timezone",
				"user.country",
				
				"java.home",
				"java.class.path",
				"deployment.browser.vm.mozilla",
				"deployment.cache.enabled",
				"deployment.cache.max.size",
				"deployment.console.startup.mode",
				"deployment.javafx.mode.enabled",
				"deployment.javaws.autodownload",
				"deployment.javaws.install",
				"deployment.javaws.update.timeout",
				"deployment.max.output.files",
				"deployment.modified.timestamp",
				"deployment.proxy.bypass.local",
				"deployment.proxy.same",
				"deployment.proxy.type",
				"deployment.security.authenticator",
				"deployment.security.local.applets",
				"deployment.security.mixcode",
				"deployment.security.run.untrusted",
				"deployment.security.sandbox.jnlp.enhanced",
				"deployment.trace",
				"deployment.webjava.enabled",
				"javawebstart.version",
				"jnlpx.origFilenameArg",
				"javaplugin.proxy.config.type",
				"http.auth.serializeRequests",
				"trustProxy"
				} ) {
			String tmp = p.getProperty(key);
			if ( tmp != null )
				messageBuilder.append("> ").append(key).append(" = ").append(tmp).append("\r\n");
		}
		return messageBuilder.toString();
	}

	/**
	 * Lists fixed JVM and OS properties, the typed app version, uptime, default charset and
	 * process bit width, each followed by the separator sp; a missing property prints as null.
	 */
	public static String getSystemInfo(String sp) {
    	StringBuilder messageBuilder = new StringBuilder();
    	
    	for( String propkey : new String[] { "java.version", "java.vm.version", "java.vm.vendor", "java.vm.info", "os.name", "os.arch", "os.version" } ) {
			messageBuilder
				.append(propkey).append(" = ")
				.append( System.getProperty(propkey) )
				.append(sp);
		}
    	
    	messageBuilder.append("build = ").append( getTypedAppVersion() ).append(sp);
		// Uptime is fetched by reflection, so the method still completes where the management
		// classes are absent or blocked; each failure type appends a differently numbered
		// Unsupported marker, so the cause can be told apart in a log.
		try {
			Class<?> managementFactory = Class.forName("java.lang.management.ManagementFactory");
	    	Class<?> runtimeMxBean = Class.forName("java.lang.management.RuntimeMXBean");
	    	Method getRuntimeMXBean = managementFactory.getMethod("getRuntimeMXBean");
	    	Method getUptime = runtimeMxBean.getMethod("getUptime");
	    	Object mxBean = getRuntimeMXBean.invoke(null);
	    	Object uptime = getUptime.invoke(mxBean);
	    	messageBuilder.append("Uptime: ").append(uptime).append("ms").append(sp);
		} catch (ClassNotFoundException e) {
			messageBuilder.append("Uptime: Unsupported").append(sp);
		} catch (SecurityException e) {
			messageBuilder.append("Uptime: Unsupported (2)").append(sp);
		} catch (NoSuchMethodException e) {
			messageBuilder.append("Uptime: Unsupported (3)").append(sp);
		} catch (IllegalArgumentException e) {
			messageBuilder.append("Uptime: Unsupported (4)").append(sp);
		} catch (IllegalAccessException e) {
			messageBuilder.append("Uptime: Unsupported (5)").append(sp);
		} catch (InvocationTargetException e) {
			messageBuilder.append("Uptime: Unsupported (6)").append(sp);
		}
		
		messageBuilder.append("Charset = ").append( Charset.defaultCharset().displayName() ).append(sp);
		messageBuilder.append("Bitwidth = ");
		// Bit width comes from the Sun-style property, then from the IBM-style one, and otherwise
		// reads Unknown.
		if ( System.getProperty("sun.arch.data.model") != null ) {
			messageBuilder.append( System.getProperty("sun.arch.data.model") );
		}
		else if ( System.getProperty("com.ibm.vm.bitmode") != null ) {
			messageBuilder.append( System.getProperty("com.ibm.vm.bitmode") );
		}
		else {
			messageBuilder.append("Unknown");
		}
	
		return messageBuilder.toString();
	}

	/**
	 * Returns TopTray version, including indicator whether this is running with automatic updates (au) enabled or not.
	 * 
	 * @return
	 */
	public static String getTypedAppVersion() {
		// Example: version 1.4 with the auto-updater active gives 1.4au; without it, plain 1.4.
		return getVersion() + ( ApplicationUpdater.isAutoUpdater() ? "au" : "" );
	}

	/**
	 * Uses the manifest Implementation-Version and falls back to getVersion, so the result is
	 * never null.
	 */
	public static String getBuild() {
		String build = Utils.class.getPackage().getImplementationVersion();
		if( build != null ) {
			return build;
		}
		else {
			return getVersion();
		}
	}

	public static String getGitSha1() {
		String build = getBuild();
		
		// Expects a build string of exactly three space-separated tokens whose third is a
		// 40-character hex SHA-1; any other shape, including the SNAPSHOT fallback, returns
		// SNAPSHOT.
		if( build != null && build.contains(" ") ) {
			 String[] tokens = build.split(" ");
			 if( tokens.length == 3 && tokens[2].matches("^[a-fA-F0-9]{40}$") ) {
				 return tokens[2];
			 }
		}
		return "SNAPSHOT";
	}
	
	public static String getGitShortSha1() {
		String sha1 = getGitSha1(); 
		
		// Checks the format again so the SNAPSHOT placeholder passes through unchanged; a full
		// hash is cut to its first 7 characters.
		if( sha1.matches("^[0-9a-fA-F]{40}$") ) {
			return sha1.substring(0,7);
		}
		else {
			return "SNAPSHOT";
		}
	}

	public static TimerTask timerLabel(final Label label) {
		return timerLabel(label, 0);
	}	

	/**
	 * Returns a task that is not yet scheduled; each run advances the counter by one second and
	 * shows it, so the caller's timer period decides how closely the text tracks real time.
	 */
	public static TimerTask timerLabel(final Label label, int start) {
		TimerTask task = new TimerTask() {
			// Starts one below start because run increments before formatting, so the first run
			// shows start itself, for example 00:00 for the default 0.
			private int second = start - 1; 
			
			@Override
			public void run() {
				second++;
				// The text is formatted on the timer thread and then handed to the UI thread,
				// because SWT widgets may only be changed there.
				final String fTimeString = formattedTimer(second);
				
				// Once the label is disposed the task cancels itself instead of touching the
				// widget, which stops its further runs on the timer.
				if ( label.isDisposed() )
					cancel();
				else 
					UI.syncExec( new UI.UIRunnable(label) {
						@Override
						public void run() {
							label.setText( fTimeString );
							// Packing resizes the label to fit the new text, which gets longer
							// once an hours field appears.
							label.pack();
						}
					});
			}
		};

		return task;
	}

	/**
	 * Example: 3725 seconds gives 1 hour with 125 left, then 2 minutes with 5 left, hence 1:02:05;
	 * 65 gives 01:05 because the hour part is left out when it is zero. Minutes and seconds are
	 * padded with a zero, hours are not.
	 */
	public static String formattedTimer(int seconds) {
		int hour = seconds / SECONDS_PER_HOUR;
		seconds -= hour * SECONDS_PER_HOUR;
		int minute = seconds / SECONDS_PER_MINUTE;
		seconds -= minute * SECONDS_PER_MINUTE;
		String timeString = "";
		if (hour > 0)
			timeString = hour + ":";
		return timeString + (minute < 10 ? "0" : "") + minute + ":"
				+ (seconds < 10 ? "0" : "") + seconds;
	}

	/**
	 * Below one minute the count is shown in seconds; otherwise integer division truncates the
	 * minutes, so 119 seconds shows 1 followed by the minutes text, not 2.
	 */
	public static String textualRoundedTime(int seconds) {
		if (seconds < SECONDS_PER_MINUTE) 
			return seconds + " " + I18nString.seconds.toString();
		int minutes = seconds / SECONDS_PER_MINUTE;
		return minutes + " " + I18nString.minutes.toString();
	}

    /**
     * Calculates where the dialog with current bounds should be placed to be placed
     * in the center of the screen.
     * 
     * @param shell the dialog that should be placed in the screen center
     * @return the location where the dialog is put
     */
	public static Point centerDialog( Shell shell ) {
        // Centers on the primary monitor rather than the shell's current one, and only returns the
        // point; the caller must apply it. Example: a monitor at x 0 that is 1920 wide and a shell
        // 400 wide give x = 0 + (1920 - 400) / 2 = 760.
        Monitor primary = shell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();

        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        
        return new Point( x, y );
	}

	/**
	 * The purpose of this method is to snap the shell to
	 * the screen edge if it is within tolerance of an edge.
	 *
	 * Only the client area of the shell's own monitor is considered.
	 * 
	 * @param tolerance X pixel to snap and position
	 */
	public static void snapShellToScreenEdge( Shell shell, int tolerance ) {
		Rectangle bounds = shell.getBounds();
		Rectangle clientarea = shell.getMonitor().getClientArea();
		
		// -1 marks that no snap applies on that axis, and the shell's current coordinate is kept
		// for it.
		int posx = -1;
		int posy = -1;
		
		// The left edge wins over the right when both are within tolerance, and the test is
		// strict. Example: with tolerance 10 and a client area starting at x 0, a shell at x 5
		// snaps to 0, while a shell at x 10 does not.
		if (Math.abs(bounds.x - clientarea.x) < tolerance) {
			posx = clientarea.x;
		} 
		else if (Math.abs((bounds.x + bounds.width) - (clientarea.x + clientarea.width)) < tolerance) {
			// Aligns the shell's right edge with the right edge of the client area by subtracting
			// the shell's width.
			posx = (clientarea.x + clientarea.width) - bounds.width;
		}

		if (Math.abs(bounds.y - clientarea.y) < tolerance) { 
			posy = clientarea.y;
		} 
		else if (Math.abs((bounds.y + bounds.height) - (clientarea.y + clientarea.height)) < tolerance) {
			posy = (clientarea.y + clientarea.height) - bounds.height;
		}
		
		// setLocation is called only when at least one axis snapped, so a shell that does not snap
		// is left untouched.
		if (posx != -1 || posy != -1)
			shell.setLocation(posx != -1 ? posx : bounds.x, posy != -1 ? posy : bounds.y);
	}

	/**
	 * Returns a pretty formatted date, for instance "Tuesday 14:00".
	 * @param profileEndDate
	 * @return
	 */
	public static String getFormattedProfileEndDate(Date profileEndDate) {
		if (profileEndDate == null) throw new IllegalArgumentException("Argument cannot be null!");
		
		// Each test compares against an end-of-day bound built from the current time. Any instant
		// up to today's 23:59:59, past ones included, prints as time only, and anything up to the
		// end of tomorrow gets the Tomorrow prefix.
		if (profileEndDate.before(new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).toDate())) {
			return new SimpleDateFormat("HH:mm").format(profileEndDate);
		} else if (profileEndDate.before(new DateTime().plusDays(1).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).toDate())) {
			return I18nString.Tomorrow.toString() + " " + new SimpleDateFormat("HH:mm").format(profileEndDate);
		} else if(profileEndDate.getTime() - System.currentTimeMillis() > 604800000L) { // more than seven days ahead
			// Beyond the seven-day limit the day and month are added after the weekday, while
			// nearer dates keep only the weekday and time; both use the I18n locale.
			return new SimpleDateFormat("EEEE d/M HH:mm", I18n.getLocale()).format(profileEndDate);
		} else {
			return new SimpleDateFormat("EEEE HH:mm", I18n.getLocale()).format(profileEndDate);
		}
	}
	
	public static String getTextualDay(DateTime date) {
		if (date == null) throw new IllegalArgumentException("Argument cannot be null!");
		
		String result;
		// The reference point is today at 23:59:59, with the current milliseconds kept, so isAfter
		// means a later calendar day and minusDays steps back to the end of earlier days.
		DateTime refDatetime = new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
		
		// A date that matches today in year, month and day gives Today. This is checked first so
		// that times earlier today are not treated as past dates.
		if(date.year().equals(refDatetime.year()) && date.monthOfYear().equals(refDatetime.monthOfYear()) && date.dayOfMonth().equals(refDatetime.dayOfMonth())) {
			result = I18nString.Today.toString();
		} else if(date.isAfter(refDatetime)) {
			// Anything up to the end of tomorrow is Tomorrow, anything up to six days past the end
			// of today is the bare weekday, and anything later is the weekday plus day/month.
			if(date.isBefore(refDatetime.plusDays(1))) {
				result = I18nString.Tomorrow.toString();
			} else if(date.isBefore(refDatetime.plusDays(6))) {
				result = date.toString(DateTimeFormat.forPattern("EEEE").withLocale(I18n.getLocale())); // "Tisdag"
			} else {
				result = date.toString(DateTimeFormat.forPattern("EEEE d/M").withLocale(I18n.getLocale())); // "Tisdag 17/8"
			}
		} else { // Historical date
			// Past dates after the end of the day before yesterday, that is yesterday, read
			// Yesterday; dates within the last week give the weekday, and older ones also get day
			// and month.
			if(date.isAfter(refDatetime.minusDays(2))) {
				result = I18nString.Yesterday.toString();
			} else if(date.isAfter(refDatetime.minusDays(7))) {
				result = date.toString(DateTimeFormat.forPattern("EEEE").withLocale(I18n.getLocale())); // "Tisdag"
			} else {
				result = date.toString(DateTimeFormat.forPattern("EEEE d/M").withLocale(I18n.getLocale())); // "Tisdag 17/8"
			}
		}
		
		// Uppercase the first letter
		return result.substring(0, 1).toUpperCase() + result.substring(1);
	}

	
	/**
	 * Use only from the UI thread.
	 * @param str
	 * @return
	 */
	public static Point getStringPoints(Drawable d, String str) {
		// A new GC is opened on the drawable and disposed right after measuring, because a GC
		// holds a native resource; x is the width and y the height of str, in pixels.
		GC gc = new GC(d);
		Point size = gc.textExtent(str);
		gc.dispose();
		return size;
	}
	

	/**
	 * Convenience method that returns only the x extent; the same UI-thread rule applies.
	 */
	public static int getStringWidth(Drawable d, String str) {
		return getStringPoints(d, str).x;
	}

	/**
	 * Performs a trim() to ignore whitespace and returns null for empty string or for null.
	 *
	 * @param str String to check, allowed to be null
	 * @return null for empty or null strings, otherwise the unchanged string
	 */
	public static String trimToNull(String str) {
		// A non-blank string is returned as given, not trimmed: " 12 " comes back with its spaces,
		// and a later check such as validCallableAnumber then rejects it.
		return str == null ? null : (str.trim().length() == 0 ? null : str);
	}
	
	/**
	 * Returns true when seared string is a valid Valtatix A-number.
	 * 
	 * @param anumber a-number to check validity of, allowed to be null
	 * 
	 * @return true when argument is a valid anumber
	 */
	public static boolean validCallableAnumber(String anumber) {
		if( trimToNull(anumber) == null ) {
			return false;
		}
		else {
			// Only strings made entirely of ASCII digits pass; a leading + or any separator fails,
			// so 12345 is true and +12345 is false.
			return Pattern.matches("^[0-9]+$", anumber);
		}
	}

	/**
	 * Returns true when seared string is a valid speed dial target, either an a-number
	 * or a service code.
	 * 
	 * @param number target to check validity of, allowed to be null
	 * 
	 * @return true when argument is a valid speed dial target
	 */
	public static boolean validSpeeddialTarget(String number) {
		// Plain digit strings are accepted first; anything else must be a service code that starts
		// with * or # and is longer than one character.
		if( validCallableAnumber(number) ) {
			return true;
		}

		if( number != null && (number.startsWith("*") || number.startsWith("#")) && number.length() > 1 ) {
			// *#38332#
			if( number.substring(0, 1).equals("*") && number.substring(1, 2).equals("#") ) {
				// A *# prefix is removed as a pair; any other leading * or # is removed on its
				// own.
				number = number.substring(2);
			}
			// #38332#
			else {
				number = number.substring(1);
			}
			
			// starts with a two-digit service code?
			if( ! number.matches("^[0-9][0-9].*") ) {
				return false;
			}
			
			// split off the service code
			String service = number.substring(0, 2);
			// The first two digits form the service code; the remainder, minus one trailing #, is
			// either empty, which is accepted, or must begin with *. Example: #21# leaves an empty
			// remainder and is valid.
			number = number.substring(2);
			
			// trim '#' suffix if present
			if( number.endsWith("#") ) {
				number = number.substring(0, number.length() - 1);
			}
			
			if( number.length() == 0 ) {
				return true;
			}
			
			if( ! number.startsWith("*") ) {
				return false;
			}
			
			// For service codes other than 24, the part after * must be a plain digit string, so
			// #21*123# is valid and #21*12a# is not.
			number = number.substring(1);
			
			// Service 24 accepts a single digit right after the star, as in #24*5#. Otherwise, if
			// another star is present, one more character is dropped and a further star is
			// required before the tail. A single digit 1-9 is then accepted, exactly five
			// characters are rejected, and other lengths need 1 to 6 digits, so #24***3# is valid.
			if( service.equals("24") ) {
				if( number.matches("^[0-9]$") ) {
					return true;
				}
				
				if( number.contains("*") ) {
					// 24**
					number = number.substring(1);
					
					if( ! number.startsWith("*") ) {
						return false;
					}
					
					number = number.substring(1);
					
					// 24**X
					if( number.length() == 1 ) {
						return number.matches("^[1-9]$");
					}
					
					// 24**XXXXX is actually a a-number
					else if( number.length() == 5) {
						return false;
					}
					
					// 24**XXXXXX
					return number.matches("^[0-9]{1,6}$");
				}
				
				return false;
			}
			
			return validCallableAnumber(number);
		}
		
		return false;
	}

	/**
	 * Simple helper for identifying beta-applications.
	 *  
	 * @return true when current application identifies itself as beta version
	 */
	public static boolean isBeta() {
		// Beta is on if the package flag is set or if the betaversion property equals true in any
		// letter case.
		return IS_BETA || "true".equals( System.getProperty("betaversion", "false").toLowerCase() );
	}

	/**
	 * Returns true when the toptray.devmode system property is set to true.
	 * 
	 * @return
	 */
	public static boolean isDevMode() {
		return "true".equals( System.getProperty("toptray.devmode", "false").toLowerCase() );
	}

	/**
	 * This function serializes a classloader hierarchy into a human readable
	 * format.
	 * 
	 * @param classloader
	 * @return
	 */
	public static String serializeClassLoaders(ClassLoader classloader) {
		// Recurses to the root first, so the output shows the topmost loader on a /- line and each
		// child below it on a +- line, ending with the given loader; null input gives the
		// placeholder.
		if (classloader != null) {
			if (classloader.getParent() != null) {
				String str = serializeClassLoaders(classloader.getParent());
				return str + "\n+- " + classloader;
			} else {
				return "/- " + classloader;
			}
		}

		return "<null classloader>";
	}
	
	/**
	 * Returns the Gregorian day of Easter for any given year from 1583 CE.
	 * 
	 * @param year
	 * @return
	 */
	public static final Calendar getEasterDay(int year) {
		// Uses Gregorian arithmetic on integers only; Calendar months count from zero, so 2 is
		// March and 3 is April. Example for 2024: golden 11, century 21, x 3, z 1, d 2517, epact
		// 19, n 25, then 25 + 6 = 31, giving March 31.
		if( year <= 1582 ) {
			throw new IllegalArgumentException("Algorithm invalid before April 1583");
		}
		
		int golden = year % 19 + 1; /* The Golden number of the year */
		int century = year / 100 + 1; /* The Century */
		int x = (3 * century / 4) - 12; /* years where adjustment is necessary */
		int z = ((8 * century + 5) / 25) - 5; /*
										 * special correction to synchronize
										 * Easter with moon's orbit
										 */
		int d = (5 * year / 4) - x - 10;
		int epact = (11 * golden + 20 + z - x) % 30; /*
													 * Paschal Full Moon
													 */
		if (((epact == 25) && (golden > 11)) || (epact == 24))
			++epact;

		// Values below 21 are moved a month on, so the full moon never falls before March 21. The
		// next step then moves to the following Sunday; it always adds 1 to 7 days, so a full moon
		// on a Sunday still moves a full week.
		int n = 44 - epact;
		n += 30 * (n < 21 ? 1 : 0); /*
									 * Day in March for Paschal Full Moon
									 */
		n += 7 - ((d + n) % 7); /*
								 * Advance to Sunday (as per algorithm spec)
								 */

		if (n > 31) /* "after March 31" is April */
			return new GregorianCalendar(year, 3, n - 31);
		return new GregorianCalendar(year, 2, n);
	}
	
	/**
	 * Returns extension full name formatted to be appended to an extension number
	 * with hyphen (-) and with whitespace at end. If anyone of the names is null
	 * only one name will be returned formatted. If both first- and last name is 
	 * unknown, this method returns empty string.
	 * 
	 * @param ext
	 * @return
	 */
	public static String getFormattedName(Extension ext) {
		// Example: first name A and last name B give "- A B "; with only one known the result is
		// "- A "; with neither it is an empty string, so nothing extra is appended.
		String first = ext.getFirstname();
		String last = ext.getLastname();
		String name = "";
		if (first != null && last != null)
			name = first + " " + last;
		else if (first != null)
			name = first;
		else if (last != null)
			name = last;
		if (name.length() > 0)
			name = "- " + name + " ";
		return name;
	}

	public static String getHomeUrl(HomeUser hu) {
		// The home user's client must be an HttpHomeClient; any other implementation fails the
		// cast.
		HttpHost host = ((HttpHomeClient) hu.getHomeClient()).getHost();
		
		String hostname = host.getHostName();
		String url = String.format("%s://%s:%s/", 
				host.getSchemeName(), 
				hostname.contains(":") ? hostname.substring(0, hostname.indexOf(":")) : hostname, 
				host.getPort());
		return url;
	}
	
	public static void setDnsTtl(int ttl) {
		try {
			// Sets the JDK-internal TTL and its explicitly-set flag through reflection; every
			// failure is swallowed here and detected instead by reading the value back below.
			Class<?> clazz = Class.forName( CACHE_POLICY_CLASS );
			Field field = clazz.getDeclaredField( "cachePolicy" );

			field.setAccessible( true );
			field.setInt ( null, ttl );
			
			field = clazz.getDeclaredField( "set" );
			field.setAccessible( true );
			field.setBoolean ( null, true );			
		} catch( Exception e ) {
		}
		if( getDnsTtl() != ttl ) {
			logger.warn("Failed to set DNS cachePolicy");
		}
	}
	
	public static int getDnsTtl() {
		// -999 is returned when the value cannot be read, so a read failure appears as a mismatch
		// in setDnsTtl unless -999 itself was requested.
		int ttl = -999;
		try {
			Class<?> clazz = Class.forName( CACHE_POLICY_CLASS );
			Method m = clazz.getDeclaredMethod("get");
			ttl = (Integer)m.invoke(null);			
		} catch( Exception e ) {
			logger.warn("Failed to read DNS cachePolicy");
		}
		return ttl;
	}

	/**
	 * Creates an image from the given encoded image bytes.
	 *
	 * @param data
	 * @return
	 */
	public static Image createImageFromBytes(byte[] data)
	{
		// The returned Image holds native resources and must be disposed by the caller;
		// undecodable bytes make the constructor throw an SWT exception, and the stream is still
		// closed in finally.
		ByteArrayInputStream bis = new ByteArrayInputStream( data );
		
		try {
			return new Image( null, bis );
		}
		finally {
			if(bis != null) {
				try {
					bis.close();
				}
				catch (IOException e) {
					logger.error("Failed to close byte stream", e);
				}
			}
		}
	}

	/**
	 * <p>Creates a rounded version of an image.</p>
	 * 
	 * <p>Clients of this method should remember that this method creates
	 * new resources that should be disposed of manually when not needed anymore.</p>
	 *
	 * @param image the source image
	 * @param side the side, in pixels, of the created image
	 * @param borderColor a color for the border of the image
	 * @return a newly created image
	 */
	public static Image createRoundedImage(Image image, int side, Color borderColor)
	{
		if(image.isDisposed()) {
			logger.warn("Tried to create rounded image but image was disposed");
			return new Image( null, side, side );
		}
		ImageData id = image.getImageData();
		
		int xoffset = 0;
		int yoffset = 0;
		
		// Crops a centered square from the source: for 200x100 the originalside is 100 and the
		// xoffset 50, so the middle 100x100 area is scaled to side by side.
		int originalside = Math.min(id.width, id.height);
		
		if(id.width > id.height) {
			xoffset = (id.width - id.height) / 2;
		}
		else {
			yoffset = (id.height - id.width) / 2;
		}
		
		int linewidth = 1;
		
		// The new image is created even if the source is already disposed, and is then returned
		// with nothing drawn on it; the caller must dispose it in either case.
		Image scaled = new Image( null, side, side );
		
		// The image can already be disposed here; in that case only a warning is logged.
		if(!image.isDisposed()) {
		
			GC gc = new GC( scaled );
			
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.setForeground(borderColor);
			gc.setBackground(borderColor);
			
			// The square is filled with borderColor before drawing, so transparent parts of the
			// source show the border colour.
			gc.fillRectangle(0, 0, side, side);
			
			logger.debug("Drawing image with arguments: xoffset - " + xoffset + ", yoffset - " + yoffset + ", originalside - " + originalside + ", side - " + side + " (image height - " + id.height + ", width - " + id.width);
			
			gc.drawImage( image, xoffset, yoffset, originalside, originalside, 0, 0, side, side );
		
			// A 16-pixel stroke is centered on an oval that is larger by half the line width on
			// every side. Its inner edge therefore lies on the circle inscribed in the square, and
			// it paints border colour outward from there over the image's corners.
			linewidth = 16;
			
			gc.setLineWidth(linewidth);
			gc.drawOval(- (linewidth / 2), -(linewidth / 2), side + linewidth, side + linewidth);
			
			// Releases the GC's native handle before the image is handed out.
			gc.dispose();
		}
		else {
			logger.warn("Tried to create rounded image but image was disposed");
		}
		
		return scaled;
	}
	
	/**
	 * Records whichever thread calls it, so it must be called from the UI thread itself; the write
	 * is synchronized on the class.
	 */
	public static final synchronized void registerUIThread() {
		UI_THREAD = Thread.currentThread();
	}
	
	public static final void assertNotOnUIThread() {
		// Compares thread identity only and throws whenever the caller is the recorded thread.
		if (Thread.currentThread() == UI_THREAD) 
			throw new RuntimeException("Must not run on UI thread");
	}

	/**
	 * Returns a user-friendly description (in English) of the running application
	 * version. The description includes the bit-width of the process, the java version
	 * and operating system identifier.
	 * 
	 * @return a textual description of the application version
	 */
	public static String getVersionDescription() {
		// DMG detection uses the same CachesDirectory test as sandbox mode.
		boolean isDMG = Utils.isRunningFromDmg();
		boolean isWS = ! "?".equals( System.getProperty("javawebstart.version", "?") );
		boolean isBeta = Utils.isBeta();
		String os = System.getProperty("os.name", "?");
		String javaversion = System.getProperty("java.version", "?");
		
		// JNA's native pointer size in bytes gives the process width: 8 bytes yields 64-bit and 4
		// yields 32-bit.
		int bitwidth = Native.POINTER_SIZE * 8;
		
		StringBuilder sb = new StringBuilder();
		sb.append(bitwidth).append("-bit");
		sb.append(", ").append(javaversion);
		sb.append(", ").append(os);
		
		// At most one launch tag is appended: WebStart takes precedence over DMG, and DMG over
		// beta.
		if( isWS ) {
			sb.append(", WebStart");
		}
		else if( isDMG ) {
			sb.append(", DMG");
		}
		else if( isBeta ) {
			sb.append(", beta");
		}
		
		return sb.toString();
	}
	
	public static boolean isActiveShell( final Shell shell ) {
		// Starts as false, so the answer stays false if the runnable never executes; syncExec
		// waits for it, so the value read afterwards is the one set on the UI thread.
		final AtomicBoolean result = new AtomicBoolean(false);
		
		UI.syncExec( new UI.UIRunnable(shell) {
			@Override
			public void run() {
				result.set( shell.getDisplay().getActiveShell() == shell );
			}
		});
		
		return result.get();
	}
	
	public static void checkAndInitSandboxMode() {
		Properties p = System.getProperties();
		// When CachesDirectory is set, both the temp directory and SWT's native library path move
		// into it; otherwise the library path follows the current temp directory. Only code that
		// reads these properties after this call sees the change.
		String cachedir = p.getProperty("CachesDirectory");
		
		if( cachedir != null ) {
			p.setProperty("java.io.tmpdir", cachedir);
			p.setProperty("swt.library.path", cachedir);
		}
		else {
			p.setProperty("swt.library.path", p.getProperty("java.io.tmpdir") );
		}
	}
	
	public static boolean isRunningInSandboxMode() {
		// Both this method and isRunningFromDmg reduce to whether CachesDirectory is set.
		return System.getProperties().getProperty("CachesDirectory") != null;
	}
	
	public static boolean isRunningFromDmg() {
		return System.getProperties().getProperty("CachesDirectory") != null;
	}
	
	/**
	 * The delimiter goes only between elements; an empty input gives an empty string and null
	 * elements print as null. Example: ", " with a and b gives "a, b".
	 */
	public static String join(String delimiter, Iterable<?> parts) {
		StringBuilder sb = new StringBuilder();
		
		boolean first = true;
		for( Object part : parts ) {
			if( ! first ) {
				sb.append(delimiter);
			}
			
			sb.append(part);
			first = false;
		}
		
		return sb.toString();
	}
	
	/**
	 * Array counterpart of the Iterable version, with identical output.
	 */
	public static String join(String delimiter, Object[] parts) {
		StringBuilder sb = new StringBuilder();
		
		boolean first = true;
		for( Object part : parts ) {
			if( ! first ) {
				sb.append(delimiter);
			}
			
			sb.append(part);
			first = false;
		}
		
		return sb.toString();
	}
	
	public static void launch( String cmd ) {
		logger.info("Launching '" + cmd + "'");
		
		// Program.launch first asks the OS to open cmd through its file or program association.
		// Only if that fails is cmd run as a process, split on single spaces, so an argument
		// containing spaces is broken apart. Failures are only logged.
		if( Program.launch(cmd) ) {
			logger.info("Successfully launched program");
		}
		else {
			ProcessBuilder processBuilder = new ProcessBuilder( cmd.split(" ") );
			try {
				processBuilder.start();
				logger.info("Successfully launched process");
			} catch (IOException e) {
				logger.error("Failed to launch program and process");
			}
		}
	}

	/**
	 * Makes sure the given shell is on screen by resetting its location to the primary
	 * monitor's upper left if the shell's location is outside the available display
	 * boundaries.
	 *  
	 * @param shell to be ensured on screen
	 */
	public static void ensureShellIsOnScreen( final Shell shell ) {
		UI.syncExec( new UI.UIRunnable(shell) {
			@Override
			public void run() {
				// show on primary monitor if not on screen 
				Display mDisplay = shell.getDisplay();
				
				logger.info("Display => bounds=" + mDisplay.getBounds() + ", clientarea=" + mDisplay.getClientArea());
				
				// get multiple monitor data
				for( Monitor monitor : mDisplay.getMonitors() ) {
					logger.info("Monitor => bounds=" + monitor.getBounds() + ", clientarea=" + monitor.getClientArea());
				}
				
				// Only the top-left corner is tested against the bounds of the whole display, so a
				// shell hanging partly off-screen stays where it is.
				if (!mDisplay.getBounds().contains( shell.getLocation() ) ) {
					Rectangle primary = mDisplay.getPrimaryMonitor().getBounds();
					logger.info("Previously stored window position is outside available screen estate, resetting position to primary monitor: " + primary);
					shell.setLocation(primary.x, primary.y);
				}
			}
		});
	}
	/**
	 * Some languages require plural when amount is zero while some don't. 
	 * @return
	 */
	public static boolean currentLocaleUsePluralAtZeroQuantity() {
		// Compares the language code only, so any country variant of English, Swedish or Danish
		// counts.
		final String lc = I18n.getLocale().getLanguage();
		return lc.equals("en") || lc.equals("sv") || lc.equals("da");
	}
	
	/**
	 * Returns the callable number for the given contact.
	 * 
	 * @param contact the contact to find number for
	 * @return a callable number or empty string
	 */
	public static String getCallableNumber(Contact contact) {
		if( contact == null ) {
			return "";
		}
		
		// The A-number is used whenever it is set; otherwise the mobile number, or an empty string
		// when that is missing too.
		if( contact.getField(Contact.CommonFields.ANUMBER).getValue() != null ) {
			return contact.getField(Contact.CommonFields.ANUMBER).getValue();
		}
		
		return contact.getField(Contact.CommonFields.MOBILE).getValue("");  
	}
	
	public static Image downloadImage(String imageUrl, Image fallbackImage) {
		final AtomicReference<Image> vendorLogoRef = new AtomicReference<Image>(fallbackImage);
		if (imageUrl != null) {
			try {
				URL vendorLogoUrl = new URL(imageUrl);
				final URLConnection urlConnection = vendorLogoUrl.openConnection();
				// Connecting and reading are each limited to one second; a null URL, any failure
				// or a null stream returns the fallback image.
				urlConnection.setConnectTimeout(1000); // Timeout if picture loading takes longer than 1s
				urlConnection.setReadTimeout(1000);
				final InputStream logoStream = urlConnection.getInputStream();
				try {
				if (logoStream != null) {
					// The image is decoded from the open stream on the UI thread while this call
					// waits; a decode error keeps the fallback.
					UI.syncExec(new UI.UIRunnable() {

						@Override
						public void run() {
							try {
								vendorLogoRef.set(new Image(null, logoStream));
							} catch (SWTException e) {
								logger.warn("Failed to read image, defaulting...", e);
							}
						}
						
					});
				}
				} finally {
					if (logoStream != null) {
						logoStream.close();
					}
				}
			} catch (MalformedURLException e) {
				logger.warn("Error locating image, defaulting...");
			} catch (IOException e) {
				logger.warn("Error locating image, defaulting...");
			}
		}
		
		return vendorLogoRef.get();
	}
	
	public static void logMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
  
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		long max = runtime.maxMemory();
		// Used memory is the allocated heap minus its free part; all values are in bytes, and max
		// is the ceiling the heap may grow to.
		long used = total - free;
		
		logger.info( "Memory-usage: { 'used': " + used + ", 'free': " + free + ", 'max': " + max + " }" );
	}

	/**
	 * returns a sanitized callable number in following order, strips and replaces all non-numeric values (except * and #)
	 * @param number giopen number
	 * @return formatted callable number with international number prefix
	 */
	public static String getSanitizedCallableNumber(String number) {
		String sanitizedCallableNumber = null;
		// Flow-free numbers and null input both yield null. Example: +46 (0)8-123 becomes 0046
		// (0)8-123 and then 004608123.
		if (number != null && !ContactDirectory2.isFlowFreeNumber(number)) {
			String callableInternationalPrefixed = number.replaceAll("\\+", "00");
			// Removes everything except digits, * and #
			sanitizedCallableNumber = callableInternationalPrefixed.replaceAll("[^\\d\\*#]", "");
		}
		
		return sanitizedCallableNumber;
	}

	/**
	 * Replaces flowfree number with mobile, it will be null if mobile number is missing
	 *
	 * @param type Contact or extension originating number from giopen
	 * @return <T> string
	 */
	public static <T> String replaceTechnicalNumber(T type) {
		String num = null;
		// For both types, a flow-free A-number is replaced by the mobile number, or by null if no
		// mobile number is set; otherwise the A-number is returned as it is. Any other type gives
		// null.
		if (type instanceof Extension) {
			Extension ext = (Extension) type;
			if (ContactDirectory2.isFlowFreeNumber(ext.getAnumber())) {
				if (ext.getMobile() != null && ext.getMobile().length() > 0) {
					num = ext.getMobile();
				}
			} else {
				num = ext.getAnumber();
			}
		} else if(type instanceof Contact) {	
			Contact contact = (Contact) type;
			if (ContactDirectory2.isFlowFreeNumber(contact.getField(Contact.CommonFields.ANUMBER).getValue())) {
				if (contact.getField(Contact.CommonFields.MOBILE).getValue("").length() > 0) {
					num = contact.getField(Contact.CommonFields.MOBILE).getValue();
				}
			} else {
				num = contact.getField(Contact.CommonFields.ANUMBER).getValue();
			}	
		}
		return num;
	}

	public static String getPresentationOfRoutingNumber(String number, String userNumber) {
		String presentationNumber = number;
		// Null, empty, or anything containing nknown after lower-casing, such as Unknown or
		// UNKNOWN, is shown as withheld. Without a user number the input comes back unchanged.
		// Otherwise the user's number, parsed with SE as the default region, supplies the country
		// code used to interpret and present the caller's number.
		if (number == null || number.length() == 0 || number.toLowerCase().contains("nknown")) {
			presentationNumber = I18nString.Withheld.toString();
		} else if(number != null && userNumber != null) {
			PhoneNumberUtils.ValtatixNumber myValtatixNumber = new PhoneNumberUtils.ValtatixNumber(userNumber, "SE");
			PhoneNumberUtils.ValtatixNumber valtatixNumberCallerId = PhoneNumberUtils.convertRoutingNumberToValtatixNumber(number, myValtatixNumber.getCountryCode());
			presentationNumber = valtatixNumberCallerId.getPresentation(myValtatixNumber.getCountryCode());
		}
		return presentationNumber;
	}
	
	public static String getInternationalizedNumber(String number, String userNumber) {
		String internationalizedNumber = number;
		// Same withheld and null rules as getPresentationOfRoutingNumber, but returns the
		// converted number itself instead of its display form.
		if (number == null || number.length() == 0 || number.toLowerCase().contains("nknown")) {
			internationalizedNumber = I18nString.Withheld.toString();
		} else if(number != null && userNumber != null) {
			PhoneNumberUtils.ValtatixNumber myValtatixNumber = new PhoneNumberUtils.ValtatixNumber(userNumber, "SE");
			PhoneNumberUtils.ValtatixNumber valtatixNumberCallerId = PhoneNumberUtils.convertRoutingNumberToValtatixNumber(number, myValtatixNumber.getCountryCode());
			internationalizedNumber = valtatixNumberCallerId.getNumber();
		}
		return internationalizedNumber;
	}
	
	/**
	 * Simple check to see if remote agent present
	 * 
	 * @param sipInfo
	 * @return
	 */
	public static boolean hasRegisteredUserAgent(SipInfoDTO sipInfo) {
		boolean hasRegisteredUserAgent = false;
		if (sipInfo != null) {
			// Only a positive registration expiry counts as registered; null info, or a null or
			// non-positive expiry, gives false.
			hasRegisteredUserAgent = sipInfo.getRegistrationExpiry() != null && sipInfo.getRegistrationExpiry() > 0;
		}
		return hasRegisteredUserAgent;
	}

	public static final Date getDateInTimeZone(Date currentDate, String timeZoneId) {
		// Copies the wall-clock fields the instant has in timeZoneId into a calendar in the
		// default zone, so the returned Date shows the target zone's local time when printed in
		// the default zone. Example: 12:00 UTC with a UTC+9 zone yields a Date that shows 21:00
		// locally. An unknown ID falls back to GMT in TimeZone.getTimeZone.
		Calendar mbCal = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
		mbCal.setTimeInMillis(currentDate.getTime());

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mbCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, mbCal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, mbCal.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, mbCal.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, mbCal.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, mbCal.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, mbCal.get(Calendar.MILLISECOND));
		return cal.getTime();
	}
}
