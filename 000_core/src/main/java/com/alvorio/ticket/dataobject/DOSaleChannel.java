/*
 * Pairs a sale channel's UUID with its code and name; DOProduct.DOPrice and DOShopCart refer to
 * channels by a UUID field of the same name.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A sale channel (prices and products depend on it). */
public class DOSaleChannel extends JvDocument {
    public final FtString SaleChannelCode = new FtString(this);
    public final FtUUID SaleChannelId = new FtUUID(this);
    public final FtString SaleChannelName = new FtString(this);

    public DOSaleChannel() {
    }

    public DOSaleChannel(JvNode parentNode) {
        super(parentNode);
    }
}
