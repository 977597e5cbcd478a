package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.entity.dataobject.DOEnt_Tax;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.service.dataobject.DOCmd_Installment;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Sale;
import com.alvorio.service.dataobject.DOCmd_SaleSearch;
import com.alvorio.service.dataobject.DOCmd_SaleSummary;
import com.alvorio.service.dataobject.DOCmd_ShopCart;
import com.alvorio.service.dataobject.DOCmd_Transaction;
import com.alvorio.service.dataobject.DOCmd_Voucher;
import com.alvorio.snapp.encode.EncDateBase;
import com.alvorio.snapp.encode.EncReservation;
import com.alvorio.snapp.encode.EncTicket;
import com.alvorio.snapp.encode.EncTransaction;
import com.alvorio.snapp.encode.EncType;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOInstallmentContract;
import com.alvorio.ticket.dataobject.DOInstallmentContractCalc;
import com.alvorio.ticket.dataobject.DOInstallmentContractRef;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.dataobject.DOPaymentRef;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPrint_BoxReceipt;
import com.alvorio.ticket.dataobject.DOPrint_Ticket;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.dataobject.DOSaleRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTax;
import com.alvorio.ticket.dataobject.DOUnitTax;
import com.alvorio.ticket.dataobject.DOTicketUsageRef;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.dataobject.DOTransactionRef;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNBoxStatus;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNInstallmentContractStatus;
import com.alvorio.ticket.lookup.LkSNInstallmentStatus;
import com.alvorio.ticket.lookup.LkSNMediaType;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNOpentabStatus;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNResourceScheduleStatus;
import com.alvorio.ticket.lookup.LkSNSaleStatus;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTaxCalcType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNTransactionReason;
import com.alvorio.ticket.lookup.LkSNTransactionReason;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNValidateShopCartErrorCode;
import com.alvorio.ticket.lookup.LkSNVoucherStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import stubs.backoffice.BackOfficeServer.BoError;
import stubs.backoffice.BackOfficeServer.Registry;

/**
 * The stand-in's handlers for selling: posted transactions (they make sales, tickets, media,
 * vouchers and payments), transaction and sale searches and documents, shop carts, receipts, the
 * sale summary, vouchers, cash boxes and installment contracts.
 */
final class SaleHandlers {
    /** The media spooler gets this many media per call. */
    static final int SPOOL_PAGE = 20;

    private SaleHandlers() {
    }

