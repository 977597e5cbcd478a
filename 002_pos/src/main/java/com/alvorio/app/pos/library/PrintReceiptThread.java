/*
 * Prints one transaction receipt from a cached document template on its own max-priority thread.
 * run loads the template and prints; a thrown error shows a Retry/Abort dialog and blocks until
 * answered, retry repeats the whole pass and abort ends it. doPrintDone(false) is called at the
 * end whether the receipt printed, was skipped or was aborted.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvString;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.plugin.EDeviceNotFoundException;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.MsgDlgSyncAdapter;

public class PrintReceiptThread extends Thread
{

	private final String docTemplateId;
	private final DOPrint_TrnReceipt rec;

	private final PrintListener listener;

	public PrintReceiptThread(String docTemplateId, DOPrint_TrnReceipt rec, PrintListener listener) {
		this.docTemplateId = docTemplateId;
		this.rec = rec;
		this.listener = listener;
		setPriority(Thread.MAX_PRIORITY);
		setName(this.getClass().getSimpleName());
	}

	protected synchronized void doPrintDone(boolean failed) {
		if (listener != null) {
			if (failed) {
				listener.printFailed();
			} else {
				listener.printDone();
			}
		}
	}

	@Override
	public void run() {
		boolean keepLoop = true;
		while (true) {
			try {
				// activate the print
				if (keepLoop && docTemplateId != null) {
					DOEnt_DocTemplate origPrintTemplate = (DOEnt_DocTemplate) OC.getSync(DOEnt_DocTemplate.class, docTemplateId);
					if (origPrintTemplate == null) {
						throw new Exception(CFG.getLang().Receipt.ReceiptTemplateNotFound.getString());
					}
					try {
						if (BL.getActionMan().aTrainingMode.isSelected()) {
							// The training banner is set on the receipt data before printing so
							// the template can show it.
							rec.Transaction.TrainingMode.setString("******* TRAINING MODE *******");
						}
						PluginManager.printReceipt(origPrintTemplate.DocTemplate, rec);
						// Filled only after a successful print, so any later print of the same
						// receipt shows the already-printed text; each char 167 in the rights text
						// becomes a line break.
						rec.Transaction.AlreadyPrinted.setString(JvString.replace(CFG.getRights().TrnReceiptAlreadyPrinted.getString(), (char) 167, "\n"));
						// The stored last receipt is dropped only when it is this one and
						// reprinting is not allowed.
						if (rec == SaleFlow.getStepPrintReceipt().getLastTrnReceipt() && !CFG.getRights().TrnReceiptReprint.getBoolean()) {
							SaleFlow.getStepPrintReceipt().setLastTrnReceipt(null);
						}
					} catch (EDeviceNotFoundException e) {
						// do nothing
					}
				}
			} catch (java.lang.Throwable t) {
				LOG.error(t);
				FrmMain.getInstance().hideMessagePanel();
				MsgDlgSyncAdapter dlgListener = new MsgDlgSyncAdapter();
				MsgDlg.showDialog(null, CFG.getLang().Receipt.ReceiptPrintFailure.getText(), CFG.getLang().Common.RetryQuestion.getText(), dlgListener,
					new MsgDlgBtn[] {
							MsgDlgBtn.btnRetry, MsgDlgBtn.btnAbort
					});
				if (dlgListener.waitForResult() == MsgDlgBtn.btnRetry) {
					FrmMain.getInstance().showMessagePanel();
					// The panel hidden before the dialog is shown again, and the loop repeats the
					// print.
					continue;
				} else {
					keepLoop = false;
				}

			}
			break;
		}
		doPrintDone(false);
	}
}
