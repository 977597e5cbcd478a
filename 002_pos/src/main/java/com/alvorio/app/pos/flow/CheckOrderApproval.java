/*
 * Checkout check on the amount of a cart tied to an account whose reservation is approved or
 * awaiting approval. The allowed amount is the approval amount from the rights, raised to the
 * reservation's stored maximum when that is larger. A total above it fails outright when approval
 * is wished, and otherwise asks whether to continue with approval turned off. A total within it
 * records the cart's ticket count and total as the approval bounds.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class CheckOrderApproval extends CheckBase {
    
    public CheckOrderApproval(CheckManagerBase manager) {
        super(manager);
    }    

    @Override
    protected void execute() {
        final DOShopCart shopCart = SaleFlow.getShopCart();
        if (shopCart.AccountId.isNull() || (!shopCart.Reservation.Approved.getBoolean() && !shopCart.Reservation.WishedApproval.getBoolean())) {
            //skip uncompatible cart
            doCheckDone();
        } else if (!CFG.getRights().OrderApprovalAmount.isNull()) {
            long maxAutAmount = CFG.getRights().OrderApprovalAmount.getMoney();
            if (!shopCart.Reservation.OrderApproveDetails.MaxAmount.isNull()) {
                // Example: a right of 500 and a stored maximum of 800 give 800, while a stored
                // maximum of 300 still gives 500.
                maxAutAmount = Math.max(shopCart.Reservation.OrderApproveDetails.MaxAmount.getMoney(), CFG.getRights().OrderApprovalAmount.getMoney());
            }
            if (shopCart.TotalAmount.getMoney() > maxAutAmount) {
                if (shopCart.Reservation.WishedApproval.getBoolean()) {
                    MsgDlg.showError(CFG.getLang().Right.OrderApprovalAmount.getText(), CFG.getLang().Right.ApprovedAmount_Error.getText(),null);
                    doCheckFailed();
                } else {
                    MsgDlg.showDialog("warning.png", CFG.getLang().Right.OrderApprovalAmount.getText(),
                            CFG.getLang().Right.ApprovedAmount_Error_Autodisabled.getText(), new IMsgDlgListener() {
                        @Override
                        public void btnClicked(MsgDlgBtn btn) {
                            if (btn == MsgDlgBtn.btnYes) {
                                // Yes switches the reservation from wished approval to wished
                                // disapproval before passing, so the cart continues without
                                // approval.
                                shopCart.Reservation.WishedDisapproval.setBoolean(true);
                                shopCart.Reservation.WishedApproval.setBoolean(false);
                                doCheckDone();
                            } else {
                                doCheckFailed();
                            }
                        }
                    }, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
                }
            } else {
                // Within the limit, the approval details are rewritten to span zero up to the
                // current ticket count and total, which overwrites any earlier stored maximum.
                shopCart.Reservation.OrderApproveDetails.MinQty.setInt(0);
                shopCart.Reservation.OrderApproveDetails.MaxQty.setInt(SaleFlow.shopCartController.getTotalTicketQuantity());
                shopCart.Reservation.OrderApproveDetails.MinAmount.setMoney(0L);
                shopCart.Reservation.OrderApproveDetails.MaxAmount.setMoney(shopCart.TotalAmount.getMoney());
                doCheckDone();
            }
        } else {
            // Without a configured approval amount the cart is not checked.
            doCheckDone();
        }
    }
}
