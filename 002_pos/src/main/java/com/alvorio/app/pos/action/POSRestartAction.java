/*
 * Restarts the POS by calling Application.terminate(true) after confirmation. Enablement is
 * refreshed on step-changed, item-changed and shop-cart-loading events. It requires an active
 * selection step with an empty cart, and is always disabled when the application version string is
 * exactly DEBUG.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepSelection;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class POSRestartAction extends VgsBaseAction {

    public POSRestartAction(IvHR hr) {
        super(hr, "41fdda09-6973-4afb-932a-df2f01383bea", null, null);

        setIconName("font-awesome-\uf021");
        // Flags the action as needing confirmation before execution.
        setConfirmRequired(true);
        JvEventDispatcher.addListener("EVENT_StepChanged", refreshEventAdapter);
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
        // Cart loading also triggers a refresh, so availability follows the cart while it is being
        // loaded.
        JvEventDispatcher.addListener("EVENT_ShopCartLoading", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.Restart.getText());
        setTextHint(CFG.getLang().Common.RestartHint.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // The base result is computed first; the line below overrides it only when a selection
        // step exists.
        super.doRefreshEnabled();

        StepSelection stepSelection = SaleFlow.getStepSelection();
        if (stepSelection != null) {
            // A version equal to DEBUG keeps restart disabled whatever the cart state.
            setEnabled(stepSelection.isActive() && stepSelection.isShopCartEmpty() && !"DEBUG".equals(Application.getVersion()));
        }
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // Passes true, unlike the exit action's plain terminate().
        Application.terminate(true);
    }

}
