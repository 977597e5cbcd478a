/*
 * Runs in the background, polling the server for media waiting to be printed at this workstation,
 * printing them, and queuing one media-print transaction per sale for upload. Each pass of run
 * fetches a batch and opens a transaction with prepareNewTransaction whenever the SaleId changes.
 * It then passes each media to printItem and hands the finished transaction to
 * prepareUploadTransacton, which writes it into the upload queue folder. printItem retries a
 * failed print with a replacement media from encodeNewMedia, asking the operator through
 * printFailed. transactionStartTime is set by prepareNewTransaction and consumed by
 * prepareUploadTransacton, so the two must be called in pairs on this thread.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.PrintTicketUtils.ENoValidPrinterFound;
import com.alvorio.cl.EHardwareException;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.AppEventHandler;
import com.alvorio.plugin.AppEventHandler.DOProductToEncode;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_PostTransaction.DORequest;
import com.alvorio.service.dataobject.DOCmd_Transaction.DOAnswer.DOGetMediaSpoolerMediasAnswer;
import com.alvorio.service.dataobject.DOCmd_Transaction.DOAnswer.DOGetMediaSpoolerMediasAnswer.DOPrintMedia;
import com.alvorio.service.dataobject.DOCmd_Upload;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.library.DocTemplateParser;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNMediaRfidOptionType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNUploadType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.MsgDlgSyncAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaSpoolThread extends Thread {

	private final int refresh;
	private final String[] docTemplateIDs;
	/**
	 * Volatile so that a terminate() call from another thread is seen by the run loop, which stops
	 * only after finishing its current pass or sleep.
	 */
	private volatile boolean terminated = false;
	private long transactionStartTime = 0;

	public MediaSpoolThread(String[] docTemplateIDs, int refreshTime) {
		this.docTemplateIDs = docTemplateIDs;
		// refreshTime is in seconds and is kept in milliseconds for JvThreadUtils.sleep, so 30
		// becomes 30000.
		this.refresh = refreshTime * 1000;
		// NORM_PRIORITY is 5, so the spooler runs at priority 1.
		this.setPriority(NORM_PRIORITY - 4);
		this.setName(getClass().getSimpleName());
		// As a daemon thread it does not keep the JVM alive at shutdown.
		super.setDaemon(true);
	}

	public void terminate() {
		terminated = true;
	}

	/**
	 * Prints one spooled media and records the outcome in currTrn, either as a success ID or as
	 * failed or voided media plus a replacement media under the item's portfolio.
	 */
	private void printItem(DOPrintMedia item, DOCmd_PostTransaction currTrn) {

		final DODocTemplate docTemplate = OC.getSync(DOEnt_DocTemplate.class, item.DocTemplateId.getString()).DocTemplate;

		DOProductToEncode prod = new DOProductToEncode();
		prod.ProductCode.assign(item.DataSource.Ticket.ProductCode);
		prod.MetaDataList.assign(item.DataSource.Ticket.MetaDataList);
		// An encoder plugin matched by product code and metadata takes precedence, and a printer
		// valid for the template is the fallback.
		PluginBase device = AppEventHandler.getProductEncoder(prod);

		if (device == null) {
			try {
				device = PrintTicketUtils.getValidPrinter(docTemplate);
			} catch (ENoValidPrinterFound t) {
				MsgDlg.showError( //
						CFG.getLang().Ticket.PrintFailure.getText(), //
						CFG.getLang().Ticket.PrintErrorNoVoidNoRetry.getText(new String[] {
								item.DataSource.Ticket.TDSSN.getString(), //
								JvUtils.getErrorMessage(t) }), //
						null);
				// Without any usable device the error is shown once and rethrown, with no retry
				// loop.
				JvUtils.rethrow(t);
			}
		}
		String docData = docTemplate.DocData.getString();
		DORequest.DOMedia mediaDO = null;
		boolean done = false;
		// Repeats until a print succeeds or the operator declines a retry, in which case the error
		// is rethrown from the catch block.
		while (!done) {
			try {
				// RFID codes are read only when the device is a PlgPrnBase that can read media
				// codes and the template asks for ReadRfidWhenSupported.
				if (device != null && device instanceof PlgPrnBase && docTemplate.MediaRfidOptionType.isLookup(LkSNMediaRfidOptionType.ReadRfidWhenSupported) && ((PlgPrnBase) device).canReadMediaCodes()) {
					String[] codesList = ((PlgPrnBase) device).getMediaCodes();
					if (codesList != null) {
						for (String code : codesList) {
							if (code != null) {
								// On the first attempt the codes are attached to the spooled media
								// through its MediaId. After a failure they go onto the
								// replacement media created by encodeNewMedia.
								if (mediaDO == null) {
									DORequest.DOMediaCode mc = currTrn.Request.MediaCodeList.add();
									mc.MediaId.setString(item.MediaId.getString());
									mc.MediaCode.setString(code);
									mc.MediaCodeType.setLkValue(LkSNMediaCodeType.RFID);
								} else {
									DORequest.DOMedia.DOMediaCode mc1 = mediaDO.MediaCodeList.add();
									mc1.MediaCode.setString(code);
									mc1.MediaCodeType.setLkValue(LkSNMediaCodeType.RFID);
								}
							}
						}
					}
				}

				// The template is rendered again on every attempt because encodeNewMedia rewrites
				// the ticket data in item.DataSource, such as the barcode, serial and TDSSN.
				DocTemplateParser docParser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, PrintTicketUtils.docTemplateOutput);
				docParser.addDataSource(null, item.DataSource);
				DODocTemplate doc = new DODocTemplate();
				doc.assign(docTemplate);
				doc.DocData.setString(docParser.parse(docData));

				if (device != null) {
					((PlgPrnBase) device).processDoc(doc, false, item.DataSource.Ticket.TDSSN.getString());
				}

				// A first-attempt success is recorded only as a printed ID, while a replacement
				// media is marked printed and Active with its encode time.
				if (mediaDO == null) {
					currTrn.Request.MediaPrintSuccessIDs.addString(new String[] { item.MediaId.getString() });
				} else {
					mediaDO.EncodeDateTime.setDate2(JvDate2.now());
					mediaDO.MediaPrinted.setBoolean(true);
					mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.Active);
				}

				done = true;

			} catch (Throwable t) {

				// Hardware exceptions flagged as warnings are logged with only their message,
				// other hardware exceptions with a stack trace, and both are attributed to the
				// device's plugin ID.
				if (t instanceof EHardwareException) {
					EHardwareException he = (EHardwareException) t;
					String pluginId = (device == null) ? null: device.getPluginId();
					if (he.isWarn()) {
						LOG.warn(LkSNLogType.Hardware, JvUtils.getErrorMessage(t), LkSNEntityType.Plugin, pluginId);
					} else {
						LOG.error(LkSNLogType.Hardware, JvUtils.getStackTrace(t), LkSNEntityType.Plugin, pluginId);
					}
				} else {
					LOG.error(t);
				}

				// Failures are recorded under the item's portfolio, which is reused if already in
				// the request and otherwise added with a new portfolio group.
				DORequest.DOPortfolio portfolioDO = findPortfolioById(item.PortfolioId.getString(), currTrn);
				if (portfolioDO == null) {
					portfolioDO = currTrn.Request.PortfolioList.add();
					portfolioDO.PortfolioGroup.setString(BLPos.generatePortfolioGroup());
					portfolioDO.PortfolioId.assign(item.PortfolioId);
				}

				// The original media is reported as failed on the first failure, and each later
				// failure voids the replacement that just failed.
				if (mediaDO == null) {
					portfolioDO.MediaPrintFailedIDs.addString(new String[] { item.MediaId.getString() });
				} else {
					mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.SystemVoid);
				}

				// A fresh replacement media is created before asking the operator, so a retry
				// prints with new identifiers.
				mediaDO = encodeNewMedia(portfolioDO, item);

				// A true result means the operator did not choose Yes, so the error is rethrown
				// and the loop ends.
				if (printFailed(item.DataSource.Ticket.TDSSN.getString(), t, true)) {
					JvUtils.rethrow(t);
				}
			}
		}
	}

	/**
	 * Blocks the calling thread until the operator answers the Yes/No dialog. It returns true for
	 * any answer other than Yes, and ticketVoided only selects the message wording.
	 */
	public boolean printFailed(String tdssn, Throwable error, boolean ticketVoided) {
		FrmMain appMain = FrmMain.getInstance();
		appMain.hideMessagePanel();
		String title = CFG.getLang().Ticket.PrintFailure.getText();
		String message = "";
		if (ticketVoided) {
			message = CFG.getLang().Ticket.PrintError.getText(new String[] { tdssn, JvUtils.getErrorMessage(error) });
		} else {
			message = CFG.getLang().Ticket.PrintErrorNoVoid.getText(new String[] { tdssn, JvUtils.getErrorMessage(error) });
		}
		MsgDlgSyncAdapter dlgListener = new MsgDlgSyncAdapter();
		MsgDlg.showDialog("error.png", title, message, dlgListener, new MsgDlgBtn[] { MsgDlgBtn.btnYes, MsgDlgBtn.btnNo });
		return dlgListener.waitForResult() != MsgDlgBtn.btnYes;
	}

	/**
	 * Adds an Inactive, not-yet-printed media with the next media serial, the current fiscal date
	 * and a default barcode built from them. It copies that identity back into the item's ticket
	 * data so the reprint shows the new barcode and TDSSN.
	 */
	private DORequest.DOMedia encodeNewMedia(DORequest.DOPortfolio portfolioDO, DOPrintMedia item) {
		DORequest.DOMedia mediaDO = portfolioDO.MediaList.add();
		mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.Inactive);
		mediaDO.MediaType.assign(item.MediaType);
		mediaDO.MediaSerial.setInt(BLPos.getNextSerial(LkSNEntityType.Media));
		mediaDO.EncodeFiscalDate.setDate2(CFG.getFiscalDate());
		mediaDO.ExclusiveUse.assign(item.ExclusiveUse);
		mediaDO.DocTemplateId.assign(item.DocTemplateId);
		mediaDO.MediaPrinted.setBoolean(false);
		DORequest.DOMedia.DOMediaCode mcDO = mediaDO.MediaCodeList.add();
		mcDO.MediaCodeType.setLkValue(LkSNMediaCodeType.Default);
		mcDO.MediaCode.setString(PrintTicketUtils.generateBarcode(LkSNProductType.Product, mediaDO.EncodeFiscalDate, mediaDO.MediaSerial));
		item.DataSource.Ticket.MediaCode.assign(mcDO.MediaCode);
		item.DataSource.Ticket.FiscalDate.assign(mediaDO.EncodeFiscalDate);
		item.DataSource.Ticket.TicketSerial.assign(mediaDO.MediaSerial);
		item.DataSource.Ticket.StationSerial.assign(CFG.getCurrWorkstation().StationSerial);
		item.DataSource.Ticket.TDSSN.setString(SnappUtils.getVisualTDSSN(LkSNEntityType.Media, CFG.getCurrWorkstation().LicenseId, CFG.getCurrWorkstation().StationSerial,
				mediaDO.EncodeFiscalDate, mediaDO.MediaSerial));
		return mediaDO;
	}

	/**
	 * Linear scan of the request's portfolios, returning null when no PortfolioId matches.
	 */
	public DORequest.DOPortfolio findPortfolioById(String portfolioId, DOCmd_PostTransaction currTrn) {
		for (DORequest.DOPortfolio portfolio : currTrn.Request.PortfolioList.getItems()) {
			if (portfolio.PortfolioId.isSameString(portfolioId)) {
				return portfolio;
			}
		}
		return null;
	}

	@Override
	public void run() {
		while (!terminated) {
			try {
				long sleep = refresh;
				DOCmd_PostTransaction currTrn = null;

				// Holds sale IDs whose transaction has already been queued during this pass, and
				// media of those sales are skipped.
				List<String> list = new ArrayList<>();
				if (WsBO.isConnected()) {
					String workstationId = CFG.getCurrWorkstation().WorkstationId.getString();
					JvDate2 fiscalDate = CFG.getFiscalDate();
					DOGetMediaSpoolerMediasAnswer medias = WsBO.transaction_GetMediaSpoolerMedias(workstationId, docTemplateIDs, fiscalDate);

					String lastSaleId = null;

					if (medias.PrintMediaList.isEmpty()) {
						list.clear();
					}

					// Media of one sale are grouped only while they arrive consecutively. For
					// example, with sales A, A, B, the transaction for A holds two prints and is
					// queued when B appears, and B is queued after the loop.
					for (DOPrintMedia printMedia : medias.PrintMediaList.getItems()) {
						if (!list.contains(printMedia.SaleId.getString())) {
							if (!printMedia.SaleId.isSameString(lastSaleId)) {
								if (lastSaleId != null) {
									prepareUploadTransacton(currTrn);
									list.add(lastSaleId);
								}
								lastSaleId = printMedia.SaleId.getString();
								currTrn = prepareNewTransaction(lastSaleId);
							}
							// One failed media is logged without stopping the rest of its sale or
							// the batch.
							try {
								printItem(printMedia, currTrn);
							} catch (Throwable t) {
								LOG.error(t);
							}
						}
					}

					if (lastSaleId != null) {
						prepareUploadTransacton(currTrn);
						list.add(lastSaleId);
					}
					currTrn = null;

					// When the server reports more results, the next fetch starts without waiting.
					if (medias.MoreResultAvailable.getBoolean()) {
						sleep = 0;
					}
				}
				JvThreadUtils.sleep(sleep);
			} catch (Throwable t) {
				LOG.error(t);
				// Any other failure, such as a failed server call, pauses the spooler for 60
				// seconds before polling again.
				JvThreadUtils.sleep(1000 * 60);
			}
		}
	}

	/**
	 * Starts the print-duration clock and builds a MediaPrint transaction for the sale, already
	 * flagged approved, paid and validated. Its fiscal date and serial come from
	 * SaleFlow.shopCartLink.
	 */
	private DOCmd_PostTransaction prepareNewTransaction(String saleId) {
		transactionStartTime = System.currentTimeMillis();
		DOCmd_PostTransaction result = new DOCmd_PostTransaction();
		result.Request.TransactionType.setLkValue(LkSNTransactionType.MediaPrint);
		result.Request.WorkstationId.setString(CFG.getCurrWorkstation().WorkstationId.getString());
		result.Request.UserAccountId.setString(CFG.getCurrUser().AccountId.getString());
		result.Request.SaleId.setString(saleId);
		result.Request.TransactionDateTime.setDate2(JvDate2.now());
		result.Request.TransactionFiscalDate.setDate2(SaleFlow.shopCartLink.getFiscalDate());
		result.Request.TransactionSerial.setInt(SaleFlow.shopCartLink.getNextSerial(LkSNEntityType.Transaction));
		result.Request.Approved.setBoolean(true);
		result.Request.Paid.setBoolean(true);
		result.Request.Validated.setBoolean(true);
		result.setFileName(CFG.getDir_CurrTrn() + File.separator + "spooler_currtrn.xml");
		return result;
	}

	private void prepareUploadTransacton(DOCmd_PostTransaction trn) {
		// The duration is stored in tenths of a second, so 4250 ms becomes 42, and it is capped at
		// Short.MAX_VALUE (32767).
		int printDurationTens = (int) ((System.currentTimeMillis() - transactionStartTime) / 100L);
		trn.Request.DurationPrint.setInt(Math.min(Short.MAX_VALUE, printDurationTens));
		transactionStartTime = 0;
		
		String uploadId = JvUtils.newSqlStrUUID();
		String fileName = CFG.getDir_UpQueue() + File.separatorChar + "TRN_" + JvString.replace(uploadId, "-", "");
		JvIO.createDirIfNotExists(CFG.getDir_UpQueue());
		DOCmd_Upload req = new DOCmd_Upload();
		req.Request.Command.setString("Add");
		req.Request.Add.UploadId.setString(uploadId);
		req.Request.Add.UploadType.setLkValue(LkSNUploadType.PostTransaction);
		req.Request.Add.MsgRequest.setString(trn.getDocXML());
		// The file is written under a .tmp name and renamed afterwards, so the .xml name appears
		// only once the content is fully written.
		req.saveToFile(fileName + ".tmp", JvDocument.FileFormat.JSON);
		System.gc();
		JvIO.renameFile(fileName + ".tmp", fileName + ".xml");
	}

}
