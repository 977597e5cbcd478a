/*
 * Check that, for an upgrade or downgrade, refuses a ticket used at least once with a user error,
 * unless the operator holds the right to upgrade used tickets. Unused tickets, other transactions
 * and other managers pass.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckTicketUpgUsed extends CheckBase{

    public CheckTicketUpgUsed(CheckManagerBase manager) {
        super(manager);
    }

   
    @Override
    protected void execute() 
    {
        if(manager instanceof CheckTicketManager){
            CheckTicketManager localManager = (CheckTicketManager)manager;
            if(localManager.isTransactionType(LkSNTransactionType.UpgradeDowngrade)){
                // A set first usage time is what marks the ticket as used.
                if(!localManager.getTicket().FirstUsageDateTime.isNull()){
                    if(!CFG.getRights().UpgradeUsedTickets.getBoolean()){
                        throw new EUserException(CFG.getLang().Ticket.CannotPerformOperationUsedTickets.getText());
                    }else{
                        doCheckDone();
                    }
                }else{
                    doCheckDone();
                }
            }else{
                doCheckDone();
            }
        }else{
            doCheckDone();
        }
    }
}
