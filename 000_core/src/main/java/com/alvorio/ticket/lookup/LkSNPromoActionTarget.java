package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: what a promotion action applies to.
 */
public class LkSNPromoActionTarget {
    public static final LookupItem Item = new LookupItem(1, "Item");
}
