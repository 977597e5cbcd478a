/*
 * Adapts the POS application's global services (sale-flow steps, CFG configuration, WsBO service
 * calls, the main form and the OC object cache) to the IShopCartLink interface, so shop-cart logic
 * reaches them through one object. The constructor subscribes to the POS-initialized event. The
 * first time that event fires, the active promo list is refreshed and a shared handler is
 * subscribed to cache, rights and time changes, and each of those changes refreshes the promo list
 * again. Most other methods forward to a single call, and workstation and currency values are read
 * from the current configuration on every call. A few methods return fixed answers.
 */
package com.alvorio.app.pos.library;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.DlgPortfolioGroupCheck;
import com.alvorio.app.pos.ui.TPB_PortfolioSettlementReceipt;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEntBase;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PlgTaxPosBase;
import com.alvorio.plugin.PluginManager;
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
import com.alvorio.ticket.library.IShopCartLink;
import com.alvorio.ticket.library.ITaxPlugin;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRoundingType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvSlidablePanel;

public class POSShopCartLink implements IShopCartLink {

  /**
   * Set on the first POS-initialized event so a repeated dispatch neither refreshes again nor
   * calls addListener a second time for the three change events.
   */
  private boolean initialized = false;

  /**
   * Shared handler for cache, rights and time changes; the event code is not inspected. A sender
   * that is a CacheEventBean triggers a refresh only when the changed object is a promo rule, so
   * unrelated cache updates are ignored. Any other sender, such as a rights or time change, always
   * refreshes.
   */
  private JvEventAdapter eventAdapter = new JvEventAdapter(null) {
    @Override public void event(Object sender, String eventCode) {
      if (sender instanceof OC.CacheEventBean) {
        OC.CacheEventBean bean = (OC.CacheEventBean) sender;
        if (bean.obj instanceof DOEnt_PromoRule) {
          SaleFlow.shopCartController.refreshActivePromoList();
        }
      } else {
        SaleFlow.shopCartController.refreshActivePromoList();
      }
    }
  };

  /**
   * Refreshes promos before subscribing, so the list is filled once at startup even if no change
   * event ever follows.
   */
  private JvEventAdapter appInitAdapter = new JvEventAdapter(null) {
    @Override public void event(Object sender, String eventCode) {
      if (!initialized) {
        initialized = true;
        SaleFlow.shopCartController.refreshActivePromoList();
        JvEventDispatcher.addListener("EVENT_CacheChanged", eventAdapter);
        JvEventDispatcher.addListener("EVENT_RightsChanged", eventAdapter);
        JvEventDispatcher.addListener("EVENT_TimeChanged", eventAdapter);
      }
    }
  };

  public POSShopCartLink() {
    // Registration happens at construction, and the constructor does nothing else: until the init
    // event arrives, promo refresh is not wired up.
    JvEventDispatcher.addListener("EVENT_AppPosInitialized", appInitAdapter);
  }

  @Override public <T extends DOEntBase> T getEntity(Class<T> clazz, String id) {
    // Entity lookup goes through the OC cache's synchronous getter, so the caller waits for the
    // result.
    return OC.getSync(clazz, id);
  }

  @Override public void assertIsStepSelection() {
    // Accepts three steps: selection, open tab and membership point. Any other active step throws,
    // so callers can guard cart changes with one call.
    if (SaleFlow.getActiveStep() != SaleFlow.getStepSelection() && SaleFlow.getActiveStep() != SaleFlow.getStepOpentab() && SaleFlow.getActiveStep() != SaleFlow.getStepMembershipPoint()) {
      throw new RuntimeException("Invalid sale flow step");
    }
  }

  @Override public DOWsLang.DOLangItem getLang() {
    return CFG.getLang();
  }

  @Override public DORightRoot getRights() {
    return CFG.getRights();
  }

  @Override public boolean isTrainingMode() {
    // Training mode is the selection state of the training-mode toggle action, read fresh each
    // time.
    return BL.getActionMan().aTrainingMode.isSelected();
  }

