/*
 * Guards ticket voids of used tickets when the operator's ProductRefundUsed right allows partial
 * refunds. A non-refundable ticket is rejected with an EUserException. Otherwise FrmUsedTicketVoid
 * lets the user pick a partial or a full refund, and the choice is stored on the manager before
 * the check completes. Every other case passes immediately.
 */
package com.alvorio.app.pos.flow.check.ticket;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.app.pos.forms.FrmUsedTicketVoid;
import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOTicketRefund;
import com.alvorio.ticket.lookup.LkSNRightProductRefundUsed;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckTicketRefundable extends CheckBase {

	public CheckTicketRefundable(CheckManagerBase manager) {
		super(manager);
	}

	@Override
	protected void execute() {
		if (manager instanceof CheckTicketManager)   {
			final CheckTicketManager localManager = (CheckTicketManager) manager;
			
			if (localManager.isTransactionType(LkSNTransactionType.TicketVoid)) {
				// Both conditions are needed: the ticket has a first-usage date on the ticket
				// itself, and the operator's right matches UsedPartial.
				if (!localManager.getTicket().FirstUsageDateTime.isNull() && 
						LkSNRightProductRefundUsed.UsedPartial.check(CFG.getRights().ProductRefundUsed)) {
					
					if (!localManager.getTicket().Refundable.getBoolean()) {
						throw new EUserException(CFG.getLang().Product.ProductNotRefundableError.getText(
								   new String[]{ localManager.getTicket().ProductName.getString() }));

					}
					 
					// Completion is deferred to the form callbacks, so the return below keeps
					// doCheckDone from also running immediately.
					FrmUsedTicketVoid.execute(localManager.getTicket().TicketId.getString(), 
											  localManager.getTicket().TicketCode.getString(), 
											  new FrmUsedTicketVoid.ListenerAdapter() {
						@Override
						public void partial(DOTicketRefund ticketRefund) {
							localManager.setPartialRefund(ticketRefund);
							doCheckDone();
						}
						
						@Override
						public void full() {
							// Null marks a full refund and clears any partial refund that was
							// passed into the manager's execute.
							localManager.setPartialRefund(null);
							doCheckDone();
						}
					});
					return;
				}
			}
		}
		doCheckDone();
	}	
}
