package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how the expiration of a ticket is applied at its usages.
 */
public class LkSNExpirationUsageType {
    public static final LookupItem AsScheduled = new LookupItem(1, "As scheduled");
}
