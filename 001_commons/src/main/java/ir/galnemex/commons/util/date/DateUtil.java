/*
 * Date helpers: shifting a date by whole hours, and ordering dates by time of day alone.
 */
package ir.galnemex.commons.util.date;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class DateUtil {
    public static Date addHours(Date date, long h) {
        // h is a long, so the millisecond product does not overflow int; a negative h moves the
        // date back.
        return new Date(date.getTime() + (h * 60 * 60 * 1000));
    }

    public static class TimeOnlyComparator implements Comparator<Date> {
        @Override
        public int compare(Date o1, Date o2) {
            return Long.signum(differenceBetween(o1, o2));
        }
        private long differenceBetween(Date date1, Date date2) {
            Calendar cal1 = Calendar.getInstance();
            cal1.clear();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.clear();
            cal2.setTime(date2);
            // Copying date1's day, month and year onto cal2 leaves only the clock fields to
            // differ, so 09:00 on any two days compares as equal.
            cal2.set(Calendar.DATE, cal1.get(Calendar.DATE));
            cal2.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
            cal2.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
            return cal1.getTimeInMillis() - cal2.getTimeInMillis();
        }
    }
}
