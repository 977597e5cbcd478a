package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of sale a survey is asked for.
 */
public class LkSNSurveySaleType {
    public static final LookupItem All = new LookupItem(1, "All sales");
    public static final LookupItem StraightSale = new LookupItem(2, "Straight sale");
    public static final LookupItem Reservation = new LookupItem(3, "Reservation");
}
