/*
 * Records one payment of a transaction: its type, status and method, the amount in the main
 * currency and in a foreign one with the rate, a change flag, a count and a metadata list.
 * Sub-nodes for card, credit line, wallet, membership points and intercompany cost center are all
 * created with every payment. Because they always exist, the kind of payment can't be told from
 * which of them is present. The card node is a top-level type, while the credit line, wallet and
 * membership point nodes reuse types nested in DOPayment.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/** A payment as a transaction records it. */
public class DOSalePayment extends JvDocument {
    public final FtLookup<LkSNPaymentType> PaymentType = new FtLookup<>(this, LkSNPaymentType.class);
    public final FtLookup<LkSNPaymentStatus> PaymentStatus = new FtLookup<>(this, LkSNPaymentStatus.class);
    public final FtUUID PaymentMethodId = new FtUUID(this);
    public final FtString PaymentMethodName = new FtString(this);
    public final FtCurrency PaymentAmount = new FtCurrency(this);
    /**
     * PaymentAmount and CurrencyAmount are separate stored values next to CurrencyISO and
     * ExchangeRate, and nothing here converts one into the other.
     */
    public final FtCurrency CurrencyAmount = new FtCurrency(this);
    public final FtString CurrencyISO = new FtString(this);
    public final FtCurrency ExchangeRate = new FtCurrency(this);
    public final FtBoolean Change = new FtBoolean(this);
    public final FtInteger PaymentCount = new FtInteger(this);
    public final FtList<DOMetaDataItem> PaymentDataList = new FtList<>(this, DOMetaDataItem.class);
    public final DOPayCreditCard CreditCard = new DOPayCreditCard(this);
    public final DOPayment.DOPayCredit CreditLine = new DOPayment.DOPayCredit(this);
    public final DOPayment.DOPayWallet Wallet = new DOPayment.DOPayWallet(this);
    public final DOPayment.DOPayMembershipPoint MembershipPoint = new DOPayment.DOPayMembershipPoint(this);
    public final DOIntercompanyCostCenter IntercompanyCostCenter = new DOIntercompanyCostCenter(this);

    public DOSalePayment() {
    }

    public DOSalePayment(JvNode parentNode) {
        super(parentNode);
    }
}
