/*
 * Holds one balance of a portfolio, named by an optional membership point id and name, with its
 * amount and credit limit.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A balance of a portfolio: the wallet or a kind of membership points. */
public class DOPortfolioSlot extends JvDocument {
    public final FtUUID MembershipPointId = new FtUUID(this);
    public final FtString MembershipPointName = new FtString(this);
    /**
     * The balance and its limit are plain amounts; nothing here compares them.
     */
    public final FtCurrency SlotBalance = new FtCurrency(this);
    public final FtCurrency SlotCreditLimit = new FtCurrency(this);

    public DOPortfolioSlot() {
    }

    public DOPortfolioSlot(JvNode parentNode) {
        super(parentNode);
    }
}
