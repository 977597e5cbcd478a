package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: type of a workstation.
 */
public class LkSNWorkstationType {
    public static final LookupItem POS = new LookupItem(1, "Point of sale");
    public static final LookupItem APT = new LookupItem(2, "Access point");
}
