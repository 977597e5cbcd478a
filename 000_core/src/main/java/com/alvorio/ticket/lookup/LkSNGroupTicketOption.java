package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: whether a quantity of tickets is printed as one group ticket or one ticket each.
 */
public class LkSNGroupTicketOption {
    public static final LookupItem NoGroup = new LookupItem(1, "One ticket each");
    public static final LookupItem Group = new LookupItem(2, "One group ticket");
}
