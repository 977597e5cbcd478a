/*
 * Stores a calendar day as a Date at midnight in the default time zone, from a Date, epoch
 * milliseconds or text. It is written as yyyy-MM-dd and shown with the locale's short date
 * pattern.
 */
package com.alvorio.cl.document;

import com.alvorio.cl.VgsDef;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A calendar day field; the time of day is dropped. */
public class FtDate extends JvFieldNode {
    public FtDate() {
        super();
    }

    public FtDate(JvNode parentNode) {
        super(parentNode);
    }

    @Override
    protected Object convert(Object v) {
        // A null result from parseDate leaves the field null.
        Date d = v instanceof Date ? (Date) v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
        if (d == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Clearing all four time fields keeps only the day, so 14:35 and 09:00 on one day give
        // equal Dates.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Override
    protected String getDefaultDateFormat() {
        return VgsDef.ShortDateFormat;
    }

    @Override
    protected String valueToString(Object v) {
        // The fixed pattern keeps the written text the same whatever the locale.
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : super.valueToString(v);
    }
}
