/*
 * Carries the small set of fields needed to list a transaction and reach it again: its id and
 * code, time, type, owning sale, total and four yes/no status flags. Unlike DOTransaction it holds
 * a TransactionId.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/** A transaction in a list of transactions (search results, transactions of a sale). */
public class DOTransactionRef extends JvDocument {
    public final FtUUID TransactionId = new FtUUID(this);
    public final FtString TransactionCode = new FtString(this);
    public final FtTimestamp TransactionDateTime = new FtTimestamp(this);
    public final FtLookup<LkSNTransactionType> TransactionType =
            new FtLookup<>(this, LkSNTransactionType.class);
    public final FtUUID SaleId = new FtUUID(this);
    public final FtString SaleCode = new FtString(this);
    public final FtCurrency TotalAmount = new FtCurrency(this);
    /**
     * Approved, Paid, Printed and Validated are independent booleans; no field here ties them to
     * each other or to TransactionType.
     */
    public final FtBoolean Approved = new FtBoolean(this);
    public final FtBoolean Paid = new FtBoolean(this);
    public final FtBoolean Printed = new FtBoolean(this);
    public final FtBoolean Validated = new FtBoolean(this);

    public DOTransactionRef() {
    }

    public DOTransactionRef(JvNode parentNode) {
        super(parentNode);
    }
}
