package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: outcome of a credit card authorization.
 */
public class LkSNCCAuthStatus {
    public static final LookupItem Approved = new LookupItem(1, "Approved");
    public static final LookupItem Declined = new LookupItem(2, "Declined");
}
