/*
 * Points to a membership ticket through the account, the portfolio, the product and its category,
 * and the ticket itself, each by UUID with a code or name beside most of them. It also holds an
 * icon and a validity date range.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A membership (a membership ticket) of an account. */
public class DOMembershipRef extends JvDocument {
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountName = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtUUID PortfolioId = new FtUUID(this);
    /**
     * ProductCategoryId has no name or code field next to it, unlike the product and the ticket.
     */
    public final FtUUID ProductCategoryId = new FtUUID(this);
    public final FtString ProductCode = new FtString(this);
    public final FtUUID ProductId = new FtUUID(this);
    public final FtString ProductName = new FtString(this);
    public final FtString TicketCode = new FtString(this);
    public final FtUUID TicketId = new FtUUID(this);
    public final FtDate ValidDateFrom = new FtDate(this);
    public final FtDate ValidDateTo = new FtDate(this);

    public DOMembershipRef() {
    }

    public DOMembershipRef(JvNode parentNode) {
        super(parentNode);
    }
}
