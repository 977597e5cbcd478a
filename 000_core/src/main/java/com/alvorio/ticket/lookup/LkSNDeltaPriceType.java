package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how a performance's price change applies to the product price.
 */
public class LkSNDeltaPriceType {
    public static final LookupItem Absolute = new LookupItem(1, "Absolute");
    public static final LookupItem Percentage = new LookupItem(2, "Percentage");
}
