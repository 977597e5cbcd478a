package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of sale flow a cart follows.
 */
public class LkSNSaleFlowType {
    public static final LookupItem Portfolio = new LookupItem(1, "Portfolio");
}
