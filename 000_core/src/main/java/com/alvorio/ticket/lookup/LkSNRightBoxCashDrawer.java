package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: how the cash drawer opens on box operations.
 */
public class LkSNRightBoxCashDrawer {
    public static final LookupItem Automatic = new LookupItem(1, "Automatic");
    public static final LookupItem Manual = new LookupItem(2, "Manual");
}
