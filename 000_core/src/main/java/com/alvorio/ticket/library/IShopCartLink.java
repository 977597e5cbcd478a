/*
 * Decouples the cart logic from the rest of the program. ShopCartController receives one
 * implementation and hands the same instance to its TransactionController and PromoController, so
 * all three read entities, settings and rights through it and send holds, locks and dialogs
 * through it. Every shown caller checks entity, coupon, membership point, rate, rounding type and
 * plugin results for null before using them.
 */
package com.alvorio.ticket.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEntBase;
import com.alvorio.service.dataobject.DOCmd_Hold;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.service.dataobject.DOCmd_Resource;
import com.alvorio.service.dataobject.DOCmd_Ticket;
import com.alvorio.ticket.dataobject.DOIndividualCoupon;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTax;
import com.alvorio.ticket.lookup.LkSNRoundingType;

/**
 * What the shop cart controller needs from the program around it: entities, workstation and user
 * settings, the back office (holds, locks, serials, coupons), the user interface (messages,
 * dialogs) and the sale flow.
 */
public interface IShopCartLink {
    <T extends DOEntBase> T getEntity(Class<T> clazz, String id);
    /**
     * Called at the start of addToCart, before the product is loaded or the cart is touched.
     */
    void assertIsStepSelection();
    DOWsLang.DOLangItem getLang();
    DORightRoot getRights();
    boolean isTrainingMode();
    void showMessagePanel(String msg);
    void hideMessagePanel();
    /**
     * holdUpdatedIfNeeded sends a Hold command with one item per seated performance of each seat
     * item. It reads Answer.Hold to copy the hold id and the seats into the line details.
     */
    DOCmd_Hold seatHold(DOCmd_Hold reqDO);
    void seatHoldStatus(String holdId, LookupItem holdStatus);
    void seatInvalidatePerformances(String... performanceIDs);
    void seatRefreshShopCartQuantities(DOShopCart.DOShopCartItem... delItems);
    /**
     * When false, recalcCartTotals holds seats on every recalculation that finds NeedHold set.
     * When true, only calls that pass immediateHold do.
     */
    boolean seatDeferredHold();
    void showWarningDialog(String msg);
    DOCmd_Portfolio.DOAnswer.DOPrepareSettlementAnswer prepareSettlementRequest(String porfolioId, String mediaCode);
    String getExtraTime_ProductId();
    String getOverPay_ProductId();
    String getVoucher_ProductId();
    String getInstallment_ProductId();
    String getCurrencyRounding_ProductId();
    String getWalletDeposit_ProductId();
    String getSettlementDiscount_ProductId();
    String getOverAllDiscount_ProductId();
    String getMembershipPoint_PromoId();
    void showPortfolioSettlementReceipt();
    void showPortfolioGroupCheckDialog(DOPortfolio portfolio);
    DOCmd_Resource.DOAnswer.DOHoldReleaseAnswer resourceReleaseHold(String[] resourceHoldIDs);
    DOIndividualCoupon findIndividualCoupon(String mediaCode);
    DOMembershipPoint findMembershipPoint(String membershipPointId);
    /**
     * The no-argument form gives today's fiscal date, used for prices and membership point
     * validity. The dated form maps a performance start to its fiscal day, which becomes a
     * ticket's default validity.
     */
    JvDate2 getFiscalDate();
    JvDate2 getFiscalDate(JvDate2 dateTime);
    boolean isConnected();
    DOCmd_Ticket.DOAnswer.DOGetMembershipLimitQtyAnswer getMembershipLimitQty(DOCmd_Ticket.DORequest.DOGetMembershipLimitQtyRequest reqDO);
    String format(JvDate2 dt, String fmt);
    String getShortDateFormat();
    String getLongDateFormat();
    String getShortTimeFormat();
    String getShortDateTimeFormat();
    String getLongDateTimeFormat();
    int getNextSerial(LookupItem entityType);
    int getNextSerialOtherDate(LookupItem entityType, JvDate2 fiscalDate);
    int getLicenseId();
    LookupItem getWorkstationType();
    String getWorkstationId();
    String getWksLocationId();
    int getStationSerial();
    String getWksSaleChannelId();
    String getUserAccountId();
    String getMainCurrencyISOCode();
    int getMainCurrencyDecimals();
    long getMainCurrencySmallestDenomination();
    /**
     * Together with the smallest denomination and the threshold, this feeds
     * JvUtils.currencyRounding in applyCurrencyRounding. Null leaves TotalDue unrounded and
     * CurrencyRounding at 0.
     */
    LkSNRoundingType.RoundingTypeItem getMainCurrencyRoundingType();
    long getMainCurrencyAlgebraicThreshold();
    /**
     * itemChanged calls this with the previously seen sale id once the cart's SaleId differs from
     * it.
     */
    void releaseReservationLock(String saleId);
    void handleOfflineReconciliationError();
    void resetSupUser();
    void refreshPortfolioSettlementData();
    void fillExternalDocTemplateId(DOShopCart.DONewMedia newMediaDO);
    boolean isStepSelectionActive();
    boolean isStepOpentabActive();
    /**
     * Null means there is no flat rate. newTargetItem then prices an upgrade as the product price
     * minus the ticket's UnitFaceAmount.
     */
    Long findFlatUpgradeRate(String ticketId, String productId, boolean inheritFromCat);
    String[] getWorkstationTreeIDs();
    String[] getUserTreeIDs();
    boolean isTodayActive(String calendarId);
    boolean isAutoInitPromo();
    boolean isPresaleSelected();
    boolean isTaxInInvoiceSelected();
    String getB2BOrgAccountId();
    boolean acquireLock(LookupItem entityType, String entityId, DOLockInfo lockInfo);
    void releaseLock(LookupItem entityType, String entityId);
    DOShopCart loadShopCart(String saleId);
    void log(LookupItem logType, LookupItem logLevel, LookupItem logDataType, String logText, int durationMS, LookupItem entityType, String entityId);
    /**
     * Takes currency units, not hundredths: checkWalletCap divides the cap by 100f before calling.
     */
    String formatMainCurr(float value);
    /**
     * Null makes calcTax fall back to TaxRate percent of the net amount, rounded to the nearest
     * hundredth.
     */
    ITaxPlugin findTaxPlugin(DOTax tax);
}
