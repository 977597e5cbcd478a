package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a product shared with a cross platform.
 */
public class LkSNCrossProductStatus {
    public static final LookupItem Enabled = new LookupItem(1, "Enabled");
    public static final LookupItem Disabled = new LookupItem(2, "Disabled");
}
