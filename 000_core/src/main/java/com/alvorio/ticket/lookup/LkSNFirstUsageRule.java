package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: first-usage rule of a product whose first usage is entered at sale (variable).
 */
public class LkSNFirstUsageRule {
    public static final LookupItem VarExpirationDate = new LookupItem(1, "Variable first usage date");
    public static final LookupItem VarValidityDay = new LookupItem(2, "Variable validity days");
    public static final LookupItem VarDateRange = new LookupItem(3, "Variable date range");
}
