/*
 * Offers a cart action that makes the most recently used account, read from the configuration, the
 * owner account of the sale step selection. The constructor hooks the base class refresh adapters
 * to the last-account setting, the cart reservation's sale id and the item-changed event. A change
 * in any of them re-runs doRefreshEnabled, and doExecute reads the same setting again when it
 * runs.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class AccRecentAction extends VgsBaseAction {

  public AccRecentAction(IvHR owner) {
    super(owner, "57B1FD26-2E24-4C2D-915E-902462B8B158", "Cart", "3.Cart_Account");
    setIconName("account_prs.png");
    setSubIcon(NvSubIcon.ActionRecent);
    CFG.Config.LastAccountId.addDataChangeListener(refreshChangeAdapter);
    SaleFlow.getShopCart().Reservation.SaleId.addDataChangeListener(refreshChangeAdapter);
    JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Reservation.LastAccount.getText());
    setTextHint(CFG.getLang().Reservation.LastAccountHint.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    // The action is enabled only if all five hold: the service is connected, a last account id is
    // stored, the reservation rights of the login pass the Create check, the cart reservation has
    // no sale id yet, and no open tab is active.
    setEnabled(WsBO.isConnected() && !CFG.Config.LastAccountId.isNull() && LkSNRightLevel.Create.check(CFG.getRights().Reservations.getLogin()) && SaleFlow.getShopCart().Reservation.SaleId.isNull() && !SaleFlow.isOpentab());
  }

  protected void doExecute(ActionEvent actionEvent) {
    // The setting can be cleared after the enabled state was last computed, so it is checked again
    // here. A user exception is raised instead of passing a null id on.
    if (CFG.Config.LastAccountId.isNull())
      throw new EUserException("No recent account");
    SaleFlow.getStepSelection().setOwnerAccount(CFG.Config.LastAccountId.getString());
  }

}
