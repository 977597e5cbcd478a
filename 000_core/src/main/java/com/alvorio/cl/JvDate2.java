package com.alvorio.cl;

import com.alvorio.cl.document.JvFieldNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date and time value. The add methods return a new value; setTimePart changes this one.
 * Months are 1 to 12. The XML forms are "yyyy-MM-dd" and "yyyy-MM-dd'T'HH:mm:ss".
 */
public class JvDate2 implements Comparable<JvDate2>, Cloneable {
    public static final String ISO_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String XML_DATE = "yyyy-MM-dd";
    public static final String XML_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";

    private long time;

    public JvDate2() {
        this(new Date());
    }

    public JvDate2(Date date) {
        this.time = date.getTime();
    }

    public Date getDate() {
        return new Date(time);
    }

    //// Creation
    /** The current date and time. */
    public static JvDate2 now() {
        return new JvDate2();
    }

    /** Today at midnight. */
    public static JvDate2 date() {
        return now().getDatePart();
    }

    /** The day at midnight; month 1 to 12. */
    public static JvDate2 encodeDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return new JvDate2(c.getTime());
    }

    /** The value of an XML date or date-time text, or null for an empty one. */
    public static JvDate2 createByXML(String xml) {
        Date d = JvFieldNode.parseDate(xml);
        return d == null ? null : new JvDate2(d);
    }

    /** The instant of milliseconds since 1970-01-01 GMT (see getGMTInMills). */
    public static JvDate2 createByGMTMills(long millis) {
        return new JvDate2(new Date(millis));
    }

    //// Parts
    private Calendar cal() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    public int getYear() {
        return cal().get(Calendar.YEAR);
    }

    public int getMonth() {
        return cal().get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return cal().get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal().get(Calendar.HOUR_OF_DAY);
    }

    public int getMin() {
        return cal().get(Calendar.MINUTE);
    }

    /** Milliseconds since 1970-01-01 GMT. */
    public long getGMTInMills() {
        return time;
    }

    /** The same day at midnight. */
    public JvDate2 getDatePart() {
        JvDate2 d = clone();
        d.setTimePart(0, 0, 0, 0);
        return d;
    }

    /** The last day of the same month, at midnight. */
    public JvDate2 getEndOfMonth() {
        Calendar c = cal();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new JvDate2(c.getTime()).getDatePart();
    }

    /** Sets the time of day, keeping the day. */
    public void setTimePart(int hour, int min, int sec, int msec) {
        Calendar c = cal();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, sec);
        c.set(Calendar.MILLISECOND, msec);
        time = c.getTimeInMillis();
    }

    /** Sets the hour of the day, keeping the day, minutes and seconds. */
    public void setHour(int hour) {
        Calendar c = cal();
        c.set(Calendar.HOUR_OF_DAY, hour);
        time = c.getTimeInMillis();
    }

    //// Arithmetic (calendar days and hours, so that daylight-saving changes keep the time of day)
    private JvDate2 add(int field, int amount) {
        Calendar c = cal();
        c.add(field, amount);
        return new JvDate2(c.getTime());
    }

    public JvDate2 addDays(int days) {
        return add(Calendar.DAY_OF_MONTH, days);
    }

    public JvDate2 addHours(int hours) {
        return add(Calendar.HOUR_OF_DAY, hours);
    }

    public JvDate2 addMins(int mins) {
        return add(Calendar.MINUTE, mins);
    }

    public JvDate2 addSecs(int secs) {
        return add(Calendar.SECOND, secs);
    }

    public JvDate2 addMSecs(long msecs) {
        return new JvDate2(new Date(time + msecs));
    }

    //// Comparison
    @Override
    public int compareTo(JvDate2 o) {
        return Long.compare(time, o.time);
    }

    public boolean isAfter(JvDate2 o) {
        return time > o.time;
    }

    public boolean isAfterOrEquals(JvDate2 o) {
        return time >= o.time;
    }

    public boolean isBefore(JvDate2 o) {
        return time < o.time;
    }

    public boolean isBeforeOrEquals(JvDate2 o) {
        return time <= o.time;
    }

    /** True when both are on the same calendar day. */
    public boolean isSameDay(JvDate2 o) {
        return o != null && getDatePart().time == o.getDatePart().time;
    }

    /** Same calendar day; two nulls are the same. */
    public static boolean isSameDay(JvDate2 a, JvDate2 b) {
        return a == null ? b == null : a.isSameDay(b);
    }

    /** Same calendar day; two nulls are the same. */
    public static boolean isSameDate(JvDate2 a, JvDate2 b) {
        return isSameDay(a, b);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JvDate2 && ((JvDate2) obj).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }

    @Override
    public JvDate2 clone() {
        return new JvDate2(new Date(time));
    }

    //// Text
    /** The value in a SimpleDateFormat pattern. */
    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public String getXMLDate() {
        return format(XML_DATE);
    }

    public String getXMLDateTime() {
        return format(XML_DATETIME);
    }

    @Override
    public String toString() {
        return format(ISO_TIMESTAMP);
    }
}
