/*
 * Records an open credit as flat fields. It holds the account, the payment behind the credit with
 * its amount and due date, and two status lookups: a general one and a credit-specific one. The
 * issue and settle descriptions are kept as plain text for the transactions on either side of the
 * credit.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNCreditStatus;

/** An open credit of an account: a payment made on credit and not settled yet. */
public class DOCredit extends JvDocument {
    public final FtUUID AccountId = new FtUUID(this);
    public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);
    public final FtLookup<LkSNCreditStatus> CreditStatus = new FtLookup<>(this, LkSNCreditStatus.class);
    public final FtDate DueDate = new FtDate(this);
    public final FtString IssueTransactionDesc = new FtString(this);
    public final FtCurrency PaymentAmount = new FtCurrency(this);
    public final FtUUID PaymentId = new FtUUID(this);
    public final FtString SettleTransactionDesc = new FtString(this);

    public DOCredit() {
    }

    public DOCredit(JvNode parentNode) {
        super(parentNode);
    }
}
