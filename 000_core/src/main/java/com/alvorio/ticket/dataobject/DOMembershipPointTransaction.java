package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The result of a membership points deposit: the portfolio balances after it. */
public class DOMembershipPointTransaction extends JvDocument {
    public final FtList<DOPortfolioSlot> SlotList = new FtList<>(this, DOPortfolioSlot.class);

    public DOMembershipPointTransaction() {
    }

    public DOMembershipPointTransaction(JvNode parentNode) {
        super(parentNode);
    }
}
