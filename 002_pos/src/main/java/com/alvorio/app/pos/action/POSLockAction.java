/*
 * Locks the workstation from the POS. It is enabled only while the selection step's cart is empty,
 * rechecked on each item-changed event. Execution goes through the selection step's empty-cart
 * confirmation, and the lock happens only in the confirm callback.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.EmptyShopCartConfirmAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class POSLockAction extends VgsBaseAction {

    public POSLockAction(IvHR hr) {
        super(hr, "AE45026F-2039-46B3-BC8F-A1A02956FF0C", null, null);

        setIconName("font-awesome-\uf023");
        // Item changes are the only event here that re-runs doRefreshEnabled.
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.StationLock.getText());
        setTextHint(CFG.getLang().Common.StationLockHint.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // Unlike the exit and restart actions, this reads the selection step without a null check.
        setEnabled(SaleFlow.getStepSelection().isShopCartEmpty());
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // The lock is deferred to the confirm callback, so the workstation locks only when the
        // cart-emptying confirmation succeeds.
        SaleFlow.getStepSelection().emptyShopCartConfirm(new EmptyShopCartConfirmAdapter() {
            @Override
            protected void doConfirm() {
                AppPOS.lockWorkstation();
            }
        });
    }

}
