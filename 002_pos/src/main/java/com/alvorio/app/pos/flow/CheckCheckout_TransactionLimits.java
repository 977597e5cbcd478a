/*
 * Checkout check for normal sales whose total ticket quantity exceeds the configured warn limit:
 * it asks the operator in a yes/no dialog whether to go on, and yes passes the check while no
 * fails it. Any other sale passes at once.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class CheckCheckout_TransactionLimits extends CheckBase {

        public CheckCheckout_TransactionLimits(CheckManagerBase manager) {
            super(manager);
        }

        @Override
        protected void execute() {
            int tckQty = SaleFlow.shopCartController.getTotalTicketQuantity();
            // With no limit configured there is no warning. The comparison is strict, so with a
            // limit of 10 a cart of 10 tickets passes and 11 shows the dialog.
            if (SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.Normal) && !CFG.getRights().POS_SaleQuantityWarnLimit.isNull()
                    && tckQty > CFG.getRights().POS_SaleQuantityWarnLimit.getInt()) {
                String text = CFG.getLang().Ticket.WarnTicketLimitExceeded.getText(new String[]{String.valueOf(tckQty)});
                MsgDlg.showDialog("warning.png", CFG.getLang().Ticket.TicketLimitExceeded.getText(),
                        text, new IMsgDlgListener() {
                    @Override
                    public void btnClicked(MsgDlgBtn btn) {
                        if (btn == MsgDlgBtn.btnYes) {
                            doCheckDone();
                        } else {
                            doCheckFailed();
                        }
                    }
                }, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
            } else {
                doCheckDone();
            }
        }
}
