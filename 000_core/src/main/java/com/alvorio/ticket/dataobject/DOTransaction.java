/*
 * Holds the full picture of one transaction: its code, time and type, the sale and accounts it
 * belongs to, where and by whom it was done, its totals, and five child lists for locations, sold
 * items, payments, tickets and media. Scalar fields sit directly on the document, while each list
 * is an FtList given its item class; DOItemRecap is the only item type declared here. The
 * parentNode constructors let this document and its items be nested under another node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/** A posted transaction as the transaction search and detail show it. */
public class DOTransaction extends JvDocument {
    public final FtString TransactionCode = new FtString(this);
    public final FtTimestamp TransactionDateTime = new FtTimestamp(this);
    public final FtLookup<LkSNTransactionType> TransactionType =
            new FtLookup<>(this, LkSNTransactionType.class);
    /**
     * Flags is plain text, not a lookup or a boolean, so nothing here gives its contents a type.
     */
    public final FtString Flags = new FtString(this);
    public final FtUUID SaleId = new FtUUID(this);
    public final FtString SaleCode = new FtString(this);
    public final FtUUID SaleAccountId = new FtUUID(this);
    public final FtString SaleAccountName = new FtString(this);
    public final FtString BoxCode = new FtString(this);
    public final FtString LocationName = new FtString(this);
    public final FtString OpAreaName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);
    public final FtString UserAccountName = new FtString(this);
    public final FtUUID SupAccountId = new FtUUID(this);
    public final FtString SupAccountName = new FtString(this);
    public final FtInteger ItemCount = new FtInteger(this);
    /**
     * Totals and paid amounts are separate fields, each with its own tax, so what the transaction
     * is worth and what was paid can be shown side by side.
     */
    public final FtCurrency TotalAmount = new FtCurrency(this);
    public final FtCurrency TotalTax = new FtCurrency(this);
    public final FtCurrency PaidAmount = new FtCurrency(this);
    public final FtCurrency PaidTax = new FtCurrency(this);
    public final FtList<DOLocationOwner> LocationList = new FtList<>(this, DOLocationOwner.class);
    public final FtList<DOItemRecap> ItemList = new FtList<>(this, DOItemRecap.class);
    public final FtList<DOPaymentRef> PaymentList = new FtList<>(this, DOPaymentRef.class);
    public final FtList<DOTicketRef> TicketList = new FtList<>(this, DOTicketRef.class);
    public final FtList<DOMediaRef> MediaList = new FtList<>(this, DOMediaRef.class);

    /** A sold item in the transaction detail. */
    public static class DOItemRecap extends JvDocument {
        public final FtString ProductName = new FtString(this);
        public final FtUUID EventId = new FtUUID(this);
        public final FtString EventName = new FtString(this);
        public final FtTimestamp PerformanceDateTime = new FtTimestamp(this);
        public final FtUUID AdmLocationId = new FtUUID(this);
        public final FtString AdmLocationName = new FtString(this);
        /**
         * The quantity and total summarise this product's units for the event, performance and
         * admission location given above.
         */
        public final FtInteger TIQuantity = new FtInteger(this);
        public final FtCurrency TotalAmount = new FtCurrency(this);

        public DOItemRecap() {
        }

        public DOItemRecap(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOTransaction() {
    }

    public DOTransaction(JvNode parentNode) {
        super(parentNode);
    }
}
