/*
 * Four installment contract statuses, coded 1 to 4.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of an installment contract.
 */
public class LkSNInstallmentContractStatus {
    public static final LookupItem Active = new LookupItem(1, "Active");
    public static final LookupItem Blocked = new LookupItem(2, "Blocked");
    /**
     * Cancelled and Voided share their names with the Cancel and Void rights, but their codes are
     * 3 and 4, not 1 and 2.
     */
    public static final LookupItem Cancelled = new LookupItem(3, "Cancelled");
    public static final LookupItem Voided = new LookupItem(4, "Voided");
}
