package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of movement on a wallet slot.
 */
public class LkSNPortfolioSlotLogType {
    public static final LookupItem TopUp = new LookupItem(1, "Top-up");
    public static final LookupItem Charge = new LookupItem(2, "Charge");
    public static final LookupItem Refund = new LookupItem(3, "Refund");
    public static final LookupItem Expiration = new LookupItem(4, "Expiration");
}
