/*
 * STAND-IN (stubs/persian-date-format), not the original com.ghasemkiani library, which is not served anywhere
 * reachable. A date format in the Persian (Jalali) calendar: it hands on to ICU4J's SimpleDateFormat with ICU4J's
 * own PersianCalendar. Only the member that 003_cm calls (the pattern constructor) is here.
 */
package com.ghasemkiani.util.icu;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.PersianCalendar;
import com.ibm.icu.util.ULocale;

public class PersianDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    /** Persian calendar, Iranian locale, Latin digits (like the Gregorian dates printed beside it). */
    private static final ULocale PERSIAN = new ULocale("fa_IR@calendar=persian;numbers=latn");

    /**
     * @param pattern an ICU date pattern, applied to the date in the Persian calendar
     */
    public PersianDateFormat(String pattern) {
        super(pattern, PERSIAN);
        setCalendar(new PersianCalendar(PERSIAN));
    }
}
