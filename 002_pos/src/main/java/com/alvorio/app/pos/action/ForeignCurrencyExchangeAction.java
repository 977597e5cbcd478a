/*
 * Opens the foreign currency exchange panel in the main task pad. Enablement requires a Normal
 * transaction type, more than one currency on the workstation, an empty cart and no open tab.
 * EVENT_ItemChanged re-runs the check as the cart changes.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_ForeignCurrencyExchange;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

public class ForeignCurrencyExchangeAction extends VgsBaseAction {
    public ForeignCurrencyExchangeAction(IvHR parent) {
        super(parent, "AE7436BD-A889-4C52-B85E-0264B8E5D042","Operation","3.Operation_Misc");
        setIconName("brdgly-forex.png");
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.ForeignCurrencyExchange.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // All four conditions must hold. For example, a workstation whose CurrencyList size is 1
        // keeps the action disabled whatever the cart holds.
        setEnabled(
                SaleFlow.isTransactionType(LkSNTransactionType.Normal)
                        && CFG.getCurrWorkstation().CurrencyList.getSize() > 1
                        && (
                        SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab())
        );
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // When the exchange panel is already active nothing happens, so repeated presses don't
        // push more panels; otherwise a new one slides in right-to-left.
        if (!Application.tpMain.isActiveBody(TPB_ForeignCurrencyExchange.class)) {
            Application.tpMain.setActiveBody(
                    new TPB_ForeignCurrencyExchange(null),
                    JvSlidablePanel.AnimationEffect.R2L,
                    true
            );
        }
    }
}
