/*
 * Check that, for a ticket renew, rejects a ticket that already has a renew destination ticket by
 * throwing a user error. Every other case, including a manager that is not a ticket manager,
 * passes.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckTicketRenew extends CheckBase{

    public CheckTicketRenew(CheckManagerBase manager) {
        super(manager);
    }

      
    @Override
    protected void execute()
    {
        if(manager instanceof CheckTicketManager){
            CheckTicketManager localManager = (CheckTicketManager)manager;
            if(localManager.isTransactionType(LkSNTransactionType.TicketRenew)){
                if(!localManager.getTicket().RenewDstTicketId.isNull()){
                    throw new EUserException(CFG.getLang().Ticket.TicketAlreadyRenewdError.getText());
                }
            }               
        }
        doCheckDone();
    }
}
