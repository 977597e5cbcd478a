/*
 * Cart action that calls the sale step selection's pickupItemAccount with false. Its enabled state
 * is refreshed when the cart's sale flow type changes or an item-changed event fires.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class AccountAddAction extends VgsBaseAction {

  public AccountAddAction(IvHR owner) {
    super(owner, "00ee7810-3d6f-11e4-916c-0800200c9a66", "Cart", "3.Cart_Account");
    setIconName("account_prs.png");
    setSubIcon(NvSubIcon.ActionCheckout);
    SaleFlow.getShopCart().SaleFlowType.addDataChangeListener(refreshChangeAdapter);
    JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Account.AccountAddFunction.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    // The Create check is made against getGreater() of the AccountPRSs rights, not the login
    // value. The open-tab rule is the same as for search: an active tab is allowed only when the
    // cart's flow type is Portfolio.
    setEnabled(WsBO.isConnected() && LkSNRightLevel.Create.check(CFG.getRights().AccountPRSs.getGreater()) && (!SaleFlow.isOpentab() || SaleFlow.getShopCart().SaleFlowType.isLookup(new LookupItem[]{LkSNSaleFlowType.Portfolio})));
  }

  protected void doExecute(ActionEvent actionEvent) {
    SaleFlow.getStepSelection().pickupItemAccount(false);
  }

}
