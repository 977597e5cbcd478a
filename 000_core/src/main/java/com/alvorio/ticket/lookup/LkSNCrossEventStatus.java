package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of an event shared with a cross platform.
 */
public class LkSNCrossEventStatus {
    public static final LookupItem Enabled = new LookupItem(1, "Enabled");
    public static final LookupItem Disabled = new LookupItem(2, "Disabled");
}
