package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The data of a document generated for the accounts of a sale. */
public class DOPrint_AutoGenDoc extends JvDocument {
    public final DOPrint_TrnReceipt.DOReceiptTransaction Transaction =
            new DOPrint_TrnReceipt.DOReceiptTransaction(this);
    public final DOAccount MainAccount = new DOAccount(this);
    public final FtList<DOAccount> AccountList = new FtList<>(this, DOAccount.class);
    public final FtList<DOSaleItemRecap> SaleItemList = new FtList<>(this, DOSaleItemRecap.class);

    /** A sold item of a generated document, with the account of its portfolio. */
    public static class DOSaleItemRecap extends DOPrint_TrnReceipt.DOSaleItemRecap {
        public final DOAccount PortfolioAccount = new DOAccount(this);

        public DOSaleItemRecap() {
        }

        public DOSaleItemRecap(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOPrint_AutoGenDoc() {
    }

    public DOPrint_AutoGenDoc(JvNode parentNode) {
        super(parentNode);
    }
}
