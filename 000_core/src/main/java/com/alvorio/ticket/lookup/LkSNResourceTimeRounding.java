package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: rounding of resource booking times; the code is the number of minutes.
 */
public class LkSNResourceTimeRounding {
    public static final LookupItem m05 = new LookupItem(5, "5 minutes");
    public static final LookupItem m10 = new LookupItem(10, "10 minutes");
    public static final LookupItem m15 = new LookupItem(15, "15 minutes");
    public static final LookupItem m20 = new LookupItem(20, "20 minutes");
    public static final LookupItem m30 = new LookupItem(30, "30 minutes");
}
