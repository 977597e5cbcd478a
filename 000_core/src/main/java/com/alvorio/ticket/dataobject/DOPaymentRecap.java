/*
 * Flattens one payment into a single document: ids, time, type, method, status and amount, most
 * with a description string. The method detail documents are attached directly rather than through
 * a DODetail node. It reuses DOPayCreditCard and DOPayment's nested DOPayCredit, DOPayWallet and
 * DOPayMembershipPoint, each built with the recap as parent.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/** A payment of a sale or transaction as it is shown and printed. */
public class DOPaymentRecap extends JvDocument {
    public final FtUUID PaymentId = new FtUUID(this);
    public final FtTimestamp PaymentDateTime = new FtTimestamp(this);
    /**
     * PaymentType and PaymentStatus are lookups, with PaymentTypeDesc and PaymentStatusDesc kept
     * as separate text beside them.
     */
    public final FtLookup<LkSNPaymentType> PaymentType = new FtLookup<>(this, LkSNPaymentType.class);
    public final FtString PaymentTypeDesc = new FtString(this);
    public final FtUUID PaymentMethodId = new FtUUID(this);
    public final FtString PaymentMethodName = new FtString(this);
    public final FtString PaymentMethodNameDet = new FtString(this);
    public final FtString PaymentDesc = new FtString(this);
    public final FtLookup<LkSNPaymentStatus> PaymentStatus = new FtLookup<>(this, LkSNPaymentStatus.class);
    public final FtString PaymentStatusDesc = new FtString(this);
    public final FtCurrency PaymentAmount = new FtCurrency(this);
    public final FtCurrency ExchangeRate = new FtCurrency(this);
    /**
     * Unlike DOPayment.Split.DODetail, the recap has no intercompany cost center detail.
     */
    public final DOPayCreditCard CreditCard = new DOPayCreditCard(this);
    public final DOPayment.DOPayCredit Credit = new DOPayment.DOPayCredit(this);
    public final DOPayment.DOPayWallet Wallet = new DOPayment.DOPayWallet(this);
    public final DOPayment.DOPayMembershipPoint MembershipPoint = new DOPayment.DOPayMembershipPoint(this);
    public final FtList<DOMetaDataItem> PaymentDataList = new FtList<>(this, DOMetaDataItem.class);

    public DOPaymentRecap() {
    }

    public DOPaymentRecap(JvNode parentNode) {
        super(parentNode);
    }
}
