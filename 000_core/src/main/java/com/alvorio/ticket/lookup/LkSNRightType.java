package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: type of a stored right record.
 */
public class LkSNRightType {
    public static final LookupItem ToolbarJSON = new LookupItem(1, "Toolbar layout");
}
