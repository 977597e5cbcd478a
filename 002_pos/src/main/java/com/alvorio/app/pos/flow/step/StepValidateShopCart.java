/*
 * Checks the shop cart against backend business rules before the sale continues. With no backend
 * connection the step simply succeeds. Otherwise a background thread shows a message panel and
 * calls the shop-cart validation service. On an error, the item named by the answer is selected in
 * the cart. An open-order restriction lets the user switch to full payment and continue. Any other
 * error aborts the step.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_ShopCart;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNValidateShopCartErrorCode;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class StepValidateShopCart extends Step
{
  @Override
  protected void doActivate()
  {
    super.doActivate();

    // Not connected to backend
    if (!WsBO.isConnected())
    { SaleFlow.stepDone(this); return; }

    // Connected to backend
    JvThreadUtils.run(new Thread()
    {
      @Override
      public void run()
      {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Sale.ValidatingShopcartMessage.getText());
        try
        { validateShopCart(); }
        finally
        { FrmMain.getInstance().hideMessagePanel(); }
      }
    });
  }

  /**
   * Validates the {@link DOShopCart} against business rules in backend.
   * Note: now executed only in C/S mode (not in Offline mode). 
   */
  private void validateShopCart()
  {
    try
    {
      DOCmd_ShopCart.DOAnswer.DOValidateShopCartAnswer ansDO = WsBO.shopCart_Validate(getShopCart());
      // A null error code means the backend accepted the cart.
      if (ansDO.ErrorCode.isNull())// only work on success
      { SaleFlow.stepDone(StepValidateShopCart.this); }
      else
      {
        // Select the item causing trouble (given its shopItemId)
        for(DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items)
          if (item.ShopCartItemId.isSameString(ansDO.SelItemId.getString()))
          {
            SaleFlow.shopCartController.setSelItem(item);
            break;
          }

        if (ansDO.ErrorCode.getInt() == LkSNValidateShopCartErrorCode.RestrictOpenOrder.getCode())
        {
          MsgDlg.showDialog("warning.png",
            CFG.getLang().Reservation.OpenOrderRestriction.getText(),
            ansDO.ErrorMessage.getString() + "\r\n" + "\r\n" + CFG.getLang().Reservation.SetAsPaidQuestion.getText(),
            new IMsgDlgListener()
            {
              @Override
              public void btnClicked(MsgDlgBtn btn)
              {
                if (btn == MsgDlgBtn.btnYes)
                {
                  // Order will be acceptable if they choose instead to set it fully paid 
                  getShopCart().Reservation.WishedDeposit.setBoolean(false);
                  // Asking for full payment instead of a deposit lifts the open-order restriction,
                  // so the step completes.
                  getShopCart().Reservation.WishedPayment.setBoolean(true);
                  SaleFlow.stepDone(StepValidateShopCart.this);
                }
                else
                  SaleFlow.stepAborted(SaleFlow.getStepValidateShopCart());
              }
            }, 
            MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
        }
        else
        {
          // For every other error code, the step is aborted and the backend's message is raised as
          // a user exception.
          SaleFlow.stepAborted(SaleFlow.getStepValidateShopCart());
          throw new EUserException(ansDO.ErrorMessage.getString());
        }
      }
    }
    catch(Throwable t)
    {
      // Any failure, including the web service call or the exception raised above, aborts the step
      // and is rethrown to the calling thread.
      SaleFlow.stepAborted(StepValidateShopCart.this);
      JvUtils.rethrow(t);
    }
  } 
}
