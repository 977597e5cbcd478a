/*
 * Check for upgrading or downgrading a ticket. Inactive tickets are always rejected. A ticket past
 * its upgrade window after first use, or past its validity end, is rejected unless the operator
 * holds the override right. With that right, a yes/no dialog naming the ticket code asks whether
 * to override. Other transactions pass.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class CheckTicketUpgRestrictions extends CheckBase{

    public CheckTicketUpgRestrictions(CheckManagerBase manager) {
        super(manager);
    }

      
    @Override
    protected void execute(){
        if(manager instanceof CheckTicketManager){
            final CheckTicketManager localManager = (CheckTicketManager) manager;
            if(localManager.isTransactionType(LkSNTransactionType.UpgradeDowngrade)){
                // Set when a limit is exceeded but the override right lets the operator confirm
                // instead of being refused.
                boolean askOverride = false;
                if(!localManager.getTicket().TicketStatus.isLookup(LkSNTicketStatus.Active))
                    throw new EUserException(CFG.getLang().Ticket.CannotPerformOperationInactiveTickets.getText());
                // Check limite upgrade
                JvDate2 firstUsage = localManager.getTicket().FirstUsageDateTime.getDate2();
                // A missing first usage or day count skips the upgrade window limit below.
                FtInteger fisrtUsageUpgradeDays = localManager.getTicket().FirstUsageUpgradeDays;
                // Example: first use on the 1st with 10 upgrade days gives the 11th. A fiscal date
                // of the 12th is past the window, while the 11th itself is still allowed.
                if(firstUsage != null && !fisrtUsageUpgradeDays.isNull() && firstUsage.addDays(fisrtUsageUpgradeDays.getInt()).isBefore(CFG.getFiscalDate())){
                    if(!CFG.getRights().OverrideUpgradeRestrictions.getBoolean()){
                        throw new EUserException(CFG.getLang().Ticket.TicketNoLongerUpgradableError.getText());
                    }else{
                        askOverride = true;
                    }
                }                  
                // Skipped once an override is already pending, so at most one dialog is shown. The
                // validity end is compared strictly, so a ticket valid until the fiscal date
                // itself still passes.
                if(!askOverride && !localManager.getTicket().ValidDateTo.isNull() && localManager.getTicket().ValidDateTo.getDate2().isBefore(CFG.getFiscalDate())){
                    if(!CFG.getRights().OverrideUpgradeRestrictions.getBoolean()){
                        throw new EUserException(CFG.getLang().Ticket.CannotPerformOperationExpiredTickets.getText());
                    }else{
                        askOverride = true;
                    }
                }                
                if(askOverride){
                    String title = CFG.getLang().Ticket.ProductUpgradeRestriction.getText();
                    String text = CFG.getLang().Ticket.WarnOverrideUpgradeRestrictions.getText(new String[]{localManager.getTicket().TicketCode.getString()});
                    // Yes continues the chain and No fails it.
                    MsgDlg.showDialog("warning.png", title, text, new IMsgDlgListener() {
                        @Override
                        public void btnClicked(MsgDlgBtn btn) {
                            if(btn == MsgDlgBtn.btnYes){
                                doCheckDone();
                            }else{
                                doCheckFailed();
                            }
                        }
                    }, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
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
