/*
 * Shows a map centred on one position, with a label above it saying when that position was last
 * updated. setPosition fills the map page's placeholders, sets the label text and marks the page
 * as pending. updateBrowser loads the page only once the composite has had a Show event, so a
 * position set while hidden is kept in mHtml and loaded on first show. The static
 * getTextualDateTime turns a time into relative text near now, and otherwise into a day word from
 * getTextualDay plus the clock time.
 */
package se.valtatix.tdp.gui;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;

public class GeoPositionComposite extends Composite
{
	/**
	 * setPosition fills each %NAME% placeholder by plain text replacement: four box edges for the
	 * map view and one latitude/longitude pair for the marker.
	 */
	static final String HTML_TEMPLATE = "<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='en' lang='en'>\n" +
	"        <head>\n" +
	"                <title>\n" +
	"                        Geopositioning\n" +
	"                </title>\n" +
	"        </head>\n" +
	"        <body style='padding:0px; margin:0px;' >\n" +
	"                <iframe width='100%'\n" +
	"                        height='100%'\n" +
	"                        frameborder='0'\n" +
	"                        scrolling='no'\n" +
	"                        marginheight='0'\n" +
	"                        marginwidth='0'\n" +
	"                        src='http://www.openstreetmap.org/export/embed.html?bbox=%WEST%,%NORTH%,%EAST%,%SOUTH%&amp;layers=M&amp;marker=%M_LAT%,%M_LON%'/>\n" +
	"        </body>\n" +
	"</html>\n";
	/**
	 * Set by setPosition and cleared once the page is loaded, so the same page is not reloaded on
	 * every later Show event.
	 */
	boolean mNewPosition;
	AbstractBrowser mBrowser;
	String mHtml;
	Label mLastUpdated;
	/**
	 * Becomes true on the first Show event and is never reset in this class.
	 */
	boolean mShown;

	public GeoPositionComposite(Composite parent, int style)
	{
		super(parent, style);
		// All margins and spacing are zero so the label and browser sit edge to edge and the map
		// uses the whole area.
		GridLayout layout = new GridLayout();
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		mLastUpdated = new Label(this, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		gd.verticalIndent = 3;
		mLastUpdated.setLayoutData(gd);

		// The browser grabs extra space in both directions, so the label keeps only its preferred
		// height.
		mBrowser = AbstractBrowser.createBrowser(this, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		mBrowser.setLayoutData(gd);
		
		addListener(SWT.Show, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				mShown = true;
				updateBrowser();
			}
		});
	}

	public void setPosition(Double latitude, Double longitude, Date lastUpdated)
	{
		// The view box reaches 0.003 degrees to each side of the point; latitude 59.0 gives 58.997
		// and 59.003. Null arguments throw NullPointerException when unboxed.
		double north = latitude - 0.003, south = latitude + 0.003, west = longitude - 0.003, east = longitude + 0.003;
		// String concatenation of a double uses Double.toString, which always writes a dot as
		// decimal separator whatever the locale.
		mHtml = HTML_TEMPLATE.replace("%WEST%", ""+west).
					replace("%NORTH%", ""+north).
					replace("%EAST%", ""+east).
					replace("%SOUTH%", ""+south).
					replace("%M_LAT%", ""+latitude).
					replace("%M_LON%", ""+longitude);
		// Relative to the time of this call; nothing here refreshes the label as time passes.
		mLastUpdated.setText(I18nString.Position_Updated +": "+getTextualDateTime(lastUpdated, new Date()));
		mNewPosition = true;
		updateBrowser();
	}

	/**
	 * Both flags must be true: a new position is waiting and the composite has been shown at least
	 * once.
	 */
	private void updateBrowser()
	{
		if (mNewPosition && mShown) {
			mBrowser.setContent(mHtml);
			mNewPosition = false;
		}
	}
	
