package kd.fi.pa.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期: day arithmetic on dates.
 */
public class DateUtil {

    /** The date that many days later (earlier for a negative number), at the same time of day. */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Days are added in the default time zone, so the month rolls over: Jan 31 plus 1 gives
        // Feb 1.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
