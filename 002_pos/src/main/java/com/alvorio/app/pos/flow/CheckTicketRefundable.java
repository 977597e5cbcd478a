/*
 * Check for voiding a ticket that has already been used, when the rights allow partial refunds of
 * used products. It rejects non-refundable tickets with a user error and otherwise opens the
 * used-ticket void form. The form's choice is stored on the manager before the chain continues:
 * the partial refund, or null for a full refund. Any other transaction, or a manager of another
 * type, passes straight through.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.app.pos.forms.FrmUsedTicketVoid;
import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOTicketRefund;
import com.alvorio.ticket.lookup.LkSNRightProductRefundUsed;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckTicketRefundable extends CheckBase{

    public CheckTicketRefundable(CheckManagerBase manager) {
        super(manager);
    }

    @Override
    protected void execute()
    {
        if(manager instanceof CheckTicketManager){
            final CheckTicketManager localManager = (CheckTicketManager)manager;
            if(localManager.isTransactionType(LkSNTransactionType.TicketVoid)){
                if (!localManager.getTicket().FirstUsageDateTime.isNull() 
                        && LkSNRightProductRefundUsed.UsedPartial.check(CFG.getRights().ProductRefundUsed)) { // rettifica su biglietto usato
                    // A non-refundable used ticket ends the check with a user error that carries
                    // the product name.
                    if (!localManager.getTicket().Refundable.getBoolean())
                        throw new EUserException(CFG.getLang().Product.ProductNotRefundableError.getText(new String[]{localManager.getTicket().ProductName.getString()}));
                    FrmUsedTicketVoid.execute(localManager.getTicket().TicketId.getString(), localManager.getTicket().TicketCode.getString(), new FrmUsedTicketVoid.ListenerAdapter() {
                        @Override
                        public void partial(DOTicketRefund ticketRefund) {
                            localManager.setPartialRefund(ticketRefund);
                            doCheckDone();
                        }

                        @Override
                        public void full() {
                            // Null marks a full refund and replaces any partial refund that was
                            // passed into the manager's execute.
                            localManager.setPartialRefund(null);
                            doCheckDone();
                        }
                    });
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
