/*
 * Check manager for operations on an existing portfolio ticket. It registers the refundable,
 * upgrade restriction, used-ticket upgrade, renew and CheckSiaeVoidRules checks in that order. The
 * checks read the ticket, portfolio, transaction type and partial refund through this manager's
 * getters, and the refundable check can replace the partial refund while the chain runs.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.app.pos.siae.CheckSiaeVoidRules;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOTicketRefund;

public class CheckTicketManager extends CheckManagerBase {

    private DOPortfolio portfolio;
    private DOPortfolio.DOTicket ticket;
    private LookupItem transactionType;
    private DOTicketRefund partialRefund;

    public CheckTicketManager() {
        registerCheck(new CheckTicketRefundable(this));
        registerCheck(new CheckTicketUpgRestrictions(this));
        registerCheck(new CheckTicketUpgUsed(this));
        registerCheck(new CheckTicketRenew(this));
        registerCheck(new CheckSiaeVoidRules(this));
    }

    public void setPortfolio(DOPortfolio portfolio) {
        this.portfolio = portfolio;
    }

    public DOPortfolio getPortfolio() {
        return portfolio;
    }

    public void setTicket(DOPortfolio.DOTicket ticket) {
        this.ticket = ticket;
    }

    public DOPortfolio.DOTicket getTicket() {
        return ticket;
    }

    public void setTransactionType(LookupItem transactionType) {
        this.transactionType = transactionType;
    }

    public LookupItem getTransactionType() {
        return transactionType;
    }

    /**
     * Returns false when no transaction type is set or the argument array is null, so checks tied
     * to a specific type just pass through.
     */
    public boolean isTransactionType(LookupItem... transactionTypes) {
        if (transactionType != null && transactionTypes != null) {
            return transactionType.isLookup(transactionTypes);
        }
        return false;
    }

    public void setPartialRefund(DOTicketRefund partialRefund) {
        this.partialRefund = partialRefund;
    }

    public DOTicketRefund getPartialRefund() {
        return partialRefund;
    }

    /**
     * All four values are set before the chain starts, because the first check runs synchronously
     * inside execute(listener) and reads them straight away.
     */
    public void execute(DOPortfolio portfolio, DOPortfolio.DOTicket ticket, LookupItem transactionType, DOTicketRefund partialRefund, ICheckManagerListener listener) {
        setPortfolio(portfolio);
        setTicket(ticket);
        setTransactionType(transactionType);
        setPartialRefund(partialRefund);
        execute(listener);
    }
}
