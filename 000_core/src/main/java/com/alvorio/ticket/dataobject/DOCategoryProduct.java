/*
 * Keeps a category's products as one string array of product ids, with no nested record built for
 * each product.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The products of a category. */
public class DOCategoryProduct extends JvDocument {
    public final FtStringArray ProductIDs = new FtStringArray(this);

    public DOCategoryProduct() {
    }

    public DOCategoryProduct(JvNode parentNode) {
        super(parentNode);
    }
}
