/*
 * Prints the tickets of a shop cart one by one on its own thread, retrying each ticket until it
 * prints or the print listener chooses to abort. Each failure is logged. A ticket encoded before
 * the failure is saved as system-void and reported by its visual serial, and under SIAE its seal
 * is reissued when printing continues. After an abort, the current ticket and all later ones are
 * saved as inactive media without printing, except for voucher redemptions. The success count
 * decides what the fatal-error dialog callback undoes, and the final outcome reaches PrintListener
 * through doPrintDone.
 */
package com.alvorio.app.pos.library;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EHardwareException;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvUtils;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.IExternalTicketEncoder;
import com.alvorio.plugin.PluginBase;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlgBtn;

import java.util.ArrayList;

public class PrintTicketThread extends Thread {
	private final DOShopCart shopCart;
	private final PrintListener listener;
	private final IPrintTicketListener printTicketListener;
	/**
	 * Kept as a field rather than a local because the anonymous error callback reads it, and a
	 * local changed inside the loop could not be captured there.
	 */
	int printedTicketsCounter = 0;

	public PrintTicketThread(DOShopCart shopcart, PrintListener listener, IPrintTicketListener printTicketListener) {
		this.shopCart = shopcart;
		this.listener = listener;
		this.printTicketListener = printTicketListener;
		setPriority(Thread.MAX_PRIORITY);
		setName(getClass().getSimpleName());
	}

	/**
	 * Synchronized on this thread object; with a null listener the outcome is silently dropped.
	 */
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
	 * The web service returns a replacement for the item's seal, and its fiscal details overwrite
	 * the item's. The old code is then replaced by the new one in the transaction, so the posted
	 * transaction matches the seal that will be printed.
	 */
	private void reissueSeal(PrintTicketBean printItem) {
		String oldSealCode = printItem.detail.FiscalDetails.Sigillo.getString();
		DOSiaeFullDetail newSeal = WsBO.siae_reissueSeal(oldSealCode);
		printItem.detail.FiscalDetails.assign(newSeal);

		SaleFlow.shopCartController.getTransactionController().replaceExtFiscalCode(oldSealCode, newSeal.Sigillo.getString());
	}

	/**
	 * An empty array makes no call; the finally block hides the wait panel even when the void
	 * request throws.
	 */
	private void voidSeals(String[] seals) {
		if (!JvArray.isEmpty(seals)) {
			FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
			try {
				WsBO.siae_voidSealsPrintError(seals);
			} finally {
				FrmMain.getInstance().hideMessagePanel();
			}
		}
	}

