package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The partial refund of a used ticket: how much each unit gives back. */
public class DOTicketRefund extends JvDocument {
    public final FtUUID TicketId = new FtUUID(this);
    public final FtCurrency UnitRefundAmount = new FtCurrency(this);

    public DOTicketRefund() {
    }

    public DOTicketRefund(JvNode parentNode) {
        super(parentNode);
    }
}
