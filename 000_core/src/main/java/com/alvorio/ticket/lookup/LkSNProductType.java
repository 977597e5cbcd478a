/*
 * Four product kinds as LookupItem constants, coded 1 to 4.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a product.
 */
public class LkSNProductType {
    public static final LookupItem Product = new LookupItem(1, "Product");
    public static final LookupItem Package = new LookupItem(2, "Package");
    public static final LookupItem Fee = new LookupItem(3, "Fee");
    /**
     * PromoRule is 4 here but 12 in LkSNEntityType.
     */
    public static final LookupItem PromoRule = new LookupItem(4, "Promotion");
}
