/*
 * Holds the values printed on a wallet payment receipt as a small document tree. The receipt is
 * the root, and it has two final child nodes, a transaction header and the wallet payment, both
 * created with the receipt as their parent. The header uses the transaction receipt's nested type,
 * so both kinds of receipt carry the same transaction fields.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNCCAuthType;

/** The data of a wallet payment receipt. */
public class DOPrint_WalletReceipt extends JvDocument {
    public final DOPrint_TrnReceipt.DOReceiptTransaction Transaction =
            new DOPrint_TrnReceipt.DOReceiptTransaction(this);
    public final DOWalletPayment WalletPayment = new DOWalletPayment(this);

    /** The wallet payment. */
    public static class DOWalletPayment extends JvNode {
        public final FtString MediaCode = new FtString(this);
        public final FtString MediaTDSSN = new FtString(this);
        public final FtString AccountCode = new FtString(this);
        public final FtString AccountName = new FtString(this);
        public final FtLookup<LkSNCCAuthType> CCAuthType = new FtLookup<>(this, LkSNCCAuthType.class);
        public final FtString CCAuthTypeDesc = new FtString(this);
        public final FtCurrency PaymentAmount = new FtCurrency(this);
        /**
         * The initial balance, the payment amount and the final balance are three independent
         * values, and nothing here derives one from the others.
         */
        public final FtCurrency InitialBalance = new FtCurrency(this);
        public final FtCurrency FinalBalance = new FtCurrency(this);

        public DOWalletPayment(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOPrint_WalletReceipt() {
    }

    public DOPrint_WalletReceipt(JvNode parentNode) {
        super(parentNode);
    }
}
