package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a sale (reservation).
 */
public class LkSNSaleStatus {
    public static final LookupItem Normal = new LookupItem(1, "Normal");
    public static final LookupItem Deleted = new LookupItem(2, "Deleted");
}
