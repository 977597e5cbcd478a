/*
 * Names a linked sale by both its UUID and its code, plus a SplitSource flag; the no-argument
 * constructor builds one alone, the other builds it under a parent node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A sale linked to another one by a split. */
public class DOLinkedSaleRef extends JvDocument {
    public final FtUUID SaleId = new FtUUID(this);
    public final FtString SaleCode = new FtString(this);
    public final FtBoolean SplitSource = new FtBoolean(this);

    public DOLinkedSaleRef() {
    }

    public DOLinkedSaleRef(JvNode parentNode) {
        super(parentNode);
    }
}
