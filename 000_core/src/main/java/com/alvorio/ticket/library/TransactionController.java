package com.alvorio.ticket.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_PostTransaction.DORequest;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the transaction (DOCmd_PostTransaction) the cart posts to the back office: its header,
 * one sale item per cart line (with the line's performances) with one detail per unit, one portfolio per portfolio group, the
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
    return UUID.randomUUID().toString();
  }

  /** Starts the transaction of the cart. */
  public DOCmd_PostTransaction initTransaction(DOShopCart cart) {
    DOCmd_PostTransaction trn = new DOCmd_PostTransaction();
    DORequest req = trn.Request;
    JvDate2 fiscalDate = cart.SupFiscalDate.isNull() ? link.getFiscalDate() : cart.SupFiscalDate.getDate2();
    req.TransactionType.setLkValue(cart.Transaction.TransactionType.getLkValue());
    req.TransactionFiscalDate.setDate2(fiscalDate);
    req.TransactionDateTime.setDate2(JvDate2.now());
    req.TransactionSerial.setInt(cart.SupFiscalDate.isNull() ? link.getNextSerial(LkSNEntityType.Transaction)
        : link.getNextSerialOtherDate(LkSNEntityType.Transaction, fiscalDate));
    req.WorkstationId.setString(link.getWorkstationId());
    req.UserAccountId.setString(link.getUserAccountId());
    req.AccountId.assign(cart.AccountId);
    req.SaleId.assign(cart.Reservation.SaleId);
    req.SaleCodeExt.setString(cart.Reservation.SaleCode.isNull() ? SaleUtils.generatePNR() : cart.Reservation.SaleCode.getString());
    cart.Transaction.TransactionFiscalDate.setDate2(fiscalDate);
    cart.Transaction.TransactionSerial.assign(req.TransactionSerial);
    cart.Transaction.StationSerial.setInt(link.getStationSerial());
    cart.Transaction.LicenseId.setInt(link.getLicenseId());
    for (DOShopCart.DOShopCartItem item : cart.Items)
      addSaleItem(trn, item);
    paymentsBySplit.clear();
    currTransaction = trn;
    currentSaleInterrupted = false;
    return trn;
  }

  private void addSaleItem(DOCmd_PostTransaction trn, DOShopCart.DOShopCartItem item) {
    DORequest.DOSaleItem saleItem = trn.Request.SaleItemList.add();
    saleItem.ProductId.assign(item.ProductId);
    saleItem.Performances.setArray(ShopCartController.getPerformanceIDs(item));
    saleItem.Quantity.assign(item.Quantity);
    saleItem.UnitRawPrice.assign(item.UnitRawPrice);
    saleItem.UnitAmount.assign(item.UnitAmount);
    saleItem.TotalAmount.assign(item.TotalAmount);
    for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList) {
      DORequest.DOSaleItem.DOSaleItemDetail saleDetail = saleItem.SaleItemDetailList.add();
      saleDetail.Position.assign(detail.Position);
      saleDetail.PortfolioGroup.assign(detail.PortfolioGroup);
      if (!detail.PortfolioGroup.isNull() && SnappUtils.findPortfolioByGroup(trn, detail.PortfolioGroup.getString()) == null) {
        DORequest.DOPortfolio portfolio = trn.Request.PortfolioList.add();
        portfolio.PortfolioGroup.assign(detail.PortfolioGroup);
        portfolio.PortfolioId.setString(detail.PortfolioId.isNull() ? UUID.randomUUID().toString() : detail.PortfolioId.getString());
      }
    }
    for (DOShopCart.DOShopCartItem sub : item.Items)
      addSaleItem(trn, sub);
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
  }

  /** Records the printed ticket as a media of the detail's portfolio. */
  public DORequest.DOMedia saveMedia(DOTicketRef ticket, DOShopCart.DOShopCartItem item,
      DOShopCart.DOShopCartItem.DOShopCartItemDetail detail, String docTemplateId) {
    DORequest.DOPortfolio portfolio = findPortfolioByGroup(detail.PortfolioGroup.getString());
    if (portfolio == null)
      throw new RuntimeException("Unable to find portfolio group " + detail.PortfolioGroup.getString());
    DORequest.DOMedia media = portfolio.MediaList.add();
    media.DocTemplateId.setString(docTemplateId);
    media.EncodeDateTime.assign(ticket.EncodeDateTime);
    media.EncodeFiscalDate.assign(ticket.EncodeFiscalDate);
    media.MediaSerial.assign(ticket.TicketSerial);
    media.MediaStatus.setLkValue(LkSNTicketStatus.Active);
    media.MediaPrinted.setBoolean(true);
    for (String code : ticket.MediaCodes.isNull() ? new String[0] : ticket.MediaCodes.getArray())
      media.MediaCodeList.add().MediaCode.setString(code);
    return media;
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

  /** The transaction as it is posted: paid and done. */
  public DOCmd_PostTransaction finalizeTransaction() {
    currTransaction.Request.Paid.setBoolean(true);
    currTransaction.Request.Validated.setBoolean(true);
    if (currTransaction.Request.Printed.isNull())
      currTransaction.Request.Printed.setBoolean(true);
    return currTransaction;
  }

  public void setCurrentSaleInterrupted(boolean interrupted) {
    currentSaleInterrupted = interrupted;
  }

  public boolean isCurrentSaleInterrupted() {
    return currentSaleInterrupted;
  }
}
