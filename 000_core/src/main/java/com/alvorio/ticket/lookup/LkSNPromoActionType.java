package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a promotion action.
 */
public class LkSNPromoActionType {
    public static final LookupItem PercDiscount = new LookupItem(1, "Percentage discount");
}
