package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how the item of a product attribute is chosen: dynamic ones are chosen at sale, DynForce with a preselected default.
 */
public class LkSNAttributeSelection {
    public static final LookupItem Dynamic = new LookupItem(1, "Dynamic");
    public static final LookupItem DynForce = new LookupItem(2, "Dynamic with default");
}
