package com.alvorio.ticket.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_PostTransaction.DORequest;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTaxCalcType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the transaction (DOCmd_PostTransaction) the cart posts to the back office: its header,
 * one sale item per product line (with the line's performances) with one detail per unit, one portfolio per portfolio group, the
 * payments and the media printed or encoded for it. The transaction survives a crash through the
 * files the POS saves, and initReconciliation takes it back.
 */
public class TransactionController {

    private final DOShopCart shopCart;
    private final IShopCartLink link;
    private DOCmd_PostTransaction currTransaction = null;
    private final Map<String, DOSalePayment> paymentsBySplit = new HashMap<>();
    private boolean currentSaleInterrupted = false;

    public TransactionController(DOShopCart shopCart, IShopCartLink link) {
        this.shopCart = shopCart;
        this.link = link;
    }

    /** A new portfolio group key (the units of one portfolio share it). */
    public String generatePortfolioGroup() {
        // no '-': the POS ends its media file names with "-<group>.json" and reads the group back
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Starts the transaction of the cart. While the sale's transaction is current (not yet uploaded
     * or cleared) it is kept, with its serial and the payments already taken, and only its sale
     * items and portfolios are made again from the cart.
     */
    public DOCmd_PostTransaction initTransaction(DOShopCart cart) {
        DOCmd_PostTransaction trn = (currTransaction == null) ? new DOCmd_PostTransaction() : currTransaction;
        DORequest req = trn.Request;
        if (trn != currTransaction) {
            JvDate2 fiscalDate = cart.SupFiscalDate.isNull() ? link.getFiscalDate() : cart.SupFiscalDate.getDate2();
            req.TransactionFiscalDate.setDate2(fiscalDate);
            req.TransactionDateTime.setDate2(JvDate2.now());
            // a correction on the workstation's own fiscal day counts on with the workstation's serials
            req.TransactionSerial.setInt(cart.SupFiscalDate.isNull() || fiscalDate.isSameDay(link.getFiscalDate()) ? link.getNextSerial(LkSNEntityType.Transaction)
                    : link.getNextSerialOtherDate(LkSNEntityType.Transaction, fiscalDate));
            paymentsBySplit.clear();
        }
        req.TransactionType.setLkValue(cart.Transaction.TransactionType.getLkValue());
        req.TransactionReason.assign(cart.Transaction.TransactionReason);
        if (cart.Reservation.WishedBatch.getBoolean() && !cart.Reservation.WishedPrint.getBoolean()) {
            req.BatchDate.assign(cart.Reservation.BatchDate);
            req.BatchNumber.assign(cart.Reservation.BatchNumber);
        }
        req.WorkstationId.setString(link.getWorkstationId());
        req.UserAccountId.setString(link.getUserAccountId());
        // a deposit on an account goes to the account it is wished for
        req.AccountId.assign(cart.AccountId.isNull() ? cart.WishedAdvPaymentAccountId : cart.AccountId);
        // an account's portfolio line (the account's "Add to cart") makes the account the owner of what is sold with it
        for (DOShopCart.DOShopCartItem item : cart.Items)
            if (req.AccountId.isNull() && item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio))
                req.AccountId.assign(item.Portfolio.AccountId);
        req.SaleId.assign(cart.Reservation.SaleId);
        req.SplitSaleId.assign(cart.Reservation.SplitSaleId);
        req.SendOrderConfirmation.assign(cart.SendOrderConfirmation);
        req.ReceiptEmailAddress.assign(cart.ReceiptEmailAddress);
        req.ReceiptLangISO.assign(cart.ReceiptLangISO);
        req.OrderDocTemplateId.assign(cart.OrderDocTemplateId);
        // a sale not saved yet gets a new code (its SaleCode may hold the "new" text the cart shows)
        if (req.SaleCodeExt.isNull() || !cart.Reservation.SaleId.isNull())
            req.SaleCodeExt.setString(cart.Reservation.SaleId.isNull() ? SaleUtils.generatePNR() : cart.Reservation.SaleCode.getString());
        req.OpentabId.assign(cart.Opentab.OpentabId);
        req.ResourceScheduleIDs.assign(cart.ResourceScheduleIDs);
        req.InstallmentContractId.assign(cart.InstallmentContractRefund.InstallmentContractId);
        req.CreditPaymentIDs.clear();
        for (DOShopCart.DOCreditItem ci : cart.CreditItems)
            req.CreditPaymentIDs.addString(ci.PaymentId.getString());
        cart.Transaction.TransactionFiscalDate.assign(req.TransactionFiscalDate);
        cart.Transaction.TransactionDateTime.assign(req.TransactionDateTime);
        cart.Transaction.TransactionSerial.assign(req.TransactionSerial);
        cart.Transaction.StationSerial.setInt(link.getStationSerial());
        cart.Transaction.LicenseId.setInt(link.getLicenseId());
        req.SaleItemList.clear();
        req.PortfolioList.clear();
        req.MediaCodeList.clear();
        for (DOShopCart.DOShopCartItem item : cart.Items)
            addSaleItem(trn, item, null);
        currTransaction = trn;
        currentSaleInterrupted = false;
        return trn;
    }

    private void addSaleItem(DOCmd_PostTransaction trn, DOShopCart.DOShopCartItem item, DOShopCart.DOShopCartItem parent) {
        boolean holder = item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Media);
        DORequest.DOSaleItem saleItem = null;
        if (!holder) {
            DOShopCart.DOShopCartItem owner = (parent == null) ? item : parent;
            saleItem = trn.Request.SaleItemList.add();
            saleItem.ShopCartItemType.assign(item.ShopCartItemType);
            saleItem.ProductId.assign(item.ProductId);
            saleItem.InstallmentContractCode.assign(item.InstallmentContractCode);
            saleItem.InstallmentNumber.assign(item.InstallmentNumber);
            saleItem.TicketId.assign(owner.Ticket.TicketId);
            saleItem.VoucherId.assign(owner.Voucher.VoucherId);
            saleItem.VoucherCode.assign(owner.Voucher.VoucherCode);
            saleItem.Performances.setArray(ShopCartController.getPerformanceIDs(item));
            saleItem.Quantity.assign(item.Quantity);
            saleItem.UnitRawPrice.assign(item.UnitRawPrice);
            saleItem.UnitAmount.assign(item.UnitAmount);
            saleItem.TotalAmount.setMoney(item.TotalAmount.getMoney() - item.TotalWalletDeposits.getMoney());
            if (shopCart.TaxExempt.getBoolean())
                saleItem.TaxCalcType.setLkValue(LkSNTaxCalcType.TaxExempt);
        } else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {
            trn.Request.MediaCodeList.add().MediaId.assign(item.MediaId);
        }
        for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList) {
            if (saleItem != null) {
                DORequest.DOSaleItem.DOSaleItemDetail saleDetail = saleItem.SaleItemDetailList.add();
                saleDetail.Position.assign(detail.Position);
                saleDetail.PortfolioGroup.assign(detail.PortfolioGroup);
            }
            if (!detail.PortfolioGroup.isNull() && SnappUtils.findPortfolioByGroup(trn, detail.PortfolioGroup.getString()) == null) {
                DORequest.DOPortfolio portfolio = trn.Request.PortfolioList.add();
                portfolio.PortfolioGroup.assign(detail.PortfolioGroup);
                portfolio.PortfolioId.setString(detail.PortfolioId.isNull() ? UUID.randomUUID().toString() : detail.PortfolioId.getString());
                portfolio.MergeMediaCode.assign(detail.MergeMediaCode);
            }
            addWalletDeposit(trn, detail.PortfolioGroup.getString(), detail.WalletDeposit.getMoney());
            addEnteredMedia(trn, item, detail);
        }
        DOShopCart.DOShopCartItem.DOShopCartItemDetail first = item.ItemDetailList.findFirst();
        if (holder && first != null) {
            DORequest.DOPortfolio portfolio = SnappUtils.findPortfolioByGroup(trn, first.PortfolioGroup.getString());
            for (DOShopCart.DONewMedia newMedia : item.NewMediaList) {
                DORequest.DOMedia media = portfolio.MediaList.add();
                media.DocTemplateId.assign(newMedia.DocTemplateId);
                media.ExtSystemType.assign(newMedia.ExtSystemType);
                media.MediaStatus.setLkValue(LkSNTicketStatus.Active);
                media.MediaCodeList.add().MediaCode.assign(newMedia.MediaCode);
            }
            addWalletDeposit(trn, first.PortfolioGroup.getString(), item.WalletDeposit.getMoney());
        }
        for (DOShopCart.DOShopCartItem sub : item.Items)
            addSaleItem(trn, sub, (parent == null) ? item : parent);
    }

    /** A line of the wallet deposit product that puts amount on the wallet of the group's portfolio. */
    /** The media whose codes were entered for the unit (media input) is a new media of its portfolio. */
    private void addEnteredMedia(DOCmd_PostTransaction trn, DOShopCart.DOShopCartItem item,
            DOShopCart.DOShopCartItem.DOShopCartItemDetail detail) {
        DORequest.DOPortfolio portfolio = SnappUtils.findPortfolioByGroup(trn, detail.PortfolioGroup.getString());
        if (detail.MediaCodeNew.isEmpty() || portfolio == null || findMediaByCode(portfolio, detail.MediaCodeNew.getArray()) != null)
            return;
        DORequest.DOMedia media = portfolio.MediaList.add();
        media.MediaStatus.setLkValue(LkSNTicketStatus.Active);
        media.ExclusiveUse.assign(item.MediaExclusiveUse);
        for (String code : detail.MediaCodeNew.getArray())
            addCode(media, code, LkSNMediaCodeType.Default);
    }

    private void addWalletDeposit(DOCmd_PostTransaction trn, String portfolioGroup, long amount) {
        if (amount == 0)
            return;
        DORequest.DOSaleItem saleItem = trn.Request.SaleItemList.add();
        saleItem.ProductId.setString(link.getWalletDeposit_ProductId());
        saleItem.Quantity.setInt(1);
        saleItem.UnitRawPrice.setMoney(amount);
        saleItem.UnitAmount.setMoney(amount);
        saleItem.TotalAmount.setMoney(amount);
        DORequest.DOSaleItem.DOSaleItemDetail detail = saleItem.SaleItemDetailList.add();
        detail.Position.setInt(1);
        detail.PortfolioGroup.setString(portfolioGroup);
    }

    public DOCmd_PostTransaction getCurrTransaction() {
        return currTransaction;
    }

    public void clearCurrentTransaction() {
        currTransaction = null;
        paymentsBySplit.clear();
        currentSaleInterrupted = false;
    }

    /** Takes back a transaction saved before a crash. */
    public void initReconciliation(DOCmd_PostTransaction trn) {
        currTransaction = trn;
        trn.Request.ReconciledTransaction.setBoolean(true);
    }

    /** Records the split as a payment of the transaction (replacing its earlier record). */
    public void savePaymentSplit(DOPayment.Split split) {
        DOSalePayment payment = paymentsBySplit.get(split.SplitId.getString());
        if (payment == null) {
            payment = currTransaction.Request.PaymentList.add();
            paymentsBySplit.put(split.SplitId.getString(), payment);
        }
        payment.PaymentType.assign(split.PaymentType);
        payment.PaymentStatus.assign(split.Status);
        payment.PaymentMethodId.assign(split.PayMethodId);
        payment.PaymentMethodName.assign(split.PayMethodName);
        payment.PaymentAmount.assign(split.Amount);
        payment.CurrencyAmount.assign(split.CurrencyAmount);
        payment.CurrencyISO.assign(split.CurrencyISO);
        payment.ExchangeRate.assign(split.ExchangeRate);
        payment.Change.assign(split.Change);
        payment.PaymentCount.assign(split.PaymentCount);
        payment.PaymentDataList.assign(split.PaymentDataList);
        payment.CreditCard.assign(split.Detail.CreditCard);
        payment.CreditLine.assign(split.Detail.Credit);
        payment.Wallet.assign(split.Detail.Wallet);
        payment.MembershipPoint.assign(split.Detail.MembershipPoint);
        payment.IntercompanyCostCenter.assign(split.Detail.IntercompanyCostCenter);
    }

    /**
     * Records the ticket as a media of the detail's portfolio, in the ticket's state (inactive while
     * encoding, active once printed, void when the print failed); a later call for the same ticket
     * serial updates that media. Its codes are the ticket's barcode, media codes and RFID codes.
     */
    public DORequest.DOMedia saveMedia(DOTicketRef ticket, DOShopCart.DOShopCartItem item,
            DOShopCart.DOShopCartItem.DOShopCartItemDetail detail, String docTemplateId) {
        DORequest.DOPortfolio portfolio = findPortfolioByGroup(detail.PortfolioGroup.getString());
        if (portfolio == null)
            throw new RuntimeException("Unable to find portfolio group " + detail.PortfolioGroup.getString());
        DORequest.DOMedia media = null;
        for (DORequest.DOMedia m : portfolio.MediaList)
            if (m.MediaSerial.getInt() == ticket.TicketSerial.getInt())
                media = m;
        if (media == null)
            media = portfolio.MediaList.add();
        media.DocTemplateId.setString(docTemplateId);
        media.EncodeDateTime.assign(ticket.EncodeDateTime);
        media.EncodeFiscalDate.assign(ticket.EncodeFiscalDate);
        media.MediaSerial.assign(ticket.TicketSerial);
        media.MediaStatus.setLkValue(ticket.TicketStatus.isNull() ? LkSNTicketStatus.Active : ticket.TicketStatus.getLkValue());
        media.MediaPrinted.setBoolean(media.MediaStatus.isLookup(LkSNTicketStatus.Active) && !ticket.EncodeDateTime.isNull());
        media.ExclusiveUse.assign(item.MediaExclusiveUse);
        media.MediaCodeList.clear();
        addCode(media, ticket.Barcode.getNullString(), LkSNMediaCodeType.Default);
        for (String code : ticket.MediaCodes.getArray())
            addCode(media, code, LkSNMediaCodeType.Default);
        for (String code : ticket.ExtMediaCodes.getArray())
            addCode(media, code, LkSNMediaCodeType.RFID);
        return media;
    }

    private static void addCode(DORequest.DOMedia media, String code, LookupItem codeType) {
        if (code == null || code.isEmpty())
            return;
        for (DORequest.DOMedia.DOMediaCode mc : media.MediaCodeList)
            if (mc.MediaCode.isSameString(code))
                return;
        DORequest.DOMedia.DOMediaCode mc = media.MediaCodeList.add();
        mc.MediaCode.setString(code);
        mc.MediaCodeType.setLkValue(codeType);
    }

    public DORequest.DOPortfolio findPortfolioByGroup(String portfolioGroup) {
        return SnappUtils.findPortfolioByGroup(currTransaction, portfolioGroup);
    }

    public DORequest.DOPortfolio findPortfolioById(String portfolioId) {
        for (DORequest.DOPortfolio portfolio : currTransaction.Request.PortfolioList)
            if (portfolio.PortfolioId.isSameString(portfolioId))
                return portfolio;
        return null;
    }

    /** The media of the portfolio that has one of the codes, or null. */
    public DORequest.DOMedia findMediaByCode(DORequest.DOPortfolio portfolio, String[] mediaCodes) {
        if (mediaCodes == null)
            return null;
        for (DORequest.DOMedia media : portfolio.MediaList)
            for (DORequest.DOMedia.DOMediaCode mc : media.MediaCodeList)
                for (String code : mediaCodes)
                    if (mc.MediaCode.isSameString(code))
                        return media;
        return null;
    }

    public void addMediaCode(String mediaId, String mediaCode, LookupItem mediaCodeType) {
        DORequest.DOMediaCode mc = currTransaction.Request.MediaCodeList.add();
        mc.MediaId.setString(mediaId);
        mc.MediaCode.setString(mediaCode);
        mc.MediaCodeType.setLkValue(mediaCodeType);
    }

    public void addPrintedMediaId(String mediaId) {
        currTransaction.Request.MediaPrintSuccessIDs.addString(new String[] { mediaId });
    }

    /** Drops the unit of the detail's portfolio group; false when the transaction has none. */
    public boolean removeItemDetail(DOShopCart.DOShopCartItem.DOShopCartItemDetail detail) {
        for (DORequest.DOSaleItem saleItem : currTransaction.Request.SaleItemList)
            for (DORequest.DOSaleItem.DOSaleItemDetail saleDetail : saleItem.SaleItemDetailList.getItems())
                if (saleDetail.PortfolioGroup.isSameString(detail.PortfolioGroup.getString())
                        && saleDetail.Position.getInt() == detail.Position.getInt()) {
                    removeItemDetail(saleItem, saleDetail);
                    return true;
                }
        return false;
    }

    /** Drops one unit of the sale item, and the item when no unit is left. */
    public void removeItemDetail(DORequest.DOSaleItem saleItem, DORequest.DOSaleItem.DOSaleItemDetail saleDetail) {
        saleItem.SaleItemDetailList.remove(saleDetail);
        int qty = Math.max(0, saleItem.Quantity.getInt() - 1);
        saleItem.Quantity.setInt(qty);
        saleItem.TotalAmount.setMoney(saleItem.UnitAmount.getMoney() * qty);
        if (qty == 0)
            currTransaction.Request.SaleItemList.remove(saleItem);
    }

    public void removePortfolio(String portfolioGroup) {
        DORequest.DOPortfolio portfolio = findPortfolioByGroup(portfolioGroup);
        if (portfolio != null)
            currTransaction.Request.PortfolioList.remove(portfolio);
    }

    /** What the transaction's sale items amount to. */
    public long getTransactionTotalAmount() {
        long result = 0;
        for (DORequest.DOSaleItem saleItem : currTransaction.Request.SaleItemList)
            result += saleItem.TotalAmount.getMoney();
        return result;
    }

    /** Money paid over the due stays as a sale of the workstation's over-pay product. */
    public void addOverPaymentProduct(long amount) {
        DORequest.DOSaleItem saleItem = currTransaction.Request.SaleItemList.add();
        saleItem.ProductId.setString(link.getOverPay_ProductId());
        saleItem.Quantity.setInt(1);
        saleItem.UnitRawPrice.setMoney(amount);
        saleItem.UnitAmount.setMoney(amount);
        saleItem.TotalAmount.setMoney(amount);
    }

    /** A reservation whose printing failed is posted paid but not printed, to print again later. */
    public void handleReservationPrintError() {
        currTransaction.Request.Printed.setBoolean(false);
        currTransaction.Request.Encoded.setBoolean(false);
    }

    /** A voucher redemption whose printing failed is posted without its media. */
    public void handleVoucherRedeemPrintError() {
        for (DORequest.DOPortfolio portfolio : currTransaction.Request.PortfolioList)
            portfolio.MediaList.clear();
        currTransaction.Request.Printed.setBoolean(false);
    }

    /** Replaces a fiscal seal code on the media and units that carry it. */
    public void replaceExtFiscalCode(String oldCode, String newCode) {
        for (DORequest.DOSaleItem saleItem : currTransaction.Request.SaleItemList)
            for (DORequest.DOSaleItem.DOSaleItemDetail d : saleItem.SaleItemDetailList)
                if (d.ExtFiscalCode.isSameString(oldCode))
                    d.ExtFiscalCode.setString(newCode);
        for (DORequest.DOPortfolio portfolio : currTransaction.Request.PortfolioList)
            for (DORequest.DOMedia media : portfolio.MediaList)
                if (media.ExtFiscalCode.isSameString(oldCode))
                    media.ExtFiscalCode.setString(newCode);
    }

    /** Stores the card that pays the cart's installment contract. */
    public void updateInstallmentContractCard(String installmentContractId, String tokenCode, String cardType,
            String maskedCardNumber, JvDate2 expiration) {
        if (shopCart.InstallmentContractIssue.InstallmentContractId.isSameString(installmentContractId))
            shopCart.InstallmentContractIssue.CardTokenCode.setString(tokenCode);
    }

    /**
     * The transaction as it is posted: paid and done; approved and printed unless it is a
     * reservation whose approval or printing was not wished (printing left for later or for a
     * print batch).
     */
    public DOCmd_PostTransaction finalizeTransaction() {
        // flags the sale flow has set (an interrupted sale is posted unpaid) stay as they are
        if (currTransaction.Request.Printed.isNull())
            currTransaction.Request.Printed.setBoolean(shopCart.AccountId.isNull() || shopCart.Reservation.WishedPrint.getBoolean());
        if (currTransaction.Request.Approved.isNull())
            currTransaction.Request.Approved.setBoolean(shopCart.AccountId.isNull() || shopCart.Reservation.WishedApproval.getBoolean());
        for (FtBoolean flag : new FtBoolean[] { currTransaction.Request.Paid, currTransaction.Request.Validated })
            if (flag.isNull())
                flag.setBoolean(true);
        addInstallmentPayment();
        return currTransaction;
    }

    /**
     * The part of the sale financed by its installment contract is paid by the installment method,
     * with the contract's id as the payment's data.
     */
    private void addInstallmentPayment() {
        DOShopCart.DOInstallmentContractIssue contract = shopCart.InstallmentContractIssue;
        if (contract.InstallmentContractId.isNull() || paymentsBySplit.containsKey(contract.InstallmentContractId.getString()))
            return;
        DOSalePayment payment = currTransaction.Request.PaymentList.add();
        paymentsBySplit.put(contract.InstallmentContractId.getString(), payment);
        payment.PaymentType.setLkValue(LkSNPaymentType.Installment);
        payment.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
        for (PlgPayBase plugin : PluginManager.getPaymentMethodInstances())
            if (plugin.getPaymentType().isLookup(LkSNPaymentType.Installment))
                payment.PaymentMethodId.setString(plugin.getPaymentMethodId());
        payment.PaymentAmount.assign(contract.FinancedAmount);
        payment.PaymentDataList.add().Value.assign(contract.InstallmentContractId);
    }

    public void setCurrentSaleInterrupted(boolean interrupted) {
        currentSaleInterrupted = interrupted;
    }

    public boolean isCurrentSaleInterrupted() {
        return currentSaleInterrupted;
    }
}
