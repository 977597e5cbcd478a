package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A product found by the product search, with its price for the current sale channel. */
public class ProductSearchBean extends JvDocument {
    public final FtCurrency Price = new FtCurrency(this);
    public final DOProduct Product = new DOProduct(this);

    public ProductSearchBean() {
    }

    public ProductSearchBean(JvNode parentNode) {
        super(parentNode);
    }
}
