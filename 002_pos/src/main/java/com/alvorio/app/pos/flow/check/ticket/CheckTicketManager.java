/*
 * Holds the ticket context that the registered ticket checks read and write: portfolio, ticket,
 * transaction type and an optional partial refund. It runs the checks through the inherited
 * execute(listener). The five-argument execute sets all four values first, because the checks read
 * them through the getters while they run. During a run, CheckTicketRefundable may replace the
 * partial refund with the user's choice.
 */
package com.alvorio.app.pos.flow.check.ticket;

import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOTicketRefund;

public class CheckTicketManager extends CheckManagerBase {

	/**
	 * Checks are registered in this order: refundable, upgrade restrictions, upgrade used, renew,
	 * SIAE void.
	 */
	public CheckTicketManager() {
		registerCheck(new CheckTicketRefundable(this));
		registerCheck(new CheckTicketUpgRestrictions(this));
		registerCheck(new CheckTicketUpgUsed(this));
		registerCheck(new CheckTicketRenew(this));
		registerCheck(new CheckSiaeVoidRules(this));
	}
	
	/* PROPERTIES */
	
	private DOPortfolio portfolio;
	public void setPortfolio(DOPortfolio portfolio) {
		this.portfolio = portfolio;
	}
	public DOPortfolio getPortfolio() {
		return portfolio;
	}
	
	private DOPortfolio.DOTicket ticket;
	public void setTicket(DOPortfolio.DOTicket ticket) {
		this.ticket = ticket;
	}
	public DOPortfolio.DOTicket getTicket() {
		return ticket;
	}
	
	private LookupItem transactionType;	
	public void setTransactionType(LookupItem transactionType) {
		this.transactionType = transactionType;
	}
	public LookupItem getTransactionType() {
		return transactionType;
	}
	
	/**
	 * Returns false when no transaction type is set or the argument array is null; otherwise
	 * matching is delegated to LookupItem.isLookup.
	 */
	public boolean isTransactionType(LookupItem... transactionTypes) {
		if ((transactionType==null) || (transactionTypes==null)) 
			return false;
		return transactionType.isLookup(transactionTypes);
	}
	
	/**
	 * After a run this holds the refund chosen in the used-ticket void form, or null when a full
	 * refund was chosen.
	 */
	private DOTicketRefund partialRefund;
	public void setPartialRefund(DOTicketRefund partialRefund) {
		this.partialRefund = partialRefund;
	}
	public DOTicketRefund getPartialRefund() {
		return partialRefund;
	}
	
	/* METHODS */
	
	public void execute(DOPortfolio portfolio, DOPortfolio.DOTicket ticket, LookupItem transactionType, 
			DOTicketRefund partialRefund, CheckManagerBase.ICheckManagerListener listener) {
		// Every value is overwritten on each call, including with null, so nothing from a previous
		// run survives.
		setPortfolio(portfolio);
		setTicket(ticket);
		setTransactionType(transactionType);
		setPartialRefund(partialRefund);
		execute(listener);
	}
}
