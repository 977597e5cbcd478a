package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: which locations the user may see in audit reports.
 */
public class LkSNAuditLocationFilter {
    public static final LookupItem All = new LookupItem(1, "All locations");
}
