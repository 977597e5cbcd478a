package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how the card data of an authorization was entered.
 */
public class LkSNCCInputType {
    public static final LookupItem Swiped = new LookupItem(1, "Swiped");
    public static final LookupItem Manual = new LookupItem(2, "Manual entry");
}