  @Override public void showMessagePanel(String msg) {
    FrmMain.getInstance().showMessagePanel(msg);
  }

  @Override public void hideMessagePanel() {
    FrmMain.getInstance().hideMessagePanel();
  }

  @Override public DOCmd_Hold seatHold(DOCmd_Hold reqDO) {
    // Seat holds go straight to the web service; the answer object is returned unchanged.
    return WsBO.hold(reqDO);
  }

  @Override public void seatHoldStatus(String holdId, LookupItem holdStatus) {
    WsBO.holdStatus(holdId, holdStatus);
  }

  @Override public void seatInvalidatePerformances(String... performanceIDs) {
    // Availability invalidation and quantity refresh are delegated to PerfAvailability, passing
    // the varargs arrays through.
    PerfAvailability.invalidatePerformances(performanceIDs);
  }

  @Override public void seatRefreshShopCartQuantities(DOShopCart.DOShopCartItem... delItems) {
    PerfAvailability.refreshShopCartQuantities(delItems);
  }

  @Override public boolean seatDeferredHold() {
    // Fixed at true; this link always reports deferred seat holds.
    return true;
  }

  @Override public void showWarningDialog(String msg) {
    // Icon and title are fixed, and a single OK button is offered; the result of the dialog is not
    // used.
    MsgDlg.showDialog("warning.png", "SnApp", msg, null, new MsgDlgBtn[] {MsgDlgBtn.btnOk});
  }

  @Override public DOCmd_Portfolio.DOAnswer.DOPrepareSettlementAnswer prepareSettlementRequest(String porfolioId, String mediaCode) {
    // The parameter keeps the interface's spelling and is passed unchanged with the media code.
    return WsBO.portfolio_PrepareSettlementRequest(porfolioId, mediaCode);
  }

  @Override public String getExtraTime_ProductId() {
    // Special product ids are read from the current workstation on every call, so a workstation
    // change is seen at once.
    return CFG.getCurrWorkstation().ExtraTime_ProductId.getString();
  }

  @Override public String getOverPay_ProductId() {
    return CFG.getCurrWorkstation().OverPay_ProductId.getString();
  }

  @Override public String getVoucher_ProductId() {
    return CFG.getCurrWorkstation().Voucher_ProductId.getString();
  }

  @Override public String getInstallment_ProductId() {
    return CFG.getCurrWorkstation().Installment_ProductId.getString();
  }

  @Override public String getCurrencyRounding_ProductId() {
    return CFG.getCurrWorkstation().CurrencyRounding_ProductId.getString();
  }

  @Override public String getWalletDeposit_ProductId() {
    return CFG.getCurrWorkstation().WalletDeposit_ProductId.getString();
  }

  @Override public String getSettlementDiscount_ProductId() {
    return CFG.getCurrWorkstation().SettlementDiscount_ProductId.getString();
  }

  @Override public String getOverAllDiscount_ProductId() {
    return CFG.getCurrWorkstation().OverAllDiscount_ProductId.getString();
  }

  @Override public String getMembershipPoint_PromoId() {
    // Reads the workstation's MembershipPointDisc_PromoId field, not a field named after the
    // method.
    return CFG.getCurrWorkstation().MembershipPointDisc_PromoId.getString();
  }

  @Override public void showPortfolioSettlementReceipt() {
    // A new receipt body is created only when one is not already showing, which prevents stacking
    // duplicates; it slides in right-to-left.
    if (!Application.tpMain.isActiveBody(TPB_PortfolioSettlementReceipt.class)) {
      Application.tpMain.setActiveBody(new TPB_PortfolioSettlementReceipt(null), JvSlidablePanel.AnimationEffect.R2L, true);
    }
  }

  @Override public void showPortfolioGroupCheckDialog(DOPortfolio portfolio) {
    DlgPortfolioGroupCheck.showDialog(portfolio);
  }

  @Override public DOCmd_Resource.DOAnswer.DOHoldReleaseAnswer resourceReleaseHold(String[] resourceHoldIDs) {
    return WsBO.Resource.releaseHold(resourceHoldIDs);
  }

