package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: format of the data of a log line.
 */
public class LkSNLogDataType {
    public static final LookupItem PlainText = new LookupItem(1, "Plain text");
}
