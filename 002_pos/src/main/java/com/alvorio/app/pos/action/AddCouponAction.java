/*
 * Cart action that opens a coupon pickup form and adds the chosen coupon to the cart with a
 * quantity of 1. It is re-evaluated on every item-changed event and is enabled only when connected
 * and no open tab is active.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmCouponPickup;
import com.alvorio.app.pos.forms.IFrmCouponPickupListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.library.PromoController;

import java.awt.event.ActionEvent;

public class AddCouponAction extends VgsBaseAction {


  public AddCouponAction(IvHR owner) {
    super(owner, "280987FA-3CA2-4A98-A5E5-D6BE6DEC93A1", "Cart", "6.Cart_Misc");
    setIconName("brdgly-coupon.png");
    JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Product.AddCoupon.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    setEnabled(WsBO.isConnected() && !SaleFlow.isOpentab());
  }

  protected void doExecute(ActionEvent actionEvent) {
    // The chosen coupon comes back through the done callback rather than as a return value, so the
    // cart update happens inside the listener.
    FrmCouponPickup.execute(new IFrmCouponPickupListener() {
      @Override
      public void done(PromoController.CouponBean couponBean) {
        // A null bean leaves the cart untouched.
        if (couponBean != null)
          SaleFlow.getStepSelection().addCouponToCart(couponBean, 1);
      }
    });
  }

}
