/*
 * Opens the account search page on the main panel as a cart action, sliding it in right to left.
 * Its enabled state is recomputed through the base class adapters whenever the cart's sale flow
 * type changes or an item-changed event fires.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class AccSearchAction extends VgsBaseAction {

  public AccSearchAction(IvHR owner) {
    super(owner, "12E0F5A4-A8FE-4F70-9BB3-4688FD4356C6", "Cart", "3.Cart_Account");
    setIconName("account_prs.png");
    setSubIcon(NvSubIcon.ActionSearch);
    SaleFlow.getShopCart().SaleFlowType.addDataChangeListener(refreshChangeAdapter);
    JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Account.SearchAccount.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    // Needs a connection and Read rights on either AccountORGs or AccountPRSs. While an open tab
    // is active, the action stays enabled only if the cart's sale flow type is Portfolio.
    setEnabled(WsBO.isConnected() && (LkSNRightLevel.Read.check(CFG.getRights().AccountORGs.getLogin()) || LkSNRightLevel.Read.check(CFG.getRights().AccountPRSs.getLogin())) && (!SaleFlow.isOpentab() || SaleFlow.getShopCart().SaleFlowType.isLookup(new LookupItem[]{LkSNSaleFlowType.Portfolio})));
  }

  protected void doExecute(ActionEvent actionEvent) {
    // A new search page is built on every run, so no search state carries over from a previous
    // execution.
    Application.tpMain.setActiveBody(new TPB_AccountSearch(null, null), JvSlidablePanel.AnimationEffect.R2L, true);
  }

}
