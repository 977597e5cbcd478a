package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: severity of a log line, from the lowest.
 */
public class LkSNLogLevel {
    public static final LookupItem Debug = new LookupItem(1, "Debug");
    public static final LookupItem Info = new LookupItem(2, "Info");
    public static final LookupItem Warn = new LookupItem(3, "Warning");
    public static final LookupItem Error = new LookupItem(4, "Error");
    public static final LookupItem Fatal = new LookupItem(5, "Fatal");
}
