/*
 * Holds one payment as an entry of a payment list: its id, its type as an LkSNPaymentType lookup,
 * whether it has a document, and its amount, each a typed field built with this document as its
 * parent.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/** A payment in a list of payments. */
public class DOPaymentRef extends JvDocument {
    public final FtUUID PaymentId = new FtUUID(this);
    public final FtLookup<LkSNPaymentType> PaymentType = new FtLookup<>(this, LkSNPaymentType.class);
    public final FtBoolean HasDocument = new FtBoolean(this);
    public final FtCurrency PaymentAmount = new FtCurrency(this);

    public DOPaymentRef() {
    }

    /**
     * Hands parentNode to the base so the entry is built as a child of an owning node; the no-arg
     * constructor makes it standalone.
     */
    public DOPaymentRef(JvNode parentNode) {
        super(parentNode);
    }
}
