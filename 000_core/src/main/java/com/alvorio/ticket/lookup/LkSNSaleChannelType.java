package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a sale channel.
 */
public class LkSNSaleChannelType {
    public static final LookupItem Internal = new LookupItem(1, "Internal");
    public static final LookupItem External = new LookupItem(2, "External");
}
