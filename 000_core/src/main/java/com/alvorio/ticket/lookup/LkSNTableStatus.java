/*
 * Lists the states a restaurant table can be in, from available through in use, booked and billing
 * to cleaning or out of order.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a restaurant table (open tab).
 */
public class LkSNTableStatus {
    /**
     * Codes are plain numbers 1 to 6 with no ranges, and this class has no range helper like
     * LkSNTicketStatus.isGood.
     */
    public static final LookupItem Available = new LookupItem(1, "Available");
    public static final LookupItem InUse = new LookupItem(2, "In use");
    public static final LookupItem Booked = new LookupItem(3, "Booked");
    public static final LookupItem Bill = new LookupItem(4, "Bill requested");
    public static final LookupItem ToBeCleaned = new LookupItem(5, "To be cleaned");
    public static final LookupItem OutOfOrder = new LookupItem(6, "Out of order");
}
