/*
 * Uploads the finished transaction on a background thread while a message panel is shown. Before
 * the upload it stores how long the transaction took. On success it reports the step as done to
 * SaleFlow. Any error opens a warning dialog that marks the step as failed and logs the error.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

/** 
 * StepUploadTransaction
 * @describe the step that uploads the transaction to the server.
 */
public class StepUploadTransaction extends Step
{
  @Override
  protected boolean doStepNeeded(boolean forward)
  { return true; }

  @Override
  protected void doActivate()
  {
    super.doActivate();

    // Post transaction to the backend server.
    JvThreadUtils.run(new Thread()
    {
      @Override
      public void run()
      {
        super.run();
        try
        {
          FrmMain.getInstance().showMessagePanel(CFG.getLang().Sale.UploadingTransaction.getText());
          try
          {
            DOShopCart shopCart = SaleFlow.getShopCart();
            // Elapsed time from the transaction start in tenths of a second, capped at 32767, e.g.
            // 5 minutes = 300000 ms gives 3000.
            int printDurationTens = (int)((System.currentTimeMillis() - shopCart.TransactionStartTime.getLong()) / 100); // in tenths of a second
            shopCart.DurationPrint.setInt(Math.min(32767, printDurationTens));

            BLPos.prepareUploadTransaction();
          }
          finally
          { FrmMain.getInstance().hideDarkLayer(); }
          // Runs only if the upload did not throw; an exception from here is also caught and sent
          // to handleError.
          SaleFlow.stepDone(StepUploadTransaction.this);
        }
        catch(Throwable t)
        { handleError(t); }
      }
    });
  }

  private void handleError(final Throwable t)
  {
    MsgDlg.showDialog(
      "warning.png", CFG.getLang().Sale.PostTransactionErrorTitle, CFG.getLang().Sale.PostTransactionErrorMessage,
      new IMsgDlgListener()
      {
        @Override
        public void btnClicked(MsgDlgBtn btn)
        {
          // Any button in the dialog fails the step; the full stack trace is then logged as fatal.
          SaleFlow.stepFailed(StepUploadTransaction.this);

          LOG.fatal(LkSNLogType.Software, "Transaction synchronous upload failed:\n\n" + JvUtils.getStackTrace(t), LkSNEntityType.Transaction, null);

        }
      }, 
      MsgDlgBtn.btnOk);
  }
}
