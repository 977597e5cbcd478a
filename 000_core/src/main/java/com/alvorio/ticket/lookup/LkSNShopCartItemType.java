/*
 * Lists the kinds of item a shopping cart line can hold, each a LookupItem with a fixed integer
 * code and a caption.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a shopping cart item.
 */
public class LkSNShopCartItemType {
    public static final LookupItem Ticket = new LookupItem(1, "Ticket");
    public static final LookupItem MatrixCell = new LookupItem(2, "Matrix cell");
    public static final LookupItem Portfolio = new LookupItem(3, "Portfolio");
    public static final LookupItem Media = new LookupItem(4, "Media");
    public static final LookupItem Voucher = new LookupItem(5, "Voucher");
    /**
     * The constant is named PromoRule, but its caption reads Promotion; code 6 is what getCode
     * compares.
     */
    public static final LookupItem PromoRule = new LookupItem(6, "Promotion");
    /**
     * Code 7 here is separate from CreditSettlement's code 17 in LkSNTransactionType, so the two
     * codes are not interchangeable.
     */
    public static final LookupItem CreditSettlement = new LookupItem(7, "Credit settlement");
}
