package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of one installment of a contract.
 */
public class LkSNInstallmentStatus {
    public static final LookupItem Pending = new LookupItem(1, "Pending");
    public static final LookupItem Succeeded = new LookupItem(2, "Succeeded");
    public static final LookupItem Failed = new LookupItem(3, "Failed");
    public static final LookupItem WrittenOff = new LookupItem(4, "Written off");
}
