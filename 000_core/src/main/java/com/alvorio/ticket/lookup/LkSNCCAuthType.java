package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a credit card (or wallet) authorization request.
 */
public class LkSNCCAuthType {
    public static final LookupItem Sale = new LookupItem(1, "Sale");
    public static final LookupItem VoidSale = new LookupItem(2, "Void sale");
    public static final LookupItem Refund = new LookupItem(3, "Refund");
}
