/*
 * Prints a sale's pending vouchers: the operator enters a sale code, the server returns the
 * vouchers still to print, the operator picks how many, and a worker thread prints them in order.
 * Each voucher's template copy is filled with the voucher data and sent to a validated printer.
 * The voucher is marked printed on the server, and after the last one a print transaction listing
 * them is created. lastPrintDevice carries the previous printer between iterations to decide paper
 * cuts. The action is enabled only when connected, with the print right, an empty cart and no open
 * tab.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.app.pos.library.PrintTicketUtils;
import com.alvorio.cl.EAbort;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.service.dataobject.DOCmd_Voucher;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.library.DocTemplateParser;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.MsgDlgSyncAdapter;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class VoucherPrintAction extends VgsBaseAction {
	
	/**
	 * Printer used for the previous voucher of the current batch; doPrintVouchers resets it to
	 * null so the first voucher never counts as a device change.
	 */
	private transient PlgPrnBase lastPrintDevice = null;
	
	public VoucherPrintAction(IvHR aOwner) {
		super(aOwner, "4c2493d0-9848-4c93-a070-b14411379341", "Operation", "3.Operation_Misc");
		setIconName("voucher.png");
		setSubIcon(NvSubIcon.ActionPrint);
		JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
	}
	
	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Account.Credit.VoucherPrintAction.getText());
	}
	
	@Override
	protected void doRefreshEnabled() {
		setEnabled(
			(WsBO.isConnected()) && 
			(CFG.getRights().VoucherPrint.getBoolean()) &&
			(SaleFlow.shopCartController.isShopCartEmpty()) &&
			(!SaleFlow.isOpentab())
		);
	}
	
	private DODocTemplate getDocTemplateClone(String aDocTemplateId) {
		DODocTemplate docTemplate = new DODocTemplate();
		// Get designed docTemplate copy
		docTemplate.assign(((DOEnt_DocTemplate)OC.getSync(DOEnt_DocTemplate.class, aDocTemplateId)).DocTemplate);
		return docTemplate;
	}

	private void doPrintIndividualVoucher(String aVoucherId, boolean aLastItem) {
		// Get voucher from server
		DOCmd_Voucher.DOAnswer.DOGetPrintVoucherAnswer ansDO = WsBO.voucher_GetPrintVoucher(aVoucherId);
		// Read before the try so the retry dialog can name the voucher; if the server call itself
		// fails, the error propagates with no retry prompt.
		String voucherCode = ansDO.PrintVoucher.Voucher.VoucherCode.getString();
		try {
			// Get designed docTemplate copy
			DODocTemplate docTemplate = getDocTemplateClone(ansDO.DocTemplateId.getString());
			// Get a validated printer device (will fail if any error)
			PlgPrnBase device = PrintTicketUtils.getValidPrinter(docTemplate);
			// Fill the template with the voucher data
			DocTemplateParser docParser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, PrintTicketUtils.docTemplateOutput);
			docParser.addDataSource(null, ansDO.PrintVoucher);
			docTemplate.DocData.setString(docParser.parse(docTemplate.DocData.getString()));
			// Cut after the last item or when the printer device changes
			boolean cut = false;
			// With vouchers going to printers A, B, B, the first is not cut, the second is cut
			// because the device changed from A, and the third because it is last.
			if (aLastItem || ((lastPrintDevice != null) && (lastPrintDevice != device))) {
				cut = true;
			}
			lastPrintDevice = device;
			// The voucher is marked printed on the server only after this call returns without
			// throwing.
			device.processDoc(docTemplate, cut, voucherCode);
			// Update voucher
			WsBO.voucher_SetAsPrinted(aVoucherId);
		} catch (Throwable t) {
			// Hide message panel during message box execution
			FrmMain.getInstance().hideMessagePanel();
			// Ask user whether to retry
			String title = CFG.getLang().Ticket.PrintFailure.getText();
			String msg = CFG.getLang().Ticket.PrintError.getText(new String[] { voucherCode, JvUtils.getErrorMessage(t) });
			MsgDlgSyncAdapter dlgListener = new MsgDlgSyncAdapter();
			MsgDlg.showDialog("error.png", title, msg, dlgListener,
					new MsgDlgBtn[] { MsgDlgBtn.btnYes, MsgDlgBtn.btnNo });
			// Yes retries the same voucher recursively with the same last-item flag; No throws
			// EAbort, which leaves the batch loop before the print transaction is created.
			if (dlgListener.waitForResult() == MsgDlgBtn.btnYes) {
				FrmMain.getInstance().showMessagePanel();
				doPrintIndividualVoucher(aVoucherId, aLastItem);
			} else {
				throw new EAbort();
			}
		}
	}
	
	private void doPrintVouchers(String aSaleId, String[] voucherIDs, int quantity) {
		try {
			lastPrintDevice = null;
			// Collects the IDs in order; only the first quantity entries of voucherIDs are ever
			// added.
			String[] printedVoucherIDs = new String[]{};
			for (int i = 0; i < quantity; i++) {
				printedVoucherIDs = JvArray.add(voucherIDs[i], printedVoucherIDs);
				FrmMain.getInstance().showMessagePanel(CFG.getLang().Account.Credit.VoucherPrintProgress.getText(
					new String[] { Integer.toString(i + 1), Integer.toString(quantity) }));
				doPrintIndividualVoucher(voucherIDs[i], (i + 1) == quantity);
			}
			// Reached only when every selected voucher printed; the sale ID and a fresh
			// transaction serial identify the record.
			WsBO.voucher_CreatePrintTransaction(aSaleId, BLPos.getNextSerial(LkSNEntityType.Transaction), printedVoucherIDs);
		} finally {
			FrmMain.getInstance().hideMessagePanel();
		}
	}
	
	private void doInitPrintVouchers(final String aSaleCode) {
		FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
		try {
			// Get voucher quantity
			final DOCmd_Voucher.DOAnswer.DOGetToBePrintedAnswer ansDO = WsBO.voucher_GetToBePrinted(aSaleCode);
			if (ansDO.VoucherIDs.isEmpty()) {
				String title = CFG.getLang().Common.Voucher.getText();
				String msg = CFG.getLang().Account.Credit.NoVoucherToPrintError.getText(new String[] { aSaleCode });
				MsgDlg.showDialog("warning.png", title, msg, null, new MsgDlgBtn[] { MsgDlgBtn.btnOk });
			} else {
				final String[] voucherIDs = ansDO.VoucherIDs.getArray();
				String msg = CFG.getLang().Account.Credit.VoucherPrintConfirm.getText(new String[] { aSaleCode, Integer.toString(voucherIDs.length) });
				// The input is prefilled with the total count, so accepting it unchanged prints
				// every pending voucher.
				FrmInput.execute("font-awesome-\uf002", msg, "", Integer.toString(voucherIDs.length), new FrmInputAdapter() {
					@Override
					public void done(String aText) {
						final int qtySelected = JvString.strToIntDef(aText, -1);
						// Non-numbers become -1; with 5 vouchers, inputs 0, 6 or abc are rejected,
						// while 1 to 5 print that many of the first IDs.
						if ((qtySelected <= 0) || (qtySelected > voucherIDs.length)) {
							throw new EUserException(aText + " is not a valid quantity");
						}
						// Printing, with its server calls and retry dialog, runs on a separate
						// thread rather than inside the input callback.
						JvThreadUtils.run(new Thread() {
							@Override
							public void run() {
								doPrintVouchers(ansDO.SaleId.getString(), ansDO.VoucherIDs.getArray(), qtySelected);
							}
						});
					}
				});
			}
		} finally {
			FrmMain.getInstance().hideMessagePanel();
		}
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// Asks for a sale code, then runs the lookup on a worker thread.
		FrmInput.execute("font-awesome-\uf002", CFG.getLang().Common.Lookup.getText(), 
			CFG.getLang().Sale.PNR.getText(), "", new FrmInputAdapter() {
			@Override
			public void done(final String aText) {
				JvThreadUtils.run(new Thread() {
					@Override
					public void run() {
						doInitPrintVouchers(aText);
					}
				});
			}
		});
	}

}
