package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: expiration rule of a product whose expiration is entered at sale (variable).
 */
public class LkSNExpirationRule {
    public static final LookupItem VarExpirationDate = new LookupItem(1, "Variable expiration date");
    public static final LookupItem VarValidityDay = new LookupItem(2, "Variable validity days");
    public static final LookupItem VarDateRange = new LookupItem(3, "Variable date range");
}
