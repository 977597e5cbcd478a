package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: refund of used tickets. Each item is its own grant (not a level): UsedPartial refunds the unused part, UsedFull the full price.
 */
public class LkSNRightProductRefundUsed {
    public static final LookupItem UsedPartial = new LookupItem(1, "Partial refund of used tickets");
    public static final LookupItem UsedFull = new LookupItem(2, "Full refund of used tickets");
}
