/*
 * Names one tax by id, code and text and gives its amount on a single unit; DOWalletSaleItem keeps
 * a list of these for each item.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A tax on one unit of an item. */
public class DOUnitTax extends JvDocument {
    public final FtUUID TaxId = new FtUUID(this);
    public final FtString TaxCode = new FtString(this);
    public final FtString TaxName = new FtString(this);
    public final FtCurrency TaxAmount = new FtCurrency(this);

    public DOUnitTax() {
    }

    public DOUnitTax(JvNode parentNode) {
        super(parentNode);
    }
}
