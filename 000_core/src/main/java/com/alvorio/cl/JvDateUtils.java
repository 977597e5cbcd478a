package com.alvorio.cl;

import com.alvorio.cl.lookup.LookupItem;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date helpers for java.util dates and calendars, time zones and durations.
 */
public class JvDateUtils {

    /** The date in a SimpleDateFormat pattern; null gives "". */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Calendar cal, String pattern) {
        return cal == null ? "" : format(cal.getTime(), pattern);
    }

    public static GregorianCalendar createGregorianCalendar() {
        return new GregorianCalendar();
    }

    /** Sets the calendar to midnight of its day and returns it. */
    public static <T extends Calendar> T resetTime(T cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * The instant (milliseconds since 1970 GMT) of the date's wall-clock time read in the given time
     * zone. The zone item's description is the zone id ("Europe/Rome"); with no zone the
     * workstation's is used.
     */
    public static long dateTimeToGMT(JvDate2 dt, LookupItem timeZone) {
        ZoneId zone = ZoneId.systemDefault();
        if (timeZone != null && timeZone.getDescription() != null) {
            try {
                zone = ZoneId.of(timeZone.getDescription().trim());
            } catch (Exception e) {
                // not a zone id: keep the workstation's
            }
        }
        LocalDateTime local = LocalDateTime.ofInstant(dt.getDate().toInstant(), ZoneId.systemDefault());
        return local.atZone(zone).toInstant().toEpochMilli();
    }

    /** True when the spans from1-to1 and from2-to2 overlap (spans that only touch do not). */
    public static boolean intersect(JvDate2 from1, JvDate2 to1, JvDate2 from2, JvDate2 to2) {
        return from1.isBefore(to2) && from2.isBefore(to1);
    }

    /** A duration for people: "850 ms", "12.3 s", "4m 05s", "2h 03m". */
    public static String getSmoothTime(long millis) {
        if (millis < 0)
            return "-";
        if (millis < 1000)
            return millis + " ms";
        if (millis < 60000)
            return String.format(java.util.Locale.ROOT, "%.1f s", millis / 1000d);
        long secs = millis / 1000;
        if (secs < 3600)
            return String.format("%dm %02ds", secs / 60, secs % 60);
        return String.format("%dh %02dm", secs / 3600, (secs % 3600) / 60);
    }
}
