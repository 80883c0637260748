/*
 * Shifts a Date by whole hours in epoch milliseconds; a negative h moves it back.
 */
package ir.galnemex.commons.util.date;

import java.util.Date;

public class DateUtil {

  public static Date addHours(Date date, long h) {
    return new Date(date.getTime() + h * 60 * 60 * 1000);
  }

}
