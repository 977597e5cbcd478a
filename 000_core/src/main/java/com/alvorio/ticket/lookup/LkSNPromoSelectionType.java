package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how a promotion rule is applied to a cart.
 */
public class LkSNPromoSelectionType {
    public static final LookupItem Automatic = new LookupItem(1, "Automatic");
    public static final LookupItem Optional = new LookupItem(2, "Optional");
    public static final LookupItem Manual = new LookupItem(3, "Manual");
}
