package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: what a survey is attached to.
 */
public class LkSNSurveyType {
    public static final LookupItem Sale = new LookupItem(1, "Sale");
    public static final LookupItem Transaction = new LookupItem(2, "Transaction");
}
