package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: area a log line belongs to.
 */
public class LkSNLogType {
    public static final LookupItem Software = new LookupItem(1, "Software");
    public static final LookupItem Hardware = new LookupItem(2, "Hardware");
    public static final LookupItem Operational = new LookupItem(3, "Operational");
}
