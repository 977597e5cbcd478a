package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of an open tab.
 */
public class LkSNOpentabStatus {
    public static final LookupItem Open = new LookupItem(1, "Open");
    public static final LookupItem Closed = new LookupItem(2, "Closed");
}
