/*
 * Prints or encodes, on its own max-priority thread, each media the server reports as not yet
 * printed for the cart's sale. run fetches that list and hands each entry in order to printItem.
 * printItem picks an external encoder registered for the product, or else the printer for the
 * item's template. On the printer path a failure voids the failed media and builds a replacement
 * through encodeNewMedia, reissuing the seal when SIAE is on, and saves the transaction before
 * asking whether to retry. The overall outcome reaches the PrintListener through doPrintDone.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.AppEventHandler;
import com.alvorio.plugin.AppEventHandler.DOProductToEncode;
import com.alvorio.plugin.IExternalTicketEncoder;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.service.dataobject.DOCmd_PostTransaction.DORequest.DOMedia;
import com.alvorio.service.dataobject.DOCmd_PostTransaction.DORequest.DOMedia.DOMediaCode;
import com.alvorio.service.dataobject.DOCmd_PostTransaction.DORequest.DOPortfolio;
import com.alvorio.service.dataobject.DOCmd_Sale.DOAnswer.DOGetNotPrintedMediasAnswer.DOPrintMedia;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.library.DocTemplateParser;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNMediaRfidOptionType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ui.MsgDlg;

import java.util.ArrayList;

public class PrintMediaThread extends Thread
{
	/**
	 * Receives the start, position and per-item failure callbacks; the boolean returned by its
	 * printFailed decides whether a failure aborts the batch or the attempt is repeated.
	 */
	private final IPrintTicketListener printTicketListener;
	private final DOShopCart shopCart;
	/**
	 * May be null, in which case doPrintDone reports nothing.
	 */
	private final PrintListener listener;

	public PrintMediaThread(DOShopCart shopcart, PrintListener listener, IPrintTicketListener printTicketListener) {
		this.shopCart = shopcart;
		this.listener = listener;
		this.printTicketListener = printTicketListener;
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

	/**
	 * Adds a new media to the portfolio with a fresh serial from BLPos and the current fiscal
	 * date, and marks it not printed until a later processDoc succeeds. It then copies the code,
	 * dates, serial, station and visual TDSSN into item.DataSource.Ticket, so the next template
	 * parse prints the replacement's identifiers instead of the voided ones.
	 */
	private DOMedia encodeNewMedia(DOPortfolio portfolioDO, DOPrintMedia item) {
		DOMedia mediaDO = portfolioDO.MediaList.add();
		mediaDO.MediaStatus.setLkValue(item.MediaStatus.getLkValue());
		mediaDO.MediaType.assign(item.MediaType);
		mediaDO.EncodeDateTime.setDate2(JvDate2.now());
		mediaDO.MediaPrinted.setBoolean(false);
		mediaDO.MediaSerial.setInt(BLPos.getNextSerial(LkSNEntityType.Media));
		mediaDO.EncodeFiscalDate.setDate2(CFG.getFiscalDate());
		mediaDO.ExclusiveUse.assign(item.ExclusiveUse);
		mediaDO.DocTemplateId.setString(PrintTicketUtils.getValidTemplateId(item.DocTemplateIDs));
		DOMediaCode mcDO = mediaDO.MediaCodeList.add();
		mcDO.MediaCodeType.setLkValue(LkSNMediaCodeType.Default);
		// The barcode is built from the fiscal date and serial, so it must come after both are set
		// above.
		mcDO.MediaCode.setString(PrintTicketUtils.generateBarcode(LkSNProductType.Product, mediaDO.EncodeFiscalDate, mediaDO.MediaSerial));
		item.DataSource.Ticket.MediaCode.assign(mcDO.MediaCode);
		item.DataSource.Ticket.FiscalDate.assign(mediaDO.EncodeFiscalDate);
		item.DataSource.Ticket.EncodeDateTime.assign(mediaDO.EncodeDateTime);
		item.DataSource.Ticket.TicketSerial.assign(mediaDO.MediaSerial);
		item.DataSource.Ticket.StationSerial.assign(CFG.getCurrWorkstation().StationSerial);
		item.DataSource.Ticket.TDSSN.setString(SnappUtils.getVisualTDSSN(LkSNEntityType.Media, CFG.getCurrWorkstation().LicenseId, CFG.getCurrWorkstation().StationSerial, mediaDO.EncodeFiscalDate, mediaDO.MediaSerial));
		return mediaDO;
	}

	/**
	 * pos is 1-based and total is the list size; pos == total marks the last document sent to the
	 * printer.
	 */
	private void printItem(DOPrintMedia item, int pos, int total) {
		printTicketListener.positionChanged(pos, total);
		DODocTemplate docTemplate = ((DOEnt_DocTemplate) OC.getSync(DOEnt_DocTemplate.class, PrintTicketUtils.getValidTemplateId(item.DocTemplateIDs))).DocTemplate;
		DOProductToEncode prod = new DOProductToEncode();
		prod.ProductCode.assign(item.DataSource.Ticket.ProductCode);
		prod.MetaDataList.assign(item.DataSource.Ticket.MetaDataList);
		// The encoder is looked up by product code and metadata; the template's printer is used
		// only when none matches.
		PluginBase device = AppEventHandler.getProductEncoder(prod);
		// no encoder found, fall-back on ticket end-printer
		if (device == null) {
			device = PrintTicketUtils.getValidPrinter(docTemplate);
		}
		String docData = docTemplate.DocData.getString();
		DOMedia mediaDO = null;
		boolean done = false;
		if (device instanceof IExternalTicketEncoder) {
			// print/encode media
			while (!done) {
				try {
					DOShopCartItem shopcartItem = null;
					DOShopCartItemDetail shopcartItemDetail = null;
					if (item.PortfolioId != null) {
						// find associated detail item to shopcartItem.ItemDetail
						for (DOShopCartItem sci : SaleFlow.shopCartController.getShopCart().Items) {
							for (DOShopCartItemDetail sid : sci.ItemDetailList) {
								if (sid.PortfolioId.isSameString(item.PortfolioId)) {
									shopcartItem = sci;
									shopcartItemDetail = sid;
								}
							}
						}
					}
					((IExternalTicketEncoder) device).encodeMedia(item.MediaId.getString(), SaleFlow.shopCartController.getTransactionController().getCurrTransaction().Request, shopcartItem, shopcartItemDetail);
					String[] mediaCodes = null;
					// Codes written by the encoder are preferred from MediaCodeNew, then
					// MediaCodeRef; only the first code is registered, as the Default type.
					if (shopcartItemDetail != null) {
						if (!shopcartItemDetail.MediaCodeNew.isNull() && shopcartItemDetail.MediaCodeNew.getArray().length > 0) {
							mediaCodes = shopcartItemDetail.MediaCodeNew.getArray();
						} else if (!shopcartItemDetail.MediaCodeRef.isNull() && shopcartItemDetail.MediaCodeRef.getArray().length > 0) {
							mediaCodes = shopcartItemDetail.MediaCodeRef.getArray();
						}
					}
					if (mediaCodes != null && mediaCodes.length != 0) {
						SaleFlow.shopCartController.getTransactionController().addMediaCode(item.MediaId.getString(), mediaCodes[0], LkSNMediaCodeType.Default);
					}
					SaleFlow.shopCartController.getTransactionController().addPrintedMediaId(item.MediaId.getString());
					done = true;
				} catch (Throwable t) {
					// Rethrowing leaves printItem, and run then stops the remaining items.
					if (printTicketListener.printFailed(pos, item.DataSource.Ticket.TDSSN.getString(), t, true)) {
						JvUtils.rethrow(t);
					}
				}
			}
		} else {
			// print/encode media
			while (!done) {
				try {
					// if readable device, grab media codes
					if (device != null && device instanceof PlgPrnBase && ((PlgPrnBase) device).canReadMediaCodes() && docTemplate.MediaRfidOptionType.isLookup(LkSNMediaRfidOptionType.ReadRfidWhenSupported)) {
						String[] codesList = ((PlgPrnBase) device).getMediaCodes();
						if (codesList != null) {
							for (String code : codesList) {
								if (code != null) {
									SaleFlow.shopCartController.getTransactionController().addMediaCode(item.MediaId.getString(), code, LkSNMediaCodeType.RFID);
								}
							}
						}
					}

					// Each attempt parses the untouched docData with the current data source, so
					// after a failure the replacement's values from encodeNewMedia are the ones
					// printed.
					DocTemplateParser docParser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, PrintTicketUtils.docTemplateOutput);
					docParser.addDataSource(null, item.DataSource);
					DODocTemplate doc = new DODocTemplate();
					doc.assign(docTemplate);
					doc.DocData.setString(docParser.parse(docData));
					((PlgPrnBase) device).processDoc(doc, (pos == total), item.DataSource.Ticket.TDSSN.getString());
					// mediaDO is still null only if no attempt has failed, so the original media
					// id is recorded as printed; otherwise the latest replacement becomes Active
					// and printed.
					if (mediaDO == null) {
						SaleFlow.shopCartController.getTransactionController().addPrintedMediaId(item.MediaId.getString());
					} else {
						mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.Active);
						mediaDO.MediaPrinted.setBoolean(true);
					}
					done = true;
				} catch (Throwable t) {
					// Without the item's portfolio no replacement can be created, so the failure
					// is turned into a RuntimeException that aborts the batch.
					DOPortfolio portfolioDO = SaleFlow.shopCartController.getTransactionController().findPortfolioById(item.PortfolioId.getString());
					if (portfolioDO == null)
						throw new RuntimeException("Unable to find portfolio " + item.PortfolioId.getString());
					// The first failure lists the original media id in MediaPrintFailedIDs; later
					// failures void the previous replacement instead.
					if (mediaDO == null) {
						portfolioDO.MediaPrintFailedIDs.addString(item.MediaId.getString());
					} else {
						mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.SystemVoid);
					}
					// Captured before encodeNewMedia overwrites the ticket's TDSSN, so the
					// listener is told which ticket was voided.
					String voidedTdssn = item.DataSource.Ticket.TDSSN.getString();
					mediaDO = encodeNewMedia(portfolioDO, item);
					if (CFG.isSiae()) {
						reissueSeal(item, mediaDO);
					}
					// The transaction is saved with the replacement before the listener is asked,
					// so it is kept even if the user aborts.
					SaleFlow.shopCartController.getTransactionController().getCurrTransaction().saveToFile();
					if (printTicketListener.printFailed(pos, voidedTdssn, t, true)) {
						JvUtils.rethrow(t);
					}
				}
			}
		}
	}

	/**
	 * Reads the old seal before item.DataSource.Ticket.Siae is overwritten, then stores the new
	 * seal on the media, on the item's data source and in the transaction in place of the old
	 * code.
	 */
	private void reissueSeal(DOPrintMedia item, DOMedia mediaDO) {
		String oldSealCode = item.DataSource.Ticket.Siae.Sigillo.getString();
		DOSiaeFullDetail newSeal = WsBO.siae_reissueSeal(oldSealCode);
		mediaDO.ExtFiscalCode.assign(newSeal.Sigillo);
		item.DataSource.Ticket.Siae.assign(newSeal);
		SaleFlow.shopCartController.getTransactionController().replaceExtFiscalCode(oldSealCode, newSeal.Sigillo.getString());
	}

	@Override
	public void run() {
		printTicketListener.printStarted();
		try {
			// The sale id comes from the cart's reservation; an empty list goes straight to a
			// successful doPrintDone.
			ArrayList<DOPrintMedia> list = WsBO.sale_GetNotPrintedMedias(shopCart.Reservation.SaleId.getString());
			for (int i = 0; i < list.size(); i++) {
				printItem(list.get(i), i + 1, list.size());
			}
			doPrintDone(false);
		} catch (Throwable t) {
			LOG.error(t);
			MsgDlg.showMessage("Some items have not been printed.");
			doPrintDone(true);
		}
	}

}
