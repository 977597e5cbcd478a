/*
 * Switches the main panel to the open-tab body so a tab can be selected. Enablement needs a server
 * connection, an OpenTab right of Allowed, Forced or Optional, and a sale that is either already
 * an open tab or a Normal sale with an empty cart. The action refreshes when the cart's
 * reservation SaleId changes or an item changes.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_Opentab;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightOpenTab;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class OpentabSelectAction extends VgsBaseAction {

    public OpentabSelectAction(IvHR hr) {
        super(hr, "43C9BCD5-54FD-499C-84F1-75AC3A64EEC4", "Cart", "1.Cart_Order");

        setIconName("reservation.png");
        setSubIcon(NvSubIcon.ActionTable);

        // A change of the reservation sale id can turn open-tab mode on or off, so enablement is
        // recomputed then.
        SaleFlow.getShopCart().Reservation.SaleId.addDataChangeListener(refreshChangeAdapter);
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    // -----------------------------------------------------------------------
    // init
    // -----------------------------------------------------------------------
    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Sale.SelectTab.getText());
    }

    // -----------------------------------------------------------------------
    // Refresh enabled
    // -----------------------------------------------------------------------
    @Override
    protected void doRefreshEnabled() {
        // Any other OpenTab right value disables the action. The empty-cart test applies only to
        // the Normal branch, so an open tab stays selectable with items in it.
        setEnabled(WsBO.isConnected() && CFG.getRights().OpenTab.isLookup(new LookupItem[]{LkSNRightOpenTab.Allowed, LkSNRightOpenTab.Forced, LkSNRightOpenTab.Optional}) && (SaleFlow.isOpentab() || SaleFlow.isTransactionType(LkSNTransactionType.Normal) && SaleFlow.getStepSelection().isShopCartEmpty()));
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // Guards against stacking a second open-tab body when one is already active.
        if (!Application.tpMain.isActiveBody(TPB_Opentab.class)) {
            // The new body slides in right to left.
            Application.tpMain.setActiveBody(new TPB_Opentab(Application.tpMain, true), JvSlidablePanel.AnimationEffect.R2L, true);
        }
    }

}
