package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: what happens with the balance of a media when it is given back.
 */
public class LkSNMediaCashoutOption {
    public static final LookupItem Ask = new LookupItem(1, "Ask");
}
