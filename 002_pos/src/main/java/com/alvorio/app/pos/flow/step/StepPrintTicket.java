/*
 * Printing step of a sale. On activation it first tops up gift cards through plugins, then starts
 * a background thread that prints either full tickets or media only. Two listener objects handed
 * to that thread drive the main form's message panel and dialogs, and end the step through
 * SaleFlow as done or failed. The portfolioFailed flag carries the top-up outcome from
 * processExternalPortfolio back to doActivate.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.IPrintTicketListener;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.app.pos.library.PrintMediaThread;
import com.alvorio.app.pos.library.PrintTicketThread;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.plugin.IGiftCardProcessor;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.MsgDlgSyncAdapter;

/**
 * Print tickets
 *
 */
public class StepPrintTicket extends Step {
    /**
     * Reset on each activation so a failure from an earlier attempt does not block a new one.
     */
    private transient boolean portfolioFailed;

    @Override
    protected void doActivate() {
        // Gift card top-ups run before printing. A failure there calls stepFailed, and printing
        // does not start.
        super.doActivate();
        portfolioFailed = false;
        processExternalPortfolio();
        if (!portfolioFailed) {
            printTickets();
        }
    }

    @Override
    protected boolean doStepNeeded(boolean forward) {
        boolean result = true;
        // Carts with an account follow the reservation's print state; carts without one print
        // unless the sale is voided or kept on an open tab.
        if(!getShopCart().AccountId.isNull() ) {
            // For a reservation that is printed but not validated and still has unprinted media,
            // the operator is asked whether to print the rest, blocking until Yes or No; the
            // message panel is hidden during the dialog and shown again afterwards.
            if( getShopCart().Reservation.Printed.getBoolean() && !getShopCart().Reservation.Validated.getBoolean() && getShopCart().Reservation.NotPrintedMediaCount.getInt()>0 ) {
                String title = CFG.getLang().Ticket.PrintSuspended.getText();
                String msg = CFG.getLang().Reservation.NotPrintedMediaWarning.getText(getShopCart().Reservation.NotPrintedMediaCount.getString());
                MsgDlgSyncAdapter dlg_listener = new MsgDlgSyncAdapter();
                FrmMain.getInstance().hideMessagePanel();
                MsgDlg.showDialog("question.png", title, msg, dlg_listener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
                result = dlg_listener.waitForResult() == MsgDlgBtn.btnYes;
                FrmMain.getInstance().showMessagePanel();
            } else {
                // Otherwise the step prints only when the reservation is not yet printed and
                // printing is wished, and a MediaPrint transaction forces it. Example: Printed
                // false, WishedPrint false and type MediaPrint gives true.
                result = !getShopCart().Reservation.Printed.getBoolean();
                if( result ) { result = getShopCart().Reservation.WishedPrint.getBoolean(); }
                if( getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.MediaPrint) ) {
                    result = true;
                }
            }
        } else {
            // A void sale never prints, and an open tab with no wished payment skips printing.
            if(getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid) ) {
                result = false;
            }  else if(SaleFlow.isOpentab() && !getShopCart().Reservation.WishedPayment.getBoolean()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Call the  methods to create a thread of printing ticket
     */
    public void printTickets() {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PrintingTickets.getText());
        // Media-only printing is used for a reservation already printed when the transaction is
        // MediaPrint or media remain unprinted. Example: Printed true with NotPrintedMediaCount 2
        // picks PrintMediaThread, while Printed false always picks PrintTicketThread.
        if( getShopCart().Reservation.Printed.getBoolean() &&
            ( getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.MediaPrint) || getShopCart().Reservation.NotPrintedMediaCount.getInt()>0 ) ) {
            // The thread runs asynchronously; the step ends later through printAdapter, not when
            // this method returns.
            new PrintMediaThread(SaleFlow.getShopCart(), printAdapter, printTicketAdapter).start();
        } else {
            new PrintTicketThread(SaleFlow.getShopCart(), printAdapter, printTicketAdapter).start();
        }
    }

