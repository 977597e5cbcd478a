package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a credit (amount owed by an account).
 */
public class LkSNCreditStatus {
    public static final LookupItem Opened = new LookupItem(1, "Opened");
    public static final LookupItem Invoiced = new LookupItem(2, "Invoiced");
    public static final LookupItem Paid = new LookupItem(3, "Paid");
}
