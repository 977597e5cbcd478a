/*
 * Pairs a discount amount with the id of the promotion product that gave it, as two flat fields
 * with no nested records.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A discount applied to an item. */
public class DODiscount extends JvDocument {
    public final FtUUID PromoProductId = new FtUUID(this);
    public final FtCurrency DiscountAmount = new FtCurrency(this);

    public DODiscount() {
    }

    public DODiscount(JvNode parentNode) {
        super(parentNode);
    }
}
