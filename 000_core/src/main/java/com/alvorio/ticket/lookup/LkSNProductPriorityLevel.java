package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: priority of a product within a package.
 */
public class LkSNProductPriorityLevel {
    public static final LookupItem Primary = new LookupItem(1, "Primary");
    public static final LookupItem Secondary = new LookupItem(2, "Secondary");
}
