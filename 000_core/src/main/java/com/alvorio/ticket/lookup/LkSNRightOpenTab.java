package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: open tab use (optional tool, allowed as a checkout step, or forced).
 */
public class LkSNRightOpenTab {
    public static final LookupItem Optional = new LookupItem(1, "Optional");
    public static final LookupItem Allowed = new LookupItem(2, "Allowed");
    public static final LookupItem Forced = new LookupItem(3, "Forced");
}
