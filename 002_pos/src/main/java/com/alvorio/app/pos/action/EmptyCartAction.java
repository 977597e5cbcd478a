/*
 * Empties the sale flow's shopping cart. It is bound to the cart's ActionEmptyCart and asks for
 * confirmation before doExecute runs.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class EmptyCartAction extends VgsBaseAction {
  public EmptyCartAction(IvHR parent) {
    super(parent, "278AA90C-05CC-4B98-B820-AB6D535DD4DE", null, null);
    addBinding(SaleFlow.getShopCart().ActionEmptyCart);
    setIconName("font-awesome-\uf00d");
    // With this flag set, the EmptyShopCart text assigned in initText serves as the confirmation
    // message.
    setConfirmRequired(true);
  }

  @Override
  protected void initText() {
    super.initText();
    setConfirmationMessage(CFG.getLang().Common.EmptyShopCart.getText());
  }

  @Override
  protected void doExecute(ActionEvent e) {
    // The emptying is queued on the Swing event thread. invokeLater only calls run() on the
    // object, so it is never started as a separate thread.
    SwingUtilities.invokeLater(new Thread() {
      @Override
      public void run() {
        SaleFlow.getStepSelection().emptyShopCart();
      }
    });
  }
}
