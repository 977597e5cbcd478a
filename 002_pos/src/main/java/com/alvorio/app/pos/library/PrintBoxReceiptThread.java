/*
 * Prints a document with a stored receipt template on its own thread and reports the outcome
 * through a PrintListener. The template is fetched by id and sent to the plugin printer. A failure
 * shows a Retry/Abort dialog, and Retry repeats the print. Afterwards, if the
 * BoxReceiptAskForReprint right is set, a Yes/No dialog offers another copy, and Yes loops back to
 * print again. Otherwise doPrintDone reports the outcome and the thread ends.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.document.JvDocument;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.plugin.EDeviceNotFoundException;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.MsgDlgSyncAdapter;

public class PrintBoxReceiptThread extends Thread
{
    private final JvDocument rec;
    private final String templateId;
    private final PrintListener listener;

    public PrintBoxReceiptThread(JvDocument rec, String templateId, PrintListener listener)
    {
        this.rec = rec;
        this.templateId = templateId;
        this.listener = listener;
        
        // Runs at maximum priority and is named after its class.
        setPriority(MAX_PRIORITY);
        setName(getClass().getSimpleName());
    }
    
    /**
     * Synchronized. Calls printFailed or printDone according to failed, and does nothing when
     * there is no listener.
     */
    protected synchronized void doPrintDone(boolean failed)
    {
        if (listener != null)
        {
            if (failed)
            {
                listener.printFailed();
            }
            else
            {
                listener.printDone();
            }
        }
    }
    
    @Override
    public void run()
    {
        boolean failed = false; 
        
        while (true)
        {
            try
            {
                // A null template id skips printing and goes straight to the reprint question.
                if (templateId != null)
                {
                    DOEnt_DocTemplate origPrintTemplate = (DOEnt_DocTemplate)OC.getSync(DOEnt_DocTemplate.class, templateId);
                    if (origPrintTemplate == null)
                    {
                        // A missing template is thrown as an error so that it reaches the
                        // Retry/Abort dialog below.
                        throw new Exception(CFG.getLang().Receipt.ReceiptTemplateNotFound.getString());
                    }
                
                    try
                    {
                        PluginManager.printReceipt(origPrintTemplate.DocTemplate, rec);
                    }
                    catch (EDeviceNotFoundException e)
                    {
                        // A missing printer device is only logged at info level and counts as
                        // done, with no retry dialog.
                        LOG.info(LkSNLogType.Software, e.getMessage());
                    }
                }
            }
            catch (Throwable t)
            {
                LOG.error(t);
                
                // The message panel is hidden while the dialog is open and shown again on retry.
                FrmMain.getInstance().hideMessagePanel();

                MsgDlgSyncAdapter dlgListener = new MsgDlgSyncAdapter();
                MsgDlg.showDialog(
                        null,
                        CFG.getLang().Receipt.ReceiptPrintFailure.getText(),
                        CFG.getLang().Common.RetryQuestion.getText(),
                        dlgListener,
                        new MsgDlgBtn[] {MsgDlgBtn.btnRetry, MsgDlgBtn.btnAbort});
                
                // Retry while failed is false restarts the loop; in every other case control falls
                // through to the reprint question.
                if (dlgListener.waitForResult() == MsgDlgBtn.btnRetry)
                {
                    FrmMain.getInstance().showMessagePanel();
                    
                    if (!failed)
                    {
                        continue;
                    }
                }
            }

            /******************************************************************************************
            ****   Parte inerente alla stampa / ristampa ricevuta                                  ****
            ******************************************************************************************/

            // Se prevista, permette la richiesta utente di riscalo di stampa

            boolean reprint = false;

            if (CFG.getRights().BoxReceiptAskForReprint.getBoolean())
            {
                FrmMain.getInstance().hideMessagePanel();

                MsgDlgSyncAdapter dlgListener = new MsgDlgSyncAdapter();
                MsgDlg.showDialog(
                        null,
                        CFG.getLang().Box.BoxReceipt.getText(),
                        CFG.getLang().Box.PrintAgain.getText(),
                        dlgListener,
                        new MsgDlgBtn[] {MsgDlgBtn.btnYes, MsgDlgBtn.btnNo});

                // Yes sets reprint, so the loop prints again with the same template and document.
                if (dlgListener.waitForResult() == MsgDlgBtn.btnYes)
                {
                    reprint = true;
                    FrmMain.getInstance().showMessagePanel();
                }
            }

            if (reprint == false)
            {
                // Reached on No, when the right is off, or after Abort; reports once and ends the
                // thread.
                doPrintDone(failed);
                return;
            }
        }
    }
}
