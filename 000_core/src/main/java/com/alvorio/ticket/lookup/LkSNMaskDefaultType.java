package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how the default value of a mask field is given.
 */
public class LkSNMaskDefaultType {
    public static final LookupItem Constant = new LookupItem(1, "Constant");
    public static final LookupItem TodayDelta = new LookupItem(2, "Today plus days");
}
