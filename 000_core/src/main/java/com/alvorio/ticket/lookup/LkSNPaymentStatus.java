/*
 * Four payment statuses as LookupItem constants, coded 1 to 4.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a payment (split).
 */
public class LkSNPaymentStatus {
    public static final LookupItem ToBeApproved = new LookupItem(1, "To be approved");
    /**
     * Approved is 2 here but 1 in LkSNCCAuthStatus, so the codes of the two tables are not
     * interchangeable.
     */
    public static final LookupItem Approved = new LookupItem(2, "Approved");
    public static final LookupItem Failed = new LookupItem(3, "Failed");
    public static final LookupItem Voided = new LookupItem(4, "Voided");
}
