package alraLor.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates between the database form (GMT, dbFormat) and the form shown on the screens
 * (device time zone, "MM/dd/yyyy hh:mm a").
 * A new SimpleDateFormat is made on every call because the helpers are used from worker threads.
 */
public class DateHelper {

	/** Pattern of every date-time stored in the database and sent by the server (GMT) */
	public static final String dbFormat = "yyyy-MM-dd HH:mm:ss";

	// Date pattern of date-only database values such as a birthdate
	private static final String dbDateFormat = "yyyy-MM-dd";

	// Display patterns; the time part uses AM/PM, e.g. "05/01/2024 09:30 AM"
	private static final String displayFormat = "MM/dd/yyyy hh:mm a";
	private static final String displayDateFormat = "MM/dd/yyyy";

	private static SimpleDateFormat gmtFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/**
	 * Current time in GMT, in dbFormat. Used as the new sync mark.
	 */
	public static String getServerGmtTime() {
		return gmtFormat(dbFormat).format(new Date());
	}

	/**
	 * The same as getServerGmtTime. Used for date_entered / date_modified of local saves.
	 */
	public static String getCurrentDbDateTime() {
		return getServerGmtTime();
	}

	/**
	 * Today's date in the display date format (local time zone), without a time part.
	 */
	public static String getCurrentDisplayDate() {
		return new SimpleDateFormat(displayDateFormat, Locale.US).format(new Date());
	}

	/**
	 * Local display text ("MM/dd/yyyy hh:mm a") to GMT database text (dbFormat).
	 * The parse is lenient, so "00:00 AM" is midnight.
	 */
	public static String toDB(String displayDateTime) {
		return convert(displayDateTime, new SimpleDateFormat(displayFormat, Locale.US), gmtFormat(dbFormat));
	}

	/**
	 * GMT database text (dbFormat) to local display text ("MM/dd/yyyy hh:mm a"), the reverse of toDB.
	 */
	public static String toDisplay(String dbDateTime) {
		return convert(dbDateTime, gmtFormat(dbFormat), new SimpleDateFormat(displayFormat, Locale.US));
	}

	/**
	 * Date-only database value ("yyyy-MM-dd", anything after the date is ignored) to "MM/dd/yyyy".
	 * No time zone shift, the value is a calendar date.
	 */
	public static String toDisplayDate(String dbDate) {
		return convert(dbDate, gmtFormat(dbDateFormat), gmtFormat(displayDateFormat));
	}

	/**
	 * The text parsed with from and written with to. Blank gives "", text that does not parse is
	 * returned unchanged.
	 */
	private static String convert(String text, SimpleDateFormat from, SimpleDateFormat to) {
		if (text == null || text.trim().equalsIgnoreCase("")) {
			return "";
		}
		try {
			return to.format(from.parse(text.trim()));
		} catch (ParseException e) {
			AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			return text;
		}
	}

	/**
	 * Compares two database date-times.
	 * @return 1 if first is later than second, -1 if it is earlier, 0 if they are equal
	 */
	public static int compareDates(String first, String second) throws ParseException {
		SimpleDateFormat format = gmtFormat(dbFormat);
		long diff = format.parse(first.trim()).getTime() - format.parse(second.trim()).getTime();
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}
}
