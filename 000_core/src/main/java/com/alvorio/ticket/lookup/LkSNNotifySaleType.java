package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: when an external system is notified of a sale.
 */
public class LkSNNotifySaleType {
    public static final LookupItem MediaLookup = new LookupItem(1, "On media lookup");
    public static final LookupItem CashInput = new LookupItem(2, "On cash input");
}