  @Override public DOIndividualCoupon findIndividualCoupon(String mediaCode) {
    return WsBO.product_FindIndividualCoupon(mediaCode);
  }

  @Override public DOMembershipPoint findMembershipPoint(String membershipPointId) {
    return CFG.findMembershipPoint(membershipPointId);
  }

  @Override public JvDate2 getFiscalDate() {
    // Without an argument CFG supplies the fiscal date itself; the overload below derives it from
    // the given date-time.
    return CFG.getFiscalDate();
  }

  @Override public JvDate2 getFiscalDate(JvDate2 dateTime) {
    return CFG.getFiscalDate(dateTime);
  }

  @Override public boolean isConnected() {
    return WsBO.isConnected();
  }

  @Override public DOCmd_Ticket.DOAnswer.DOGetMembershipLimitQtyAnswer getMembershipLimitQty(DOCmd_Ticket.DORequest.DOGetMembershipLimitQtyRequest reqDO) {
    return WsBO.ticket_GetMembershipLimitQty(reqDO);
  }

  @Override public String format(JvDate2 dt, String fmt) {
    return CFG.format(dt, fmt);
  }

  @Override public String getShortDateFormat() {
    // Format patterns are the fixed VgsDef constants, not per-workstation settings.
    return VgsDef.ShortDateFormat;
  }

  @Override public String getLongDateFormat() {
    return VgsDef.LongDateFormat;
  }

  @Override public String getShortTimeFormat() {
    return VgsDef.ShortTimeFormat;
  }

  @Override public String getShortDateTimeFormat() {
    return VgsDef.ShortDateTimeFormat;
  }

  @Override public String getLongDateTimeFormat() {
    return VgsDef.LongDateTimeFormat;
  }

  @Override public int getNextSerial(LookupItem entityType) {
    // Serials for the current fiscal date come from BLPos, while a serial for another fiscal date
    // needs a web-service call.
    return BLPos.getNextSerial(entityType);
  }

  @Override public int getNextSerialOtherDate(LookupItem entityType, JvDate2 fiscalDate) {
    return WsBO.serial_otherDate(entityType, fiscalDate);
  }

  @Override public int getLicenseId() {
    return CFG.getCurrWorkstation().LicenseId.getInt();
  }

  @Override public LookupItem getWorkstationType() {
    return CFG.getCurrWorkstation().WorkstationType.getLkValue();
  }

  @Override public String getWorkstationId() {
    return CFG.getCurrWorkstation().WorkstationId.getString();
  }

  @Override public String getWksLocationId() {
    return CFG.getCurrWorkstation().LocationId.getString();
  }

  @Override public int getStationSerial() {
    return CFG.getCurrWorkstation().StationSerial.getInt();
  }

  @Override public String getWksSaleChannelId() {
    return CFG.getCurrWorkstation().SaleChannelId.getString();
  }

  @Override public String getUserAccountId() {
    return CFG.getCurrUser().AccountId.getString();
  }

  @Override public String getMainCurrencyISOCode() {
    return CFG.getMainCurrency().ISOCode.getString();
  }

  @Override public int getMainCurrencyDecimals() {
    return CFG.getMainCurrency().RoundDecimals.getInt();
  }

  @Override public long getMainCurrencySmallestDenomination() {
    // Money values such as the smallest denomination and the algebraic threshold are returned as
    // longs via getMoney.
    return CFG.getMainCurrency().SmallestDenomination.getMoney();
  }

  @Override public LkSNRoundingType.RoundingTypeItem getMainCurrencyRoundingType() {
    // The currency stores its rounding type as an int code, which is mapped to its lookup item
    // through LkSN.RoundingType.
    return LkSN.RoundingType.findItemByCode(CFG.getMainCurrency().RoundingType.getInt());
  }

  @Override public long getMainCurrencyAlgebraicThreshold() {
    return CFG.getMainCurrency().AlgebraicThreshold.getMoney();
  }