	@Override
	public void run() {
		printTicketListener.printStarted();
		this.printedTicketsCounter = 0;
		try {
			ArrayList<PrintTicketBean> items = PrintTicketUtils.getPrintItems(shopCart);

			boolean createInactiveTickets = false;
			String[] sealsToVoid = new String[0];

			for (PrintTicketBean printItem : items) {
				printTicketListener.positionChanged(printItem.ticketNumber, items.size());
				boolean abortPrint = false;
				// Until some ticket is aborted, each item is retried in this loop, which is left
				// only by a successful print or an abort.
				if (!createInactiveTickets) {
					do {
						DOTicketRef ticket = null;
						try {
							// Deferred tickets are encoded and saved without touching the device.
							// Otherwise the device must be Active or Warning; if not, the thrown
							// user exception lands in the same catch, so a not-ready printer is
							// retried like any print error.
							if (printItem.deferredPrint || (printItem.device.getStatus() == PluginBase.PlgStatus.Active || printItem.device.getStatus() == PluginBase.PlgStatus.Warning)) {
								if (printItem.deferredPrint) {
									ticket = PrintTicketUtils.encodeTicket(printItem, true);
									BLPos.saveMedia(ticket, printItem);
								} else if (printItem.device instanceof IExternalTicketEncoder) {
									PrintTicketUtils.printExternalTicket(shopCart, printItem);
								} else {
									ticket = PrintTicketUtils.encodeTicket(printItem, false);
									PrintTicketUtils.printTicket(shopCart, printItem, ticket);
								}
								this.printedTicketsCounter++;
								break; // ticket stampato, esci dal do D0DO
							} else {
								throw new EUserException(CFG.getLang().Plugin.PrinterNotReady.getText(printItem.device.getDescription()) + " (" + printItem.device.getErrorMsg() + ")");
							}
						} catch (Throwable t) {
							if (t instanceof EHardwareException) {
								EHardwareException he = (EHardwareException) t;
								String pluginId = (printItem.device == null) ? null : printItem.device.getPluginId();
								if (he.isWarn()) {
									LOG.warn(LkSNLogType.Hardware, JvUtils.getErrorMessage(t), LkSNEntityType.Plugin, pluginId);
								} else {
									LOG.error(LkSNLogType.Hardware, JvUtils.getStackTrace(t), LkSNEntityType.Plugin, pluginId);
								}
							} else {
								LOG.error(t);
							}

							// Ticket stays null if encoding threw, the device was not ready, or
							// the external-encoder path was taken. On abort, the transaction media
							// found through the item's portfolio group loses its codes and is
							// marked SystemVoid.
							if (ticket == null) { // la stampa del ticket e' fallita
								abortPrint = printTicketListener.printFailed(printItem.ticketNumber, Integer.toString(printItem.ticketNumber), t, false);
								if (abortPrint) {
									// faccio un void sui media
									DOCmd_PostTransaction.DORequest.DOPortfolio portfolio = SaleFlow.shopCartController.getTransactionController().findPortfolioByGroup(printItem.detail.PortfolioGroup.getString());
									DOCmd_PostTransaction.DORequest.DOMedia mm = null;
									if (portfolio != null) {
										mm = SaleFlow.shopCartController.getTransactionController().findMediaByCode(portfolio, printItem.detail.MediaCodeNew.getArray());
									}
									if (mm != null) {
										mm.MediaCodeList.clear();
										mm.MediaStatus.setLkValue(LkSNTicketStatus.SystemVoid);
									}
								}
							} else {
								// The ticket was already encoded, so it is saved as SystemVoid and
								// reported by its visual serial. Under SIAE a retry first gets a
								// new seal, since the old one stays with the voided ticket.
								ticket.TicketStatus.setLkValue(LkSNTicketStatus.SystemVoid);
								BLPos.saveMedia(ticket, printItem);
								String tdssn = SnappUtils.getVisualTDSSN(LkSNEntityType.Media, CFG.getCurrWorkstation().LicenseId, CFG.getCurrWorkstation().StationSerial, ticket.EncodeFiscalDate, ticket.TicketSerial);
								abortPrint = printTicketListener.printFailed(printItem.ticketNumber, tdssn, t, true);
								if (CFG.isSiae()) {
									if (!abortPrint) {
										// non abortita la stampa --> vado avanti ma riemetto il sigillo
										reissueSeal(printItem);
									}
								}
							}
						} // end catch
						// Without an abort the do loop repeats the same item.
						if (abortPrint) {
							break; // Esci dal D0DO
						}
					} while (true);
				} else { // creo ticket inattivo
					// Encoded like a deferred ticket but saved with a null encode date, so nothing
					// is printed for it.
					DOTicketRef ticket = PrintTicketUtils.encodeTicket(printItem, true);
					ticket.EncodeDateTime.setDate2(null);
					BLPos.saveMedia(ticket, printItem);
				}

				// A voucher redemption handles the error and moves to the next item without
				// setting createInactiveTickets, so later items are still printed. Otherwise the
				// current item is saved inactive and later items take the inactive branch. For
				// example, with 5 items and 2 printed, printSuspended(2, 3) is called.
				if (abortPrint) {
					if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.VoucherRedeem)) {
						BLPos.handleVoucherRedeemPrintError();
						continue;
					}
					if (CFG.isSiae()) {
						reissueSeal(printItem);
					}
					DOTicketRef ticket = PrintTicketUtils.encodeTicket(printItem, true);
					ticket.EncodeDateTime.setDate2(null);
					BLPos.saveMedia(ticket, printItem);
					createInactiveTickets = true;

					printTicketListener.printSuspended(this.printedTicketsCounter, items.size() - this.printedTicketsCounter);
				}

			} // end for

			if (CFG.isSiae()) {
				voidSeals(sealsToVoid);
			}

			// Also reached after an abort, so a suspended print is still reported as done.
			doPrintDone(false);
		} catch (Throwable t) {
			// The dialog listener runs only once the user presses a button, which is when the
			// rollback and the final notification happen.
			Application.handleException(null, t, new IMsgDlgListener() {
				@Override
				public void btnClicked(MsgDlgBtn mdb) {
					// A cart without an account rolls back only if nothing printed. Every detail
					// of its items and sub-items is then removed with its portfolio, and under
					// SIAE their seals are voided in one call. A cart with an account goes through
					// reservation error handling and is reported as done.
					if (shopCart.AccountId.isNull()) {
						if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.VoucherRedeem)) {
							BLPos.handleVoucherRedeemPrintError();
							doPrintDone(true);
						} else {
							if (printedTicketsCounter == 0) {
								String[] seals2Void = new String[0];
								for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems()) {
									for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
										if (CFG.isSiae() && !detail.FiscalDetails.Sigillo.isNull()) {
											seals2Void = JvArray.add(detail.FiscalDetails.Sigillo.getString(), seals2Void);
										}
										BLPos.removeItemDetail(detail);

										BLPos.removePortfolio(detail.PortfolioGroup.getString());

									}
									for (DOShopCart.DOShopCartItem subitem : item.Items.getItems()) {
										for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : subitem.ItemDetailList.getItems()) {
											BLPos.removeItemDetail(detail);
											BLPos.removePortfolio(detail.PortfolioGroup.getString());
											if (CFG.isSiae() && !detail.FiscalDetails.Sigillo.isNull()) {
												seals2Void = JvArray.add(detail.FiscalDetails.Sigillo.getString(), seals2Void);
											}
										}
									}
								}
								if (CFG.isSiae()) {
									WsBO.siae_voidSealsPrintError(seals2Void);
								}
							}
							doPrintDone(true);
						}
					} else {
						BLPos.handleReservationPrintError(shopCart);
						doPrintDone(false);
					}
				}

			});
		}
	}
}
