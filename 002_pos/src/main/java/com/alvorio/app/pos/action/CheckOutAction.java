/*
 * Checkout action bound to the shopping cart's ActionCheckOut; it runs the sale step selection's
 * checkOut on a separate thread.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;

import java.awt.event.ActionEvent;

public class CheckOutAction extends VgsBaseAction {

  public CheckOutAction(IvHR owner) {
    super(owner, "88E19BC8-D55E-42F5-9D05-D52ADB776349", null, null);
    // addBinding ties this action to the cart's ActionCheckOut.
    addBinding(SaleFlow.getShopCart().ActionCheckOut);
    setIconName("brdgly-checkout.png");
  }

  protected void doExecute(ActionEvent actionEvent) {
    // checkOut is handed to JvThreadUtils.run inside a Thread rather than being called on the
    // event's own thread.
    JvThreadUtils.run(new Thread() {
      public void run() {
        SaleFlow.getStepSelection().checkOut();
      }
    });
  }

}
