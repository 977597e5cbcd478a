package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: time unit of a resource price step or duration.
 */
public class LkSNResourceStepType {
    public static final LookupItem Minute = new LookupItem(1, "Minute");
    public static final LookupItem Hour = new LookupItem(2, "Hour");
    public static final LookupItem Day = new LookupItem(3, "Day");
}
