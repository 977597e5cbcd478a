/*
 * Stores a date and time as a Date: a Date is copied, a number is read as milliseconds since the
 * epoch, and text goes through parseDate.
 */
package com.alvorio.cl.document;

import java.util.Date;

/** A date and time field. */
public class FtTimestamp extends JvFieldNode {
    public FtTimestamp() {
        super();
    }

    public FtTimestamp(JvNode parentNode) {
        super(parentNode);
    }

    @Override
    protected Object convert(Object v) {
        if (v instanceof Date)
            return new Date(((Date) v).getTime());
        if (v instanceof Number)
            return new Date(((Number) v).longValue());
        return parseDate(v.toString());
    }
}