	/**
	 * ms is positive for past times. Within ten minutes either side it gives relative text:
	 * [0,60000) less than a minute, [60000,120000) one minute, [120000,600000) whole minutes by
	 * integer division (150000 gives "2" plus minutes_ago). Future times use fixed literal strings
	 * instead of I18nString; ms = -90000 gives "Om en minut". Anything further away falls through
	 * to day text plus HH:mm.
	 */
	public final static String getTextualDateTime(Date date, Date now)
	{
		long ms = now.getTime() - date.getTime();
		if (ms >= 0 && ms < 60000) {
			return I18nString.Less_than_a_minute_ago.toString();
		}
		else if (ms >= 0 && ms < 120000) {
			return I18nString.A_minute_ago.toString();
		}
		else if (ms >= 0 && ms < 600000) {
			return (ms/ 60000)+" "+I18nString.minutes_ago;
		}
		if (ms < 0 && ms > -60000) {
			return "Om mindre \u00e4n en minut";
		}
		else if (ms < 0 && ms > -120000) {
			return "Om en minut";
		}
		else if (ms < 0 && ms > -600000) {
			return "Om "+(-ms / 60000)+" minuter";
		}
		// Uses the default locale and time zone; a new formatter is made on each call.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return getTextualDay(new DateTime(date), new DateTime(now)) + " " + format.format(date);
	}
	
	/**
	 * Compares date with the last second of now's day. Same calendar date gives Today. Later dates
	 * give Tomorrow, then the weekday name, then weekday with day/month. Earlier dates give
	 * Yesterday, then weekday, then weekday with day/month. The year is added when it differs,
	 * except on Tomorrow or Yesterday. Only date is checked for null.
	 */
	private static String getTextualDay(DateTime date, DateTime now) {
		if (date == null) {
			throw new IllegalArgumentException("Argument cannot be null!");
		}
		// Example: now Tuesday 10:15 gives ref Tuesday 23:59:59; Wednesday 08:00 is after ref but
		// before Wednesday 23:59:59, so it is Tomorrow.
		final DateTime refDatetime = now.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
		String result;
		if (date.year().equals(refDatetime.year()) && date.monthOfYear().equals(refDatetime.monthOfYear()) && date.dayOfMonth().equals(refDatetime.dayOfMonth())) {
			result = I18nString.Today.toString();
		} else if (date.isAfter(refDatetime)) {
			if (date.isBefore(refDatetime.plusDays(1))) {
				result = I18nString.Tomorrow.toString();
			}
			else if(date.isBefore(refDatetime.plusDays(6))){
				result = date.toString(DateTimeFormat.forPattern("EEEE").withLocale(I18n.getLocale()));
			} else {
				result = date.toString(DateTimeFormat.forPattern("EEEE d/M").withLocale(I18n.getLocale()));
			}
			if (!date.isBefore(refDatetime.plusDays(1)) && !date.year().equals(refDatetime.year())) {
				result += " " + date.toString(DateTimeFormat.forPattern("YYYY").withLocale(I18n.getLocale()));
			}
		}
		else {
			// minusDays(2) is the end of the day before yesterday, so any earlier time after it
			// that is not today counts as Yesterday.
			if (date.isAfter(refDatetime.minusDays(2))) {
				result = I18nString.Yesterday.toString();
			}
			else if(date.isAfter(refDatetime.minusDays(7))){
				result = date.toString(DateTimeFormat.forPattern("EEEE").withLocale(I18n.getLocale()));
			} else {
				result = date.toString(DateTimeFormat.forPattern("EEEE d/M").withLocale(I18n.getLocale()));
			}
			if (!date.isAfter(refDatetime.minusDays(2)) && !date.year().equals(refDatetime.year())) {
				result += " " + date.toString(DateTimeFormat.forPattern("YYYY").withLocale(I18n.getLocale()));
			}
		}
		// Capitalises the first letter, since weekday names from some locales begin in lower case.
		return result.substring(0, 1).toUpperCase()+result.substring(1);
	}

}
