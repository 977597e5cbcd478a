/*
 * Lists the kinds of use recorded for a ticket: passing in, passing out, or redeeming a product.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a ticket usage.
 */
public class LkSNTicketUsageType {
    public static final LookupItem Entry = new LookupItem(1, "Entry");
    public static final LookupItem Exit = new LookupItem(2, "Exit");
    public static final LookupItem ProductRedeem = new LookupItem(3, "Product redemption");
}
