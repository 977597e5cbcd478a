package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: sale status of a product or promotion: on sale always, only while connected, or only while offline.
 */
public class LkSNProductStatus {
    public static final LookupItem OnSale = new LookupItem(1, "On sale");
    public static final LookupItem OnSale_Online = new LookupItem(2, "On sale online only");
    public static final LookupItem OnSale_Offline = new LookupItem(3, "On sale offline only");
}
