/*
 * Three resource schedule statuses as LookupItem constants, coded 1 to 3 in the order Booked,
 * Handed over, Returned.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a resource schedule.
 */
public class LkSNResourceScheduleStatus {
    public static final LookupItem Booked = new LookupItem(1, "Booked");
    public static final LookupItem HandedOver = new LookupItem(2, "Handed over");
    public static final LookupItem Returned = new LookupItem(3, "Returned");
}
