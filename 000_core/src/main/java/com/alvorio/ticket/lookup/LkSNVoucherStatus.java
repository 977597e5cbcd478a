/*
 * Lists the life stages of a voucher, from issued and committed through partial and full
 * redemption, or voided.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a voucher.
 */
public class LkSNVoucherStatus {
    public static final LookupItem Issued = new LookupItem(1, "Issued");
    public static final LookupItem Committed = new LookupItem(2, "Committed");
    /**
     * Code 3 sits between Committed and Redeemed.
     */
    public static final LookupItem PartiallyRedeemed = new LookupItem(3, "Partially redeemed");
    public static final LookupItem Redeemed = new LookupItem(4, "Redeemed");
    public static final LookupItem Voided = new LookupItem(5, "Voided");
}
