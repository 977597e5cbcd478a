/*
 * Works out which shop-cart lines need a physical ticket, turns each one into a persisted media
 * record with a barcode, fills a print document from the cart, and merges that document into a
 * template to send to a printer plugin or to an external encoder. The usual path is getPrintItems
 * to get sorted PrintTicketBean items, then encodeTicket for each bean, then printTicket (which
 * uses createTicketDoc) or printExternalTicket, depending on the bean's device. The media status
 * starts as Inactive when encoded and is saved again as Active after printing, or as SystemVoid if
 * reading codes from the device fails. The getValidPrinter and getValidTemplateId lookups choose
 * the first template whose driver resolves to a loaded printer plugin.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EHardwareException;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.AppEventHandler;
import com.alvorio.plugin.IExternalTicketEncoder;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.snapp.encode.EncCoupon;
import com.alvorio.snapp.encode.EncDateBase;
import com.alvorio.snapp.encode.EncReservation;
import com.alvorio.snapp.encode.EncTicket;
import com.alvorio.ticket.dataobject.DODiscount;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPrint_Ticket;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.library.DocTemplateParser;
import com.alvorio.ticket.library.EntitlementUtils;
import com.alvorio.ticket.library.IDocTemplateOutput;
import com.alvorio.ticket.library.ShopCartController;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNExpirationUsageType;
import com.alvorio.ticket.lookup.LkSNGroupTicketOption;
import com.alvorio.ticket.lookup.LkSNMediaRfidOptionType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;

public class PrintTicketUtils {

	/**
	 * Walks only the top-level cart items and, for each item type, picks the details that need a
	 * ticket. Each chosen detail becomes one PrintTicketBean with the next ticket number. When a
	 * non-device bean has the same device as the bean added just before it, that earlier bean's
	 * cut flag is cleared; the flag is later passed to processDoc. The list is sorted by the
	 * bean's own compareTo at the end, so ticket numbers follow cart order and not necessarily the
	 * order of the returned list.
	 */
	public static ArrayList<PrintTicketBean> getPrintItems(DOShopCart shopCart) {
		ArrayList<PrintTicketBean> result = new ArrayList<>();

		// Goes up only when a bean is added, so numbers have no gaps: two printable details in the
		// first item and one in the second get 1, 2 and 3.
		int ticketNumber = 1;

		// Carries over between cart items and branches, so the cut handling can also join tickets
		// from different cart lines.
		PrintTicketBean lastPrintItem = null;

		for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems()) {
			// A MatrixCell line qualifies if it has templates or forces media generation; forcing
			// without any template is a configuration error, and the next line raises it.
			if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell) &&
							(!item.DocTemplateIDs.isEmpty() ||
							item.ForceMediaGeneration.getBoolean())) {
				if (item.DocTemplateIDs.isEmpty())
					throw new EUserException(CFG.getLang().Ticket.MisconfigMediaTemplateError.getText(item.ProductName.getString()));
				for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
					AppEventHandler.DOProductToEncode prod = new AppEventHandler.DOProductToEncode();
					prod.ProductType.assign(item.ProductType);
					prod.ProductCode.assign(item.ProductCode);
					prod.MetaDataList.assign(item.ProductMetaDataList);
					// The encoder is looked up again for each detail from the product type, code
					// and metadata. A non-null plugin means a third-party device: the bean is
					// added whatever media codes the detail has, and the previous bean's cut flag
					// is left alone.
					PluginBase device = AppEventHandler.getProductEncoder(prod);
					if (device != null) {
						// Stampa ticket su dispositivo di gestore terze parti
						lastPrintItem = new PrintTicketBean(shopCart, item, detail, ticketNumber, device);
						result.add(lastPrintItem);
						ticketNumber++;
					} else {
						// Prints only when the detail has neither new nor referenced media codes
						// and is not attached to an existing portfolio. A detail with a
						// PortfolioId but LinkToPortfolio false is still printed.
						if ((detail.MediaCodeNew.isEmpty() &&
										detail.MediaCodeRef.isEmpty()) &&
										!(!detail.PortfolioId.isNull() && detail.LinkToPortfolio.getBoolean())) {

							PrintTicketBean ptb = new PrintTicketBean(shopCart, item, detail, ticketNumber, null);
							if (lastPrintItem != null && lastPrintItem.device == ptb.device)
								lastPrintItem.cut = false;
							lastPrintItem = ptb;
							result.add(lastPrintItem);
							ticketNumber++;
						}
					}
				}
			} else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher)) {
				for (DOShopCart.DOShopCartItem subItem : item.Items.getItems()) {
					if (subItem.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell, LkSNShopCartItemType.PromoRule) &&
									(!subItem.DocTemplateIDs.isEmpty())) {
						for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : subItem.ItemDetailList.getItems()) {
							if (detail.PortfolioId.isNull() && detail.MediaCodeNew.isEmpty()) {
								PrintTicketBean ptb = new PrintTicketBean(shopCart, subItem, detail, ticketNumber, null);
								if (lastPrintItem != null && lastPrintItem.device == ptb.device)
									lastPrintItem.cut = false;
								lastPrintItem = ptb;
								result.add(lastPrintItem);
								ticketNumber++;
							}
						}
					}
				}
			} else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule)) {
				for (DOShopCart.DOShopCartItem subItem : item.Items.getItems()) {
					if (subItem.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell, LkSNShopCartItemType.PromoRule) &&
									(!subItem.DocTemplateIDs.isEmpty())) {
						for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : subItem.ItemDetailList.getItems()) {
							if (detail.PortfolioId.isNull() && detail.MediaCodeNew.isEmpty()) {
								PrintTicketBean ptb = new PrintTicketBean(shopCart, subItem, detail, ticketNumber, null);
								if (lastPrintItem != null && lastPrintItem.device == ptb.device)
									lastPrintItem.cut = false;
								lastPrintItem = ptb;
								result.add(lastPrintItem);
								ticketNumber++;
							}
						}
					}
				}
			} else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {
				// Media lines print only during a media reissue whose line has no new media yet,
				// and they always give exactly one bean built from the first item detail.
				if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.MediaReissue) &&
								item.NewMediaList.isEmpty()) {
					if (item.DocTemplateIDs.isEmpty())
						throw new EUserException(CFG.getLang().Ticket.MisconfigMediaTemplateError.getText(item.ProductName.getString()));
					{
						AppEventHandler.DOProductToEncode prod = new AppEventHandler.DOProductToEncode();
						prod.ProductType.assign(item.ProductType);
						prod.ProductCode.assign(item.ProductCode);
						prod.MetaDataList.assign(item.ProductMetaDataList);
						PluginBase device = AppEventHandler.getProductEncoder(prod);
						if (device != null) {
							// Stampa ticket su dispositivo di gestore terze parti
							lastPrintItem = new PrintTicketBean(shopCart, item, item.ItemDetailList.getItem(0), ticketNumber, device);
							result.add(lastPrintItem);
							ticketNumber++;
						} else {
							PrintTicketBean ptb = new PrintTicketBean(shopCart, item, item.ItemDetailList.getItem(0), ticketNumber, null);
							if (lastPrintItem != null && lastPrintItem.device == ptb.device)
								lastPrintItem.cut = false;
							lastPrintItem = ptb;
							result.add(lastPrintItem);
							ticketNumber++;
						}
					}
				}
			} else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket) &&
							shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.UpgradeDowngrade) &&
							!item.Items.isEmpty()) {
				// Only the first child item of the upgraded ticket is looked at; it prints if the
				// child forces media generation or the parent line is for exclusive media use.
				DOShopCart.DOShopCartItem childItem = item.Items.getItem(0);
				boolean forceMediaGeneration = childItem.ForceMediaGeneration.getBoolean();
				if (forceMediaGeneration || item.MediaExclusiveUse.getBoolean()) {
					if (childItem.DocTemplateIDs.isEmpty())
						throw new EUserException(
										CFG.getLang().Ticket.MisconfigMediaTemplateError.getText(childItem.ProductName.getString()));
					for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : childItem.ItemDetailList.getItems()) {
						// Unlike the MatrixCell branch, this check ignores MediaCodeRef; only a
						// new media code or a linked portfolio skips the detail.
						if (detail.MediaCodeNew.isEmpty() && !(!detail.PortfolioId.isNull() && detail.LinkToPortfolio.getBoolean())) {
							PrintTicketBean ptb = new PrintTicketBean(shopCart, childItem, detail, ticketNumber, null);
							if (lastPrintItem != null && lastPrintItem.device == ptb.device)
								lastPrintItem.cut = false;
							lastPrintItem = ptb;
							result.add(lastPrintItem);
							ticketNumber++;
						}
					}
				}
			}
		}

		result.sort((o1, o2) -> o1.compareTo(o2));
		return result;
	}

	/**
	 * Training mode gives the prefix "S", but a test system overrides it with "T" because that
	 * check comes second. PromoRule products are encoded as a coupon and all other types,
	 * including a null type, as a ticket. Both use the license id, station serial, fiscal date in
	 * GMT milliseconds and media serial.
	 */
	public static String generateBarcode(LookupItem prodType, JvFieldNode fiscalDate, JvFieldNode mediaSerial) {
		String prefix = "";
		if (BL.getActionMan().aTrainingMode.isSelected())
			prefix = "S";
		if (CFG.Config.TestSystem.getBoolean())
			prefix = "T";
		EncDateBase enc;
		if (prodType != null && prodType.isLookup(LkSNProductType.PromoRule))
			enc = new EncCoupon(CFG.Config.LID.getInt(), CFG.getCurrWorkstation().StationSerial.getInt(), fiscalDate.getDate2().getGMTInMills(), mediaSerial.getInt());
		else
			enc = new EncTicket(CFG.Config.LID.getInt(), CFG.getCurrWorkstation().StationSerial.getInt(), fiscalDate.getDate2().getGMTInMills(), mediaSerial.getInt());
		return prefix + enc.getBarcode();
	}

	/**
	 * Builds a media record and saves it with Inactive status before anything is printed. Every
	 * call takes a new media serial, even if it later fails. For deferred prints EncodeDateTime is
	 * left unset, while the fiscal date is always the current one.
	 */
	public static DOTicketRef encodeTicket(PrintTicketBean printItem, boolean skipMediaCodesFromDevice) {
		DOShopCart.DOShopCartItem item = printItem.item;
		DOTicketRef ticket = new DOTicketRef();
		ticket.ProductId.assign(item.ProductId);
		ticket.Performances.setArray(ShopCartController.getPerformanceIDs(item));
		if (!printItem.deferredPrint)
			ticket.EncodeDateTime.setDate2(JvDate2.now());
		ticket.EncodeFiscalDate.setDate2(CFG.getFiscalDate());
		ticket.TicketSerial.setInt(BLPos.getNextSerial(LkSNEntityType.Media));
		ticket.TicketStatus.setLkValue(LkSNTicketStatus.Inactive);

		// Without an external media group, the barcode is made from the fiscal date and the serial
		// that was just taken.
		if (item.ExtMediaGroupTagId.isNull()) {
			ticket.Barcode.setString(generateBarcode(item.ProductType.getLkValue(), ticket.EncodeFiscalDate, ticket.TicketSerial));
		} else {
			// Media codes esterni già predisposti
			String perfId = null;
			// Only the first performance is used to pick an external code; with no performances
			// the pick is made with a null performance id.
			if (item.PerformanceList.getSize() > 0) {
				perfId = item.PerformanceList.getItem(0).PerformanceId.getString();
			}
			String extMediaCode = WsBO.media_PickExternalMediaCode(item.ExtMediaGroupTagId.getString(), perfId);
			// No external code is available for this product, so the call fails before the media
			// is saved.
			if (extMediaCode == null)
				throw new EUserException(CFG.getLang().Media.ExtMediaCodeError.getText(item.ProductCode.getString()));
			ticket.Barcode.setString(extMediaCode);
		}

		// Saved here before any device read, so the record already exists if reading codes from
		// the printer fails below.
		BLPos.saveMedia(ticket, printItem);

		// Prelevo dal device (eventuale) i rfid settati nel media
		if (!skipMediaCodesFromDevice && printItem.device != null && printItem.device instanceof PlgPrnBase &&
						printItem.docTemplate.MediaRfidOptionType.isLookup(LkSNMediaRfidOptionType.ReadRfidWhenSupported) &&
						((PlgPrnBase) printItem.device).canReadMediaCodes()) {
			// Codes are read only when this is not skipped, the device is a printer plugin, the
			// template asks for reading RFID when supported, and the device says it can read media
			// codes. Null entries are dropped, and the record is saved again only if the device
			// returned a list.
			try {
				// Usiamo il device stampatore per leggere i codici media abbinati alla stampa del biglietto
				String[] codesList = ((PlgPrnBase) printItem.device).getMediaCodes();
				if (codesList != null) {
					for (String code : codesList) {
						if (code != null)
							ticket.ExtMediaCodes.addString(code);
					}
					BLPos.saveMedia(ticket, printItem);
				}
			} catch (Throwable t) {
				// Any failure while reading marks the media SystemVoid and saves it before the
				// original error is rethrown to the caller.
				ticket.TicketStatus.setLkValue(LkSNTicketStatus.SystemVoid);
				BLPos.saveMedia(ticket, printItem);
				JvUtils.rethrow(t);
			}
		}

		return ticket;
	}

	/**
	 * Copies the whole transaction first and then overwrites selected fields. Totals and payments
	 * come from the cart, identity fields come from the current workstation and not the
	 * transaction, and two sale codes are set.
	 */
	public static void fillPrintTicket_Transaction(DOPrint_Ticket doc, DOShopCart shopCart) {
		doc.Transaction.assign(shopCart.Transaction);
		// Builds the display TDSSN from the transaction's license, station, fiscal date and
		// serial.
		doc.Transaction.TDSSN.setString(SnappUtils.getVisualTDSSN(LkSNEntityType.Transaction, shopCart.Transaction.LicenseId, shopCart.Transaction.StationSerial, shopCart.Transaction.TransactionFiscalDate, shopCart.Transaction.TransactionSerial));
		doc.Transaction.TransactionDateTime.assign(shopCart.Transaction.TransactionDateTime);
		doc.Transaction.TotalAmount.assign(shopCart.TotalAmount);
		doc.Transaction.TotalTax.assign(shopCart.TotalTax);
		doc.Transaction.TotalDue.assign(shopCart.TotalDue);
		doc.Transaction.SubTotal.assign(shopCart.SubTotal);
		doc.Transaction.WorkstationCode.setString(CFG.getCurrWorkstation().WorkstationCode.getString());
		doc.Transaction.WorkstationName.setString(CFG.getCurrWorkstation().WorkstationName.getString());
		doc.Transaction.LicenseId.assign(CFG.getCurrWorkstation().LicenseId);
		doc.Transaction.LicenseCode.setString(CFG.getCurrWorkstation().LicenseCode.getString());
		doc.Transaction.LocationCode.setString(CFG.getCurrWorkstation().LocationCode.getString());
		doc.Transaction.LocationName.setString(CFG.getCurrWorkstation().LocationName.getString());
		doc.Transaction.PaymentTendered.assign(shopCart.Payments.Tendered);
		doc.Transaction.PaymentBalance.assign(shopCart.Payments.Balance);
		doc.Transaction.SaleCodeExt.assign(shopCart.Reservation.SaleCode);
		// SaleCode is always encoded from the transaction's own license, station, fiscal date and
		// serial. The reservation's sale code is kept separately in SaleCodeExt just above.
		doc.Transaction.SaleCode.setString(EncReservation.encode(
						shopCart.Transaction.LicenseId.getInt(),
						shopCart.Transaction.StationSerial.getInt(),
						shopCart.Transaction.TransactionFiscalDate.getDate2().getGMTInMills(),
						shopCart.Transaction.TransactionSerial.getInt()));
		doc.Transaction.OwnerAccountName.assign(shopCart.AccountName);
		doc.Transaction.OwnerAccountFirstName.assign(shopCart.AccountFirstName);
		doc.Transaction.OwnerAccountLastName.assign(shopCart.AccountLastName);

		doc.Transaction.ShipAccountName.assign(shopCart.ShipAccountName);
		doc.Transaction.ShipAccountFirstName.assign(shopCart.ShipAccountFirstName);
		doc.Transaction.ShipAccountLastName.assign(shopCart.ShipAccountLastName);
	}

	/**
	 * Copies event, admission location, time range and main resource description from one
	 * performance into a template performance.
	 */
	private static void fillPerformance(DOPrint_Ticket.DOPerformance templatePerf, DOPerformanceRef origPerf) {
		templatePerf.EventId.assign(origPerf.EventId);
		templatePerf.EventCode.assign(origPerf.EventCode);
		templatePerf.EventName.assign(origPerf.EventName);
		templatePerf.AdmLocationId.assign(origPerf.LocationId);
		templatePerf.AdmLocationCode.assign(origPerf.LocationCode);
		templatePerf.AdmLocationName.assign(origPerf.LocationName);
		templatePerf.PerformanceDateTime.assign(origPerf.DateTimeFrom);
		templatePerf.PerformanceDateTimeTo.assign(origPerf.DateTimeTo);
		templatePerf.PerformanceResourceDesc.assign(origPerf.MainResourceEntityName);
		{
			JvDate2 dtFrom = origPerf.DateTimeFrom.getDate2();
			JvDate2 dtTo = origPerf.DateTimeTo.getDate2();
			// The duration is set only when both ends are present. Example: 14:00 to 15:30 is
			// 5,400,000 ms, divided by 1000 and then by 60, which gives 90. Integer division drops
			// partial minutes.
			if (dtFrom != null && dtTo != null) {
				// durationMins
				templatePerf.PerformanceDurationMins.setInt((int) ((dtTo.getGMTInMills() - dtFrom.getGMTInMills()) / 1000 / 60));
			}
		}
	}

	/**
	 * Fills a print document in a fixed order: transaction, ticket identity, price, media-reissue
	 * overrides, price hiding, options and seats, validity, performances, metadata, template
	 * repositories and account. The order matters because later steps overwrite earlier ones.
	 */
	public static DOPrint_Ticket createTicketDoc(DOShopCart shopCart, PrintTicketBean printItem, DOTicketRef ticket) {
		DOPrint_Ticket result = new DOPrint_Ticket();

		fillPrintTicket_Transaction(result, shopCart);

		result.Ticket.MediaCode.assign(ticket.Barcode);
		result.Ticket.FiscalDate.assign(ticket.EncodeFiscalDate);
		result.Ticket.EncodeDateTime.assign(ticket.EncodeDateTime);
		result.Ticket.TicketSerial.assign(ticket.TicketSerial);
		result.Ticket.TDSSN.setString(
						SnappUtils.getVisualTDSSN(
										LkSNEntityType.Media,
										CFG.getCurrWorkstation().LicenseId,
										CFG.getCurrWorkstation().StationSerial,
										ticket.EncodeFiscalDate,
										ticket.TicketSerial));

		// A NoGroup ticket stands for one person; a group ticket shows the whole line quantity.
		result.Ticket.GroupQuantity.setInt(printItem.item.GroupTicketOption.isLookup(LkSNGroupTicketOption.NoGroup) ? 1 : printItem.item.Quantity.getInt());

		result.Ticket.ProductCode.assign(printItem.item.ProductCode);
		result.Ticket.ProductName.assign(printItem.item.ProductName);

		{
			// ProductPrice
			long price = printItem.item.UnitAmount.getMoney();
			// Starts from the unit amount; for an upgrade, the parent ticket's face amount is
			// added. NoGroup subtracts only this detail's discounts. A group ticket multiplies by
			// quantity and subtracts the discounts of every detail. Example: unit 1000, quantity
			// 3, discounts of 100 and 50 on two details gives 3000 - 150 = 2850.
			if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.UpgradeDowngrade)) {
				// Somma il prezzo facciale del biglietto precedente
				DOShopCart.DOShopCartItem ticketItem = SnappUtils.findParentItem(printItem.item);
				if (ticketItem != null) {
					price = price + ticketItem.Ticket.UnitFaceAmount.getMoney();
				}
			}
			if (printItem.item.GroupTicketOption.isLookup(LkSNGroupTicketOption.NoGroup)) {
				for (DODiscount discount : printItem.detail.ItemDiscountList) {
					price = price - discount.DiscountAmount.getMoney();
				}
			} else {
				price = price * printItem.item.Quantity.getInt();
				for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : printItem.item.ItemDetailList) {
					for (DODiscount discount : detail.ItemDiscountList) {
						price = price - discount.DiscountAmount.getMoney();
					}
				}
			}
			result.Ticket.ProductPrice.setMoney(price);
		}

		// The main product's code, name and price replace the values above only where they are not
		// null.
		if (printItem.item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {
			// Riemissione media: si usano i dati del prodotto principale, se presenti
			if (!printItem.item.MediaRef.MainProductCode.isNull())
				result.Ticket.ProductCode.assign(printItem.item.MediaRef.MainProductCode);
			if (!printItem.item.MediaRef.MainProductName.isNull())
				result.Ticket.ProductName.assign(printItem.item.MediaRef.MainProductName);
			if (!printItem.item.MediaRef.MainTicketPrice.isNull())
				result.Ticket.ProductPrice.assign(printItem.item.MediaRef.MainTicketPrice);
		}

		// Runs after every price has been filled, so the media-reissue price is cleared too when
		// prices are hidden for this transaction type or this cart.
		if (CFG.getRights().HidePricesTransactionTypes.contains(shopCart.Transaction.TransactionType.getInt()) ||
						shopCart.HidePriceVisibility.getBoolean()) {
			result.Transaction.TotalAmount.setValue(null);
			result.Transaction.TotalTax.setValue(null);
			result.Transaction.TotalDue.setValue(null);
			result.Transaction.SubTotal.setValue(null);
			result.Transaction.PaymentTendered.setValue(null);
			result.Transaction.PaymentBalance.setValue(null);
			result.Ticket.ProductPrice.setValue(null);
		}

		String str = "";
		// Option names are joined with ", ", and an item with no options gives an empty string.
		for (DOShopCart.DOShopCartItem.DOProductOption option : printItem.item.OptionList.getItems()) {
			if (str.length() > 0)
				str += ", ";
			str += option.AttributeItemNameExt.isNull(option.AttributeItemName.getString());
		}
		result.Ticket.OptionsDesc.setString(str);
		result.Ticket.Description.assign(printItem.detail.TicketDescription);

		str = "";
		// Seat names are joined the same way; a detail without seats gives an empty string.
		for (DOShopCart.DOShopCartItem.DOCartSeat seat : printItem.detail.SeatList) {
			if (str.length() > 0)
				str += ", ";
			str += seat.SeatName.getString();
		}
		result.Ticket.Seats.setString(str);
		result.Ticket.AccountName.assign(printItem.detail.AccountName);
		result.Ticket.AccountFirstName.assign(printItem.detail.AccountFirstName);
		result.Ticket.AccountLastName.assign(printItem.detail.AccountLastName);

		// Validity is worked out from the item's entitlement, using the encode fiscal date as
		// reference and the detail's ValidDateTo. Explicit dates on the detail win over the
		// computed ones below, and ExpirationDate copies the final ValidDateTo.
		EntitlementUtils.EntitlementValidity validity = EntitlementUtils.recursiveCalcTicketValidity(printItem.item.Entitlement, ticket.EncodeFiscalDate.getDate2(), null,
						printItem.detail.ValidDateTo.getDate2(), LkSNExpirationUsageType.AsScheduled);

		if (!printItem.detail.ValidDateFrom.isNull()) {
			result.Ticket.ValidDateFrom.setDate2(printItem.detail.ValidDateFrom.getDate2());
		} else {
			result.Ticket.ValidDateFrom.setDate2(validity.ValidFrom);
		}
		if (!printItem.detail.ValidDateTo.isNull()) {
			result.Ticket.ValidDateTo.setDate2(printItem.detail.ValidDateTo.getDate2());
		} else {
			result.Ticket.ValidDateTo.setDate2(validity.ValidTo);
		}
		result.Ticket.ExpirationDate.assign(result.Ticket.ValidDateTo);

		// The first performance fills the single Performance block, and every performance, the
		// first included, is also added to PerformancesList.
		if (printItem.item.PerformanceList.getSize() > 0)
			fillPerformance(result.Ticket.Performance, printItem.item.PerformanceList.getItem(0));

		for (DOPerformanceRef origPerf : printItem.item.PerformanceList.getItems()) {
			fillPerformance(result.Ticket.PerformancesList.add(), origPerf);
		}

		// Media reissue lines load metadata for the main product id; other lines copy the product
		// metadata already on the cart item.
		if (printItem.item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {
			result.Ticket.MetaDataList.assign(WsBO.metaData_LoadMetaData(printItem.item.MediaRef.MainProductId.getString(), LkSNEntityType.ProductType));
		} else {
			for (DOMetaDataItem metaField : printItem.item.ProductMetaDataList.getItems())
				result.Ticket.MetaDataList.add(metaField);
		}

		// Copies the bean's template repositories into the document so the template can refer to
		// them by code.
		for (DODocTemplate.DORepository rep : printItem.docTemplate.RepositoryList.getItems()) {
			DOPrint_Ticket.DORepositoryItem repItem = result.Template.RepositoryList.add();
			repItem.Code.assign(rep.RepositoryCode);
			repItem.DocData.assign(rep.DocData);
		}

		// The account block is always typed as a person, using the detail's account id.
		result.DynAccount.AccountId.assign(printItem.detail.AccountId);
		result.DynAccount.EntityType.setLkValue(LkSNEntityType.Person);

		return result;
	}

	/**
	 * Shared output used by every template parse here. Dynamic data sources are resolved through
	 * CFG, and escape returns the text unchanged, so values go into the template as they are.
	 */
	public static final IDocTemplateOutput docTemplateOutput = new IDocTemplateOutput() {
		@Override
		public DODynBase getDynDataSource(LookupItem entityType, String entityId) {
			return CFG.getDynDataSource(entityType, entityId);
		}

		@Override
		public String escape(String text) {
			return text;
		}
	};

	/**
	 * Needs a printer plugin device. It builds the document, adds SIAE fiscal details when that
	 * mode is on, merges the document into the template and sends the result with the bean's cut
	 * flag and the ticket TDSSN.
	 */
	public static void printTicket(DOShopCart shopcart, PrintTicketBean printItem, DOTicketRef ticket) {
		if (!(printItem.device instanceof PlgPrnBase))
			throw new RuntimeException("Invalid device instance");

		DOPrint_Ticket rec = createTicketDoc(shopcart, printItem, ticket);

		if (CFG.isSiae()) {
			rec.Ticket.Siae.assign(printItem.detail.FiscalDetails);
		}

		DocTemplateParser docParser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, docTemplateOutput);
		// The document is registered with a null name as the parser's data source.
		docParser.addDataSource(null, rec);

		DODocTemplate docTemplate = new DODocTemplate();
		// The merge works on a copy, so the bean's template keeps its unparsed text.
		docTemplate.assign(printItem.docTemplate);
		docTemplate.DocData.setString(docParser.parse(docTemplate.DocData.getString()));

		// Hardware errors pass through unchanged; any other failure is wrapped as a hardware
		// error. In both cases the media keeps the status encodeTicket gave it.
		try {
			((PlgPrnBase) printItem.device).processDoc(docTemplate, printItem.cut, rec.Ticket.TDSSN.getString());
		} catch (Throwable t) {
			if (t instanceof EHardwareException)
				throw (RuntimeException) t;
			throw new EHardwareException(JvUtils.getErrorMessage(t), false, t);
		}
		// The media becomes Active and is saved only after the device has accepted the document.
		ticket.TicketStatus.setLkValue(LkSNTicketStatus.Active);
		BLPos.saveMedia(ticket, printItem);
	}

	/**
	 * Needs an external encoder device. It finds the detail's portfolio group in the current
	 * transaction and fails if there is none. Media codes come from MediaCodeNew if it has any,
	 * otherwise from MediaCodeRef, otherwise null.
	 */
	public static void printExternalTicket(DOShopCart shopcart, PrintTicketBean printItem) {
		if (!(printItem.device instanceof IExternalTicketEncoder))
			throw new RuntimeException("Invalid device instance");

		DOCmd_PostTransaction.DORequest.DOPortfolio portfolio = SaleFlow.shopCartController.getTransactionController().findPortfolioByGroup(printItem.detail.PortfolioGroup.getString());
		if (portfolio == null)
			throw new RuntimeException("Unable to find portfolio group " + printItem.detail.PortfolioGroup.getString());
		String[] mediaCodes = null;
		if (!printItem.detail.MediaCodeNew.isNull() && printItem.detail.MediaCodeNew.getArray().length > 0)
			mediaCodes = printItem.detail.MediaCodeNew.getArray();
		else if (!printItem.detail.MediaCodeRef.isNull() && printItem.detail.MediaCodeRef.getArray().length > 0)
			mediaCodes = printItem.detail.MediaCodeRef.getArray();

		DOCmd_PostTransaction.DORequest.DOMedia media =
						SaleFlow.shopCartController.getTransactionController().findMediaByCode(portfolio, mediaCodes);
		// The encoder's system type is set only when a media was found; encodeTicket is called
		// even if media is null.
		if (media != null)
			media.ExtSystemType.setLkValue(((IExternalTicketEncoder) printItem.device).getExtSystemType());
		((IExternalTicketEncoder) printItem.device).encodeTicket(media, printItem.item, printItem.detail);
	}

	/**
	 * A separate type so the list-based lookups below can catch it and go on to the next template.
	 */
	public static class ENoValidPrinterFound extends EUserException {
		public ENoValidPrinterFound(String message) {
			super(message);
		}
	}

	/**
	 * Tries the template's drivers in list order and returns the first printer plugin instance
	 * found for the driver's class and device alias. If none is found, it throws with the template
	 * name.
	 */
	public static PlgPrnBase getValidPrinter(DODocTemplate docTemplate) {
		for (DODocTemplate.DODocDriver driver : docTemplate.DriverList.getItems()) {
			PlgPrnBase deviceItem = PluginManager.findPluginInstanceByClassAlias(PlgPrnBase.class, driver.ClassAlias.getString(), driver.DeviceAlias.getString());
			if (deviceItem != null) {
				return deviceItem;
			}
		}
		throw new ENoValidPrinterFound(CFG.getLang().Ticket.NoValidTemplate.getText(docTemplate.DocTemplateName.getEmptyString()));
	}

	/**
	 * Tries the template ids in order, loading each one. The first template with a usable printer
	 * is copied into the caller's docTemplate and its printer is returned, so docTemplate is
	 * changed only on success. An empty list goes straight to the error, which lists every id
	 * tried.
	 */
	public static PlgPrnBase getValidPrinter(DODocTemplate docTemplate, FtStringArray list) {
		for (String templateId : list.getArray()) {
			DODocTemplate docTmp = (OC.getSync(DOEnt_DocTemplate.class, templateId)).DocTemplate;
			try {
				PlgPrnBase deviceItem = getValidPrinter(docTmp);
				if (deviceItem == null)
					continue;
				docTemplate.assign(docTmp);
				return deviceItem;
			} catch (ENoValidPrinterFound ignored) {
			}
		}
		throw new ENoValidPrinterFound(CFG.getLang().Ticket.NoValidTemplate.getText(JvArray.arrayToString(list.getArray(), ",")));
	}

	/**
	 * Same search as above, but it returns the id of the first template with a usable printer and
	 * changes nothing.
	 */
	public static String getValidTemplateId(FtStringArray list) {
		for (String templateId : list.getArray()) {
			DODocTemplate docTemplate = (OC.getSync(DOEnt_DocTemplate.class, templateId)).DocTemplate;
			try {
				PlgPrnBase deviceItem = getValidPrinter(docTemplate);
				if (deviceItem == null)
					continue;
				return docTemplate.DocTemplateId.toString();
			} catch (ENoValidPrinterFound ignored) {
			}
		}
		throw new ENoValidPrinterFound(CFG.getLang().Ticket.NoValidTemplate.getText(JvArray.arrayToString(list.getArray(), ",")));
	}
}
