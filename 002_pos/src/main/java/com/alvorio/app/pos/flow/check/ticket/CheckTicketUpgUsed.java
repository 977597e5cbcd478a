/*
 * Refuses upgrade/downgrade of a ticket that has a first-usage date by throwing EUserException,
 * unless the operator holds the UpgradeUsedTickets right. Any other case passes.
 */
package com.alvorio.app.pos.flow.check.ticket;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckTicketUpgUsed extends CheckBase {

	public CheckTicketUpgUsed(CheckManagerBase manager) {
		super(manager);
	}

	@Override
	protected void execute() {
		if (manager instanceof CheckTicketManager)   {
			CheckTicketManager localManager = (CheckTicketManager) manager;
			
			// non permette upgrade/downgrade per ticket già utilizzati
			if (localManager.isTransactionType(LkSNTransactionType.UpgradeDowngrade)) {
				// An unused ticket, or an operator with the right, falls through to doCheckDone.
				if (!localManager.getTicket().FirstUsageDateTime.isNull()) {
					
					// se ha il permesso lo può fare lo stesso
					if (!CFG.getRights().UpgradeUsedTickets.getBoolean())
						throw new EUserException(CFG.getLang().Ticket.CannotPerformOperationUsedTickets.getText());
				}				
			}			
		}
		doCheckDone();
	}	
}