    //Listener for ticket printing
    private final transient IPrintTicketListener printTicketAdapter = new IPrintTicketListener() {

        //Print started
        @Override
        public void printStarted() {
            FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
        }

        //Once the printer is started, update the position in the printer that we are
        @Override
        public void positionChanged(int position, int total) {
            // Shows progress as position of total, e.g. 3 of 5.
            FrmMain.getInstance().setMessageText(CFG.getLang().Common.PrintingTicket.getText(String.valueOf(position),String.valueOf(total)));
        }

        // The operator's Yes means retry and shows the panel again; No leaves the panel hidden.
        // The dialog wording depends on ticketVoided.
        @Override
        public boolean printFailed(int position, String tdssn, Throwable error, boolean ticketVoided) {
            FrmMain.getInstance().hideMessagePanel();
            String title = CFG.getLang().Ticket.PrintFailure.getText();
            String message = "";
            if( ticketVoided ) {
                message = CFG.getLang().Ticket.PrintError.getText(tdssn, JvUtils.getErrorMessage(error));
            } else {
                message = CFG.getLang().Ticket.PrintErrorNoVoid.getText(tdssn, JvUtils.getErrorMessage(error));
            }
            MsgDlgSyncAdapter dlg_listener = new MsgDlgSyncAdapter();
            MsgDlg.showDialog("error.png", title, message, dlg_listener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
            if( dlg_listener.waitForResult() == MsgDlgBtn.btnYes ) {
                FrmMain.getInstance().showMessagePanel();
                return false; //Retry
            }
            return true; //Keep voided
        }

        //The process management will be interrupted
        @Override
        public void printSuspended(int printed, int inactive) {
            // The sale is marked interrupted before the operator is told how many were printed and
            // how many stay inactive; the method then waits for OK.
            SaleFlow.shopCartController.getTransactionController().setCurrentSaleInterrupted(true);
            FrmMain.getInstance().hideMessagePanel();
            MsgDlgSyncAdapter dlg_listener = new MsgDlgSyncAdapter();
            String title = CFG.getLang().Ticket.PrintSuspended.getText();
            String message = CFG.getLang().Ticket.SalePrintSuspended.getText(""+printed,""+inactive);
            MsgDlg.showDialog("warning.png", title, message, dlg_listener,MsgDlgBtn.btnOk);
            dlg_listener.waitForResult();
            FrmMain.getInstance().showMessagePanel();
        }
    };

    //Listener for Print Management
    private final transient PrintListener printAdapter = new PrintListener() {

        //Quando si completa la procedura di stampa
        @Override
        public void printDone() {
            // Successful completion hides the panel and advances the flow.
            FrmMain.getInstance().hideMessagePanel();
            SaleFlow.stepDone(StepPrintTicket.this);
        }

        //Quando la procedura di stampa viene interrotta
        @Override
        public void printFailed() {
            // A failed print marks the sale interrupted, as a suspension does, before failing the
            // step.
            SaleFlow.shopCartController.getTransactionController().setCurrentSaleInterrupted(true);
            FrmMain.getInstance().hideMessagePanel();
            SaleFlow.stepFailed(StepPrintTicket.this);
        }
    };

    /**
     * Processing of external portfolio, such as for example the top up of cards for gift cards
     */
    private void processExternalPortfolio() {
        FrmMain.getInstance().showMessagePanel();
        FrmMain.getInstance().setMessageText("Cards top up...");
        try {
            // Only details with a PluginId are processed; a PluginId that resolves to no plugin
            // instance ends the whole loop through the catch below.
            for (DOShopCart.DOShopCartItem item : getShopCart().Items.getItems()) {
                for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                    if (!detail.PluginId.isNull()) {
                        PluginBase plg = PluginManager.getPluginInstance(detail.PluginId.getString());
                        if (plg == null) {
                            throw new RuntimeException(CFG.getLang().Plugin.PluginNotFound.getText());
                        }
                        // A recharge happens only for gift-card plugins with a positive deposit; a
                        // zero deposit or another plugin type is skipped.
                        if (plg instanceof IGiftCardProcessor && detail.WalletDeposit.getMoney() > 0L) {
                            String mediaCode;
                            // Uses the item's first portfolio media code, or "-" when the
                            // portfolio has none.
                            if (item.Portfolio.MediaCodes.isEmpty()) {
                                mediaCode = "-";
                            } else {
                                mediaCode = item.Portfolio.MediaCodes.getArray()[0];
                            }
                            ((IGiftCardProcessor) plg).recharge(mediaCode, detail.MediaData.getString(), detail.WalletDeposit.getMoney());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // The error text stays on screen for two seconds before the step fails; the finally
            // block then hides the panel.
            FrmMain.getInstance().setMessageText(t.getMessage());
            JvThreadUtils.sleep(2000L);
            portfolioFailed = true;
            SaleFlow.stepFailed(this);
            // Returning with portfolioFailed set is what keeps doActivate from printing.
            return;
        } finally {
            FrmMain.getInstance().hideMessagePanel();
        }
    }
}