  @Override public void releaseReservationLock(String saleId) {
    // A reservation lock is the lock on the Sale entity keyed by sale id, released with the same
    // false flag as releaseLock.
    WsBO.lock_ReleaseLock(LkSNEntityType.Sale, saleId, false);
  }

  @Override public void handleOfflineReconciliationError() {
    SaleFlow.getStepSelection().handleOfflineReconciliationError();
  }

  @Override public void resetSupUser() {
    // Clears the supervisor user by setting it to null.
    CFG.setSupUser(null);
  }

  @Override public void refreshPortfolioSettlementData() {
    PortfolioSettlementUtils.refreshPortfolioSettlementData();
  }

  @Override public void fillExternalDocTemplateId(DOShopCart.DONewMedia newMediaDO) {
    // External document template ids are filled by the selection step, whether or not it is the
    // active step.
    SaleFlow.getStepSelection().fillExternalDocTemplateId(newMediaDO);
  }

  @Override public boolean isStepSelectionActive() {
    return SaleFlow.getStepSelection().isActive();
  }

  @Override public boolean isStepOpentabActive() {
    return SaleFlow.getStepOpentab().isActive();
  }

  @Override public Long findFlatUpgradeRate(String ticketId, String productId, boolean inheritFromCat) {
    return WsBO.product_findFlatUpgradeRate(ticketId, productId, inheritFromCat);
  }

  @Override public String[] getWorkstationTreeIDs() {
    return CFG.getWorkstationTreeIDs();
  }

  @Override public String[] getUserTreeIDs() {
    return CFG.getUserTreeIDs();
  }

  @Override public boolean isTodayActive(String calendarId) {
    // Calendar activity for today is answered from SnappCalendarCache.
    return SnappCalendarCache.isTodayActive(calendarId);
  }

  @Override public boolean isAutoInitPromo() {
    // Fixed at false, so promos are never auto-initialized through this link.
    return false;
  }

  @Override public boolean isPresaleSelected() {
    return AppPOS.aPresaleToggleAction.isSelected();
  }

  @Override public boolean isTaxInInvoiceSelected() {
    return SaleFlow.getStepSelection().aTaxInInvoice.isSelected();
  }

  @Override public String getB2BOrgAccountId() {
    // Always null; this link supplies no B2B organization account.
    return null;
  }

  @Override public boolean acquireLock(LookupItem entityType, String entityId, DOLockInfo lockInfo) {
    // A null lockInfo is replaced with a new object so WsBO always gets one; the caller's variable
    // is not updated, so a caller passing null cannot read any lock details back.
    if (lockInfo == null) {
      lockInfo = new DOLockInfo();
    }
    // Acquisition passes the same false flag as release and returns WsBO's success result.
    return WsBO.lock_AcquireLock(entityType, entityId, false, lockInfo);
  }

  @Override public void releaseLock(LookupItem entityType, String entityId) {
    WsBO.lock_ReleaseLock(entityType, entityId, false);
  }

  @Override public DOShopCart loadShopCart(String saleId) {
    return WsBO.shopCart_LoadShopCart(saleId);
  }

  @Override public void log(LookupItem logType, LookupItem logLevel, LookupItem logDataType, String logText, int durationMS, LookupItem entityType, String entityId) {
    CFG.log(logType, logLevel, logDataType, logText, durationMS, entityType, entityId);
  }

  @Override public String formatMainCurr(float value) {
    // The float amount is formatted in the main currency by CFG.
    return CFG.formatMainCurr(value);
  }

  @Override public ITaxPlugin findTaxPlugin(DOTax tax) {
    // A tax without a POS plugin id yields null, meaning no plugin calculator. Otherwise the
    // plugin instance is looked up by that id and its tax calculator is returned.
    if (!tax.PosPluginId.isNull()) {
      PlgTaxPosBase plugin = PluginManager.getPluginInstance(tax.PosPluginId.getString());
      return plugin.getTaxCalc();
    } else {
      return null;
    }
  }

}
