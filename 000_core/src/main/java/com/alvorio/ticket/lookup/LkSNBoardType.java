package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: the kind of main board the POS shows.
 */
public class LkSNBoardType {
    public static final LookupItem Standard = new LookupItem(1, "Standard board");
    public static final LookupItem Kiosk = new LookupItem(2, "Kiosk");
}
