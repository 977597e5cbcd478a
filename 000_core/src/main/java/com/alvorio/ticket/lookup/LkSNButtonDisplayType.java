package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: size of a catalog button on the board: columns x rows of grid cells (the name says it).
 */
public class LkSNButtonDisplayType {
    public static final LookupItem _1x1 = new LookupItem(1, "Small (1x1)");
    public static final LookupItem _2x1 = new LookupItem(2, "Wide (2x1)");
    public static final LookupItem _2x2 = new LookupItem(3, "Large (2x2)");
}
