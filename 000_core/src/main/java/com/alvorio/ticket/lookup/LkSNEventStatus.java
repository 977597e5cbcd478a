package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: sale status of an event.
 */
public class LkSNEventStatus {
    public static final LookupItem OnSale = new LookupItem(1, "On sale");
}
