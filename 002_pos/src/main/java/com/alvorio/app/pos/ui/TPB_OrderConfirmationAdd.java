/*
 * Task-pad body where the operator chooses an order-confirmation template and email address for
 * the current cart's reservation and sends it. The panel starts with the cart's
 * ReceiptEmailAddress. Save reads the panel, calls sale_SendOrderConfirmation on a worker thread,
 * then fires EVENT_EmailActionCreated and navigates back.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

public class TPB_OrderConfirmationAdd extends TaskPadBody {

  private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().DocTemplate.OrderConfirmation.getText());
  private final OrderConfirmationPanel pOrderConfirmation;
  private final SaveAction aSave;

  public TPB_OrderConfirmationAdd(IvHR owner) {
    super(owner);
    this.pOrderConfirmation = new OrderConfirmationPanel(this, SaleFlow.getShopCart().ReceiptEmailAddress.getString(), false);
    this.aSave = new SaveAction(this);

    // Body
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(pOrderConfirmation);

    // Toolbar
    addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
    addTool(pTitle, 6, 2, 1);
    addTool(new JvAppleBtn(this, aSave), 1, 4, 1);
  }

  @SuppressWarnings("serial")
  private class SaveAction extends JvAction {

    public SaveAction(IvHR owner) {
      super(owner);
      setIconName("save.png");
      setCaption(CFG.getLang().Common.Save.getText());
    }

    @Override
    public void execute(ActionEvent e) {
      // The action is disabled and the loading state shown before the thread starts, and both are
      // restored in finally, so repeated clicks are ignored while a request runs. Any failure goes
      // to Application.handleException, and doAfterSave is then skipped.
      setEnabled(false);
      setLoading(true);
      JvThreadUtils.run(new Thread() {

        @Override
        public void run() {
          try {
            String docTemplateId = pOrderConfirmation.getDocTemplateId();
            String receiptEmailAddress = pOrderConfirmation.getReceiptEmailAddress();
            WsBO.sale_SendOrderConfirmation(SaleFlow.getShopCart().Reservation.SaleId.getString(), docTemplateId, receiptEmailAddress, null, pOrderConfirmation.isSendOrderConfirmation(), false);
            doAfterSave();
          } catch (Throwable t) {
            Application.handleException(t);
          } finally {
            setLoading(false);
            setEnabled(true);
          }
        }
      });
    }
  }

  /**
   * Fires the event first. It navigates back only if this body still exists and is still the
   * active one, so an operator who has already moved elsewhere is not moved again.
   */
  private synchronized void doAfterSave() {
    JvEventDispatcher.fire(this, "EVENT_EmailActionCreated");
    if (!getHRWrapper().isDestroyed() && getTaskPad().getActiveBody() == this) {
      getTaskPad().navigateBack();
    }
  }
}
