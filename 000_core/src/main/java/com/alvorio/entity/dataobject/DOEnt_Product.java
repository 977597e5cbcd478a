package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOProduct;

/**
 * A product entity: the product document loaded by id.
 */
public class DOEnt_Product extends DOEntBase {
    public final DOProduct Product = new DOProduct(this);

    public DOEnt_Product() {
    }

    public DOEnt_Product(JvNode parentNode) {
        super(parentNode);
    }
}
