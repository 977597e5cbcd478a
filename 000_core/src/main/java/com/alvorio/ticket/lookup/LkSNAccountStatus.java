package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of an account (person or organization).
 */
public class LkSNAccountStatus {
    public static final LookupItem Active = new LookupItem(1, "Active");
    public static final LookupItem Blocked = new LookupItem(2, "Blocked");
}
