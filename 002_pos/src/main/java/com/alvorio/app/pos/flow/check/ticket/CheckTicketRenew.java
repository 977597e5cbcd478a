/*
 * Refuses a renewal when the ticket already has a renewal destination ticket id, by throwing
 * EUserException; every other transaction type or ticket passes.
 */
package com.alvorio.app.pos.flow.check.ticket;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckTicketRenew extends CheckBase {

	public CheckTicketRenew(CheckManagerBase manager) {
		super(manager);
	}

	@Override
	protected void execute() {
		if (manager instanceof CheckTicketManager)   {
			CheckTicketManager localManager = (CheckTicketManager) manager;
		
			if (localManager.isTransactionType(LkSNTransactionType.TicketRenew) && !localManager.getTicket().RenewDstTicketId.isNull()) {
				throw new EUserException(CFG.getLang().Ticket.TicketAlreadyRenewdError.getText());				
			}	
		}
		
		doCheckDone();
	}
}
