/*
 * Switches the current sale to the GoodsReturn transaction type. The action is enabled for users
 * with the GoodsReturn right while no tab is open. An empty cart is switched directly. A cart
 * holding items of another type is switched only after the user confirms emptying it. A non-empty
 * cart that is already GoodsReturn is left as it is.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.EmptyShopCartConfirmAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.awt.event.ActionEvent;

public class GoodsReturnAction extends VgsBaseAction {
    public GoodsReturnAction(IvHR parent) {
        super(parent,"29C7D166-A9D8-45A9-9070-BB5A21A88D9A","Operation","3.Operation_Misc");
        setIconName("brdgly-negtrn.png");
        // Item changes re-run doRefreshEnabled, so opening a tab disables the action.
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Lookup.TransactionType.GoodsReturn.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // Cart contents are not checked here; doExecute handles both the empty and the filled
        // cart.
        setEnabled(CFG.getRights().GoodsReturn.getBoolean() && !SaleFlow.isOpentab());
    }

    @Override
    protected void doExecute(ActionEvent e) {
        if (SaleFlow.getStepSelection().isShopCartEmpty()) {
            SaleFlow.getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.GoodsReturn);
        } else if (!SaleFlow.getShopCart().Transaction.TransactionType.isLookup(new LookupItem[]{LkSNTransactionType.GoodsReturn})) {
            // Switching the transaction type requires the cart to be emptied first
            SaleFlow.getStepSelection().emptyShopCartConfirm(new EmptyShopCartConfirmAdapter() {
                @Override
                protected void doConfirm() {
                    // This runs only from doConfirm, so declining the prompt leaves both the cart
                    // and its transaction type unchanged.
                    SaleFlow.getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.GoodsReturn);
                }
            });
        }
    }
}
