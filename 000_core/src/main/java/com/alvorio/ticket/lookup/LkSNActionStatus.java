package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of an action (such as an e-mail) linked to an account or a sale.
 */
public class LkSNActionStatus {
    public static final LookupItem Draft = new LookupItem(1, "Draft");
    public static final LookupItem Sent = new LookupItem(2, "Sent");
}
