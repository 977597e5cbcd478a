package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a seat hold.
 */
public class LkSNSeatHoldStatus {
    public static final LookupItem Hold = new LookupItem(1, "Hold");
    public static final LookupItem Freeze = new LookupItem(2, "Freeze");
    public static final LookupItem Released = new LookupItem(3, "Released");
}