    static void register(Registry r) {
        r.on(DOCmd_PostTransaction.class, "", (cmd, c) -> post(c, cmd));
        r.on(DOCmd_Transaction.class, "Search", SaleHandlers::transactionSearch);
        r.on(DOCmd_Transaction.class, "Load", (cmd, c) -> cmd.Answer.Load.Transaction.assign(transactionDoc(c.st, trn(c.st, cmd.Request.Load.TransactionId.getString()))));
        r.on(DOCmd_Transaction.class, "GetPrintReceipt", (cmd, c) -> {
            DOCmd_Transaction.DORequest.DOGetPrintReceiptRequest q = cmd.Request.GetPrintReceipt;
            BoStore.TrnRec t;
            if (!q.TransactionId.isNull())
                t = trn(c.st, q.TransactionId.getString());
            else {
                BoStore.SaleRec s = sale(c.st, q.SaleId.getString());
                if (s.transactions.isEmpty())
                    throw BoError.notFound("Transaction of sale " + s.sale.SaleCode.getString());
                t = s.transactions.get(s.transactions.size() - 1);
            }
            receipt(c.st, t, cmd.Answer.GetPrintReceipt.Receipt, q.GiftReceipt.getBoolean(), q.Reprint.getBoolean(), null);
        });
        r.on(DOCmd_Transaction.class, "GetMediaSpoolerMedias", SaleHandlers::spoolerMedias);
        r.on(DOCmd_Sale.class, "Find", (cmd, c) -> {
            String code = cmd.Request.Find.SaleCode.getEmptyString().trim();
            for (BoStore.SaleRec s : c.st.sales.values())
                if (s.sale.SaleCode.getEmptyString().equalsIgnoreCase(code) || code.equals(s.barcode) || code.equalsIgnoreCase(s.saleId))
                    cmd.Answer.FindList.add().SaleId.setString(s.saleId);
        });
        r.on(DOCmd_Sale.class, "LoadEntSale", (cmd, c) -> cmd.Answer.LoadEntSale.Sale.assign(saleDoc(c.st, sale(c.st, cmd.Request.LoadEntSale.SaleId.getString()))));
        r.on(DOCmd_Sale.class, "GetNotPrintedMedias", (cmd, c) -> {
            // a cart not saved yet (a split) names no sale: nothing of it is stored
            BoStore.SaleRec s = cmd.Request.GetNotPrintedMedias.SaleId.isNull() ? null : sale(c.st, cmd.Request.GetNotPrintedMedias.SaleId.getString());
            for (BoStore.MediaRec m : c.st.medias.values())
                if (s != null && BoStore.key(s.saleId).equals(BoStore.key(m.saleId)) && !m.printed) {
                    DOCmd_Sale.DOAnswer.DOGetNotPrintedMediasAnswer.DOPrintMedia pm = cmd.Answer.GetNotPrintedMedias.MediaList.add();
                    DOPortfolio.DOMedia media = (DOPortfolio.DOMedia) c.st.mediaById(m.mediaId)[1];
                    pm.MediaId.setString(m.mediaId);
                    pm.PortfolioId.setString(m.portfolioId);
                    pm.MediaStatus.assign(media.MediaStatus);
                    pm.MediaType.assign(media.MediaType);
                    pm.ExclusiveUse.setBoolean(m.exclusiveUse);
                    pm.DocTemplateIDs.setArray(new String[] {mediaTemplate(c.st, m)});
                    printTicket(c.st, m, pm.DataSource);
                }
        });
        r.on(DOCmd_Sale.class, "GetPaymentPrintReceipt", (cmd, c) -> {
            String payId = cmd.Request.GetPaymentPrintReceipt.PaymentId.getString();
            for (BoStore.TrnRec t : c.st.transactions.values())
                for (BoStore.PayRec p : t.payments)
                    if (BoStore.key(p.paymentId).equals(BoStore.key(payId))) {
                        DOEnt_Workstation.DOWorkstation ws = c.st.workstation(t.workstationId);
                        cmd.Answer.GetPaymentPrintReceipt.DocTemplateId.assign(ws.Rights.TrnPaymentReceipt_DocTemplateId.isNull()
                                ? ws.Rights.TrnReceipt_DocTemplateId : ws.Rights.TrnPaymentReceipt_DocTemplateId);
                        receipt(c.st, t, cmd.Answer.GetPaymentPrintReceipt.Template, false, true, p);
                        return;
                    }
            throw BoError.notFound("Payment " + payId);
        });
        r.on(DOCmd_Sale.class, "LoadVoidShopCart", (cmd, c) -> {
            BoStore.SaleRec s = sale(c.st, cmd.Request.LoadVoidShopCart.SaleId.getString());
            LookupItem reason = cmd.Request.LoadVoidShopCart.TransactionReason.getLkValue();
            shopCart(c.st, s, cmd.Answer.LoadVoidShopCart.ShopCart, reason == null ? LkSNTransactionReason.SaleVoid_FullRefund : reason);
        });
        r.on(DOCmd_Sale.class, "SearchBatch", (cmd, c) -> {
            JvDate2 day = cmd.Request.SearchBatch.BatchDate.getDate2();
            int number = cmd.Request.SearchBatch.BatchNumber.getInt();
            if (day == null || number < 1)
                throw BoError.bad("Batch date and number needed");
            List<BoStore.SaleRec> batch = batch(c.st, day, number);
            List<String> ids = new ArrayList<>();
            for (BoStore.SaleRec s : batch)
                ids.add(s.saleId);
            cmd.Answer.SearchBatch.SaleIDs.setArray(ids.toArray(new String[0]));
        });
        r.on(DOCmd_Sale.class, "SendOrderConfirmation", (cmd, c) -> {
            DOCmd_Sale.DORequest.DOSendOrderConfirmationRequest q = cmd.Request.SendOrderConfirmation;
            BoStore.SaleRec s = sale(c.st, q.SaleId.getString());
            if (!q.EmailAddress.getEmptyString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw BoError.bad("Not an e-mail address: " + q.EmailAddress.getEmptyString());
            if (!q.DocTemplateId.isNull() && c.st.entity(DOEnt_DocTemplate.class, q.DocTemplateId.getString()) == null)
                throw BoError.notFound("Document template " + q.DocTemplateId.getString());
            AccountHandlers.addAction(c.st, s);
        });
        r.on(DOCmd_SaleSearch.class, "", SaleHandlers::saleSearch);
        r.on(DOCmd_SaleSummary.class, "", SaleHandlers::saleSummary);
        r.on(DOCmd_ShopCart.class, "LoadShopCart", (cmd, c) -> {
            BoStore.SaleRec s = sale(c.st, cmd.Request.LoadShopCart.SaleId.getString());
            DOShopCart cart = cmd.Answer.LoadShopCart.ShopCart;
            shopCart(c.st, s, cart, null);
            // a sale waiting in a print batch, not printed yet (media made to print later wait for it too): its units
            // print as new tickets, product lines with the product's templates for this workstation's type
            if (s.batchDate != null && !s.printed)
                for (DOShopCart.DOShopCartItem item : cart.Items)
                    if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket)) {
                        item.ShopCartItemType.setLkValue(LkSNShopCartItemType.MatrixCell);
                        for (DOProduct.DODocTemplateItem docs : c.st.product(item.ProductId.getString()).Product.DocTemplateList)
                            if (docs.WorkstationType.isLookup(c.ws().WorkstationType.getLkValue()))
                                item.DocTemplateIDs.assign(docs.DocTemplateIDs);
                    }
        });
        r.on(DOCmd_ShopCart.class, "ValidateShopCart", SaleHandlers::validateShopCart);
        r.on(DOCmd_ShopCart.class, "PrepareInstallmentContractRefund", SaleHandlers::installmentRefundCart);
        r.on(DOCmd_Voucher.class, "GetToBePrinted", (cmd, c) -> {
            BoStore.SaleRec s = c.st.saleByCode(cmd.Request.GetToBePrinted.SaleCode.getString());
            if (s == null)
                throw BoError.notFound("Sale " + cmd.Request.GetToBePrinted.SaleCode.getEmptyString());
            List<String> ids = new ArrayList<>();
            for (String id : s.voucherIds)
                if (c.st.vouchers.get(BoStore.key(id)).VoucherStatus.isLookup(LkSNVoucherStatus.Issued))
                    ids.add(id);
            cmd.Answer.GetToBePrinted.SaleId.setString(s.saleId);
            cmd.Answer.GetToBePrinted.VoucherIDs.setArray(ids.toArray(new String[0]));
        });
        r.on(DOCmd_Voucher.class, "GetPrintVoucher", (cmd, c) -> {
            DOVoucher v = voucher(c.st, cmd.Request.GetPrintVoucher.VoucherId.getString());
            cmd.Answer.GetPrintVoucher.PrintVoucher.Voucher.VoucherCode.assign(v.VoucherCode);
            cmd.Answer.GetPrintVoucher.DocTemplateId.setString(voucherTemplate(c.st, c.ws()));
        });
        r.on(DOCmd_Voucher.class, "SetAsPrinted", (cmd, c) -> {
            DOVoucher v = voucher(c.st, cmd.Request.SetAsPrinted.VoucherId.getString());
            if (v.VoucherStatus.isLookup(LkSNVoucherStatus.Issued))
                v.VoucherStatus.setLkValue(LkSNVoucherStatus.Committed);
        });
        r.on(DOCmd_Voucher.class, "CreatePrintTransaction", (cmd, c) -> {
            DOCmd_Voucher.DORequest.DOCreatePrintTransactionRequest q = cmd.Request.CreatePrintTransaction;
            BoStore.SaleRec s = sale(c.st, q.SaleId.getString());
            for (String id : q.VoucherIDs.getArray())
                if (!s.voucherIds.contains(voucher(c.st, id).VoucherId.getString()))
                    throw BoError.bad("Voucher " + id + " is not of sale " + s.sale.SaleCode.getString());
            DOCmd_PostTransaction trn = new DOCmd_PostTransaction();
            trn.Request.TransactionType.setLkValue(LkSNTransactionType.MediaPrint);
            trn.Request.SaleId.setString(s.saleId);
            trn.Request.TransactionSerial.assign(q.TransactionSerial);
            trn.Request.WorkstationId.setString(c.wsId());
            trn.Request.UserAccountId.setString(c.userId());
            trn.Request.Printed.setBoolean(true);
            post(c, trn);
            for (String id : q.VoucherIDs.getArray())
                voucher(c.st, id).VoucherStatus.setLkValue(LkSNVoucherStatus.Committed);
        });
        r.on(DOCmd_Box.class, "GetCurrentBox", (cmd, c) -> {
            DOCmd_Box.DORequest.DOGetCurrentBoxRequest q = cmd.Request.GetCurrentBox;
            String wsId = q.WorkstationId.isNull(c.wsId());
            if (c.st.workstation(wsId) == null)
                throw BoError.notFound("Workstation " + wsId);
            BoStore.BoxRec b = openBox(c.st, wsId);
            if (b == null && q.Create.getBoolean())
                b = newBox(c.st, wsId, q.FiscalDate.isNull() ? JvDate2.date() : q.FiscalDate.getDate2(), c.userName());
            if (b != null)
                boxDoc(c.st, b, cmd.Answer.GetCurrentBox.Box);
        });
        r.on(DOCmd_Box.class, "ClosedForTheDay", (cmd, c) -> {
            String wsId = cmd.Request.ClosedForTheDay.WorkstationId.isNull(c.wsId());
            JvDate2 day = cmd.Request.ClosedForTheDay.FiscalDate.isNull() ? JvDate2.date() : cmd.Request.ClosedForTheDay.FiscalDate.getDate2();
            boolean closed = false;
            for (BoStore.BoxRec b : c.st.boxes.values())
                if (BoStore.key(b.workstationId).equals(BoStore.key(wsId)) && b.box.FBoxDate.getDate2().isSameDay(day))
                    closed = b.box.BoxStatus.isLookup(LkSNBoxStatus.Closed);
            cmd.Answer.ClosedForTheDay.Closed.setBoolean(closed);
        });
        r.on(DOCmd_Box.class, "SaveDeposit", SaleHandlers::saveDeposit);
        r.on(DOCmd_Box.class, "CashDrawerManualOpen", (cmd, c) -> {
            DOCmd_Box.DORequest.DOCashDrawerManualOpen q = cmd.Request.CashDrawerManualOpen;
            String wsId = q.WorkstationId.isNull(c.wsId());
            BoStore.BoxRec b = openBox(c.st, wsId);
            if (b == null)
                b = newBox(c.st, wsId, q.FiscalDate.isNull() ? JvDate2.date() : q.FiscalDate.getDate2(), c.userName());
            DOBox.DOBoxDeposit d = b.box.DepositList.add();
            d.BoxDepositType.setLkValue(LkSNBoxDepositType.CashDrawerManuallyOpened);
            d.DepositAmount.setMoney(0);
            d.DepositDateTime.setDate2(JvDate2.now());
            d.UserAccountName.setString(c.st.userName(q.UserAccountId.isNull(c.userId())));
        });
        r.on(DOCmd_Installment.class, "CalculateInstallments", SaleHandlers::calculateInstallments);
        r.on(DOCmd_Installment.class, "LoadContract", (cmd, c) -> {
            BoStore.InstContractRec ic = c.st.contracts.get(BoStore.key(cmd.Request.LoadContract.InstallmentContractId));
            if (ic == null)
                throw BoError.notFound("Installment contract " + cmd.Request.LoadContract.InstallmentContractId.getEmptyString());
            cmd.Answer.LoadContract.InstallmentContract.assign(ic.contract);
        });
        r.on(DOCmd_Installment.class, "SearchContract", (cmd, c) -> {
            DOCmd_Installment.DORequest.DOSearchContractRequest q = cmd.Request.SearchContract;
            List<BoStore.InstContractRec> list = BoStore.filter(c.st.contracts.values(), ic -> q.AccountId.isNull() || BoStore.same(q.AccountId, ic.accountId));
            cmd.Answer.SearchContract.TotalRecordCount.setInt(list.size());
            for (BoStore.InstContractRec ic : BoStore.page(list, q.PagePos, q.RecordPerPage)) {
                DOInstallmentContractRef ref = cmd.Answer.SearchContract.InstallmentContractList.add();
                ref.InstallmentContractId.assign(ic.contract.InstallmentContractId);
                ref.InstallmentContractCode.assign(ic.contract.InstallmentContractCode);
                ref.InstallmentContractStatus.assign(ic.contract.InstallmentContractStatus);
                ref.CommonStatus.setLkValue(ic.contract.InstallmentContractStatus.isLookup(LkSNInstallmentContractStatus.Active) ? LkCommonStatus.Active
                        : LkCommonStatus.Warning);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////
    //// Lookups

    static BoStore.SaleRec sale(BoStore st, String id) {
        BoStore.SaleRec s = st.sales.get(BoStore.key(id));
        if (s == null)
            throw BoError.notFound("Sale " + id);
        return s;
    }

    static BoStore.TrnRec trn(BoStore st, String id) {
        BoStore.TrnRec t = st.transactions.get(BoStore.key(id));
        if (t == null)
            throw BoError.notFound("Transaction " + id);
        return t;
    }

    private static DOVoucher voucher(BoStore st, String id) {
        DOVoucher v = st.vouchers.get(BoStore.key(id));
        if (v == null)
            throw new BoError(LkSNErrorCode.VoucherNotInMemory.getCode(), "Voucher not found: " + id);
        return v;
    }

    /** The id of the first document template of one of the editor types (null when none). */
    static String templateOf(BoStore st, LookupItem... types) {
        for (DOEnt_DocTemplate t : st.entities(DOEnt_DocTemplate.class))
            if (t.DocTemplate.DocEditorType.isLookup(types))
                return t.DocTemplate.DocTemplateId.getString();
        return null;
    }

    /** The first voucher template that names a device of the workstation, else the first voucher template. */
    static String voucherTemplate(BoStore st, DOEnt_Workstation.DOWorkstation ws) {
        for (DOEnt_DocTemplate t : st.entities(DOEnt_DocTemplate.class))
            if (ws != null && t.DocTemplate.DocEditorType.isLookup(LkSNDocEditorType.VoucherFGL, LkSNDocEditorType.VoucherSNP))
                for (DODocTemplate.DODocDriver d : t.DocTemplate.DriverList)
                    for (DOPlugin plg : ws.PluginList)
                        if (d.DeviceAlias.isSameString(plg.DeviceAlias.getString()))
                            return t.DocTemplate.DocTemplateId.getString();
        return templateOf(st, LkSNDocEditorType.VoucherFGL, LkSNDocEditorType.VoucherSNP);
    }

    static String mediaTemplate(BoStore st, BoStore.MediaRec m) {
        return m.docTemplateId != null ? m.docTemplateId : templateOf(st, LkSNDocEditorType.MediaFGL, LkSNDocEditorType.MediaSNP);
    }

    static boolean isVoidType(LookupItem type) {
        return type.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation, LkSNTransactionType.TicketVoid,
                LkSNTransactionType.TicketCancellation);
    }

    /**
     * True when a sale line of the product is a discount the cart sends as a line of its own: a
     * promotion (a stored promotion rule), the workstation's overall discount or its membership
     * point discount.
     */
    static boolean isDiscount(BoStore st, DOEnt_Workstation.DOWorkstation ws, String productId) {
        return productId != null && (st.entity(DOEnt_PromoRule.class, productId) != null
                || ws != null && (BoStore.same(ws.OverAllDiscount_ProductId, productId) || BoStore.same(ws.MembershipPointDisc_PromoId, productId)));
    }

    /** Id, code and name of a sale line's product: a product or a promotion rule (else the id alone). */
    static String[] lineProduct(BoStore st, String productId) {
        DOEnt_Product p = st.product(productId);
        if (p != null)
            return new String[] {p.Product.ProductId.getString(), p.Product.ProductCode.getString(), p.Product.ProductName.getString()};
        DOEnt_PromoRule r = st.entity(DOEnt_PromoRule.class, productId);
        return r == null ? new String[] {productId, null, productId}
                : new String[] {r.PromoRule.ProductId.getString(), r.PromoRule.ProductCode.getString(), r.PromoRule.ProductName.getString()};
    }

    /**
     * The tax a gross amount of the product holds: the taxes its TaxIDs name (the seed's Taxes, TaxRate
     * percent), which the cart adds, each rounded, to the net; none when exempt. Added by tax name
     * into byName when given.
     */
    static long lineTax(BoStore st, String productId, boolean exempt, long gross, Map<String, Long> byName) {
        DOEnt_Product p = exempt ? null : st.product(productId);
        List<DOTax> taxes = new ArrayList<>();
        double rate = 0;
        for (String id : p == null ? new String[0] : p.Product.TaxIDs.getArray()) {
            DOEnt_Tax t = st.entity(DOEnt_Tax.class, id);
            if (t != null) {
                taxes.add(t.Tax);
                rate += t.Tax.TaxRate.getDouble();
            }
        }
        long net = Math.round(gross * 100 / (100 + rate)), left = gross - net;
        for (int i = 0; i < taxes.size(); i++) {
            long tax = i == taxes.size() - 1 ? left : Math.round(net * taxes.get(i).TaxRate.getDouble() / 100);
            left -= tax;
            if (byName != null)
                byName.merge(taxes.get(i).TaxName.getString(), tax, Long::sum);
        }
        return gross - net;
    }

    /** The tax an amount of the sale line holds (lineTax; the line may be posted tax exempt). */
    static long lineTax(BoStore st, DOCmd_PostTransaction.DORequest.DOSaleItem item, long gross, Map<String, Long> byName) {
        return lineTax(st, item.ProductId.getString(), item.TaxCalcType.isLookup(LkSNTaxCalcType.TaxExempt), gross, byName);
    }

    /** What the sale's discounts take off now, by product (key); a void's lines cancel the ones voided. */
    static Map<String, Long> saleDiscounts(BoStore.SaleRec s) {
        Map<String, Long> m = new LinkedHashMap<>();
        for (BoStore.TrnRec t : s.transactions)
            t.discounts.forEach((k, v) -> m.merge(k, v, Long::sum));
        m.values().removeIf(v -> v == 0);
        return m;
    }

    /** The sale of the first good ticket a void's lines name (by product in the portfolio of a unit), or null. */
    private static BoStore.SaleRec ticketSale(BoStore st, DOCmd_PostTransaction.DORequest q) {
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList) {
            BoStore.TicketRec named = item.TicketId.isNull() ? null : st.tickets.get(BoStore.key(item.TicketId));
            if (named != null)
                return named.saleId == null ? null : st.sales.get(BoStore.key(named.saleId));
        }
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList)
            for (DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail d : item.SaleItemDetailList)
                for (DOCmd_PostTransaction.DORequest.DOPortfolio p : q.PortfolioList) {
                    DOPortfolio pf = p.PortfolioGroup.isSameString(d.PortfolioGroup.getString()) ? st.portfolios.get(BoStore.key(p.PortfolioId)) : null;
                    if (pf != null)
                        for (DOPortfolio.DOTicket tk : pf.TicketList) {
                            BoStore.TicketRec tr = st.tickets.get(BoStore.key(tk.TicketId));
                            if (BoStore.same(tk.ProductId, item.ProductId.getString()) && LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()) && tr != null
                                    && tr.saleId != null)
                                return st.sales.get(BoStore.key(tr.saleId));
                        }
                }
        return null;
    }

    ////////////////////////////////////////////////////////////////////
    //// Posting a transaction

    /**
     * Stores a transaction: the sale it belongs to (made when new), a ticket per unit sold in the
     * unit's portfolio, the media printed or encoded (a media with a back-office code for a portfolio
     * that got none), vouchers, wallet deposits and charges, voided tickets, payments (an
     * installment payment opens a contract) and the performances' sold counts. Discount lines
     * (promotions, the overall and the membership point discount: see isDiscount) count in the
     * total only; a reloaded cart's discounts the sale has already are not counted again. A ticket
     * void names no sale: it goes to the sale of the tickets it voids. A split (SplitSaleId) is a new
     * sale that takes its ticket lines' units from the sale split. The sale is paid once its
     * payments cover its total. A transaction posted twice (same workstation, fiscal date and
     * serial) is taken once.
     */
    static BoStore.TrnRec post(BoCall c, DOCmd_PostTransaction doc) {
        BoStore st = c.st;
        DOCmd_PostTransaction.DORequest q = doc.Request;
        String wsId = q.WorkstationId.isNull(c.wsId());
        DOEnt_Workstation.DOWorkstation ws = st.workstation(wsId);
        if (ws == null)
            throw BoError.notFound("Workstation " + wsId);
        LookupItem type = q.TransactionType.isNull() ? LkSNTransactionType.Normal : q.TransactionType.getLkValue();
        JvDate2 fiscal = q.TransactionFiscalDate.isNull() ? JvDate2.date() : q.TransactionFiscalDate.getDate2();
        int serial = q.TransactionSerial.getInt();
        if (serial > 0)
            for (BoStore.TrnRec t : st.transactions.values())
                if (BoStore.key(t.workstationId).equals(BoStore.key(wsId)) && t.fiscalDate.isSameDay(fiscal) && t.doc.Request.TransactionSerial.getInt() == serial)
                    return t;
        checkPost(st, q, ws, type);

        BoStore.SaleRec sale = q.SaleId.isNull() ? null : st.sales.get(BoStore.key(q.SaleId));
        if (sale == null && q.SaleId.isNull() && (isVoidType(type) || isTicketWork(type)))
            sale = ticketSale(st, q);
        if (sale == null) {
            if (!type.isLookup(LkSNTransactionType.Normal, LkSNTransactionType.VoucherIssue, LkSNTransactionType.DepositOnAccount,
                    LkSNTransactionType.ForeignExchange, LkSNTransactionType.GoodsReturn, LkSNTransactionType.TicketVoid, LkSNTransactionType.TicketCancellation,
                    LkSNTransactionType.UpgradeDowngrade, LkSNTransactionType.TicketRenew, LkSNTransactionType.TicketPerformance, LkSNTransactionType.VoucherRedeem,
                    LkSNTransactionType.MediaRecycle, LkSNTransactionType.MediaReissue, LkSNTransactionType.PortfolioMerge, LkSNTransactionType.PortfolioSettlement,
                    LkSNTransactionType.ResourceHandOver, LkSNTransactionType.ResourceReturn, LkSNTransactionType.InstContrCancel, LkSNTransactionType.InstContrVoid,
                    LkSNTransactionType.CreditSettlement) && q.SplitSaleId.isNull())
                throw BoError.notFound("Sale " + q.SaleId.getEmptyString());
            sale = newSale(st, q.SaleId.getNullString(), q.SaleCodeExt.getNullString(), ws, fiscal);
            sale.userId = q.UserAccountId.isNull(c.userId());
            sale.saleChannelId = ws.SaleChannelId.getNullString();
        }
        if (!q.AccountId.isNull()) {
            if (st.account(q.AccountId.getString()) == null)
                throw BoError.notFound("Account " + q.AccountId.getString());
            sale.accountId = q.AccountId.getString();
        }

        BoStore.TrnRec t = new BoStore.TrnRec();
        t.doc.assign(doc);
        t.transactionId = BoStore.newId();
        t.saleId = sale.saleId;
        t.workstationId = wsId;
        t.userId = q.UserAccountId.isNull(c.userId());
        t.dateTime = q.TransactionDateTime.isNull() ? JvDate2.now() : q.TransactionDateTime.getDate2();
        t.fiscalDate = fiscal;
        t.code = EncTransaction.encode(st.licenseId, ws.StationSerial.getInt(), fiscal.getGMTInMills(), serial > 0 ? serial : st.nextServerSerial());
        if (serial > 0)
            st.noteSerial(wsId, LkSNEntityType.Transaction, fiscal, serial);
        BoStore.BoxRec box = openBox(st, wsId);
        if (box == null && !q.PaymentList.isEmpty())
            box = newBox(st, wsId, fiscal, st.userName(t.userId));
        t.boxId = box == null ? null : box.box.BoxId.getString();

        // the portfolios the units go to, by portfolio group
        Map<String, DOPortfolio> groups = new HashMap<>();
        for (DOCmd_PostTransaction.DORequest.DOPortfolio p : q.PortfolioList) {
            DOPortfolio pf = p.PortfolioId.isNull() ? null : st.portfolios.get(BoStore.key(p.PortfolioId));
            if (pf == null)
                pf = st.newPortfolio(p.PortfolioId.getNullString(), sale.accountId);
            else if (pf.AccountId.isNull() && sale.accountId != null)
                st.setPortfolioAccount(pf, sale.accountId);
            groups.put(p.PortfolioGroup.getEmptyString(), pf);
        }

        int position = 0;
        Set<String> claimed = new HashSet<>();
        Map<String, Long> hadDiscounts = isVoidType(type) ? new HashMap<>() : saleDiscounts(sale);
        int line = -1;
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList) {
            line++;
            if (isDiscount(st, ws, item.ProductId.getString())) {
                String k = BoStore.key(item.ProductId);
                if (!hadDiscounts.remove(k, item.TotalAmount.getMoney())) {
                    t.total += item.TotalAmount.getMoney();
                    t.tax += lineTax(st, item, item.TotalAmount.getMoney(), null);
                    t.discounts.merge(k, item.TotalAmount.getMoney(), Long::sum);
                } else
                    t.hadUnits.put(line, item.Quantity.getInt());
                continue;
            }
            // a ticket line is a unit the sale has already (brought back to pay it, or to upgrade it): no new revenue
            if (!item.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket) || isVoidType(type) || item.Quantity.getInt() < 0) {
                t.total += item.TotalAmount.getMoney();
                t.tax += lineTax(st, item, item.TotalAmount.getMoney(), null);
            }
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher, LkSNShopCartItemType.CreditSettlement))
                continue; // the voucher a redemption uses (the lines under it are what it pays for), or credits paid (CreditPaymentIDs)
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket) && !isVoidType(type) && item.Quantity.getInt() >= 0) {
                t.hadUnits.put(line, item.Quantity.getInt());
                if (type.isLookup(LkSNTransactionType.TicketPerformance))
                    changePerformance(st, item);
                if (!q.SplitSaleId.isNull())
                    splitUnits(st, sale(st, q.SplitSaleId.getString()), sale, item, groups);
                continue; // an upgrade or renewal: the line under it sells the new ticket
            }
            if (item.Quantity.getInt() < 0 || isVoidType(type))
                voidTickets(st, sale, item, groups);
            else {
                int sold = t.ticketIds.size();
                int had = sellItem(st, sale, t, item, groups, claimed, ws, ++position);
                t.hadUnits.put(line, had);
                t.total -= had * item.UnitAmount.getMoney();
                t.tax -= had * lineTax(st, item, item.UnitAmount.getMoney(), null);
                if (!item.TicketId.isNull())
                    for (String id : t.ticketIds.subList(sold, t.ticketIds.size()))
                        replaceTicket(st, item.TicketId.getString(), id, type);
                if (!item.VoucherId.isNull() || !item.VoucherCode.isNull())
                    AccountHandlers.redeemVoucher(redeemedVoucher(st, item, sale), Math.max(1, item.Quantity.getInt()));
            }
        }
        if (type.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation) && q.SaleItemList.isEmpty())
            for (BoStore.TicketRec tr : new ArrayList<>(st.tickets.values()))
                if (BoStore.key(sale.saleId).equals(BoStore.key(tr.saleId)))
                    voidTicket(st, tr);

        // media printed or encoded for the portfolios
        for (DOCmd_PostTransaction.DORequest.DOPortfolio p : q.PortfolioList) {
            DOPortfolio pf = groups.get(p.PortfolioGroup.getEmptyString());
            if (!p.MergeMediaCode.isNull())
                mergePortfolio(st, pf, p.MergeMediaCode.getString());
            if (type.isLookup(LkSNTransactionType.MediaReissue) && !p.MediaList.isEmpty())
                for (DOPortfolio.DOMedia old : pf.MediaList)
                    if (LkSNTicketStatus.isGood(old.MediaStatus.getLkValue()))
                        old.MediaStatus.setLkValue(reissuedStatus(q.TransactionReason.getInt()));
            for (DOCmd_PostTransaction.DORequest.DOMedia m : p.MediaList) {
                List<String> codes = new ArrayList<>();
                for (DOCmd_PostTransaction.DORequest.DOMedia.DOMediaCode mc : m.MediaCodeList)
                    if (st.mediaByCode(mc.MediaCode.getString()) != null)
                        throw BoError.bad("Media code " + mc.MediaCode.getString() + " is in use already");
                    else
                        codes.add(mc.MediaCode.getString());
                // printed for a sale waiting in its print batch: the portfolio's media waiting to print is the one printed
                DOPortfolio.DOMedia waiting = sale.batchDate == null || sale.printed || !m.MediaPrinted.getBoolean() ? null
                        : pf.MediaList.getItems().stream().filter(x -> !st.medias.get(BoStore.key(x.MediaId)).printed).findFirst().orElse(null);
                if (waiting != null)
                    pf.MediaList.remove(waiting);
                DOPortfolio.DOMedia media = st.addMedia(pf, waiting == null ? null : waiting.MediaId.getString(), codes.toArray(new String[0]),
                        m.MediaStatus.isNull() ? LkSNTicketStatus.Active : m.MediaStatus.getLkValue(), m.MediaType.isNull() ? LkSNMediaType.Card : m.MediaType.getLkValue());
                BoStore.MediaRec mr = st.medias.get(BoStore.key(media.MediaId));
                mr.saleId = sale.saleId;
                mr.transactionId = t.transactionId;
                mr.docTemplateId = m.DocTemplateId.getNullString();
                mr.printed = m.MediaPrinted.getBoolean();
                mr.exclusiveUse = m.ExclusiveUse.getBoolean();
                mr.encodeDateTime = m.EncodeDateTime.isNull() ? t.dateTime : m.EncodeDateTime.getDate2();
                mr.printDateTime = mr.printed ? t.dateTime : null;
                t.mediaIds.add(mr.mediaId);
                if (!m.MediaSerial.isNull())
                    st.noteSerial(wsId, LkSNEntityType.Media, fiscal, m.MediaSerial.getInt());
            }
        }
        for (DOCmd_PostTransaction.DORequest.DOMediaCode mc : q.MediaCodeList) {
            Object[] pm = st.mediaById(mc.MediaId.getString());
            if (pm == null)
                throw new BoError(LkSNErrorCode.MediaNotInMemory.getCode(), "Media not found: " + mc.MediaId.getEmptyString());
            DOPortfolio.DOMedia media = (DOPortfolio.DOMedia) pm[1];
            if (type.isLookup(LkSNTransactionType.MediaRecycle))
                media.MediaStatus.setLkValue(LkSNTicketStatus.Recycled);
            else if (!mc.MediaCode.isNull()) {
                DOPortfolio.DOMediaCode code = media.MediaCodeList.add();
                code.MediaCode.assign(mc.MediaCode);
                code.MediaCodeType.assign(mc.MediaCodeType);
            }
        }
        for (String id : q.MediaPrintSuccessIDs.getArray()) {
            BoStore.MediaRec mr = st.medias.get(BoStore.key(id));
            if (mr != null) {
                mr.printed = true;
                mr.printDateTime = t.dateTime;
            }
        }
        for (DOCmd_PostTransaction.DORequest.DOPortfolio p : q.PortfolioList)
            for (String id : p.MediaPrintFailedIDs.getArray()) {
                Object[] pm = st.mediaById(id);
                if (pm != null)
                    ((DOPortfolio.DOMedia) pm[1]).MediaStatus.setLkValue(LkSNTicketStatus.SystemVoid);
            }
        // a portfolio with admission tickets or booked resources and no media gets one with a back-office code, to print later
        // (not in a print batch: printing the batch makes its media)
        for (DOPortfolio pf : groups.values())
            if (q.BatchNumber.isNull() && pf.MediaList.isEmpty() && (pf.TicketList.getItems().stream().anyMatch(tk -> st.tickets.get(BoStore.key(tk.TicketId)).entryLimit >= 0)
                    || st.schedules.values().stream().anyMatch(s -> BoStore.same(pf.PortfolioId, s.portfolioId)))) {
                String code = new EncTicket(st.licenseId, 0, fiscal.getGMTInMills(), st.nextServerSerial()).getBarcode();
                DOPortfolio.DOMedia media = st.addMedia(pf, null, new String[] {code}, LkSNTicketStatus.Active, LkSNMediaType.Card);
                BoStore.MediaRec mr = st.medias.get(BoStore.key(media.MediaId));
                mr.saleId = sale.saleId;
                mr.transactionId = t.transactionId;
                mr.encodeDateTime = t.dateTime;
                t.mediaIds.add(mr.mediaId);
            }

        int index = 0;
        for (DOSalePayment p : q.PaymentList)
            pay(st, sale, t, p, ws, index++);
        if (!q.SaveNotifyLogList.isEmpty())
            SystemHandlers.saveNotifyLogs(st, q.SaveNotifyLogList);
        // the order confirmation asked for at checkout is queued as an e-mail of the sale
        if (q.SendOrderConfirmation.getBoolean() && !q.ReceiptEmailAddress.isNull())
            AccountHandlers.addAction(st, sale);

        if (!q.BatchNumber.isNull()) {
            sale.batchDate = q.BatchDate.getDate2();
            sale.batchNumber = q.BatchNumber.getInt();
        }
        sale.approved |= q.Approved.getBoolean();
        sale.encoded |= q.Encoded.getBoolean();
        sale.printed |= q.Printed.getBoolean();
        sale.validated |= q.Validated.getBoolean();
        if (type.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation)) {
            sale.sale.SaleStatus.setLkValue(LkSNSaleStatus.Deleted);
            for (String id : sale.voucherIds) {
                DOVoucher v = st.vouchers.get(BoStore.key(id));
                if (v.QuantityRedeemed.getInt() == 0) {
                    v.VoucherStatus.setLkValue(LkSNVoucherStatus.Voided);
                    v.Active.setBoolean(false);
                }
            }
        }
        workOn(st, q, type, t);
        st.transactions.put(BoStore.key(t.transactionId), t);
        sale.transactions.add(t);
        sale.paid = (sale.paid || q.Paid.getBoolean()) && paidAmount(sale) >= saleTotal(sale);
        // an open tab keeps its sale; paid in full, it closes
        DOOpentabRef tab = q.OpentabId.isNull() ? null : st.opentabs.get(BoStore.key(q.OpentabId));
        if (tab != null) {
            tab.SaleId.setString(sale.saleId);
            if (sale.paid)
                tab.OpentabStatus.setLkValue(LkSNOpentabStatus.Closed);
        }
        if (sale.accountId != null)
            st.account(sale.accountId).Account.PortfolioCount.setInt(AccountHandlers.portfolios(st, sale.accountId).size());
        // a deposit on an account, or a payment with it, moves the account's advance deposit
        for (BoStore.PayRec p : t.payments) {
            String acc = type.isLookup(LkSNTransactionType.DepositOnAccount) ? q.AccountId.getNullString()
                    : p.pay.PaymentType.isLookup(LkSNPaymentType.AdvancedPayment) ? p.pay.CreditLine.AccountId.getNullString() : null;
            if (st.account(acc) != null)
                st.changed(st.account(acc).Account.EntityType.getLkValue(), acc, true);
        }
        return t;
    }

    /** What a transaction does besides selling: resources handed over or returned, installments paid, contracts ended, credits settled. */
    private static void workOn(BoStore st, DOCmd_PostTransaction.DORequest q, LookupItem type, BoStore.TrnRec t) {
        for (String id : q.ResourceScheduleIDs.getArray()) {
            BoStore.ScheduleRec s = st.schedules.get(BoStore.key(id));
            if (s != null && type.isLookup(LkSNTransactionType.ResourceReturn))
                s.status = LkSNResourceScheduleStatus.Returned.getCode();
            else if (s != null && type.isLookup(LkSNTransactionType.ResourceHandOver) && s.status == LkSNResourceScheduleStatus.Booked.getCode())
                s.status = LkSNResourceScheduleStatus.HandedOver.getCode();
        }
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList)
            for (BoStore.InstContractRec ic : st.contracts.values())
                if (!item.InstallmentContractCode.isNull() && ic.contract.InstallmentContractCode.isSameString(item.InstallmentContractCode.getString()))
                    for (DOInstallmentContract.DOInstallment i : ic.contract.InstallmentList)
                        if (i.InstallmentNumber.getInt() == item.InstallmentNumber.getInt()) {
                            i.InstallmentStatus.setLkValue(LkSNInstallmentStatus.Succeeded);
                            i.CommonStatus.setLkValue(LkCommonStatus.Completed);
                        }
        BoStore.InstContractRec ic = q.InstallmentContractId.isNull() ? null : st.contracts.get(BoStore.key(q.InstallmentContractId));
        if (ic != null && type.isLookup(LkSNTransactionType.InstContrCancel, LkSNTransactionType.InstContrVoid))
            ic.contract.InstallmentContractStatus.setLkValue(type.isLookup(LkSNTransactionType.InstContrVoid) ? LkSNInstallmentContractStatus.Voided
                    : LkSNInstallmentContractStatus.Cancelled);
        for (String id : q.CreditPaymentIDs.getArray())
            for (BoStore.TrnRec credit : st.transactions.values())
                for (BoStore.PayRec p : credit.payments)
                    if (BoStore.key(id).equals(BoStore.key(p.paymentId)))
                        p.settledBy = t;
    }

    /** Refuses a transaction the store cannot take before anything of it is stored. */
    private static void checkPost(BoStore st, DOCmd_PostTransaction.DORequest q, DOEnt_Workstation.DOWorkstation ws, LookupItem type) {
        Map<String, String> groupPortfolio = new HashMap<>();
        for (DOCmd_PostTransaction.DORequest.DOPortfolio p : q.PortfolioList)
            groupPortfolio.put(p.PortfolioGroup.getEmptyString(), p.PortfolioId.getNullString());
        Map<String, Integer> perfQty = new HashMap<>();
        Set<String> claimed = new HashSet<>();
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList) {
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.CreditSettlement))
                continue; // a credit paid: no product
            boolean discount = isDiscount(st, ws, item.ProductId.getString());
            if (!discount && st.product(item.ProductId.getString()) == null)
                throw BoError.notFound("Product " + item.ProductId.getEmptyString());
            if (discount || item.Quantity.getInt() < 0 || isVoidType(type)
                    || item.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher, LkSNShopCartItemType.Ticket))
                continue; // sells no unit
            int fresh = 0;
            for (int i = 0; i < item.Quantity.getInt(); i++) {
                String group = i < item.SaleItemDetailList.getSize() ? item.SaleItemDetailList.getItem(i).PortfolioGroup.getEmptyString() : "";
                if (!item.TicketId.isNull() || soldUnit(st, q.SaleId.getNullString(), groupPortfolio.get(group), item.ProductId.getString(), claimed) == null)
                    fresh++;
            }
            for (String perfId : item.Performances.getArray())
                perfQty.merge(perfId, fresh, Integer::sum);
        }
        for (Map.Entry<String, Integer> e : perfQty.entrySet()) {
            BoStore.PerfRec p = st.performance(e.getKey());
            if (p == null)
                throw BoError.notFound("Performance " + e.getKey());
            if (CatalogHandlers.free(p) < e.getValue())
                throw new BoError(LkSNErrorCode.ResourceSoldOut.getCode(), p.ref.EventName.getString() + ": sold out");
        }
        for (DOSalePayment p : q.PaymentList) {
            if (p.PaymentStatus.isLookup(LkSNPaymentStatus.Failed, LkSNPaymentStatus.Voided))
                continue;
            if (p.PaymentType.isLookup(LkSNPaymentType.Credit) && p.PaymentAmount.getMoney() > 0) {
                DOAccount a = AccountHandlers.account(st, p.CreditLine.AccountId.isNull(q.AccountId.getNullString()));
                if (!a.HasFinance.getBoolean())
                    throw BoError.bad(a.DisplayName.getString() + " has no credit line");
                if (!a.AccountFinance.TotalCredit.isNull() && a.AccountFinance.TotalAvailable.getMoney() < p.PaymentAmount.getMoney())
                    throw BoError.bad(a.DisplayName.getString() + " has " + a.AccountFinance.TotalAvailable.getMoney() + " of credit left");
            }
            if (p.PaymentType.isLookup(LkSNPaymentType.Wallet)) {
                DOPortfolio pf = st.portfolios.get(BoStore.key(p.Wallet.PortfolioId));
                if (pf == null)
                    throw BoError.notFound("Wallet portfolio " + p.Wallet.PortfolioId.getEmptyString());
                if (pf.WalletBalance.getMoney() < p.PaymentAmount.getMoney())
                    throw BoError.bad("Wallet balance too low: " + pf.WalletBalance.getMoney());
            }
            if (p.PaymentType.isLookup(LkSNPaymentType.Voucher))
                for (DOMetaDataItem d : p.PaymentDataList) {
                    DOVoucher v = st.voucherByCode(d.Value.getString());
                    if (v != null)
                        AccountHandlers.checkRedeem(v, 1);
                }
        }
    }

    private static BoStore.SaleRec newSale(BoStore st, String saleId, String code, DOEnt_Workstation.DOWorkstation ws, JvDate2 fiscal) {
        BoStore.SaleRec s = new BoStore.SaleRec();
        s.saleId = saleId == null ? BoStore.newId() : saleId;
        s.workstationId = ws.WorkstationId.getString();
        s.fiscalDate = fiscal;
        s.barcode = EncReservation.encode(st.licenseId, ws.StationSerial.getInt(), fiscal.getGMTInMills(), ++st.saleSerial);
        s.sale.SaleCode.setString(code == null ? s.barcode : code);
        s.sale.SaleDateTime.setDate2(JvDate2.now());
        s.sale.SaleStatus.setLkValue(LkSNSaleStatus.Normal);
        st.sales.put(BoStore.key(s.saleId), s);
        return s;
    }

    /** One sale line: tickets (one per unit), vouchers or a wallet deposit. Returns the units the sale had already. */
    private static int sellItem(BoStore st, BoStore.SaleRec sale, BoStore.TrnRec t, DOCmd_PostTransaction.DORequest.DOSaleItem item,
            Map<String, DOPortfolio> groups, Set<String> claimed, DOEnt_Workstation.DOWorkstation ws, int position) {
        DOEnt_Product prod = st.product(item.ProductId.getString());
        BoStore.ProductExtra x = st.productExtra(item.ProductId.getString());
        int qty = Math.max(1, item.Quantity.getInt());
        String[] perfs = item.Performances.getArray();
        for (String perfId : perfs)
            if (sale.performanceId == null) {
                sale.performanceId = perfId;
                sale.eventId = st.performance(perfId).ref.EventId.getString();
            }
        if (x.voucher) {
            for (int i = 0; i < qty; i++)
                sale.voucherIds.add(newVoucher(st, sale, x, t.fiscalDate, ws).VoucherId.getString());
            return 0;
        }
        List<DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail> details = item.SaleItemDetailList.getItems();
        if (BoStore.same(prod.Product.ProductId, ws.WalletDeposit_ProductId.getNullString())) {
            DOPortfolio pf = details.isEmpty() ? null : groups.get(details.get(0).PortfolioGroup.getEmptyString());
            if (pf == null)
                throw BoError.bad("A wallet deposit needs a portfolio");
            AccountHandlers.walletMove(st, pf, item.TotalAmount.getMoney(), t, LkSNEntityType.Transaction);
            return 0;
        }
        if (BoStore.same(prod.Product.ProductId, ws.OverPay_ProductId.getNullString()) || BoStore.same(prod.Product.ProductId, ws.CurrencyRounding_ProductId.getNullString()))
            return 0; // money lines: no ticket
        int had = 0;
        for (int i = 0; i < qty; i++) {
            String group = i < details.size() ? details.get(i).PortfolioGroup.getEmptyString() : "";
            DOPortfolio pf = groups.get(group);
            // a line that replaces a ticket (an upgrade or renewal) sells a new one
            if (pf != null && item.TicketId.isNull() && soldUnit(st, sale.saleId, pf.PortfolioId.getString(), prod.Product.ProductId.getString(), claimed) != null) {
                had++;
                continue;
            }
            if (pf == null) {
                pf = st.newPortfolio(null, sale.accountId);
                groups.put(group.isEmpty() ? pf.PortfolioId.getString() : group, pf);
            }
            for (String perfId : perfs)
                st.performance(perfId).sold++;
            DOPortfolio.DOTicket tk = pf.TicketList.add();
            tk.TicketId.setString(BoStore.newId());
            tk.TicketCode.setString(t.code + "-" + position + "." + (i + 1));
            tk.TicketStatus.setLkValue(LkSNTicketStatus.Active);
            tk.PortfolioId.assign(pf.PortfolioId);
            tk.ProductId.assign(prod.Product.ProductId);
            tk.ProductCode.assign(prod.Product.ProductCode);
            tk.ProductName.assign(prod.Product.ProductName);
            tk.IconName.assign(prod.Product.IconName);
            tk.ProductMembership.setBoolean(x.entries == 0 && perfs.length == 0);
            tk.GroupQuantity.setInt(1);
            tk.UnitAmount.assign(item.UnitAmount);
            tk.UnitFaceAmount.assign(item.UnitRawPrice);
            tk.Refundable.setBoolean(x.refundable);
            tk.EncodeDateTime.setDate2(t.dateTime);
            tk.Entitlement.assign(prod.Product.Entitlement);
            JvDate2 from = t.fiscalDate;
            JvDate2 to = null;
            for (String perfId : perfs) {
                DOPerformanceRef pr = tk.PerformanceList.add();
                pr.assign(st.performance(perfId).ref);
                // a product that names no events entitles the ticket to the events it is sold for
                if (prod.Product.Entitlement.EventList.isEmpty())
                    tk.Entitlement.EventList.add().EventId.assign(pr.EventId);
                from = pr.DateTimeFrom.getDate2().getDatePart();
                to = from;
            }
            if (perfs.length == 0 && prod.Product.Entitlement.ExpRuleQty.getInt() > 0)
                to = from.addDays(prod.Product.Entitlement.ExpRuleQty.getInt() - 1);
            tk.ValidDateFrom.setDate2(from);
            tk.ValidDateTo.setDate2(to == null ? from : to); // else valid on its day
            BoStore.TicketRec tr = new BoStore.TicketRec();
            tr.ticketId = tk.TicketId.getString();
            tr.portfolioId = pf.PortfolioId.getString();
            tr.saleId = sale.saleId;
            tr.transactionId = t.transactionId;
            tr.entryLimit = x.entries;
            tr.serial = st.nextServerSerial();
            tr.unitTax = lineTax(st, item, item.UnitAmount.getMoney(), null);
            tk.QuickUpgradable.setBoolean(st.quickUpgradable(prod.Product.ProductId.getString()));
            st.tickets.put(BoStore.key(tr.ticketId), tr);
            t.ticketIds.add(tr.ticketId);
            if (!prod.Product.ResourceConfigList.isEmpty())
                CatalogHandlers.bookResources(st, t.workstationId, prod.Product.ProductId.getString(), tr.portfolioId);
        }
        return had;
    }

    /**
     * A good ticket of the product the sale has already in the portfolio and not claimed yet by
     * this transaction (a reloaded cart posts its units again), or null.
     */
    private static String soldUnit(BoStore st, String saleId, String portfolioId, String productId, Set<String> claimed) {
        DOPortfolio pf = portfolioId == null ? null : st.portfolios.get(BoStore.key(portfolioId));
        if (pf != null && saleId != null)
            for (DOPortfolio.DOTicket tk : pf.TicketList) {
                BoStore.TicketRec tr = st.tickets.get(BoStore.key(tk.TicketId));
                if (tr != null && BoStore.key(saleId).equals(BoStore.key(tr.saleId)) && BoStore.same(tk.ProductId, productId)
                        && LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()) && claimed.add(BoStore.key(tk.TicketId)))
                    return tr.ticketId;
            }
        return null;
    }

    private static DOVoucher newVoucher(BoStore st, BoStore.SaleRec sale, BoStore.ProductExtra x, JvDate2 fiscal, DOEnt_Workstation.DOWorkstation ws) {
        DOVoucher v = new DOVoucher();
        v.VoucherId.setString(BoStore.newId());
        v.VoucherCode.setString(new EncDateBase(EncType.Voucher, st.licenseId, ws.StationSerial.getInt(), fiscal.getGMTInMills(), st.nextServerSerial()) {
        }.getBarcode());
        v.VoucherStatus.setLkValue(LkSNVoucherStatus.Issued);
        v.Active.setBoolean(true);
        v.ValidDateFrom.setDate2(fiscal);
        v.ValidDateTo.setDate2(fiscal.addDays(365));
        v.QuantityRedeemed.setInt(0);
        int max = 0;
        for (Object o : x.voucherItems) {
            JSONObject j = (JSONObject) o;
            DOVoucher.DOVoucherItem vi = v.ItemList.add();
            vi.ProductId.setString(j.getString("ProductId"));
            vi.Quantity.setInt(j.optInt("Quantity", 1));
            max += vi.Quantity.getInt();
        }
        v.QuantityMax.setInt(max);
        v.PartiallyRedeemable.setBoolean(max > 1);
        if (sale.accountId != null) {
            v.AccountId.setString(sale.accountId);
            v.AccountName.setString(st.accountName(sale.accountId));
            v.AccountCode.assign(st.account(sale.accountId).Account.AccountCode);
        }
        st.vouchers.put(BoStore.key(v.VoucherId), v);
        return v;
    }

    /** Voids the units of a negative (or void) line: the units named by portfolio, else as many active tickets of the product. */
    private static void voidTickets(BoStore st, BoStore.SaleRec sale, DOCmd_PostTransaction.DORequest.DOSaleItem item, Map<String, DOPortfolio> groups) {
        int count = Math.abs(item.Quantity.getInt());
        BoStore.TicketRec named = item.TicketId.isNull() ? null : st.tickets.get(BoStore.key(item.TicketId));
        if (named != null) {
            voidTicket(st, named);
            count--;
        }
        for (DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail d : item.SaleItemDetailList) {
            DOPortfolio pf = groups.get(d.PortfolioGroup.getEmptyString());
            if (pf != null)
                for (DOPortfolio.DOTicket tk : pf.TicketList)
                    if (count > 0 && BoStore.same(tk.ProductId, item.ProductId.getString()) && LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue())) {
                        voidTicket(st, st.tickets.get(BoStore.key(tk.TicketId)));
                        count--;
                        break;
                    }
        }
        for (BoStore.TicketRec tr : new ArrayList<>(st.tickets.values()))
            if (count > 0 && BoStore.key(sale.saleId).equals(BoStore.key(tr.saleId))) {
                DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) st.ticket(tr.ticketId)[1];
                if (BoStore.same(tk.ProductId, item.ProductId.getString()) && LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue())) {
                    voidTicket(st, tr);
                    count--;
                }
            }
    }

    /** Moves the media, tickets, usages and wallet of the media's portfolio into pf, which takes its account when it has none. */
    private static void mergePortfolio(BoStore st, DOPortfolio pf, String mediaCode) {
        Object[] pm = st.mediaByCode(mediaCode);
        if (pm == null)
            throw new BoError(LkSNErrorCode.MediaNotInMemory.getCode(), "Media not found: " + mediaCode);
        DOPortfolio from = (DOPortfolio) pm[0];
        if (from == pf)
            return;
        if (pf.AccountId.isNull() && !from.AccountId.isNull())
            st.setPortfolioAccount(pf, from.AccountId.getString());
        for (DOPortfolio.DOMedia m : from.MediaList.getItems()) {
            pf.MediaList.add(m);
            st.medias.get(BoStore.key(m.MediaId)).portfolioId = pf.PortfolioId.getString();
        }
        for (DOPortfolio.DOTicket tk : from.TicketList.getItems()) {
            tk.PortfolioId.assign(pf.PortfolioId);
            pf.TicketList.add(tk);
            st.tickets.get(BoStore.key(tk.TicketId)).portfolioId = pf.PortfolioId.getString();
        }
        for (DOTicketUsageRef u : from.TicketUsageList.getItems())
            pf.TicketUsageList.add(u);
        pf.WalletBalance.setMoney(pf.WalletBalance.getMoney() + from.WalletBalance.getMoney());
        Map<String, Long> points = st.pointBalances.remove(BoStore.key(from.PortfolioId));
        if (points != null)
            points.forEach((k, v) -> st.pointBalances.computeIfAbsent(BoStore.key(pf.PortfolioId), x -> new HashMap<>()).merge(k, v, Long::sum));
        st.portfolios.remove(BoStore.key(from.PortfolioId));
    }

    /** What a reissue makes of the old media, by the reason given (LkSNTransactionReason). */
    private static LookupItem reissuedStatus(int reason) {
        LookupItem[][] map = {{LkSNTransactionReason.DamagedReissue, LkSNTicketStatus.BlockedDamaged}, {LkSNTransactionReason.LostReissue, LkSNTicketStatus.BlockedLost},
                {LkSNTransactionReason.StolenReissue, LkSNTicketStatus.BlockedStolen}, {LkSNTransactionReason.FinalDeliveryReissue, LkSNTicketStatus.BlockedFinalDelivery}};
        for (LookupItem[] m : map)
            if (m[0].getCode() == reason)
                return m[1];
        return LkSNTicketStatus.Blocked;
    }

    /** Types that work on a ticket the portfolio has: upgrade, renewal, performance change. */
    private static boolean isTicketWork(LookupItem type) {
        return type.isLookup(LkSNTransactionType.UpgradeDowngrade, LkSNTransactionType.TicketRenew, LkSNTransactionType.TicketPerformance);
    }

    /**
     * The ticket sold by an upgrade or renewal line takes the place of the old one. An upgrade voids
     * the old ticket, adds its price to the new one and keeps the chain; a renewal starts the new
     * ticket the day after the old one ends, for as many days as the old one ran.
     */
    private static void replaceTicket(BoStore st, String oldId, String newId, LookupItem type) {
        Object[] po = st.ticket(oldId);
        DOPortfolio.DOTicket old = (DOPortfolio.DOTicket) po[1];
        DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) st.ticket(newId)[1];
        if (type.isLookup(LkSNTransactionType.UpgradeDowngrade)) {
            tk.UnitAmount.setMoney(old.UnitAmount.getMoney() + tk.UnitAmount.getMoney());
            tk.UnitFaceAmount.setMoney(old.UnitFaceAmount.getMoney() + tk.UnitFaceAmount.getMoney());
            st.tickets.get(BoStore.key(newId)).upgradedFrom = oldId;
            st.tickets.get(BoStore.key(newId)).unitTax += st.tickets.get(BoStore.key(oldId)).unitTax;
            voidTicket(st, st.tickets.get(BoStore.key(oldId)));
        } else if (type.isLookup(LkSNTransactionType.TicketRenew)) {
            old.RenewDstTicketId.setString(newId);
            if (!old.ValidDateTo.isNull()) {
                JvDate2 from = old.ValidDateTo.getDate2().addDays(1);
                int days = old.ValidDateFrom.isNull() ? 0 : (int) Math.round((old.ValidDateTo.getDate2().getGMTInMills() - old.ValidDateFrom.getDate2().getGMTInMills()) / 86400000.0);
                tk.ValidDateFrom.setDate2(from);
                tk.ValidDateTo.setDate2(from.addDays(days));
            }
        }
    }

    /**
     * Moves the units of a split's line (a good ticket of its product in each portfolio of the line)
     * with their media from the sale split to the new one, and their amount; a paid sale's payment of
     * them goes along.
     */
    private static void splitUnits(BoStore st, BoStore.SaleRec from, BoStore.SaleRec to, DOCmd_PostTransaction.DORequest.DOSaleItem item,
            Map<String, DOPortfolio> groups) {
        for (DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail d : item.SaleItemDetailList) {
            DOPortfolio pf = groups.get(d.PortfolioGroup.getEmptyString());
            for (DOPortfolio.DOTicket tk : pf == null ? new ArrayList<DOPortfolio.DOTicket>() : pf.TicketList.getItems()) {
                BoStore.TicketRec tr = st.tickets.get(BoStore.key(tk.TicketId));
                if (tr == null || !BoStore.same(tk.ProductId, item.ProductId.getString()) || !BoStore.key(from.saleId).equals(BoStore.key(tr.saleId))
                        || !LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
                    continue;
                tr.saleId = to.saleId;
                for (BoStore.MediaRec m : st.medias.values())
                    if (BoStore.same(pf.PortfolioId, m.portfolioId) && BoStore.key(from.saleId).equals(BoStore.key(m.saleId)))
                        m.saleId = to.saleId;
                from.moved -= tk.UnitAmount.getMoney();
                to.moved += tk.UnitAmount.getMoney();
                if (from.paid) {
                    from.movedPaid -= tk.UnitAmount.getMoney();
                    to.movedPaid += tk.UnitAmount.getMoney();
                }
                break;
            }
        }
    }

    /** Moves the ticket a performance change line names to the line's performances. */
    private static void changePerformance(BoStore st, DOCmd_PostTransaction.DORequest.DOSaleItem item) {
        DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) st.ticket(item.TicketId.getString())[1];
        for (String perfId : item.Performances.getArray()) {
            BoStore.PerfRec p = st.performance(perfId);
            if (p == null)
                throw BoError.notFound("Performance " + perfId);
            if (CatalogHandlers.free(p) < 1)
                throw new BoError(LkSNErrorCode.ResourceSoldOut.getCode(), p.ref.EventName.getString() + ": sold out");
        }
        for (DOPerformanceRef pr : tk.PerformanceList) {
            BoStore.PerfRec p = st.performance(pr.PerformanceId.getString());
            if (p != null)
                p.sold = Math.max(0, p.sold - 1);
        }
        tk.PerformanceList.clear();
        for (String perfId : item.Performances.getArray()) {
            BoStore.PerfRec p = st.performance(perfId);
            p.sold++;
            tk.PerformanceList.add().assign(p.ref);
            tk.ValidDateFrom.setDate2(p.ref.DateTimeFrom.getDate2().getDatePart());
            tk.ValidDateTo.setDate2(p.ref.DateTimeFrom.getDate2().getDatePart());
        }
    }

    /** The voucher a redemption line uses: by id, else by code (made, for the sale's account, when the store has none). */
    private static DOVoucher redeemedVoucher(BoStore st, DOCmd_PostTransaction.DORequest.DOSaleItem item, BoStore.SaleRec sale) {
        DOVoucher v = item.VoucherId.isNull() ? st.voucherByCode(item.VoucherCode.getString()) : voucher(st, item.VoucherId.getString());
        if (v == null) {
            v = new DOVoucher();
            v.VoucherId.setString(BoStore.newId());
            v.VoucherCode.assign(item.VoucherCode);
            v.VoucherStatus.setLkValue(LkSNVoucherStatus.Issued);
            v.Active.setBoolean(true);
            v.QuantityRedeemed.setInt(0);
            if (sale.accountId != null) {
                v.AccountId.setString(sale.accountId);
                v.AccountName.setString(st.accountName(sale.accountId));
            }
            st.vouchers.put(BoStore.key(v.VoucherId), v);
        }
        return v;
    }

    /** Voids the ticket, frees its performances and voids the portfolio's media when no good ticket is left. */
    static void voidTicket(BoStore st, BoStore.TicketRec tr) {
        Object[] pt = st.ticket(tr.ticketId);
        DOPortfolio pf = (DOPortfolio) pt[0];
        DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) pt[1];
        if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
            return;
        tk.TicketStatus.setLkValue(LkSNTicketStatus.Voided);
        for (DOPerformanceRef pr : tk.PerformanceList) {
            BoStore.PerfRec p = st.performance(pr.PerformanceId.getString());
            if (p != null)
                p.sold = Math.max(0, p.sold - 1);
        }
        for (DOPortfolio.DOTicket other : pf.TicketList)
            if (LkSNTicketStatus.isGood(other.TicketStatus.getLkValue()))
                return;
        for (DOPortfolio.DOMedia m : pf.MediaList)
            if (LkSNTicketStatus.isGood(m.MediaStatus.getLkValue()))
                m.MediaStatus.setLkValue(LkSNTicketStatus.Voided);
    }

    /** Records a payment: its plugin, wallet charges, voucher redemptions and installment contracts. */
    private static void pay(BoStore st, BoStore.SaleRec sale, BoStore.TrnRec t, DOSalePayment p, DOEnt_Workstation.DOWorkstation ws, int index) {
        BoStore.PayRec pr = new BoStore.PayRec();
        pr.pay.assign(p);
        if (pr.pay.PaymentStatus.isNull())
            pr.pay.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
        pr.paymentId = BoStore.newId();
        pr.transactionId = t.transactionId;
        pr.pluginId = pluginOf(ws, p);
        t.payments.add(pr);
        if (pr.tookNothing())
            return;
        if (p.PaymentType.isLookup(LkSNPaymentType.Wallet)) {
            DOPortfolio pf = st.portfolios.get(BoStore.key(p.Wallet.PortfolioId));
            if (pf == null)
                throw BoError.notFound("Wallet portfolio " + p.Wallet.PortfolioId.getEmptyString());
            AccountHandlers.releaseHold(st, p.Wallet.PortfolioSlotHoldId.getNullString());
            AccountHandlers.walletMove(st, pf, -p.PaymentAmount.getMoney(), t, LkSNEntityType.Transaction);
        } else if (p.PaymentType.isLookup(LkSNPaymentType.MembershipPoints) && !p.MembershipPoint.PortfolioId.isNull()) {
            // the points held when the split was approved are spent (CurrencyAmount is in points)
            AccountHandlers.releaseHold(st, p.MembershipPoint.PortfolioSlotHoldId.getNullString());
            AccountHandlers.movePoints(st, p.MembershipPoint.PortfolioId.getString(), p.MembershipPoint.MembershipPointId.getString(),
                    -p.CurrencyAmount.getMoney(), t.code, t.transactionId);
        } else if (p.PaymentType.isLookup(LkSNPaymentType.Voucher)) {
            for (DOMetaDataItem d : p.PaymentDataList) {
                DOVoucher v = st.voucherByCode(d.Value.getString());
                if (v != null)
                    AccountHandlers.redeemVoucher(v, 1);
            }
        } else if (p.PaymentType.isLookup(LkSNPaymentType.Installment)) {
            // the contract drafted for the sale (its id in the payment data), else a new one for the sale's account
            BoStore.InstContractRec ic = null;
            for (DOMetaDataItem d : p.PaymentDataList)
                if (ic == null)
                    ic = st.contracts.get(BoStore.key(d.Value.getNullString()));
            if (ic == null && sale.accountId != null) {
                ic = new BoStore.InstContractRec();
                ic.accountId = sale.accountId;
                ic.financed = p.PaymentAmount.getMoney();
                BoStore.InstPlan plan = st.instPlans.isEmpty() ? null : st.instPlans.values().iterator().next();
                fillContract(st, ic, plan, ic.financed, 0, t.fiscalDate);
                st.contracts.put(BoStore.key(ic.contract.InstallmentContractId), ic);
            }
            if (ic != null) {
                ic.contract.IssueTransactionCode.setString(t.code);
                DOEnt_Account a = ic.accountId == null ? null : st.account(ic.accountId);
                if (a != null)
                    a.Account.InstallmentContractCount.setInt(a.Account.InstallmentContractCount.getInt() + 1);
            }
        }
    }

    /** The workstation plugin that took the payment: by payment method id, else by payment type. */
    static String pluginOf(DOEnt_Workstation.DOWorkstation ws, DOSalePayment p) {
        for (DOPlugin plg : ws.PluginList)
            if (!p.PaymentMethodId.isNull() && (BoStore.same(plg.PluginId, p.PaymentMethodId.getString()) || BoStore.same(plg.PaymentMethodId, p.PaymentMethodId.getString())))
                return plg.PluginId.getString();
        String alias = p.PaymentType.isLookup(LkSNPaymentType.Cash) ? "pay_cash" : p.PaymentType.isLookup(LkSNPaymentType.CreditCard) ? "pay_creditcard"
                : p.PaymentType.isLookup(LkSNPaymentType.Voucher) ? "pay_voucher" : p.PaymentType.isLookup(LkSNPaymentType.Credit) ? "pay_credit" : null;
        for (DOPlugin plg : ws.PluginList)
            if (alias != null && plg.ClassAlias.getEmptyString().equalsIgnoreCase(alias))
                return plg.PluginId.getString();
        return null;
    }

    ////////////////////////////////////////////////////////////////////
    //// Transaction and sale documents

    static long paidAmount(BoStore.SaleRec s) {
        long paid = s.movedPaid;
        for (BoStore.TrnRec t : s.transactions)
            paid += t.paid();
        return paid;
    }

    static long saleTotal(BoStore.SaleRec s) {
        long total = s.moved;
        for (BoStore.TrnRec t : s.transactions)
            total += t.total;
        return total;
    }

    static String flags(boolean approved, boolean paid, boolean encoded, boolean printed, boolean validated) {
        return (approved ? "A" : "-") + (paid ? "P" : "-") + (encoded ? "E" : "-") + (printed ? "R" : "-") + (validated ? "V" : "-");
    }

    static boolean completed(BoStore.SaleRec s) {
        return s.paid && s.printed && s.validated;
    }

    private static int ticketCount(BoStore st, String saleId, boolean good) {
        int n = 0;
        for (BoStore.TicketRec tr : st.tickets.values())
            if (BoStore.key(saleId).equals(BoStore.key(tr.saleId))
                    && LkSNTicketStatus.isGood(((DOPortfolio.DOTicket) st.ticket(tr.ticketId)[1]).TicketStatus.getLkValue()) == good)
                n++;
        return n;
    }

    static DOSale saleDoc(BoStore st, BoStore.SaleRec s) {
        DOSale d = new DOSale();
        d.assign(s.sale);
        d.Flags.setString(flags(s.approved, s.paid, s.encoded, s.printed, s.validated));
        DOEnt_Workstation.DOWorkstation ws = st.workstation(s.workstationId);
        d.LocationName.assign(ws.LocationName);
        d.OpAreaName.assign(ws.OpAreaName);
        d.WorkstationName.assign(ws.WorkstationName);
        d.UserAccountName.setString(st.userName(s.userId));
        d.AccountName.setString(st.accountName(s.accountId));
        for (DOSaleChannel sc : st.saleChannels)
            if (BoStore.same(sc.SaleChannelId, s.saleChannelId))
                d.SaleChannelName.assign(sc.SaleChannelName);
        d.ItemCount.setInt(ticketCount(st, s.saleId, true));
        d.TotalAmount.setMoney(saleTotal(s));
        d.TotalTax.setMoney(s.transactions.stream().mapToLong(t -> t.tax).sum());
        d.PaidAmount.setMoney(paidAmount(s));
        for (BoStore.TrnRec t : s.transactions) {
            trnRef(st, t, d.TransactionList.add());
            for (BoStore.PayRec p : t.payments)
                if (!p.tookNothing())
                    payRef(p, d.PaymentList.add());
        }
        return d;
    }

    private static void payRef(BoStore.PayRec p, DOPaymentRef r) {
        r.PaymentId.setString(p.paymentId);
        r.PaymentType.assign(p.pay.PaymentType);
        r.HasDocument.setBoolean(p.pay.PaymentType.isLookup(LkSNPaymentType.CreditCard));
        r.PaymentAmount.assign(p.pay.PaymentAmount);
    }

    static void trnRef(BoStore st, BoStore.TrnRec t, DOTransactionRef r) {
        BoStore.SaleRec s = st.sales.get(BoStore.key(t.saleId));
        DOCmd_PostTransaction.DORequest q = t.doc.Request;
        r.TransactionId.setString(t.transactionId);
        r.TransactionCode.setString(t.code);
        r.TransactionDateTime.setDate2(t.dateTime);
        r.TransactionType.setLkValue(q.TransactionType.isNull() ? LkSNTransactionType.Normal : q.TransactionType.getLkValue());
        r.SaleId.setString(t.saleId);
        r.SaleCode.assign(s.sale.SaleCode);
        r.TotalAmount.setMoney(t.total);
        r.Approved.setBoolean(q.Approved.getBoolean());
        r.Paid.setBoolean(q.Paid.getBoolean());
        r.Printed.setBoolean(q.Printed.getBoolean());
        r.Validated.setBoolean(q.Validated.getBoolean());
    }

    static DOTransaction transactionDoc(BoStore st, BoStore.TrnRec t) {
        DOTransaction d = new DOTransaction();
        DOCmd_PostTransaction.DORequest q = t.doc.Request;
        BoStore.SaleRec s = st.sales.get(BoStore.key(t.saleId));
        DOEnt_Workstation.DOWorkstation ws = st.workstation(t.workstationId);
        d.TransactionCode.setString(t.code);
        d.TransactionDateTime.setDate2(t.dateTime);
        d.TransactionType.setLkValue(q.TransactionType.isNull() ? LkSNTransactionType.Normal : q.TransactionType.getLkValue());
        d.Flags.setString(flags(q.Approved.getBoolean(), q.Paid.getBoolean(), q.Encoded.getBoolean(), q.Printed.getBoolean(), q.Validated.getBoolean()));
        d.SaleId.setString(t.saleId);
        d.SaleCode.assign(s.sale.SaleCode);
        d.SaleAccountId.setString(s.accountId);
        d.SaleAccountName.setString(st.accountName(s.accountId));
        BoStore.BoxRec box = t.boxId == null ? null : st.boxes.get(BoStore.key(t.boxId));
        if (box != null)
            d.BoxCode.assign(box.box.BoxCode);
        d.LocationName.assign(ws.LocationName);
        d.OpAreaName.assign(ws.OpAreaName);
        d.WorkstationName.assign(ws.WorkstationName);
        d.UserAccountName.setString(st.userName(t.userId));
        d.TotalAmount.setMoney(t.total);
        d.TotalTax.setMoney(t.tax);
        for (BoStore.PayRec p : t.payments)
            if (!p.tookNothing()) // refused or cancelled: it took nothing
                payRef(p, d.PaymentList.add());
        long paid = t.paid();
        d.PaidAmount.setMoney(paid);
        // the tax of the part paid
        d.PaidTax.setMoney(t.total == 0 ? 0 : Math.round(t.tax * Math.min(1.0, (double) paid / t.total)));
        int count = 0;
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList) {
            DOTransaction.DOItemRecap ir = d.ItemList.add();
            ir.ProductName.setString(lineProduct(st, item.ProductId.getString())[2]);
            ir.TIQuantity.assign(item.Quantity);
            ir.TotalAmount.assign(item.TotalAmount);
            if (!isDiscount(st, ws, item.ProductId.getString()))
                count += item.Quantity.getInt();
            for (String perfId : item.Performances.getArray()) {
                BoStore.PerfRec p = st.performance(perfId);
                ir.EventId.assign(p.ref.EventId);
                ir.EventName.assign(p.ref.EventName);
                ir.PerformanceDateTime.assign(p.ref.DateTimeFrom);
                ir.AdmLocationId.assign(p.ref.LocationId);
                ir.AdmLocationName.assign(p.ref.LocationName);
            }
        }
        d.ItemCount.setInt(count);
        for (String id : t.ticketIds)
            AccountHandlers.ticketRef(st, id, d.TicketList.add());
        for (String id : t.mediaIds)
            AccountHandlers.mediaRef(st, id, d.MediaList.add());
        return d;
    }

    /** The receipt of a transaction; a gift receipt shows no amounts, only (the) payment is shown when given. */
    static void receipt(BoStore st, BoStore.TrnRec t, DOPrint_TrnReceipt r, boolean gift, boolean reprint, BoStore.PayRec only) {
        DOCmd_PostTransaction.DORequest q = t.doc.Request;
        BoStore.SaleRec s = st.sales.get(BoStore.key(t.saleId));
        DOEnt_Workstation.DOWorkstation ws = st.workstation(t.workstationId);
        receiptTransaction(st, t, r.Transaction);
        if (reprint)
            r.Transaction.AlreadyPrinted.assign(ws.Rights.TrnReceiptAlreadyPrinted);
        if (s.accountId != null) {
            DOEnt_Account a = st.account(s.accountId);
            r.Transaction.OwnerAccountName.assign(a.Account.DisplayName);
            r.Transaction.OwnerAccountFirstName.setString(BoStore.metaValue(a.Account.MetaDataList.getItems(), LkSNMetaFieldType.FirstName));
            r.Transaction.OwnerAccountLastName.setString(BoStore.metaValue(a.Account.MetaDataList.getItems(), LkSNMetaFieldType.LastName));
        }
        Map<String, Long> taxes = new LinkedHashMap<>();
        for (DOCmd_PostTransaction.DORequest.DOSaleItem item : q.SaleItemList) {
            DOPrint_TrnReceipt.DOSaleItemRecap ir = r.SaleItemList.add();
            String[] prod = lineProduct(st, item.ProductId.getString());
            ir.ProductCode.setString(prod[1]);
            ir.ProductName.setString(prod[2]);
            ir.Quantity.assign(item.Quantity);
            for (String perfId : item.Performances.getArray()) {
                BoStore.PerfRec p = st.performance(perfId);
                ir.EventName.assign(p.ref.EventName);
                ir.LocationName.assign(p.ref.LocationName);
                ir.PerformanceDateTime.assign(p.ref.DateTimeFrom);
                ir.PerformanceDateTimeTo.assign(p.ref.DateTimeTo);
                DOPrint_TrnReceipt.DOReceiptItemPerf rp = ir.PerformanceList.add();
                rp.EventName.assign(p.ref.EventName);
                rp.DateTimeFrom.assign(p.ref.DateTimeFrom);
                rp.DateTimeTo.assign(p.ref.DateTimeTo);
            }
            if (!gift) {
                ir.UnitAmount.assign(item.UnitAmount);
                ir.UnitGrossFull.assign(item.UnitRawPrice);
                ir.UnitNetFull.assign(item.UnitRawPrice);
                ir.UnitTax.setMoney(lineTax(st, item, item.UnitAmount.getMoney(), null));
                ir.UnitNetDisc.setMoney(item.UnitAmount.getMoney() - ir.UnitTax.getMoney());
                ir.UnitDiscount.setMoney(item.UnitRawPrice.getMoney() - ir.UnitNetDisc.getMoney());
                ir.TotalAmount.assign(item.TotalAmount);
                ir.TotalGrossFull.setMoney(item.UnitRawPrice.getMoney() * item.Quantity.getInt());
                ir.TotalNetFull.assign(ir.TotalGrossFull);
                ir.TotalTax.setMoney(lineTax(st, item, item.TotalAmount.getMoney(), taxes));
                ir.TotalNetDisc.setMoney(item.TotalAmount.getMoney() - ir.TotalTax.getMoney());
                ir.TotalDiscount.setMoney(ir.TotalGrossFull.getMoney() - ir.TotalNetDisc.getMoney());
                boolean discount = isDiscount(st, ws, item.ProductId.getString()); // a discount line is all discount
                r.Transaction.SubTotal.setMoney(r.Transaction.SubTotal.getMoney() + (discount ? 0 : ir.TotalGrossFull.getMoney()));
                r.Transaction.TotalDiscount.setMoney(r.Transaction.TotalDiscount.getMoney() + (discount ? -item.TotalAmount.getMoney() : ir.TotalDiscount.getMoney()));
            }
        }
        if (gift)
            return;
        long tendered = 0;
        for (BoStore.PayRec p : t.payments)
            if (only == p || only == null && !p.tookNothing()) { // a refused or cancelled payment took nothing
                tendered += p.pay.PaymentAmount.getMoney();
                payRecap(p, t, r.PaymentList.add());
            }
        // the taxes of the lines, one line each
        for (Map.Entry<String, Long> e : taxes.entrySet()) {
            DOPrint_TrnReceipt.DOReceiptItemTax tax = r.TaxList.add();
            tax.TaxName.setString(e.getKey());
            tax.TaxAmount.setMoney(e.getValue());
        }
        r.Transaction.TotalTax.setMoney(taxes.values().stream().mapToLong(Long::longValue).sum());
        // what the transaction was to pay: its own total and what the sale still owed before it
        long due = t.total;
        for (BoStore.TrnRec e : s.transactions.subList(0, s.transactions.indexOf(t)))
            due += e.total - e.paid();
        r.Transaction.TotalAmount.setMoney(q.SaleItemList.getItems().stream().mapToLong(i -> i.TotalAmount.getMoney()).sum());
        r.Transaction.TotalDue.setMoney(due);
        r.Transaction.PaymentTendered.setMoney(tendered);
        r.Transaction.PaymentBalance.setMoney(tendered - due);
    }

    /** The transaction header every printed document carries. */
    static void receiptTransaction(BoStore st, BoStore.TrnRec t, DOPrint_TrnReceipt.DOReceiptTransaction rt) {
        DOCmd_PostTransaction.DORequest q = t.doc.Request;
        BoStore.SaleRec s = st.sales.get(BoStore.key(t.saleId));
        DOEnt_Workstation.DOWorkstation ws = st.workstation(t.workstationId);
        LookupItem type = q.TransactionType.isNull() ? LkSNTransactionType.Normal : q.TransactionType.getLkValue();
        rt.TransactionCode.setString(t.code);
        rt.TDSSN.setString(t.code);
        rt.TransactionType.setLkValue(type);
        rt.TransactionTypeDesc.setString(type.getDescription());
        rt.TransactionDateTime.setDate2(t.dateTime);
        rt.TransactionFiscalDate.setDate2(t.fiscalDate);
        rt.LicenseId.setInt(st.licenseId);
        rt.LicenseCode.setString(st.licenseCode);
        rt.StationSerial.assign(ws.StationSerial);
        rt.TransactionSerial.assign(q.TransactionSerial);
        rt.PNR.assign(s.sale.SaleCode);
        rt.SaleCode.setString(s.barcode);
        rt.SaleCodeExt.assign(q.SaleCodeExt);
        rt.Header.assign(ws.Rights.TrnReceiptHeader);
        rt.LocationCode.assign(ws.LocationCode);
        rt.LocationName.assign(ws.LocationName);
        rt.OpAreaCode.assign(ws.OpAreaCode);
        rt.OpAreaName.assign(ws.OpAreaName);
        rt.WorkstationCode.assign(ws.WorkstationCode);
        rt.WorkstationName.assign(ws.WorkstationName);
        BoStore.UserRec u = st.user(t.userId);
        if (u != null) {
            rt.UserCode.assign(u.ent.User.AccountCode);
            rt.UserName.assign(u.ent.User.AccountName);
        }
        rt.AccountName.setString(st.accountName(s.accountId));
    }

    static void payRecap(BoStore.PayRec p, BoStore.TrnRec t, DOPaymentRecap r) {
        r.PaymentId.setString(p.paymentId);
        r.PaymentDateTime.setDate2(t.dateTime);
        r.PaymentType.assign(p.pay.PaymentType);
        r.PaymentTypeDesc.setString(p.pay.PaymentType.getLookupDesc());
        r.PaymentMethodId.assign(p.pay.PaymentMethodId);
        r.PaymentMethodName.setString(p.pay.PaymentMethodName.isNull(p.pay.PaymentType.getLookupDesc()));
        r.PaymentDesc.assign(r.PaymentMethodName);
        r.PaymentStatus.assign(p.pay.PaymentStatus);
        r.PaymentStatusDesc.setString(p.pay.PaymentStatus.getLookupDesc());
        r.PaymentAmount.assign(p.pay.PaymentAmount);
        r.ExchangeRate.assign(p.pay.ExchangeRate);
        r.CreditCard.assign(p.pay.CreditCard);
        r.Credit.assign(p.pay.CreditLine);
        r.Wallet.assign(p.pay.Wallet);
        r.PaymentDataList.assign(p.pay.PaymentDataList);
    }

    /** The data a media template prints: the transaction, the ticket of the media's portfolio and its performance. */
    static void printTicket(BoStore st, BoStore.MediaRec m, DOPrint_Ticket d) {
        BoStore.TrnRec t = m.transactionId == null ? null : st.transactions.get(BoStore.key(m.transactionId));
        if (t != null)
            receiptTransaction(st, t, d.Transaction);
        Object[] pm = st.mediaById(m.mediaId);
        DOPortfolio pf = (DOPortfolio) pm[0];
        DOPortfolio.DOMedia media = (DOPortfolio.DOMedia) pm[1];
        d.Ticket.MediaCode.assign(media.MediaCalcCode);
        d.Ticket.EncodeDateTime.setDate2(m.encodeDateTime);
        d.Ticket.AccountName.assign(pf.AccountName);
        DOEnt_Account a = pf.AccountId.isNull() ? null : st.account(pf.AccountId.getString());
        if (a != null) {
            d.Ticket.AccountFirstName.setString(BoStore.metaValue(a.Account.MetaDataList.getItems(), LkSNMetaFieldType.FirstName));
            d.Ticket.AccountLastName.setString(BoStore.metaValue(a.Account.MetaDataList.getItems(), LkSNMetaFieldType.LastName));
        }
        for (DOPortfolio.DOTicket tk : pf.TicketList) {
            BoStore.TicketRec tr = st.tickets.get(BoStore.key(tk.TicketId));
            d.Ticket.TicketSerial.setInt(tr == null ? 0 : tr.serial);
            d.Ticket.TDSSN.assign(tk.TicketCode);
            d.Ticket.ProductCode.assign(tk.ProductCode);
            d.Ticket.ProductName.assign(tk.ProductName);
            d.Ticket.ProductPrice.assign(tk.UnitAmount);
            d.Ticket.GroupQuantity.assign(tk.GroupQuantity);
            d.Ticket.ValidDateFrom.assign(tk.ValidDateFrom);
            d.Ticket.ValidDateTo.assign(tk.ValidDateTo);
            d.Ticket.ExpirationDate.assign(tk.ValidDateTo);
            if (t != null) {
                d.Ticket.FiscalDate.setDate2(t.fiscalDate);
                d.Ticket.StationSerial.assign(st.workstation(t.workstationId).StationSerial);
            }
            for (DOPerformanceRef pr : tk.PerformanceList) {
                DOPrint_Ticket.DOPerformance p = d.Ticket.PerformancesList.add();
                p.EventId.assign(pr.EventId);
                p.EventCode.assign(pr.EventCode);
                p.EventName.assign(pr.EventName);
                p.AdmLocationId.assign(pr.LocationId);
                p.AdmLocationCode.assign(pr.LocationCode);
                p.AdmLocationName.assign(pr.LocationName);
                p.PerformanceDateTime.assign(pr.DateTimeFrom);
                p.PerformanceDateTimeTo.assign(pr.DateTimeTo);
                if (!pr.DateTimeFrom.isNull() && !pr.DateTimeTo.isNull())
                    p.PerformanceDurationMins.setInt((int) ((pr.DateTimeTo.getDate().getTime() - pr.DateTimeFrom.getDate().getTime()) / 60000));
                d.Ticket.Performance.assign(p);
            }
            break;
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Searches and summary

    private static void transactionSearch(DOCmd_Transaction cmd, BoCall c) {
        DOCmd_Transaction.DORequest.DOSearchRequest q = cmd.Request.Search;
        String mediaTrn = null;
        if (!q.MediaCode.isNull()) {
            Object[] pm = c.st.mediaByCode(q.MediaCode.getString());
            BoStore.MediaRec mr = pm == null ? null : c.st.medias.get(BoStore.key(((DOPortfolio.DOMedia) pm[1]).MediaId));
            mediaTrn = mr == null || mr.transactionId == null ? "-" : mr.transactionId;
        }
        final String byMedia = mediaTrn;
        List<BoStore.TrnRec> list = BoStore.filter(c.st.transactions.values(), t -> {
            DOEnt_Workstation.DOWorkstation ws = c.st.workstation(t.workstationId);
            return (q.Code.isNull() || t.code.contains(q.Code.getString().trim()) || c.st.sales.get(BoStore.key(t.saleId)).sale.SaleCode.isSameString(q.Code.getString().trim()))
                    && (q.WorkstationCode.isNull() || ws.WorkstationCode.isSameString(q.WorkstationCode.getString()))
                    && (q.LocationCode.isNull() || ws.LocationCode.isSameString(q.LocationCode.getString()))
                    && (q.OpAreaCode.isNull() || ws.OpAreaCode.isSameString(q.OpAreaCode.getString()))
                    && (byMedia == null || BoStore.key(byMedia).equals(BoStore.key(t.transactionId)));
        });
        list.sort(Comparator.comparing((BoStore.TrnRec t) -> t.dateTime).reversed());
        cmd.Answer.Search.RecordCount.setInt(list.size());
        for (BoStore.TrnRec t : BoStore.page(list, q.PagePos, q.RecordPerPage))
            trnRef(c.st, t, cmd.Answer.Search.TransactionList.add());
    }

    /** Media of the workstation's sales still to print (with the templates asked), oldest first. */
    private static void spoolerMedias(DOCmd_Transaction cmd, BoCall c) {
        DOCmd_Transaction.DORequest.DOGetMediaSpoolerMediasRequest q = cmd.Request.GetMediaSpoolerMedias;
        String wsId = q.WorkstationId.isNull(c.wsId());
        JvDate2 upTo = q.FiscalDate.isNull() ? JvDate2.date() : q.FiscalDate.getDate2();
        String[] templates = q.DocTemplateIDs.getArray();
        List<BoStore.MediaRec> todo = new ArrayList<>();
        for (BoStore.MediaRec m : c.st.medias.values()) {
            BoStore.TrnRec t = m.transactionId == null ? null : c.st.transactions.get(BoStore.key(m.transactionId));
            if (m.printed || t == null || !BoStore.key(t.workstationId).equals(BoStore.key(wsId)) || t.fiscalDate.getDatePart().isAfter(upTo.getDatePart()))
                continue;
            String tpl = mediaTemplate(c.st, m);
            boolean wanted = templates.length == 0;
            for (String id : templates)
                wanted |= id.equalsIgnoreCase(tpl);
            if (wanted)
                todo.add(m);
        }
        todo.sort(Comparator.comparing((BoStore.MediaRec m) -> m.encodeDateTime));
        cmd.Answer.GetMediaSpoolerMedias.MoreResultAvailable.setBoolean(todo.size() > SPOOL_PAGE);
        for (BoStore.MediaRec m : todo.subList(0, Math.min(SPOOL_PAGE, todo.size()))) {
            DOCmd_Transaction.DOAnswer.DOGetMediaSpoolerMediasAnswer.DOPrintMedia pm = cmd.Answer.GetMediaSpoolerMedias.PrintMediaList.add();
            DOPortfolio.DOMedia media = (DOPortfolio.DOMedia) c.st.mediaById(m.mediaId)[1];
            pm.MediaId.setString(m.mediaId);
            pm.PortfolioId.setString(m.portfolioId);
            pm.SaleId.setString(m.saleId);
            pm.MediaType.assign(media.MediaType);
            pm.ExclusiveUse.setBoolean(m.exclusiveUse);
            pm.DocTemplateId.setString(mediaTemplate(c.st, m));
            printTicket(c.st, m, pm.DataSource);
        }
    }

    /** The sales put in the print batch of the day and number and not printed yet, in the order they were made. */
    private static List<BoStore.SaleRec> batch(BoStore st, JvDate2 day, int number) {
        return BoStore.filter(st.sales.values(), s -> !s.printed && s.sale.SaleStatus.isLookup(LkSNSaleStatus.Normal)
                && s.batchDate != null && s.batchDate.isSameDay(day) && s.batchNumber == number);
    }

    private static Boolean flagFilter(FtBoolean yes, FtBoolean no) {
        boolean y = yes.getBoolean(), n = no.getBoolean();
        return y == n ? null : y;
    }

    private static void saleSearch(DOCmd_SaleSearch cmd, BoCall c) {
        DOCmd_SaleSearch.DORequest q = cmd.Request;
        Boolean approved = flagFilter(q.Approved, q.NotApproved), paid = flagFilter(q.Paid, q.NotPaid), encoded = flagFilter(q.Encoded, q.NotEncoded),
                printed = flagFilter(q.Printed, q.NotPrinted), validated = flagFilter(q.Validated, q.NotValidated), done = flagFilter(q.Completed, q.NotCompleted);
        int[] status = q.Status.getArray();
        JvDate2 from = q.FromDate.getDate2(), to = q.ToDate.getDate2(), pFrom = q.PerformanceDateFrom.getDate2(), pTo = q.PerformanceDateTo.getDate2();
        List<BoStore.SaleRec> list = BoStore.filter(c.st.sales.values(), s -> {
            if (approved != null && s.approved != approved || paid != null && s.paid != paid || encoded != null && s.encoded != encoded
                    || printed != null && s.printed != printed || validated != null && s.validated != validated || done != null && completed(s) != done)
                return false;
            if (!q.AccountId.isNull() && !BoStore.same(q.AccountId, s.accountId))
                return false;
            if (!q.SaleCode.isNull() && !s.sale.SaleCode.isSameString(q.SaleCode.getString().trim()) && !q.SaleCode.getString().trim().equals(s.barcode))
                return false;
            if (!q.FullText.isNull() && !BoStore.like(s.sale.SaleCode.getString() + " " + c.st.accountName(s.accountId) + " " + eventName(c.st, s), q.FullText.getString()))
                return false;
            JvDate2 day = s.sale.SaleDateTime.getDate2().getDatePart();
            if (from != null && day.isBefore(from.getDatePart()) || to != null && day.isAfter(to.getDatePart()))
                return false;
            if (status.length > 0 && Arrays.stream(status).noneMatch(x -> x == s.sale.SaleStatus.getInt()))
                return false;
            if (!q.EventId.isNull() && !BoStore.same(q.EventId, s.eventId))
                return false;
            BoStore.PerfRec p = s.performanceId == null ? null : c.st.performance(s.performanceId);
            if ((pFrom != null || pTo != null || !q.PerformanceTimeFrom.isNull() || !q.PerformanceTimeTo.isNull()) && p == null)
                return false;
            if (p != null) {
                JvDate2 pd = p.ref.DateTimeFrom.getDate2();
                String time = pd.format("HH:mm");
                if (pFrom != null && pd.getDatePart().isBefore(pFrom.getDatePart()) || pTo != null && pd.getDatePart().isAfter(pTo.getDatePart())
                        || !q.PerformanceTimeFrom.isNull() && time.compareTo(q.PerformanceTimeFrom.getString()) < 0
                        || !q.PerformanceTimeTo.isNull() && time.compareTo(q.PerformanceTimeTo.getString()) > 0)
                    return false;
            }
            if (!q.LocationId.isNull() && !BoStore.same(q.LocationId, c.st.workstation(s.workstationId).LocationId.getString()))
                return false;
            if (!q.BatchNumber.isNull() && !q.BatchDate.isNull())
                return batch(c.st, JvDate2.createByXML(q.BatchDate.getString()), Integer.parseInt(q.BatchNumber.getString().trim())).contains(s);
            return true;
        });
        Comparator<BoStore.SaleRec> cmp = "SaleCode".equalsIgnoreCase(q.SortFields.getString())
                ? Comparator.comparing((BoStore.SaleRec s) -> s.sale.SaleCode.getEmptyString())
                : Comparator.comparing((BoStore.SaleRec s) -> s.sale.SaleDateTime.getDate2());
        list.sort(q.SortAscending.getBoolean() ? cmp : cmp.reversed());
        cmd.Answer.TotalRecordCount.setInt(list.size());
        for (BoStore.SaleRec s : BoStore.page(list, q.PagePos, q.RecordPerPage))
            saleRef(c.st, s, cmd.Answer.SaleList.add());
    }

    private static String eventName(BoStore st, BoStore.SaleRec s) {
        DOEnt_Event e = s.eventId == null ? null : st.entity(DOEnt_Event.class, s.eventId);
        return e == null ? "" : e.Event.EventName.getEmptyString();
    }

    static void saleRef(BoStore st, BoStore.SaleRec s, DOSaleRef r) {
        r.SaleId.setString(s.saleId);
        r.SaleCode.assign(s.sale.SaleCode);
        r.SaleStatus.assign(s.sale.SaleStatus);
        r.CommonStatus.setLkValue(s.sale.SaleStatus.isLookup(LkSNSaleStatus.Deleted) ? LkCommonStatus.Error
                : completed(s) ? LkCommonStatus.Completed : LkCommonStatus.Active);
        r.EventName.setString(eventName(st, s));
        if (s.performanceId != null) {
            r.PerformanceId.setString(s.performanceId);
            r.PerformanceDateTime.assign(st.performance(s.performanceId).ref.DateTimeFrom);
        }
        Set<String> perfs = new HashSet<>();
        for (BoStore.TrnRec t : s.transactions)
            for (DOCmd_PostTransaction.DORequest.DOSaleItem item : t.doc.Request.SaleItemList)
                perfs.addAll(Arrays.asList(item.Performances.getArray()));
        r.MultiPerformance.setBoolean(perfs.size() > 1);
        r.TotalAmount.setMoney(saleTotal(s));
        r.Approved.setBoolean(s.approved);
        r.Paid.setBoolean(s.paid);
        r.Encoded.setBoolean(s.encoded);
        r.Validated.setBoolean(s.validated);
        r.Completed.setBoolean(completed(s));
    }

    /** Revenue and payments of the transactions of the fiscal dates, grouped by the keys asked. */
    private static void saleSummary(DOCmd_SaleSummary cmd, BoCall c) {
        DOCmd_SaleSummary.DORequest q = cmd.Request;
        if (!q.License.isNull() && q.License.getInt() != c.st.licenseId)
            throw BoError.notFound("License " + q.License.getInt());
        String[] groupBy = q.GroupBy.getArray();
        Map<List<String>, DOCmd_SaleSummary.DOAnswer.DOSaleSummary> rows = new LinkedHashMap<>();
        List<BoStore.TrnRec> list = new ArrayList<>(c.st.transactions.values());
        list.sort(Comparator.comparing((BoStore.TrnRec t) -> t.dateTime));
        for (BoStore.TrnRec t : list) {
            JvDate2 day = t.fiscalDate.getDatePart();
            if (!q.DateFrom.isNull() && day.isBefore(q.DateFrom.getDate2().getDatePart()) || !q.DateTo.isNull() && day.isAfter(q.DateTo.getDate2().getDatePart()))
                continue;
            List<String> keys = new ArrayList<>();
            for (String g : groupBy)
                keys.add(groupValue(c.st, t, g));
            DOCmd_SaleSummary.DOAnswer.DOSaleSummary row = rows.get(keys);
            if (row == null) {
                row = cmd.Answer.SaleSummary.add();
                row.Name.setString(String.join(" / ", keys));
                row.RevenueAmount.setMoney(0);
                for (int i = 0; i < keys.size(); i++) {
                    DOCmd_SaleSummary.DOAnswer.DOSaleSummary g = row.Group.add();
                    g.Name.setString(keys.get(i));
                }
                rows.put(keys, row);
            }
            row.RevenueAmount.setMoney(row.RevenueAmount.getMoney() + t.total);
            for (BoStore.PayRec p : t.payments) {
                if (p.tookNothing())
                    continue; // refused or cancelled: it took nothing
                String name = p.pay.PaymentMethodName.isNull(p.pay.PaymentType.getLookupDesc());
                DOCmd_SaleSummary.DOAnswer.DOPayment pay = null;
                for (DOCmd_SaleSummary.DOAnswer.DOPayment x : row.Payment)
                    if (x.PaymentMethodName.isSameString(name))
                        pay = x;
                if (pay == null) {
                    pay = row.Payment.add();
                    pay.PaymentMethodName.setString(name);
                    pay.Amount.setMoney(0);
                }
                pay.Amount.setMoney(pay.Amount.getMoney() + p.pay.PaymentAmount.getMoney());
            }
        }
    }

    private static String groupValue(BoStore st, BoStore.TrnRec t, String key) {
        DOEnt_Workstation.DOWorkstation ws = st.workstation(t.workstationId);
        switch (key.toLowerCase()) {
            case "date":
                return t.fiscalDate.getXMLDate();
            case "location":
                return ws.LocationName.getEmptyString();
            case "oparea":
                return ws.OpAreaName.getEmptyString();
            case "workstation":
                return ws.WorkstationName.getEmptyString();
            case "user":
                return String.valueOf(st.userName(t.userId));
            case "hour":
                return t.dateTime.format("HH");
            case "transactiontype":
                return (t.doc.Request.TransactionType.isNull() ? LkSNTransactionType.Normal : t.doc.Request.TransactionType.getLkValue()).getDescription();
            default:
                throw BoError.bad("Cannot group by " + key);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Shop carts

    /**
     * The cart of a sale: its good units and its discounts. With a void reason, the units to refund
     * in lines of negative quantity, and as paid what was paid beyond the sale's total, so that the
     * due is what goes back.
     */
    static void shopCart(BoStore st, BoStore.SaleRec s, DOShopCart cart, LookupItem voidReason) {
        cart.SaleChannelId.setString(s.saleChannelId);
        if (s.accountId != null) {
            DOEnt_Account a = st.account(s.accountId);
            cart.AccountId.setString(s.accountId);
            cart.AccountCode.assign(a.Account.AccountCode);
            cart.AccountName.assign(a.Account.DisplayName);
            cart.AccountEntityType.assign(a.Account.EntityType);
            cart.AccountFirstName.setString(BoStore.metaValue(a.Account.MetaDataList.getItems(), LkSNMetaFieldType.FirstName));
            cart.AccountLastName.setString(BoStore.metaValue(a.Account.MetaDataList.getItems(), LkSNMetaFieldType.LastName));
        }
        cart.Transaction.TransactionType.setLkValue(voidReason == null ? LkSNTransactionType.Normal : LkSNTransactionType.SaleVoid);
        if (voidReason != null)
            cart.Transaction.TransactionReason.setInt(voidReason.getCode());
        cart.Transaction.SaleCode.assign(s.sale.SaleCode);
        // the cart's tax exemption, which the POS posts on each line: as the sale's last line was posted
        for (BoStore.TrnRec t : s.transactions)
            for (DOCmd_PostTransaction.DORequest.DOSaleItem i : t.doc.Request.SaleItemList)
                cart.TaxExempt.setBoolean(i.TaxCalcType.isLookup(LkSNTaxCalcType.TaxExempt));
        long total = 0, tax = 0;
        // one line per product and performances, one detail per unit (its portfolio)
        Map<String, DOShopCart.DOShopCartItem> lines = new LinkedHashMap<>();
        int kept = 0;
        for (BoStore.TicketRec tr : st.tickets.values()) {
            if (!BoStore.key(s.saleId).equals(BoStore.key(tr.saleId)))
                continue;
            Object[] pt = st.ticket(tr.ticketId);
            DOPortfolio pf = (DOPortfolio) pt[0];
            DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) pt[1];
            if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
                continue;
            // the first day of a visit, and the shortest void window of the events visited
            for (DOPerformanceRef pr : tk.PerformanceList) {
                JvDate2 day = pr.DateTimeFrom.getDate2().getDatePart();
                if (cart.Reservation.VisitDateMin.isNull() || day.isBefore(cart.Reservation.VisitDateMin.getDate2()))
                    cart.Reservation.VisitDateMin.setDate2(day);
                Integer days = st.voidWindows.get(BoStore.key(pr.EventId));
                if (days != null && (cart.Reservation.VoidWindowDays.isNull() || days < cart.Reservation.VoidWindowDays.getInt()))
                    cart.Reservation.VoidWindowDays.setInt(days);
            }
            if (voidReason != null && voidReason.isLookup(LkSNTransactionReason.SaleVoid_UnusedOnly) && AccountHandlers.entries(pf, tk, LkSNTicketUsageType.Entry) > 0) {
                kept++;
                continue;
            }
            StringBuilder k = new StringBuilder(BoStore.key(tk.ProductId)).append('|').append(tk.UnitAmount.getMoney());
            for (DOPerformanceRef pr : tk.PerformanceList)
                k.append('|').append(BoStore.key(pr.PerformanceId));
            DOShopCart.DOShopCartItem item = lines.get(k.toString());
            if (item == null) {
                item = cart.Items.add();
                DOEnt_Product prod = st.product(tk.ProductId.getString());
                item.ShopCartItemId.setString(BoStore.newId());
                item.ShopCartItemType.setLkValue(LkSNShopCartItemType.Ticket);
                item.ProductId.assign(tk.ProductId);
                item.ProductCode.assign(prod.Product.ProductCode);
                item.ProductName.assign(prod.Product.ProductName);
                item.ProductType.assign(prod.Product.ProductType);
                item.IconName.assign(prod.Product.IconName);
                item.QuantityStep.assign(prod.Product.QuantityStep);
                item.UnitRawPrice.assign(tk.UnitFaceAmount);
                item.UnitAmount.assign(tk.UnitAmount);
                item.Quantity.setInt(0);
                item.TotalAmount.setMoney(0);
                item.PerformanceList.assign(tk.PerformanceList);
                item.Entitlement.assign(tk.Entitlement);
                // the product's taxes, which the cart adds to the price (none when the ticket was sold tax exempt)
                for (String id : tr.unitTax == 0 ? new String[0] : prod.Product.TaxIDs.getArray()) {
                    DOUnitTax ut = item.UnitTaxList.add();
                    ut.TaxId.setString(id);
                    if (st.entity(DOEnt_Tax.class, id) != null) {
                        ut.TaxCode.assign(st.entity(DOEnt_Tax.class, id).Tax.TaxCode);
                        ut.TaxName.assign(st.entity(DOEnt_Tax.class, id).Tax.TaxName);
                    }
                }
                item.UnitTax.setMoney(tr.unitTax);
                item.TotalTax.setMoney(0);
                lines.put(k.toString(), item);
            }
            DOShopCart.DOShopCartItem.DOShopCartItemDetail d = item.ItemDetailList.add();
            d.Position.setInt(item.ItemDetailList.getSize());
            d.PortfolioId.assign(pf.PortfolioId);
            d.PortfolioGroup.assign(pf.PortfolioId);
            d.AccountId.assign(pf.AccountId);
            d.AccountName.assign(pf.AccountName);
            d.ValidDateFrom.assign(tk.ValidDateFrom);
            d.ValidDateTo.assign(tk.ValidDateTo);
            d.WalletBalance.assign(pf.WalletBalance);
            int step = voidReason == null ? 1 : -1;
            item.Quantity.setInt(item.Quantity.getInt() + step);
            item.TotalAmount.setMoney(item.TotalAmount.getMoney() + step * item.UnitAmount.getMoney());
            item.TotalTax.setMoney(item.TotalTax.getMoney() + step * tr.unitTax);
            total += step * item.UnitAmount.getMoney();
            tax += step * tr.unitTax;
        }
        // the sale's discounts, one line each (a void gives them back when it takes every unit)
        if (voidReason == null || kept == 0)
            for (Map.Entry<String, Long> d : saleDiscounts(s).entrySet()) {
                String[] prod = lineProduct(st, d.getKey());
                long amount = voidReason == null ? d.getValue() : -d.getValue();
                DOShopCart.DOShopCartItem item = cart.Items.add();
                item.ShopCartItemId.setString(BoStore.newId());
                item.ShopCartItemType.setLkValue(LkSNShopCartItemType.PromoRule);
                item.ProductType.setLkValue(LkSNProductType.PromoRule);
                item.ProductId.setString(prod[0]);
                item.ProductCode.setString(prod[1]);
                item.ProductName.setString(prod[2]);
                item.Quantity.setInt(1);
                item.UnitRawPrice.setMoney(amount);
                item.UnitAmount.setMoney(amount);
                item.TotalAmount.setMoney(amount);
                total += amount;
            }
        long paid = voidReason == null ? paidAmount(s) : paidAmount(s) - saleTotal(s);
        cart.SubTotal.setMoney(total - tax);
        cart.TotalTax.setMoney(tax);
        cart.TotalAmount.setMoney(total);
        cart.TotalDue.setMoney(total - paid);
        DOShopCart.DOReservation res = cart.Reservation;
        res.SaleId.setString(s.saleId);
        res.SaleCode.assign(s.sale.SaleCode);
        res.SaleStatus.assign(s.sale.SaleStatus);
        res.Approved.setBoolean(s.approved);
        res.Paid.setBoolean(s.paid);
        res.Encoded.setBoolean(s.encoded);
        res.Printed.setBoolean(s.printed);
        res.Validated.setBoolean(s.validated);
        res.PaidAmount.setMoney(paid);
        res.SettledAmount.setMoney(paidAmount(s));
        res.CreateDateTime.assign(s.sale.SaleDateTime);
        res.CreateUserAccountName.setString(st.userName(s.userId));
        DOEnt_Workstation.DOWorkstation ws = st.workstation(s.workstationId);
        res.CreateWorkstationCode.assign(ws.WorkstationCode);
        res.CreateWorkstationName.assign(ws.WorkstationName);
        if (!s.transactions.isEmpty()) {
            BoStore.TrnRec last = s.transactions.get(s.transactions.size() - 1);
            res.UpdateDateTime.setDate2(last.dateTime);
            res.UpdateUserAccountName.setString(st.userName(last.userId));
            res.UpdateWorkstationCode.assign(st.workstation(last.workstationId).WorkstationCode);
            res.UpdateWorkstationName.assign(st.workstation(last.workstationId).WorkstationName);
        }
        res.VoidedTicketCount.setInt(ticketCount(st, s.saleId, false));
        int used = 0, notPrinted = 0;
        for (BoStore.TicketRec tr : st.tickets.values())
            if (BoStore.key(s.saleId).equals(BoStore.key(tr.saleId))) {
                Object[] pt = st.ticket(tr.ticketId);
                if (AccountHandlers.entries((DOPortfolio) pt[0], (DOPortfolio.DOTicket) pt[1], LkSNTicketUsageType.Entry) > 0)
                    used++;
            }
        for (BoStore.MediaRec m : st.medias.values())
            if (BoStore.key(s.saleId).equals(BoStore.key(m.saleId)) && !m.printed)
                notPrinted++;
        res.ActiveUsedTicketCount.setInt(used);
        res.NotPrintedMediaCount.setInt(notPrinted);
        // media made for the sale to print later are printed as media (not as new tickets)
        res.Printed.setBoolean(s.printed || notPrinted > 0);
        res.NoteCount.setInt(AccountHandlers.noteCount(st, s.saleId));
        for (BoStore.TrnRec t : s.transactions)
            for (BoStore.PayRec p : t.payments)
                payRecap(p, t, res.PaymentList.add());
    }

    /** Checks a cart before checkout: products on sale, room on the performances, an account for an open order. */
    private static void validateShopCart(DOCmd_ShopCart cmd, BoCall c) {
        DOShopCart cart = cmd.Request.ValidateShopCart.ShopCart;
        DOCmd_ShopCart.DOAnswer.DOValidateShopCartAnswer ans = cmd.Answer.ValidateShopCart;
        boolean sale = cart.Transaction.TransactionType.isNull() || cart.Transaction.TransactionType.isLookup(LkSNTransactionType.Normal);
        for (DOShopCart.DOShopCartItem item : cart.Items) {
            if (item.ProductId.isNull() || !sale || item.Quantity.getInt() <= 0 || isDiscount(c.st, c.ws(), item.ProductId.getString()))
                continue;
            DOEnt_Product prod = c.st.product(item.ProductId.getString());
            String error = null;
            if (prod == null)
                error = "Product " + item.ProductName.getEmptyString() + " is unknown";
            else if (prod.Product.ProductStatus.getInt() > 1 && !prod.Product.ProductStatus.isNull())
                error = prod.Product.ProductName.getString() + " is not on sale here";
            else
                for (DOPerformanceRef pr : item.PerformanceList) {
                    BoStore.PerfRec p = c.st.performance(pr.PerformanceId.getString());
                    if (p == null)
                        error = "Performance of " + prod.Product.ProductName.getString() + " is unknown";
                    else if (p.capacity > 0 && p.capacity - p.sold < item.Quantity.getInt())
                        error = p.ref.EventName.getString() + ": only " + (p.capacity - p.sold) + " left";
                }
            if (error != null) {
                ans.ErrorCode.setInt(100);
                ans.ErrorMessage.setString(error);
                ans.SelItemId.assign(item.ShopCartItemId);
                return;
            }
        }
        if (cart.Reservation.WishedDeposit.getBoolean() && cart.AccountId.isNull() && !cart.Items.isEmpty()) {
            ans.ErrorCode.setInt(LkSNValidateShopCartErrorCode.RestrictOpenOrder.getCode());
            ans.ErrorMessage.setString("An order paid in part needs an account");
        }
    }

    /** A cart refunding the unsettled part of an installment contract. */
    private static void installmentRefundCart(DOCmd_ShopCart cmd, BoCall c) {
        DOCmd_ShopCart.DORequest.DOPrepareInstallmentContractRefundRequest q = cmd.Request.PrepareInstallmentContractRefund;
        BoStore.InstContractRec ic = c.st.contracts.get(BoStore.key(q.InstallmentContractId));
        if (ic == null)
            throw BoError.notFound("Installment contract " + q.InstallmentContractId.getEmptyString());
        long settled = 0, unsettled = 0;
        for (DOInstallmentContract.DOInstallment i : ic.contract.InstallmentList)
            if (i.InstallmentStatus.isLookup(LkSNInstallmentStatus.Succeeded))
                settled += i.InstallmentAmount.getMoney();
            else
                unsettled += i.InstallmentAmount.getMoney();
        DOShopCart cart = cmd.Answer.PrepareInstallmentContractRefund.ShopCart;
        cart.Transaction.TransactionType.setLkValue(q.TransactionType.isNull() ? LkSNTransactionType.InstContrCancel : q.TransactionType.getLkValue());
        cart.AccountId.setString(ic.accountId);
        cart.AccountName.setString(c.st.accountName(ic.accountId));
        cart.InstallmentContractRefund.InstallmentContractId.assign(ic.contract.InstallmentContractId);
        cart.InstallmentContractRefund.InstallmentContractCode.assign(ic.contract.InstallmentContractCode);
        cart.InstallmentContractRefund.RefundAmount.setMoney(settled);
        cart.InstallmentContractRefund.UnsettledAmount.setMoney(unsettled);
        // a void gives back what was paid; a cancellation keeps it and only ends the contract
        long back = cart.Transaction.TransactionType.isLookup(LkSNTransactionType.InstContrVoid) ? settled : 0;
        DOEnt_Workstation.DOWorkstation ws = c.ws();
        if (ws != null && !ws.Installment_ProductId.isNull() && back > 0) {
            DOShopCart.DOShopCartItem item = cart.Items.add();
            item.ShopCartItemType.setLkValue(LkSNShopCartItemType.MatrixCell);
            DOEnt_Product prod = c.st.product(ws.Installment_ProductId.getString());
            item.ShopCartItemId.setString(BoStore.newId());
            item.ProductId.assign(ws.Installment_ProductId);
            if (prod != null)
                item.ProductName.assign(prod.Product.ProductName);
            item.Quantity.setInt(-1);
            item.UnitAmount.setMoney(back);
            item.UnitRawPrice.setMoney(back);
            item.TotalAmount.setMoney(-back);
        }
        cart.TotalAmount.setMoney(-back);
        cart.TotalDue.setMoney(-back);
    }

    ////////////////////////////////////////////////////////////////////
    //// Boxes

    /** The open box of the workstation, or null. */
    static BoStore.BoxRec openBox(BoStore st, String wsId) {
        for (BoStore.BoxRec b : st.boxes.values())
            if (BoStore.key(b.workstationId).equals(BoStore.key(wsId)) && b.box.BoxStatus.isLookup(LkSNBoxStatus.Open))
                return b;
        return null;
    }

    private static BoStore.BoxRec newBox(BoStore st, String wsId, JvDate2 fiscal, String userName) {
        DOEnt_Workstation.DOWorkstation ws = st.workstation(wsId);
        BoStore.BoxRec b = new BoStore.BoxRec();
        b.workstationId = wsId;
        b.box.BoxId.setString(BoStore.newId());
        int n = 1;
        for (BoStore.BoxRec o : st.boxes.values())
            if (BoStore.key(o.workstationId).equals(BoStore.key(wsId)) && o.box.FBoxDate.getDate2().isSameDay(fiscal))
                n++;
        b.box.BoxCode.setString(ws.WorkstationCode.getEmptyString() + "-" + fiscal.format("yyyyMMdd") + "-" + n);
        b.box.BoxStatus.setLkValue(LkSNBoxStatus.Open);
        b.box.FBoxDate.setDate2(fiscal.getDatePart());
        b.box.UserAccountName.setString(userName);
        st.boxes.put(BoStore.key(b.box.BoxId), b);
        ws.BoxFiscalDate.setDate2(fiscal.getDatePart());
        return b;
    }

    /** What the box should hold per plugin and currency: payments taken plus fund and cash added, less cash lifted and closed. */
    static void boxDoc(BoStore st, BoStore.BoxRec b, DOBox d) {
        d.assign(b.box);
        DOEnt_Workstation.DOWorkstation ws = st.workstation(b.workstationId);
        Map<String, DOBox.DOBoxDetail> details = new LinkedHashMap<>();
        for (BoStore.TrnRec t : st.transactions.values())
            if (BoStore.key(b.box.BoxId).equals(BoStore.key(t.boxId)))
                for (BoStore.PayRec p : t.payments)
                    if (!p.tookNothing()) {
                        DOBox.DOBoxDetail det = detail(d, details, p.pluginId, p.pay.CurrencyISO.isNull(mainCurrency(ws)));
                        det.Amount.setMoney(det.Amount.getMoney() + p.pay.PaymentAmount.getMoney());
                        det.CurrencyAmount.setMoney(det.CurrencyAmount.getMoney() + (p.pay.CurrencyAmount.isNull() ? p.pay.PaymentAmount : p.pay.CurrencyAmount).getMoney());
                        det.Quantity.setInt(det.Quantity.getInt() + 1);
                    }
        for (BoStore.DepositRec dep : depositsOf(st, b)) {
            int sign = dep.type.isLookup(LkSNBoxDepositType.InitialFund, LkSNBoxDepositType.CashAdd) ? 1
                    : dep.type.isLookup(LkSNBoxDepositType.CashLift, LkSNBoxDepositType.FinalClose) ? -1 : 0;
            for (DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail dd : dep.req.DetailList) {
                DOBox.DOBoxDetail det = detail(d, details, dd.PluginId.isNull(ws.CashDefaultPluginId.getNullString()), dd.CurrencyISO.isNull(mainCurrency(ws)));
                det.Amount.setMoney(det.Amount.getMoney() + sign * dd.Amount.getMoney());
                det.CurrencyAmount.setMoney(det.CurrencyAmount.getMoney() + sign * dd.Amount.getMoney());
            }
        }
        for (DOBox.DOBoxDetail det : details.values()) {
            DOPlugin plg = null;
            for (DOPlugin x : ws.PluginList)
                if (BoStore.same(x.PluginId, det.PluginId.getNullString()))
                    plg = x;
            det.AutoFill.setBoolean(plg != null && plg.AutoFill.getBoolean());
        }
    }

    private static String mainCurrency(DOEnt_Workstation.DOWorkstation ws) {
        for (DOCurrency cur : ws.CurrencyList)
            if (cur.MainCurrency.getBoolean())
                return cur.ISOCode.getString();
        return ws.CurrencyList.isEmpty() ? null : ws.CurrencyList.getItem(0).ISOCode.getString();
    }

    private static DOBox.DOBoxDetail detail(DOBox d, Map<String, DOBox.DOBoxDetail> details, String pluginId, String iso) {
        String k = BoStore.key(pluginId) + "|" + iso;
        DOBox.DOBoxDetail det = details.get(k);
        if (det == null) {
            det = d.DetailList.add();
            det.PluginId.setString(pluginId);
            det.CurrencyISO.setString(iso);
            det.Amount.setMoney(0);
            det.CurrencyAmount.setMoney(0);
            det.Quantity.setInt(0);
            details.put(k, det);
        }
        return det;
    }

    static List<BoStore.DepositRec> depositsOf(BoStore st, BoStore.BoxRec b) {
        return BoStore.filter(st.deposits, dep -> BoStore.key(dep.boxId).equals(BoStore.key(b.box.BoxId)));
    }

    /** The cash the box holds now (cash payments, fund and cash moves). */
    static long cashInBox(BoStore st, BoStore.BoxRec b) {
        DOBox d = new DOBox();
        boxDoc(st, b, d);
        DOEnt_Workstation.DOWorkstation ws = st.workstation(b.workstationId);
        long cash = 0;
        for (DOBox.DOBoxDetail det : d.DetailList)
            if (BoStore.same(det.PluginId, ws.CashDefaultPluginId.getNullString()))
                cash += det.Amount.getMoney();
        return cash;
    }

    private static void saveDeposit(DOCmd_Box cmd, BoCall c) {
        DOCmd_Box.DORequest.DOSaveDepositRequest q = cmd.Request.SaveDeposit;
        if (q.BoxDepositType.isNull())
            throw BoError.bad("Deposit type missing");
        String wsId = q.WorkstationId.isNull(c.wsId());
        BoStore.BoxRec b = q.BoxId.isNull() ? openBox(c.st, wsId) : c.st.boxes.get(BoStore.key(q.BoxId));
        if (b == null)
            throw BoError.notFound("Box " + q.BoxId.getEmptyString());
        if (!b.box.BoxStatus.isLookup(LkSNBoxStatus.Open))
            throw BoError.bad("Box " + b.box.BoxCode.getString() + " is closed");
        long sum = 0;
        for (DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail dd : q.DetailList)
            sum += dd.Amount.getMoney();
        if (!q.DetailList.isEmpty() && sum != q.DepositAmount.getMoney())
            throw BoError.bad("Deposit amount " + q.DepositAmount.getMoney() + " is not the sum of its details " + sum);
        BoStore.DepositRec dep = new BoStore.DepositRec();
        dep.boxId = b.box.BoxId.getString();
        dep.type = q.BoxDepositType.getLkValue();
        dep.req.assign(q);
        c.st.deposits.add(dep);
        DOBox.DOBoxDeposit d = b.box.DepositList.add();
        d.BoxDepositType.assign(q.BoxDepositType);
        d.DepositAmount.assign(q.DepositAmount);
        d.DepositDateTime.setDate2(JvDate2.now());
        d.UserAccountName.setString(c.st.userName(q.UserAccountId.isNull(c.userId())));
        if (dep.type.isLookup(LkSNBoxDepositType.FinalClose))
            b.box.BoxStatus.setLkValue(LkSNBoxStatus.Closed);
        DOPrint_BoxReceipt rcpt = cmd.Answer.SaveDeposit.BoxReceiptDoc;
        boxDoc(c.st, b, rcpt.Box);
        rcpt.Deposit.assign(d);
        rcpt.UserName.setString(c.st.userName(q.UserAccountId.isNull(c.userId())));
        rcpt.WorkstationName.assign(c.st.workstation(b.workstationId).WorkstationName);
        rcpt.PrintDateTime.setDate2(JvDate2.now());
    }

    ////////////////////////////////////////////////////////////////////
    //// Installments

    private static void calculateInstallments(DOCmd_Installment cmd, BoCall c) {
        DOCmd_Installment.DORequest.DOCalculateInstallmentsRequest q = cmd.Request.CalculateInstallments;
        BoStore.InstPlan plan = c.st.instPlans.get(BoStore.key(q.InstallmentPlanId));
        if (plan == null)
            throw BoError.notFound("Installment plan " + q.InstallmentPlanId.getEmptyString());
        long total = 0;
        for (DOCmd_Installment.DORequest.DOCalculateInstallmentsRequest.DOInstallmentProduct p : q.ProductList)
            total += p.TotalAmount.getMoney();
        long minDown = total * plan.minDownPaymentPercent / 100;
        // a down payment asked for is what is paid today on these products, the plan's fee on the
        // financed part included (the fee is truncated, so the most financed that leaves this down payment)
        long financed = q.DownPayment.isNull() ? total - minDown
                : Math.floorDiv((total - q.DownPayment.getMoney()) * 100, 100 - plan.feePercent);
        if (total - financed < minDown)
            throw BoError.bad("The down payment must be " + DocReports.money(minDown + (total - minDown) * plan.feePercent / 100) + " at least");
        if (financed < 0)
            throw BoError.bad("The down payment is more than the total");
        BoStore.InstContractRec ic = new BoStore.InstContractRec();
        ic.accountId = q.AccountId.getNullString();
        ic.financed = financed;
        DOInstallmentContractCalc calc = cmd.Answer.CalculateInstallments.InstallmentContract;
        fillContract(c.st, ic, plan, ic.financed, minDown, JvDate2.date());
        calc.InstallmentPlanId.setString(plan.planId);
        calc.FinancedAmount.setMoney(ic.financed);
        calc.FeesAmount.setMoney(ic.financed * plan.feePercent / 100);
        calc.MinDownPaymentAmount.setMoney(minDown);
        calc.VariableDownPayment.setBoolean(plan.variableDownPayment);
        DOEnt_Workstation.DOWorkstation ws = c.ws();
        if (ws != null)
            calc.FeeProductId.assign(ws.Installment_ProductId);
        for (DOInstallmentContract.DOInstallment i : ic.contract.InstallmentList)
            calc.InstallmentList.add().assign(i);
        if (q.CreateDraft.getBoolean()) {
            if (ic.accountId == null || c.st.account(ic.accountId) == null)
                throw BoError.bad("A contract needs an account");
            c.st.contracts.put(BoStore.key(ic.contract.InstallmentContractId), ic);
            calc.InstallmentContractId.assign(ic.contract.InstallmentContractId);
            calc.InstallmentContractCode.assign(ic.contract.InstallmentContractCode);
            calc.AccountId.setString(ic.accountId);
        }
    }

    /** Fills the contract: the financed amount in monthly installments from next month (the plan's fee is paid at the sale). */
    private static void fillContract(BoStore st, BoStore.InstContractRec ic, BoStore.InstPlan plan, long financed, long minDown, JvDate2 start) {
        DOInstallmentContract k = ic.contract;
        k.InstallmentContractId.setString(BoStore.newId());
        k.InstallmentContractCode.setString(String.format("IC%06d", st.nextServerSerial()));
        k.InstallmentContractStatus.setLkValue(LkSNInstallmentContractStatus.Active);
        k.InstallmentPlanName.setString(plan == null ? "Monthly" : plan.name);
        k.AccountName.setString(st.accountName(ic.accountId));
        k.CreateDateTime.setDate2(JvDate2.now());
        k.CreateFiscalDate.setDate2(start);
        int n = plan == null ? 3 : Math.max(1, plan.count);
        long due = financed;
        Calendar cal = Calendar.getInstance();
        cal.setTime(start.getDate());
        for (int i = 1; i <= n; i++) {
            cal.add(Calendar.MONTH, 1);
            DOInstallmentContract.DOInstallment inst = k.InstallmentList.add();
            inst.InstallmentNumber.setInt(i);
            inst.InstallmentDate.setDate(cal.getTime());
            inst.InstallmentAmount.setMoney(i < n ? due / n : due - due / n * (n - 1));
            inst.InstallmentStatus.setLkValue(LkSNInstallmentStatus.Pending);
            inst.CommonStatus.setLkValue(LkCommonStatus.Active);
        }
    }
}
