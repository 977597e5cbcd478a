/*
 * Holds one sale for its detail view as a flat set of display values, mostly names rather than ids
 * (channel, account, location, area, workstation, user). It also holds amounts and two lists of
 * payment and transaction references. Totals and counts are stored as given; nothing here sums the
 * payments into PaidAmount or counts the transactions into ItemCount.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNSaleStatus;

/** A sale (reservation) as the sale detail shows it. */
public class DOSale extends JvDocument {
    public final FtString SaleCode = new FtString(this);
    public final FtTimestamp SaleDateTime = new FtTimestamp(this);
    public final FtLookup<LkSNSaleStatus> SaleStatus = new FtLookup<>(this, LkSNSaleStatus.class);
    /**
     * Flags is a single string, not the set of separate booleans that DOSaleRef uses.
     */
    public final FtString Flags = new FtString(this);
    public final FtBoolean AutoPurge = new FtBoolean(this);
    public final FtString SaleChannelName = new FtString(this);
    public final FtString AccountName = new FtString(this);
    public final FtString LocationName = new FtString(this);
    public final FtString OpAreaName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);
    public final FtString UserAccountName = new FtString(this);
    public final FtInteger ItemCount = new FtInteger(this);
    public final FtCurrency TotalAmount = new FtCurrency(this);
    public final FtCurrency TotalTax = new FtCurrency(this);
    public final FtCurrency PaidAmount = new FtCurrency(this);
    /**
     * The two lists hold DOPaymentRef and DOTransactionRef entries rather than DOSalePayment
     * documents.
     */
    public final FtList<DOPaymentRef> PaymentList = new FtList<>(this, DOPaymentRef.class);
    public final FtList<DOTransactionRef> TransactionList = new FtList<>(this, DOTransactionRef.class);

    public DOSale() {
    }

    public DOSale(JvNode parentNode) {
        super(parentNode);
    }
}
