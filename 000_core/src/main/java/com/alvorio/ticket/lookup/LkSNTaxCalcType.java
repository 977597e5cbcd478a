package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how taxes are calculated on a sale.
 */
public class LkSNTaxCalcType {
    public static final LookupItem TaxExempt = new LookupItem(1, "Tax exempt");
}
