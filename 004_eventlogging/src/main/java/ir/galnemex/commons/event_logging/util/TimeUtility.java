package ir.galnemex.commons.event_logging.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Day arithmetic in the JVM default time zone.
 */
public class TimeUtility {

	/**
	 * 00:00:00.000 of the given date's day.
	 */
	public static Date getStartOfDay(Date date) {
		return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
	}

	/**
	 * 23:59:59.999 of the given date's day, the last millisecond before the next day starts.
	 */
	public static Date getEndOfDay(Date date) {
		return DateUtils.addMilliseconds(DateUtils.addDays(getStartOfDay(date), 1), -1);
	}

	/**
	 * The same time of day, days later (earlier for a negative value).
	 */
	public static Date shiftDateByDate(Date date, int days) {
		return DateUtils.addDays(date, days);
	}
}
