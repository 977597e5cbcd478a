/*
 * Drives the shop-cart selection step of the sale flow. It turns operator picks (products, promos,
 * tickets, vouchers, portfolios, media, accounts, memberships) into calls on the shared
 * SaleFlow.shopCartController, and it gates checkout. Adding a product takes two stages: the first
 * asyncAddToCart routes to a resource, dynamic-choice or direct path, and the second runs an
 * asynchronous check manager before adding on the Swing event queue. Checkout runs rights checks,
 * then per-item completeness checks that select the failing item and throw, then the checkout
 * check manager; only after that does it freeze holds, upgrade locks to strong and finish the
 * step. Inner action classes toggle the reservation's Wished* flags with cascading rules, and the
 * constructor wires listeners that refresh enablement, the supervisor user and offline-login
 * reconciliation.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.action.TaxInInvoiceToggleAction;
import com.alvorio.app.pos.flow.IEmptyShopCartConfirmListener;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.app.pos.flow.check.addpromotocart.CheckAddPromoToCartManager;
import com.alvorio.app.pos.flow.check.addtocart.CheckAddToCartManager;
import com.alvorio.app.pos.flow.check.checkout.CheckCheckoutManager;
import com.alvorio.app.pos.flow.check.ticket.CheckTicketManager;
import com.alvorio.app.pos.forms.FrmExternalDocTemplate;
import com.alvorio.app.pos.forms.IFrmExternalDocTemplateListener;
import com.alvorio.app.pos.library.AccountEditBean;
import com.alvorio.app.pos.library.AccountSearchBean;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.PortfolioSettlementUtils;
import com.alvorio.app.pos.library.PrintTicketUtils;
import com.alvorio.app.pos.ui.BatchPrintSetupPanel;
import com.alvorio.app.pos.ui.DlgMembershipSelection;
import com.alvorio.app.pos.ui.ISearchListener;
import com.alvorio.app.pos.ui.LockInfoPanel;
import com.alvorio.app.pos.ui.TPB_DynamicChoice;
import com.alvorio.app.pos.ui.TPB_QuickUpgrade;
import com.alvorio.app.pos.ui.TPB_Resource;
import com.alvorio.app.pos.ui.TPB_TicketPerformance;
import com.alvorio.app.pos.ui.TPB_TicketPickup;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.app.pos.ui.shopcart.SCID_Base;
import com.alvorio.app.pos.ui.shopcart.TPB_ShopCartItemDetails;
import com.alvorio.cl.EAbort;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvActionNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_User.DOUser;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Login;
import com.alvorio.service.dataobject.DOCmd_Login.DOAnswer.DOOfflineLoginAnswer;
import com.alvorio.service.dataobject.DOCmd_Sale.DOAnswer.DOFindAnswer;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipRef;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPortfolio.DOMedia;
import com.alvorio.ticket.dataobject.DOPortfolio.DOMediaCode;
import com.alvorio.ticket.dataobject.DOPortfolio.DOTicket;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOResourceHold;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DONewMedia;
import com.alvorio.ticket.dataobject.DOShopCart.DOReservation;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOProductOption;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.library.EventResourceScheduleChanged;
import com.alvorio.ticket.library.PromoController;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNAccountStatus;
import com.alvorio.ticket.lookup.LkSNAutomaticCheckoutType;
import com.alvorio.ticket.lookup.LkSNBiometricCheckLevel;
import com.alvorio.ticket.lookup.LkSNBiometricEnrollment;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNMediaCashoutOption;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNProductPriorityLevel;
import com.alvorio.ticket.lookup.LkSNResourceStepType;
import com.alvorio.ticket.lookup.LkSNSaleStatus;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNVoucherStatus;
import com.alvorio.ticket.lookup.LkSNWorkstationType;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.PanelDlg;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvSlidablePanel.AnimationEffect;
import com.alvorio.vcl.NvSubIcon;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class StepSelection extends Step {

    /**
     * EVENT_ShopCartLoading is fired by setLoading, and only when the loading flag actually
     * changes value.
     */
    public static final String EVENT_ShopCartLoading = "EVENT_ShopCartLoading";
    public static final String EVENT_QuantityChanged = "EVENT_QuantityChanged";
    public static final String EVENT_ItemChanged = "EVENT_ItemChanged";
    public static final String EVENT_SaleChannelChanged = "EVENT_SaleChannelChanged";

    /**
     * Shared static check managers: every execute call uses the same instance, and checksDone
     * callbacks read results back from it (see addTicketToCart), so the values read belong to the
     * most recent execution.
     */
    public static final CheckCheckoutManager checkCheckoutkManager = new CheckCheckoutManager();
    public static final CheckTicketManager checkTicketManager = new CheckTicketManager();

    /**
     * Hint text built by showWalletDepositDialog. It is kept in a field so the input callback can
     * reuse it as the error message when the entered amount is below the minimum top-up.
     */
    private String walletAmountHint;
    /**
     * True while a shop cart is being fetched or an owner account is being resolved in the
     * background. It is changed only through setLoading, so listeners always receive the loading
     * event.
     */
    private boolean loading = false;
    /**
     * Last known "is Normal" state of the transaction type. It starts true and lets
     * setTransactionTypeNormal notify items only when the Normal/non-Normal state flips.
     */
    private boolean transactionTypeNormal = true;
    /**
     * Pending offline-login answer that named a different workstation. It is held until the cart
     * is empty, when handleOfflineReconciliationError locks the workstation and clears it.
     */
    private DOCmd_Login.DOAnswer.DOOfflineLoginAnswer offlineReconciliationError = null;

    /**
     * Tax-in-invoice toggle action exposed to the UI, created with Application.hr as its owner.
     */
    public final VgsBaseAction aTaxInInvoice = new TaxInInvoiceToggleAction(Application.hr);

    /**
     * Every reservation status flag and Wished* flag of the shared cart gets the same
     * resStatusChangeAdapter, so a change to any of them re-runs enableDisable for the step.
     */
    public StepSelection() {
        getShopCart().Reservation.Approved.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.Paid.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.Encoded.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.Printed.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.Validated.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedApproval.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedPayment.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedEnc.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedPrint.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedValidation.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedBatch.addDataChangeListener(resStatusChangeAdapter);
        getShopCart().Reservation.WishedDeposit.addDataChangeListener(resStatusChangeAdapter);

        // Keeps transactionTypeNormal in step with the cart's TransactionType.
        // setTransactionTypeNormal then calls itemChanged only when the Normal state actually
        // changes.
        getShopCart().Transaction.TransactionType.addDataChangeListener(new JvDataChangeAdapter(null) {
            @Override
            public void dataChanged(Object source, JvNode field) {
                setTransactionTypeNormal(getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.Normal));
            }
        });

        // When rights change, the current supervisor user's id and name are pushed to the
        // controller, or both are cleared with nulls when no supervisor is set.
        JvEventDispatcher.addListener("EVENT_RightsChanged", new JvEventAdapter(null) {
            @Override
            public void event(Object sender, String eventCode) {
                DOUser supUser = CFG.getSupUser();
                if (supUser == null) {
                    SaleFlow.shopCartController.setSupUser(null, null);
                } else {
                    SaleFlow.shopCartController.setSupUser(supUser.AccountId.getString(), supUser.AccountName.getString());
                }
            }
        });

        // when workstation goes online we check for reconciliation errors.
        JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", new JvEventAdapter(null) {
            @Override
            public void event(Object sender, String eventCode) {
                // offlineLoginReconciliation checks the connection and a busy flag itself, so
                // repeated status events start at most one reconciliation thread at a time.
                offlineLoginReconciliation();
            }
        });
    }

    // region General Overwrites

    @Override
    protected void doValidate() {
        super.doValidate();
        // no validation done on selection aka "Shopcart" tab.
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        // Clears the selected item so that a later return to this step does not start with a stale
        // selection.
        setSelItem(null);
    }

    @Override
    protected void doActivate() {
        super.doActivate();

        // On entering the step, weak (non-strong) locks are requested on settled portfolios,
        // redeemed vouchers and the loaded reservation. doCheckOut later requests the same locks
        // as strong.
        updatePortfolioLockIfNeeded(false);
        updateVoucherLockIfNeeded(false);
        updateReservationLockIfNeeded(false);
    }

    // endregion

    // region SHOPCART WRAPPERS

    private final transient ResChangeAdapter resStatusChangeAdapter = new ResChangeAdapter(null);

    /**
     * Listener shared by all reservation flag fields. It ignores which field changed and re-runs
     * enableDisable for the whole step.
     */
    private class ResChangeAdapter extends JvHRObject implements IvDataChangeListener {
        public ResChangeAdapter(IvHR owner) {
            super(owner);
        }

        @Override
        public void dataChanged(Object source, JvNode field) {
            enableDisable();
        }
    }

    /**
     * The find, update and totals wrappers in this region pass straight to
     * SaleFlow.shopCartController, so they all act on the one cart shared across flow steps.
     */
    public DOShopCartItem findCartItemById(String shopCartItemId) {
        return SaleFlow.shopCartController.findCartItemById(shopCartItemId);
    }

    public DOShopCartItem findCartItemByProductId(String productId) {
        return SaleFlow.shopCartController.findCartItemByProductId(productId);
    }

    public DOShopCartItem findCartItemByPortfolioId(String portfolioId) {
        return SaleFlow.shopCartController.findCartItemByPortfolioId(portfolioId);
    }

    public DOShopCartItem findPortfolioItemByMediaCode(String mediaCode) {
        return SaleFlow.shopCartController.findPortfolioItemByMediaCode(mediaCode);
    }

    /**
     * Fires EVENT_SelChanged directly. loadShopCart uses it when the loaded cart has no items,
     * since there is then no item to pass to setSelItem.
     */
    private void selChanged() {
        JvEventDispatcher.fire(this, "EVENT_SelChanged");
    }

    public void itemChanged() {
        SaleFlow.shopCartController.itemChanged();
    }

    private void beginItemUpdate() {
        SaleFlow.shopCartController.beginItemUpdate();
    }

    private void endItemUpdate() {
        SaleFlow.shopCartController.endItemUpdate();
    }

    @Override
    protected void doEnableDisable() {
        SaleFlow.shopCartController.enableDisable();
    }

    public boolean isShopCartEmpty() {
        return SaleFlow.shopCartController.isShopCartEmpty();
    }

    public boolean isShopCartHidePriceVisibility() {
        return SaleFlow.shopCartController.isShopCartHidePriceVisibility();
    }

    public boolean isTransactionType(LookupItem... transactionTypes) {
        return getShopCart().Transaction.TransactionType.isLookup(transactionTypes);
    }

    /**
     * Returns the first portfolio item that has neither newly encoded media (NewMediaList empty)
     * nor existing media (MediaCount 0), or null when every portfolio item has some media.
     * Non-portfolio items always pass, and portfolio settlements skip the check. The finally block
     * closes the update bracket even on the early return.
     */
    private DOShopCartItem checkRequiredMedia() {
        if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement)) {
            return null;//not necessary
        }

        beginItemUpdate();
        try {
            for (DOShopCartItem item : getShopCart().Items.getItems()) {
                if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
                    if (item.NewMediaList.isEmpty()) {    // only uncheck if no media have been encoded.   
                        if (item.Portfolio.MediaCount.getInt() == 0) {    // uncheck only if the portfolio has NO media.    
                            return item;
                        }
                    }
                }
            }
            return null;

        } finally {
            endItemUpdate();
        }
    }

    /**
     * A portfolio item passes when its portfolio has at least one biometric. Any other item fails
     * as soon as one detail has no account template and no captured biometric. An item with no
     * details passes, because result starts true.
     */
    private static boolean hasBiometric(DOShopCartItem item) {
        boolean result = true;
        if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
            result = item.Portfolio.BiometricCount.getInt() > 0;
        } else {
            for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                if (detail.AccountBioTemplateCount.getInt() == 0 && detail.BiometricList.isEmpty()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * For normal sales, returns the first item that lacks biometrics while requiring them. An item
     * requires them when its own settings, or for a portfolio any sub-item's settings, give a
     * check level other than None with enrollment at Sale. Returns null otherwise.
     */
    private DOShopCartItem checkRequiredBiometric() {
        // only required on normal sales
        if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.Normal) == false) {
            return null;
        }

        // -----------

        beginItemUpdate();
        try {
            for (DOShopCartItem item : getShopCart().Items.getItems()) {
                // skip items with already assigned biometric templates.
                if (hasBiometric(item)) {
                    continue;
                }

                // ---------

                if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
                    for (DOShopCartItem subItem : item.Items.getItems()) {
                        // A null check level or a null enrollment means this sub-item does not
                        // demand enrollment at sale.
                        if (subItem.BiometricCheckLevel.isNull() == false
                                && subItem.BiometricCheckLevel.isLookup(LkSNBiometricCheckLevel.None) == false
                                && subItem.BiometricEnrollment.isNull() == false
                                && subItem.BiometricEnrollment.isLookup(LkSNBiometricEnrollment.Sale)) {
                            return item;
                        }
                    }
                } else {
                    if (item.BiometricCheckLevel.isNull() == false
                            && item.BiometricCheckLevel.isLookup(LkSNBiometricCheckLevel.None) == false
                            && item.BiometricEnrollment.isNull() == false
                            && item.BiometricEnrollment.isLookup(LkSNBiometricEnrollment.Sale)) {
                        return item;
                    }
                }
            }
            return null;

        } finally {
            endItemUpdate();
        }
    }

    /**
     * For upgrades and renewals, returns the first cart item whose sub-item list is empty;
     * checkBeforeCheckout reports it as UpgradeListEmptyError. Every other transaction type
     * returns null at once.
     */
    private DOShopCartItem checkRequiredUpgrade() {
        if (!getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.UpgradeDowngrade, LkSNTransactionType.TicketRenew)) {
            return null;
        }

        beginItemUpdate();
        try {
            for (DOShopCartItem item : getShopCart().Items.getItems()) {
                if (item.Items.isEmpty()) {
                    return item;
                }
            }
            return null;

        } finally {
            endItemUpdate();
        }
    }

    /**
     * Remembers the last Primary and the last Secondary seen, across portfolio sub-items and plain
     * items; for a portfolio, the portfolio item itself is stored. The cart fails only when a
     * Secondary exists and no Primary exists anywhere. Example: Secondary, Secondary returns the
     * second item; Secondary, Primary returns null.
     */
    private DOShopCartItem checkRequiredPrimaryTck() {
        // Valid for Sale Orders Only (not Upgrade, Credit or Renewal)
        // check if we have "Secondary" ONLY tickets in the shopchart (ie NO "Primary" tickets on portfolios).

        if (!getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.Normal)) {
            return null;
        }

        beginItemUpdate();
        try {
            DOShopCartItem primOk = null;
            DOShopCartItem secondary = null;
            for (DOShopCartItem item : getShopCart().Items.getItems()) {
                if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
                    for (DOShopCartItem subItem : item.Items.getItems()) {
                        if (subItem.ProductPriorityLevel.isLookup(LkSNProductPriorityLevel.Primary)) {
                            primOk = item;
                        } else if (subItem.ProductPriorityLevel.isLookup(LkSNProductPriorityLevel.Secondary)) {
                            secondary = item;
                        }
                    }
                } else {
                    if (item.ProductPriorityLevel.isLookup(LkSNProductPriorityLevel.Primary)) {
                        primOk = item;
                    } else if (item.ProductPriorityLevel.isLookup(LkSNProductPriorityLevel.Secondary)) {
                        secondary = item;
                    }
                }
            }

            if (secondary != null && primOk == null) {
                return secondary;
            }

            return null;
        } finally {
            endItemUpdate();
        }
    }

    /**
     * Applies to voucher redemptions only. For each item that has sub-items, their quantities are
     * summed and the item is returned when the sum is 0 (sub-quantities 0 and 0 fail; 1 and 0
     * pass). The scan returns null at the first item without sub-items, so items after it are not
     * examined.
     */
    private DOShopCartItem checkRequiredItemQuantity() {
        if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.VoucherRedeem)) {
            beginItemUpdate();
            try {
                for (DOShopCartItem item : getShopCart().Items.getItems()) {
                    if (item.Items.getSize() > 0) {
                        int totQty = 0;
                        for (DOShopCartItem subItem : item.Items.getItems()) {
                            totQty += subItem.Quantity.getInt();
                        }
                        if (totQty == 0) {
                            return item;
                        }
                    } else {
                        return null;
                    }
                }
                return null;
            } finally {
                endItemUpdate();
            }
        }
        return null;
    }

    public void recalcCartTotals(boolean recursiveRecalc, boolean immediateHold) {
        SaleFlow.shopCartController.recalcCartTotals(recursiveRecalc, immediateHold);
    }

    public void recalcItemTotals(DOShopCartItem item, boolean recursiveRecalc) {
        SaleFlow.shopCartController.recalcItemTotals(item, recursiveRecalc);
    }

    public void removeItem(DOShopCartItem item) {
        SaleFlow.shopCartController.removeItem(item);
    }

    public void adjustItemDetails(DOShopCartItem item, boolean notify) {
        SaleFlow.shopCartController.adjustItemDetails(item, notify);
    }

    public void editItemQuantity(DOShopCartItem item, int qtyDelta) {
        SaleFlow.shopCartController.editItemQuantity(item, qtyDelta);
    }

    public DOShopCartItem addGuestProductToCart(String productId, String hostPortfolioId, int quantityMax) {
        return SaleFlow.shopCartController.addGuestProductToCart(productId, hostPortfolioId, quantityMax);
    }

    // -------------------------------------------------------------------
    //  PRODUCT
    // -------------------------------------------------------------------

    // FIRST ADD STEP: Here we decide which is the next view
    public void asyncAddToCart(DOProduct product, DOPerformanceRef performance, final Component sender) {
        // Products that need a performance and received none get the first performance the server
        // offers for the current sale channel. perf feeds the dynamic-choice and direct paths,
        // while the resource branch below tests the original performance argument.
        final DOPerformanceRef perf;
        if (SnappUtils.calcRequiresPerformance(product.Entitlement) && performance == null) {
            // we auto-select the first performance
            perf = WsBO.product_FirstPerformance(product.ProductId.getString(), SaleFlow.getStepSelection().getSaleChannelId()).Performance;
        } else {
            perf = performance;
        }

        // Routing: resource products either auto-hold a slot, open the resource picker, or hold
        // the performance's window. Products with dynamic choices open that picker. All other
        // products go straight to the second step with qtyUnit 1, qtyDelta equal to QuantityStep,
        // and no options, hold or explicit price.
        if (product.ResourceTypeCount.getInt() > 0) {
            if (performance == null) {
                if (SnappUtils.isResourceAutoSelect(product)) {
                    resourceAutoSelect(product.ProductId.getString(), product);
                } else {
                    TaskPadBody tpb = new TPB_Resource(null, product, false);
                    Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L, true);
                }
            } else {
                resourceFromPerformance(product.ProductId.getString(), product, performance);
            }

        } else if (SnappUtils.hasDynamicChoice(product)) {
            // we need to ask for the dynamic choice first.
            TaskPadBody tpb = TPB_DynamicChoice.getInstance(product, perf);
            Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L, true);

        } else {
            // .. we don't need any extra parameters... can go to "second add to cart" directly
            asyncAddToCart(sender, product, null, perf, null, 1, product.QuantityStep.getInt(), null);
        }
    }

    // SECOND ADD STEP: here we do Async Checks and perform add to shopcart.
    public void asyncAddToCart(final Component sender, final DOProduct product, FtList<DOProductOption> options, final DOPerformanceRef perf, final DOResourceHold resourceHold, final int qtyUnit, int qtyDelta, Long price) {
        // The manager receives the requested quantity and price and may settle on other values.
        // The add therefore reads manager.performance, manager.quantity and manager.getPrice()
        // rather than the arguments.
        final CheckAddToCartManager manager = new CheckAddToCartManager(sender, product, perf, qtyDelta, price);
        manager.execute(new CheckManagerBase.Adapter() {
            @Override
            public void checksDone() {
                // The add is posted to the Swing event queue. The Thread subclass is only used as
                // a Runnable here and is never started.
                SwingUtilities.invokeLater(new Thread() {
                    @Override
                    public void run() {
                        SaleFlow.shopCartController.addToCart(product.ProductId.getString(), options, manager.performance, resourceHold, qtyUnit, manager.quantity, manager.getPrice(), manager.getVariableDescription(), manager.getValidDateFrom(), manager.getValidDateTo(), manager.getFirstUsageFrom(), manager.getFirstUsageTo());
                        // With either automatic-checkout setting, each successful add goes
                        // straight to checkOut, which still throws if its rights or item checks
                        // fail.
                        if (CFG.getRights().AutomaticCheckOut.isLookup(LkSNAutomaticCheckoutType.KeepShopcartOnCancel, LkSNAutomaticCheckoutType.CleanShopcartOnCancel)) {
                            checkOut();
                        }
                    }
                });
            }
        });
    }

    // ---------------

    private void resourceAutoSelect(final String productId, final DOProduct product) {
        // Runs in a background thread behind a loading message panel. The finally block hides the
        // panel on every exit, including the sold-out fallback and rethrown errors.
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.Loading.getText());
                try {
                    // Quantity is the larger of the minimum and default step counts; for example,
                    // minimum 1 and default 2 give 2.
                    int quantity = Math.max(product.MinStepQuantity.getInt(), product.DefaultStepQuantity.getInt());
                    int timeRounding = product.TimeRounding.getInt();

                    JvDate2 dtFrom = JvDate2.now();
                    // Rounds the start down to the product's time rounding and clears seconds: at
                    // 10:47 with rounding 15, (47/15)*15 = 45 gives 10:45:00.
                    dtFrom.setTimePart(dtFrom.getHour(), (dtFrom.getMin() / timeRounding) * timeRounding, 0, 0);
                    JvDate2 dtTo;
                    // The end is the start plus quantity × step value in the step's unit: quantity
                    // 2, step value 1 and Hour give 10:45 to 12:45. Any other step type aborts
                    // with a RuntimeException.
                    if (product.PriceStepType.isLookup(LkSNResourceStepType.Day)) {
                        dtTo = dtFrom.addDays(quantity * product.PriceStepValue.getInt());
                    } else if (product.PriceStepType.isLookup(LkSNResourceStepType.Hour)) {
                        dtTo = dtFrom.addHours(quantity * product.PriceStepValue.getInt());
                    } else if (product.PriceStepType.isLookup(LkSNResourceStepType.Minute)) {
                        dtTo = dtFrom.addMins(quantity * product.PriceStepValue.getInt());
                    } else {
                        throw new RuntimeException("ResourceStepType not handled: " + product.PriceStepType.getLkValue());
                    }

                    try {
                        // Holds one unit of the resource for the window, adds the product with
                        // that hold, then dispatches the held window so schedule views can
                        // refresh.
                        DOResourceHold resourceHold = WsBO.Resource.hold(productId, dtFrom, dtTo, 1);
                        // add the product to the shopcart
                        SaleFlow.shopCartController.addToCart(product.ProductId.getString(), null, null, resourceHold, quantity, quantity);
                        EventResourceScheduleChanged.dispatch(resourceHold.DateTimeFrom.getDate2(), resourceHold.DateTimeTo.getDate2());

                    } catch (EWsException e) {
                        // A sold-out slot falls back to the manual resource picker (third
                        // constructor argument true) instead of failing. Any other service error
                        // is rethrown.
                        if (e.isErrorCode(LkSNErrorCode.ResourceSoldOut)) {
                            TaskPadBody tpb = new TPB_Resource(null, product, true);
                            Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L, true);
                            return;
                        }
                        JvUtils.rethrow(e);
                    }
                } finally {
                    FrmMain.getInstance().hideMessagePanel();
                }
            }
        });
    }

    // ---------------

    private void resourceFromPerformance(final String productId, final DOProduct product, final DOPerformanceRef perf) {
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.Loading.getText());
                try {
                    int quantity = Math.max(product.MinStepQuantity.getInt(), product.DefaultStepQuantity.getInt());

                    try {
                        // Performance times are local to the performance's time zone, so both ends
                        // are converted to GMT milliseconds before the hold window is built.
                        final long lFrom = JvDateUtils.dateTimeToGMT(perf.DateTimeFrom.getDate2(), perf.TimeZone.getLkValue());
                        final long lTo = JvDateUtils.dateTimeToGMT(perf.DateTimeTo.getDate2(), perf.TimeZone.getLkValue());
                        DOResourceHold resourceHold = WsBO.Resource.hold(productId, JvDate2.createByGMTMills(lFrom), JvDate2.createByGMTMills(lTo), 1);
                        // add the product to the shopcart
                        SaleFlow.shopCartController.addToCart(product.ProductId.getString(), null, null, resourceHold, quantity, quantity);
                        EventResourceScheduleChanged.dispatch(resourceHold.DateTimeFrom.getDate2(), resourceHold.DateTimeTo.getDate2());
                    } catch (EWsException e) {
                        // Unlike resourceAutoSelect, a sold-out result here becomes a user error
                        // with the localized sold-out text, and no picker is offered.
                        if (e.isErrorCode(LkSNErrorCode.ResourceSoldOut)) {
                            throw new EUserException(CFG.getLang().Resource.SoldOutError.getText(), e);
                        }
                        JvUtils.rethrow(e);
                    }
                } finally {
                    FrmMain.getInstance().hideMessagePanel();
                }
            }
        });
    }

    // -------------------------------------------------------------------
    //  PROMO
    // -------------------------------------------------------------------

    public void addPromoToCart(final DOPromoRule rule, final int quantity) {
        // The check manager may collect a variable discount, which is passed along when the promo
        // is added on the Swing event queue. The update bracket closes when execute returns, which
        // can be before that posted add runs.
        final CheckAddPromoToCartManager manager = new CheckAddPromoToCartManager(getShopCart(), rule);
        SaleFlow.shopCartController.beginItemUpdate();
        try {
            manager.execute(new CheckManagerBase.Adapter() {
                @Override
                public void checksDone() {
                    SwingUtilities.invokeLater(new Thread() {
                        @Override
                        public void run() {
                            SaleFlow.shopCartController.addPromoToCart(rule, quantity, manager.getVariableDiscount());
                        }
                    });

                }
            });
        } finally {
            SaleFlow.shopCartController.endItemUpdate();
        }
    }

    public void addCouponToCart(final PromoController.CouponBean coupon, final int quantity) {
        SaleFlow.shopCartController.addCouponToCart(coupon, quantity);
    }

    // -------------------------------------------------------------------
    //  TICKET
    // -------------------------------------------------------------------

    public void addTicketToCart(DOMediaRef mediaRef, LookupItem transactionType) {
        // Media without tickets are rejected before any server call. When the media has a
        // portfolio id, the portfolio is looked up: a single ticket goes straight to the ticket
        // checks, while several open TPB_TicketPickup for the operator to choose. Without a
        // portfolio, nothing is added.
        if (mediaRef.TicketCount.getInt() == 0) {
            throw new EUserException(CFG.getLang().Ticket.NoTicketOnMediaError.getText());
        }

        DOPortfolio portfolio = null;
        if (!mediaRef.PortfolioId.isNull()) {
            portfolio = WsBO.portfolio_LookupByPortfolioId(mediaRef.PortfolioId.getString());
        }

        if (portfolio != null) {
            if (portfolio.TicketList.getSize() == 1) {
                DOPortfolio.DOTicket ticket = portfolio.TicketList.getItem(0);
                this.addTicketToCart(portfolio, ticket, transactionType);

            } else {
                TPB_TicketPickup tpb = new TPB_TicketPickup(null, portfolio, transactionType);
                Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L);
            }
        }
    }

    public void addTicketToCart(final DOPortfolio portfolio, final DOPortfolio.DOTicket ticket, final LookupItem transactionType) {
        // Uses the shared static checkTicketManager. checksDone reads portfolio, ticket,
        // transaction type and partial refund back from it, so the values the checks settled on
        // are the ones added.
        checkTicketManager.execute(portfolio, ticket, transactionType, null, new CheckManagerBase.Adapter() {
            @Override
            public void checksDone() {
                SaleFlow.shopCartController.addTicketToCart(checkTicketManager.getPortfolio(), checkTicketManager.getTicket(), checkTicketManager.getTransactionType(), checkTicketManager.getPartialRefund());
                // Passing false means that after a ticket add the detail panel switches only for
                // ticket-performance or upgrade transactions.
                showShopCartDetailPanel(false);
            }
        });
    }

    public void addVoucherToCart(DOVoucher voucher) {
        // A voucher that has a status must be Issued, Committed or PartiallyRedeemed. A null
        // status passes this check.
        if (voucher.VoucherStatus.isNull() == false &&
                voucher.VoucherStatus.isLookup(LkSNVoucherStatus.Issued, LkSNVoucherStatus.Committed, LkSNVoucherStatus.PartiallyRedeemed) == false) {
            String msg = CFG.getLang().Account.Credit.VoucherCannotRedeem.getText(voucher.VoucherStatus.getLookupDesc(CFG.getLang()));
            throw new EUserException(msg);
        }
        // The voucher must be valid on the fiscal date, and either bound may be open. The error
        // message shows an open bound as "*", so a voucher with only an end date reads "*" to that
        // formatted date.
        if (!voucher.ValidDateFrom.isNull() && voucher.ValidDateFrom.getDate2().isAfter(CFG.getFiscalDate()) ||
                !voucher.ValidDateTo.isNull() && voucher.ValidDateTo.getDate2().isBefore(CFG.getFiscalDate())) {
            String dtFrom;
            if (voucher.ValidDateFrom.isNull()) {
                dtFrom = "*";
            } else {
                dtFrom = CFG.format(voucher.ValidDateFrom.getDate2(), VgsDef.ShortDateFormat);
            }
            String dtTo;
            if (voucher.ValidDateTo.isNull()) {
                dtTo = "*";
            } else {
                dtTo = CFG.format(voucher.ValidDateTo.getDate2(), VgsDef.ShortDateFormat);
            }
            throw new EUserException(CFG.getLang().Account.Credit.VoucherValidityError.getText(new String[]{dtFrom, dtTo}));
        }

        // For partially redeemable vouchers with a cap, reaching the cap blocks the add: max 5
        // with 5 redeemed throws, while 4 redeemed passes.
        if (voucher.PartiallyRedeemable.getBoolean() && !voucher.QuantityMax.isNull()) {
            if (voucher.QuantityMax.getInt() <= voucher.QuantityRedeemed.getInt()) {
                throw new EUserException(CFG.getLang().Voucher.MaxRedeemableQty.getText(Integer.toString(voucher.QuantityMax.getInt())));
            }
        }

        DOLockInfo lockInfo = new DOLockInfo();
        // Vouchers without an id skip locking. Otherwise a non-strong lock must be acquired; on
        // failure the lock holder panel is shown and EAbort.raise ends the operation.
        if (voucher.VoucherId.isNull() || WsBO.lock_AcquireLock(LkSNEntityType.Voucher, voucher.VoucherId.getString(), false, lockInfo)) {
            // lock has been acquired
            SaleFlow.shopCartController.addVoucherToCart(voucher);
        } else {
            PanelDlg.show(new LockInfoPanel(null, lockInfo, CFG.getLang().Voucher.VoucherLockNotes.getText(lockInfo.EntityDesc.getEmptyString())));
            EAbort.raise();
        }
    }

    /**
     * Chooses the panel that follows a cart change. Ticket-performance transactions show
     * TPB_TicketPerformance for the selected item. Upgrades show TPB_QuickUpgrade for
     * quick-upgradable ticket items and item details for non-ticket items. Other types show
     * details only when detailsAvailable. No branch replaces a panel of the same type that is
     * already active.
     */
    public void showShopCartDetailPanel(boolean detailsAvailable) {
        if (SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.TicketPerformance)) {
            if (Application.tpMain.getActiveBody() instanceof TPB_TicketPerformance == false) {
                TaskPadBody tpb = new TPB_TicketPerformance(null, SaleFlow.shopCartController.getSelItem());
                Application.tpMain.setActiveBody(tpb, AnimationEffect.L2R, true);
            }
        } else if (SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.UpgradeDowngrade)) {
            if (SaleFlow.shopCartController.getSelItem().ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket)) {
                if (SaleFlow.shopCartController.getSelItem().QuickUpgradable.getBoolean() && Application.tpMain.getActiveBody() instanceof TPB_QuickUpgrade == false) {
                    TaskPadBody tpb = new TPB_QuickUpgrade(null);
                    Application.tpMain.setActiveBody(tpb, AnimationEffect.L2R, true);
                }
            } else if (Application.tpMain.getActiveBody() instanceof TPB_ShopCartItemDetails == false) {
                TaskPadBody tpb = new TPB_ShopCartItemDetails(null);
                Application.tpMain.setActiveBody(tpb, AnimationEffect.L2R, true);
            }
        } else {
            if (detailsAvailable) {
                if (Application.tpMain.getActiveBody() instanceof TPB_ShopCartItemDetails == false) {
                    TaskPadBody tpb = new TPB_ShopCartItemDetails(null);
                    Application.tpMain.setActiveBody(tpb, AnimationEffect.L2R, true);
                }
            }
        }
    }

    public void addInstallmentSettlementToCart(String contractCode, int installmentNumber, long installmentAmount) {
        SaleFlow.shopCartController.addInstallmentSettlementToCart(contractCode, installmentNumber, installmentAmount);
    }

    /**
     * With one allowed external template, its id is assigned directly. With several,
     * FrmExternalDocTemplate opens and the listener assigns the chosen one on done. With none, the
     * media's template id is left unchanged.
     */
    public void fillExternalDocTemplateId(final DONewMedia newMediaDO) {
        IFrmExternalDocTemplateListener listener = new IFrmExternalDocTemplateListener() {
            @Override
            public void done(DODocTemplate docTemplate) {
                newMediaDO.DocTemplateId.assign(docTemplate.DocTemplateId);
            }
        };

        String[] docTemplateIDs = CFG.getRights().ExternalMediaTemplates.getArray();
        if (docTemplateIDs.length == 1) {
            newMediaDO.DocTemplateId.setString(CFG.getRights().ExternalMediaTemplates.getString());

        } else if (docTemplateIDs.length > 1) {
            FrmExternalDocTemplate frmDocTemplate = new FrmExternalDocTemplate(null, listener);
            frmDocTemplate.showDialog();
        }
    }

    public void addPortfolioToCart(DOPortfolio portfolio, String mediaCode, LookupItem transactionType) {
        // On portfolio settlement, ask for each media with "Ask" cashout option whether it can be reused.
        if (transactionType == null || transactionType.isLookup(LkSNTransactionType.PortfolioSettlement) == false) {
            // For anything other than PortfolioSettlement just add the portfolio
            SaleFlow.shopCartController.addPortfolioToCart(portfolio, mediaCode, transactionType, null, new String[0]);
            return;
        }

        // Collects media with status below 100 whose cashout option is Ask. When there are none,
        // the portfolio is added at once with an empty optional-void list.
        ArrayList<DOMedia> askList = new ArrayList<DOMedia>();
        for (DOMedia mediaDO : portfolio.MediaList.getItems()) {
            if (mediaDO.MediaStatus.getInt() < 100) {
                if (mediaDO.MediaCashoutOption.isLookup(LkSNMediaCashoutOption.Ask)) {
                    // cashout option is ask
                    askList.add(mediaDO);
                }
            }
        }

        if (askList.isEmpty()) {
            SaleFlow.shopCartController.addPortfolioToCart(portfolio, mediaCode, transactionType, null, new String[0]);
            return;
        }

        // now we ask for each media to reuse, or not, media
        final ArrayList<String> optionalVoidMediaIDs = new ArrayList<String>();

        // One dialog opens per Ask media, and count holds how many are still unanswered. The
        // portfolio is added only when the last answer brings count to 0. Example: 3 media
        // answered Yes, No, Yes pass two media ids, and the add runs after the third answer.
        final FtInteger count = new FtInteger(null);
        count.setInt(askList.size());
        for (final DOMedia mediaDO : askList) {
            IMsgDlgListener listener = new MsgDlgAdapter() {
                private void answered() {
                    count.inc(-1);
                    if (count.getInt() == 0) {
                        // let's add the portfolio to the cart with the answers.
                        SaleFlow.shopCartController.addPortfolioToCart(portfolio, mediaCode, transactionType, null, JvArray.fromList(optionalVoidMediaIDs));
                    }
                }

                // Yes records the media id in the list passed as optional-void media; No records
                // nothing, but both count as an answer.
                protected void doYes() {
                    optionalVoidMediaIDs.add(mediaDO.MediaId.getString());
                    answered();
                }

                protected void doNo() {
                    answered();
                }
            };

            String msg = CFG.getLang().Common.ReuseMedia.getText(mediaDO.MediaCalcCode.getString(), mediaDO.MediaType.getLookupDesc(CFG.getLang()));
            MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(),
                    msg, listener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
        }
    }

    public void addMediaToCart(DOMediaRef media, LookupItem transactionType) {
        SaleFlow.shopCartController.addMediaToCart(media, transactionType);
    }

    // this one creates the mediaRef and the portfolio Ref out of Portfolio/Media
    public void addMediaToCart(DOMedia media, DOPortfolio portfolio, LookupItem transactionType) {
        // Builds a DOMediaRef from the media, joining all of its codes with ", ". When a portfolio
        // is given, its fields are then copied onto the reference.
        DOMediaRef mediaRef = new DOMediaRef();
        mediaRef.assign(media);

        String[] mediaCodes = new String[0];
        for (DOMediaCode mediaCode : media.MediaCodeList.getItems()) {
            mediaCodes = JvArray.add(mediaCode.MediaCode.getString(), mediaCodes);
        }
        mediaRef.MediaCodes.setString(JvArray.arrayToString(mediaCodes, ", "));

        if (portfolio != null) {
            mediaRef.assign(portfolio);

            // The portfolio's first ticket sets the POS document template (also stored as the
            // SetPOS template), the editor type, and the main product code and name, all looked up
            // from that ticket's product.
            if (portfolio.TicketList.isEmpty() == false) {
                // we take the first ticket of the portfolio
                DOTicket ticket = portfolio.TicketList.getItem(0);

                DOProduct product = OC.<DOEnt_Product>getSync(DOEnt_Product.class, ticket.ProductId.getString()).Product;
                mediaRef.DocTemplateId.setString(PrintTicketUtils.getValidTemplateId(
                        SaleFlow.shopCartController.getWorkstationTypeDocTemplateList(LkSNWorkstationType.POS, product)));
                mediaRef.SetPOS_DocTemplateId.setString(mediaRef.DocTemplateId.getString());

                mediaRef.SetPOS_DocEditorType.setInt(SaleFlow.shopCartController.getWorkstationTypeDocEditorType(LkSNWorkstationType.POS, product));

                mediaRef.MainProductCode.assign(product.ProductCode);
                mediaRef.MainProductName.assign(product.ProductName);
                // Group tickets are priced as unit amount × group quantity, for example 2500 × 4 =
                // 10000. A group quantity of 0 keeps the unit amount as the price.
                if (ticket.GroupQuantity.getInt() > 0) {
                    mediaRef.MainTicketPrice.setMoney(ticket.UnitAmount.getMoney() * ticket.GroupQuantity.getInt());
                } else {
                    mediaRef.MainTicketPrice.assign(ticket.UnitAmount);
                }
            }
        }
        addMediaToCart(mediaRef, transactionType);
    }

    // --------------------------

    public void holdUpdatedIfNeeded(LookupItem holdStatus) {
        SaleFlow.shopCartController.holdUpdatedIfNeeded(holdStatus);
    }

    public void holdReleaseIfNeeded() {
        SaleFlow.shopCartController.holdReleaseIfNeeded();
    }

    /**
     * Besides emptying the cart through the controller (optionally releasing holds), clears the
     * wallet-activity and portfolio-settlement caches so the next cart does not reuse data from
     * the previous one.
     */
    public void emptyShopCart(boolean holdReleaseIfNeeded) {
        // before managing the shopcart, flush pending notify log to the server.
        BL.flushPendingNotifyLogsIfOnline();
        SaleFlow.shopCartController.emptyShopCart(holdReleaseIfNeeded);
        SaleFlow.clearWalletActivityCache();
        PortfolioSettlementUtils.clearPortfolioSettlementCache();
    }

    public void emptyShopCart() {
        emptyShopCart(true);
    }

    /**
     * An already empty cart reports done(true) without a dialog. Otherwise the cart is emptied
     * only on Ok, inside an update bracket, and the listener receives true for Ok and false for
     * any other button.
     */
    public void emptyShopCartConfirm(final IEmptyShopCartConfirmListener listener) {
        IMsgDlgListener internalListener = new MsgDlgAdapter() {
            protected void doBtnClicked(MsgDlgBtn btn) {
                if (btn == MsgDlgBtn.btnOk) {
                    beginItemUpdate();
                    try {
                        emptyShopCart();
                    } finally {
                        endItemUpdate();
                    }
                }
                if (listener != null) {
                    listener.done(btn == MsgDlgBtn.btnOk);
                }
            }
        };

        if (isShopCartEmpty()) {
            if (listener != null) {
                listener.done(true);
            }

        } else {
            MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(),
                    CFG.getLang().Common.EmptyShopCartConfirm.getText(), internalListener,
                    MsgDlgBtn.btnOk, MsgDlgBtn.btnAbort);
        }
    }

    // -------------------------------------------------------------------

    private void checkCheckoutRights() {
        // Sales to an account skip every check below. For cash sales, a positive amount due needs
        // the payment right, any item with document templates needs the print right, and the
        // amount due is compared with the configured caps.
        if (getShopCart().AccountId.isNull() == false) {
            // 'normal' sale to account
            return;
        }

        // .. sale to cash
        if (getShopCart().TotalDue.getMoney() > 0) {
            if (!CFG.getRights().POS_Payment.getBoolean()) {
                throw new EUserException(CFG.getLang().Right.POS_PaymentError.getText());
            }
        }

        if (!CFG.getRights().POS_Print.getBoolean()) {
            for (DOShopCartItem sci : getShopCart().Items.getItems()) {
                if (sci.DocTemplateIDs.isEmpty() == false) {
                    throw new EUserException(CFG.getLang().Right.POS_PrintError.getText());
                }
            }
        }

        // .. check if max sale amount exceeded for sale, void transaction 'or' max refund amount exceeded for refund
        if (getShopCart().TotalDue.getMoney() > 0) {
            // Sale cap: a due amount of 1200 against a MaxSaleAmount of 1000 throws, while an
            // equal amount passes. With no cap configured, nothing is checked.
            if (CFG.getRights().MaxSaleAmount.isNull() == false) {
                if (getShopCart().TotalDue.getMoney() > CFG.getRights().MaxSaleAmount.getMoney()) {
                    throw new EUserException(CFG.getLang().Right.MaxAmount_ExceededError.getText());
                }
            }
        } else if (getShopCart().TotalDue.getMoney() < 0 && SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid, LkSNTransactionType.TicketVoid)) {
            // The refund cap applies only to sale and ticket voids, using the absolute amount: a
            // due amount of -150 against MaxRefundAmount 100 gives 150 > 100 and throws. A due
            // amount of 0 checks neither cap.
            if (CFG.getRights().MaxRefundAmount.isNull() == false) {
                if (getShopCart().TotalDue.getMoney() * -1 > CFG.getRights().MaxRefundAmount.getMoney()) {
                    throw new EUserException(CFG.getLang().Right.MaxAmount_ExceededError.getText());
                }
            }
        }
    }

    /**
     * Runs the completeness checks in a fixed order: media, upgrade, biometric, primary ticket,
     * item quantity. The first failure selects its item so the operator sees it, then throws that
     * check's message; later checks are not run.
     */
    private void checkBeforeCheckout() {
        DOShopCartItem requiresMedia = checkRequiredMedia();
        if (requiresMedia != null) {
            setSelItem(requiresMedia);
            throw new EUserException(CFG.getLang().Common.MediaRequired.getText());
        }

        DOShopCartItem requiresUpgrade = checkRequiredUpgrade();
        if (requiresUpgrade != null) {
            setSelItem(requiresUpgrade);
            throw new EUserException(CFG.getLang().Common.UpgradeListEmptyError.getText());
        }

        DOShopCartItem requiresBiometric = checkRequiredBiometric();
        if (requiresBiometric != null) {
            setSelItem(requiresBiometric);
            throw new EUserException(CFG.getLang().Biometric.BiometricRequired.getText());
        }

        DOShopCartItem requiresPrimTickets = checkRequiredPrimaryTck();
        if (requiresPrimTickets != null) {
            setSelItem(requiresPrimTickets);
            throw new EUserException(CFG.getLang().Common.PrimaryTicketRequired.getText());
        }

        DOShopCartItem requiresItemQuantity = checkRequiredItemQuantity();
        if (requiresItemQuantity != null) {
            setSelItem(requiresItemQuantity);
            throw new EUserException(CFG.getLang().Common.QtyDifferentFromZero.getText());
        }
    }

    /**
     * Rights checks and item checks throw synchronously. Only when both pass does the shared
     * checkout manager run its asynchronous checks, and doCheckOut runs from their checksDone.
     */
    public void checkOut() {
        checkCheckoutRights();
        checkBeforeCheckout();
        checkCheckoutkManager.execute(new CheckManagerBase.Adapter() {
            @Override
            public void checksDone() {
                doCheckOut();
            }
        });
    }

    private void doCheckOut() {
        beginItemUpdate();
        // Seat holds are frozen first so that leaving the step does not auto-release them.
        try {
            // Prevent auto-release of current Holds and Locks
            holdUpdatedIfNeeded(LkSNSeatHoldStatus.Freeze);

            // Re-requests the locks doActivate took, this time as strong locks, before
            // SaleFlow.stepDone advances the flow to the next step.
            updatePortfolioLockIfNeeded(true);
            updateVoucherLockIfNeeded(true);
            updateReservationLockIfNeeded(true);

            SaleFlow.stepDone(this);
        } finally {
            endItemUpdate();
        }
    }

    // region Functions for Step Selection

    public DOShopCartItem getSelItem() {
        return SaleFlow.shopCartController.getSelItem();
    }

    public Integer getTotalTicketQuantity() {
        return SaleFlow.shopCartController.getTotalTicketQuantity();
    }

    public void setSelItem(DOShopCartItem value) {
        SaleFlow.shopCartController.setSelItem(value);
    }

    /**
     * Uses the account's sale channel when set, otherwise the current workstation's channel.
     * recalcPrices decides whether setSaleChannelId may offer to reprice existing items.
     */
    private void updateSaleChannel(boolean recalcPrices) {
        String wksSaleChannelId = CFG.getCurrWorkstation().SaleChannelId.getString();
        setSaleChannelId(getShopCart().AccountSaleChannelId.isNull(wksSaleChannelId), recalcPrices);
    }

    public void setOwnerAccount(String accountId) {
        // Loads the account in a background thread and applies it through
        // setOwnerAccount(DOAccount), keeping the loading flag raised meanwhile. The finally block
        // clears the flag even when loading or applying throws.
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                setLoading(true);
                try {
                    DOAccount account = OC.<DOEnt_Account>getSync(DOEnt_Account.class, accountId).Account;
                    setOwnerAccount(account);
                } finally {
                    setLoading(false);
                }
            }
        });
    }

    public void setOwnerAccount(DOAccount account, boolean treatAsStraightSale) {
        // Applies an account as cart owner, or clears the reservation when account is null. Both
        // paths then re-derive the sale channel with repricing allowed and refresh enablement and
        // item state.
        beginItemUpdate();
        try {
            DOShopCart shopCart = getShopCart();
            if (account != null) {
                // A saved reservation that already belongs to another account cannot change owner;
                // the same account or an unsaved cart is accepted. Inactive accounts are refused
                // before anything is copied.
                if (!shopCart.Reservation.SaleId.isNull() && !shopCart.AccountId.isNull() && !shopCart.AccountId.isSameString(account.AccountId)) {
                    throw new EUserException(CFG.getLang().Common.ChangeResAccountError.getText());
                }

                if (!account.AccountStatus.isLookup(LkSNAccountStatus.Active)) {
                    throw new EUserException(CFG.getLang().Account.AccountDisabledError.getText());
                }
                shopCart.TreatAsStraightSale.setBoolean(treatAsStraightSale);

                shopCart.AccountId.assign(account.AccountId);
                shopCart.AccountCode.assign(account.AccountCode);
                shopCart.AccountName.assign(account.DisplayName);

                // Meta Data (First name and Last name)
                shopCart.AccountFirstName.setString(SnappUtils.findMetaDataValueByType(account.MetaDataList.getItems(), LkSNMetaFieldType.FirstName));
                shopCart.AccountLastName.setString(SnappUtils.findMetaDataValueByType(account.MetaDataList.getItems(), LkSNMetaFieldType.LastName));

                // Financial Data
                if (account.AccountFinance.OutstandingDebt.getBoolean() && account.AccountFinance.OutstandingSaleChannelId.isNull() == false) {
                    // An outstanding debt with its own sale channel takes precedence over the
                    // account's usual sale channel.
                    shopCart.AccountSaleChannelId.assign(account.AccountFinance.OutstandingSaleChannelId);
                } else {
                    shopCart.AccountSaleChannelId.assign(account.AccountFinance.SaleChannelId);
                }

                shopCart.AccountPaymentMethodIDs.assign(account.AccountFinance.PaymentMethodIDs);

                // A straight sale wishes approval, payment, encoding, printing and validation
                // together. Otherwise the reservation auto-purges unless the account has a purge
                // lock, and approval is wished when the operator holds the approve right.
                if (treatAsStraightSale) {
                    shopCart.Reservation.WishedApproval.setBoolean(true);
                    shopCart.Reservation.WishedPayment.setBoolean(true);
                    shopCart.Reservation.WishedEnc.setBoolean(true);
                    shopCart.Reservation.WishedPrint.setBoolean(true);
                    shopCart.Reservation.WishedValidation.setBoolean(true);
                } else {
                    shopCart.Reservation.AutoPurge.setBoolean(account.AccountFinance.ResPurgeLock.getBoolean() == false);
                    if (CFG.getRights().ReservationApprove.getBoolean()) {
                        shopCart.Reservation.WishedApproval.setBoolean(true);
                        shopCart.Reservation.WishedDisapproval.setBoolean(false);
                    }
                }

                // Tax exemption is applied only with an approved certificate that is not past
                // expiry; a missing expiry date counts as valid. Applying it recalculates totals
                // recursively. Otherwise a warning dialog is shown and TaxExempt is left
                // unchanged.
                if (account.TaxExemptCount.getInt() > 0) {
                    JvDate2 expDate = account.TaxExemptCertificateExpiration.getDate2();
                    String warningMessage = null;
                    if (!account.TaxExemptCertificateApproved.getBoolean()) {
                        warningMessage = CFG.getLang().Account.TaxExemptApprovedError.getText();
                    } else if (expDate != null && expDate.isBefore(JvDate2.date())) {
                        warningMessage = CFG.getLang().Account.TaxExemptExpiredError.getText(CFG.format(expDate, VgsDef.ShortDateFormat));
                    }

                    if (warningMessage == null) {
                        shopCart.TaxExempt.setBoolean(true);
                        SaleFlow.shopCartController.recalcCartTotals(true, false);
                    } else {
                        String title = CFG.getLang().Common.Warning.getText();
                        MsgDlg.showDialog("warning.png", title, warningMessage, null, MsgDlgBtn.btnOk);
                    }
                }

                SaleFlow.shopCartController.enableDisableOrderApproveAction();
                // The receipt language falls back to the account's default language when its own
                // is empty. The receipt email is the first EmailAddress1 or EmailAddress2 value
                // found in metadata order.
                shopCart.ReceiptLangISO.setString(account.LangISO.isNull(account.DefaultLangISO.getString()));

                // looking for best email address to use when sending receipt
                for (DOMetaDataItem mdi : account.MetaDataList.getItems()) {
                    if (mdi.MetaFieldType.isLookup(LkSNMetaFieldType.EmailAddress1, LkSNMetaFieldType.EmailAddress2)) {
                        shopCart.ReceiptEmailAddress.assign(mdi.Value);
                        break;
                    }
                }

                // Unsaved carts show the localized "New" text as their sale code.
                if (shopCart.Reservation.SaleCode.isNull()) {
                    shopCart.Reservation.SaleCode.setString(CFG.getLang().Common.New.getText());
                }

                // Last Owner Account
                CFG.Config.LastAccountId.assign(account.AccountId);
                // Persists the chosen owner as the last account in the configuration file.
                CFG.Config.saveToFile();

            } else {
                shopCart.Reservation.clear();
            }

            updateSaleChannel(true);
            enableDisable();
            itemChanged();
        } finally {
            endItemUpdate();
        }
    }

    public void setOwnerAccount(DOAccount account) {
        setOwnerAccount(account, false);
    }

    /**
     * Copies the chosen membership onto the cart's MembershipTicket field by field. A null
     * membership is ignored.
     */
    public void setMembershipProduct(DOMembershipRef checkedMembership) {
        if (checkedMembership != null) {
            beginItemUpdate();
            try {
                getShopCart().MembershipTicket.AccountId.assign(checkedMembership.AccountId);
                getShopCart().MembershipTicket.AccountName.assign(checkedMembership.AccountName);
                getShopCart().MembershipTicket.IconName.assign(checkedMembership.IconName);
                getShopCart().MembershipTicket.PortfolioId.assign(checkedMembership.PortfolioId);
                getShopCart().MembershipTicket.ProductCode.assign(checkedMembership.ProductCode);
                getShopCart().MembershipTicket.ProductId.assign(checkedMembership.ProductId);
                getShopCart().MembershipTicket.ProductName.assign(checkedMembership.ProductName);
                getShopCart().MembershipTicket.ProductCategoryId.assign(checkedMembership.ProductCategoryId);
                getShopCart().MembershipTicket.TicketCode.assign(checkedMembership.TicketCode);
                getShopCart().MembershipTicket.TicketId.assign(checkedMembership.TicketId);
                getShopCart().MembershipTicket.ValidDateFrom.assign(checkedMembership.ValidDateFrom);
                getShopCart().MembershipTicket.ValidDateTo.assign(checkedMembership.ValidDateTo);
                itemChanged();
                enableDisable();
            } finally {
                endItemUpdate();
            }
        }
    }

    /**
     * Sets the shopcart membership to current portfolio validly membership.
     *
     * @param portfolio the portfolio to check for a valid membership
     * @throws EUserException if no valid membership is found.
     */
    public void setMembershipPortfolio(DOPortfolio portfolio) {
        if (portfolio != null) {
            ArrayList<DOMembershipRef> membershipList = new ArrayList<DOMembershipRef>();

            // A ticket counts as a membership when its product is a membership, it is not Blocked,
            // and the fiscal date lies within its validity; both bounds are inclusive and either
            // may be open.
            for (DOTicket tck : portfolio.TicketList.getItems()) {
                if (tck.ProductMembership.getBoolean() &&
                        tck.TicketStatus.isLookup(LkSNTicketStatus.Blocked) == false &&
                        (tck.ValidDateFrom.isNull() || tck.ValidDateFrom.getDate2().isBeforeOrEquals(CFG.getFiscalDate())) &&
                        (tck.ValidDateTo.isNull() || tck.ValidDateTo.getDate2().isAfterOrEquals(CFG.getFiscalDate()))) {
                    DOMembershipRef membership = new DOMembershipRef();
                    membership.AccountId.assign(portfolio.AccountId);
                    membership.AccountName.assign(portfolio.AccountName);
                    membership.PortfolioId.assign(portfolio.PortfolioId);
                    membership.IconName.assign(tck.IconName);
                    membership.TicketId.assign(tck.TicketId);
                    membership.TicketCode.assign(tck.TicketCode);
                    membership.ProductCategoryId.assign(tck.ProductCategoryId);
                    membership.ProductId.assign(tck.ProductId);
                    membership.ProductCode.assign(tck.ProductCode);
                    membership.ProductName.assign(tck.ProductName);
                    membership.ValidDateFrom.assign(tck.ValidDateFrom);
                    membership.ValidDateTo.assign(tck.ValidDateTo);

                    membershipList.add(membership);
                }
            }

            // Several candidates open DlgMembershipSelection, a single one is applied directly,
            // and none throws NoValidMembershipWarning.
            if (membershipList.size() > 1) {
                // we ask for the right membership
                DlgMembershipSelection.showDialog(membershipList);

            } else if (membershipList.size() == 1) {
                setMembershipProduct(membershipList.get(0));

            } else {
                throw new EUserException(CFG.getLang().Common.NoValidMembershipWarning.getText());
            }
        }
    }

    public void setMembershipAccount(DOAccount account) {
        // Only the account's first portfolio is checked for a membership. An account with no
        // portfolios sets no membership but is still stored as the last account.
        if (account != null) {
            beginItemUpdate();
            try {
                FtList<DOPortfolio> portfolioList = WsBO.portfolio_LookupByAccountId(account.AccountId.getString());
                if (portfolioList.getSize() > 0) {
                    setMembershipPortfolio(portfolioList.getItem(0));
                }

                // Last Owner Account
                CFG.Config.LastAccountId.assign(account.AccountId);
                CFG.Config.saveToFile();

            } finally {
                endItemUpdate();
            }
        }
    }

    private void showPartialPrintConfirmDialog() {
        // On Yes, switches the transaction to MediaPrint and checks out at once, so the
        // reservation's unprinted media count shown in the message can be printed.
        String msg = CFG.getLang().Reservation.NotPrintedMediaWarning.getText(getShopCart().Reservation.NotPrintedMediaCount.getString());
        MsgDlg.showConfirm(msg, new MsgDlgAdapter() {
            protected void doYes() {
                getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.MediaPrint);
                checkOut();
            }
        });
    }

    public void loadShopCart(DOShopCart shopCart) {
        // Normal-sale carts that belong to an open tab are handed to the controller as an open
        // tab, aborting with lock details when another station holds it. Every other cart replaces
        // the current one.
        if (!shopCart.Opentab.OpentabId.isNull() && shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.Normal)) {
            DOLockInfo lockInfo = new DOLockInfo();
            if (!SaleFlow.shopCartController.setOpentab(shopCart.Opentab, lockInfo)) {
                PanelDlg.show(new LockInfoPanel(null, lockInfo, CFG.getLang().Sale.SaleLockNotes.getText(lockInfo.EntityDesc.getEmptyString())));
                EAbort.raise();
            }
        } else {
            beginItemUpdate();
            try {
                // The supervisor user is captured before emptying and re-applied after the new
                // cart is assigned.
                DOUser supUser = CFG.getSupUser();
                emptyShopCart();
                getShopCart().assign(shopCart);
                // Loading stays true through the recalculation and item notifications and is
                // cleared at the end of the method.
                getShopCart().Loading.setBoolean(true);
                recalcCartTotals(true, false);
                if (supUser != null) {
                    CFG.setSupUser(supUser);
                }

                if (!shopCart.AccountId.isNull()) {
                    // Last Sale
                    CFG.Config.LastSaleCode.setString(shopCart.Reservation.SaleCode.getString());
                    // Last Owner Account
                    CFG.Config.LastAccountId.assign(shopCart.AccountId);
                    CFG.Config.saveToFile();
                }

                // Passing false keeps the loaded cart's prices instead of offering a
                // recalculation.
                updateSaleChannel(false);

                // Last Adding Selection
                if (getShopCart().Items.isEmpty()) {
                    // An empty loaded cart has nothing to select, so only the selection event
                    // fires; otherwise the first item becomes the selection.
                    selChanged();
                } else {
                    setSelItem(getShopCart().Items.getItem(0));
                }

                // The reservation approve action starts disabled for a freshly loaded cart.
                SaleFlow.shopCartController.resApproveActionEnabled = false;

                itemChanged();
            } finally {
                endItemUpdate();
            }

            // A validated, non-deleted reservation with unprinted media offers the partial-print
            // checkout after loading.
            if (shopCart.Reservation.SaleStatus.isLookup(LkSNSaleStatus.Deleted) == false &&
                    shopCart.Reservation.Validated.getBoolean() == true &&
                    shopCart.Reservation.NotPrintedMediaCount.getInt() > 0) {
                showPartialPrintConfirmDialog();
            }
        }

        getShopCart().Loading.setBoolean(false);
    }

    public synchronized void loadShopCart(String saleCode) {
        // Accepts a sale id (UUID) or a sale code; a code must match exactly one sale. Outside
        // training mode a non-strong sale lock must be won, and then the cart loads in the
        // background with the loading flag raised until it finishes.
        boolean acquired = false;

        if (!JvUtils.isValidUUID(saleCode)) {
            // we got a saleCode search for it
            FtList<DOFindAnswer> list = WsBO.sale_find(saleCode);
            if (list.isEmpty()) {
                throw new EUserException(CFG.getLang().Sale.OrderNotFoundError.getText());
            } else if (list.getSize() > 1) {
                throw new EUserException(CFG.getLang().Sale.MultipleOrderError.getText());
            } else {
                saleCode = list.getItem(0).SaleId.getString();
            }
        }
        final String saleId = saleCode;

        DOLockInfo lockInfo = new DOLockInfo();
        if (!BL.getActionMan().aTrainingMode.isSelected()) acquired = WsBO.lock_AcquireLock(LkSNEntityType.Sale, saleId, false, lockInfo);

        if (BL.getActionMan().aTrainingMode.isSelected() || acquired) {
            // lock has been acquired
            setLoading(true);
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        // Fetching and applying run off the event thread, and setLoading(false) in
                        // finally runs even when the load throws.
                        DOShopCart shopCart = WsBO.shopCart_LoadShopCart(saleId);
                        loadShopCart(shopCart);
                    } finally {
                        setLoading(false);
                    }
                }
            });
        } else {
            PanelDlg.show(new LockInfoPanel(null, lockInfo, CFG.getLang().Sale.SaleLockNotes.getText(lockInfo.EntityDesc.getEmptyString())));
            EAbort.raise();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        // The event fires only on a real change, so setting the same value twice notifies once.
        if (this.loading != loading) {
            this.loading = loading;
            JvEventDispatcher.fire(this, EVENT_ShopCartLoading);
        }
    }

    public String getSaleChannelId() {
        return getShopCart().SaleChannelId.getString();
    }

    public void setSaleChannelId(final String saleChannelId, final boolean recalcPrices) {
        // The same channel does nothing. When repricing is requested and the cart has items, the
        // switch happens only if the operator confirms; otherwise it is applied at once.
        if (!getShopCart().SaleChannelId.isSameString(saleChannelId)) {
            if (recalcPrices && !getShopCart().Items.isEmpty()) {
                MsgDlg.showConfirm(CFG.getLang().SaleChannel.ChangeRecalculateMessage.getText(), new MsgDlgAdapter() {
                    protected void doYes() {
                        SaleFlow.shopCartController.setSaleChannelId(saleChannelId, recalcPrices);
                    }
                });

            } else {
                SaleFlow.shopCartController.setSaleChannelId(saleChannelId, recalcPrices);
            }
        }
    }

    /**
     * Joins the performance's event name, location name and formatted start with " - ", leaving
     * out any part that is null. A null performance gives an empty string.
     */
    public static String calcEventDesc(DOPerformanceRef perf) {
        if (perf == null) return "";
        String[] values = new String[0];
        if (!perf.EventName.isNull()) {
            values = JvArray.add(perf.EventName.getString(), values);
        }
        if (!perf.LocationName.isNull()) {
            values = JvArray.add(perf.LocationName.getString(), values);
        }
        if (!perf.DateTimeFrom.isNull()) {
            values = JvArray.add(JvDateUtils.format(perf.DateTimeFrom.getTime(), VgsDef.ShortDateTimeFormat), values);
        }
        return JvArray.arrayToString(values, " - ");
    }

    /**
     * Same-day windows show the date once, followed by start and end times. Windows spanning days
     * show full date-times at both ends.
     */
    public static String calcResourceDesc(JvDate2 dtFrom, JvDate2 dtTo) {
        if (dtFrom.isSameDay(dtTo)) {
            return CFG.format(dtFrom, VgsDef.ShortDateFormat) + "   -   " + CFG.format(dtFrom, VgsDef.ShortTimeFormat) + " / " + CFG.format(dtTo, VgsDef.ShortTimeFormat);
        } else {
            return CFG.format(dtFrom, VgsDef.ShortDateTimeFormat) + "   -   " + CFG.format(dtTo, VgsDef.ShortDateTimeFormat);
        }
    }

    /**
     * Picks a grouping label in priority order: promo rule, portfolio, resource hold window, then
     * by performance count (0 gives Other, 1 gives that performance's description, more gives the
     * multiple-performances label).
     */
    public static String getItemGroupingDesc(DOShopCartItem item) {
        if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule)) {
            return CFG.getLang().Product.PromoRules.getText();
        } else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
            return CFG.getLang().Common.Portfolio.getText();
        } else if (item.ResourceHoldId.isNull() == false) {
            return calcResourceDesc(item.ResourceFrom.getDate2(), item.ResourceTo.getDate2());
        } else if (item.PerformanceList.getItems().size() == 0) {
            return CFG.getLang().Common.Other.getText();
        } else if (item.PerformanceList.getItems().size() == 1) {
            return calcEventDesc(item.PerformanceList.getItems().get(0));
        } else {
            return CFG.getLang().Performance.MultiplePerformance.getText();
        }
    }

    public boolean isSupUser() {
        return SaleFlow.shopCartController.isSupUser();
    }

    private void setTransactionTypeNormal(boolean transactionTypeNormal) {
        if (this.transactionTypeNormal != transactionTypeNormal) {
            this.transactionTypeNormal = transactionTypeNormal;
            itemChanged();
        }
    }

    /**
     * Delta needed to reach newQuantity while keeping the sign of negative lines: quantity 2 to 5
     * gives 3; quantity -3 to 5 gives -5 - (-3) = -2. A newQuantity of 0 or less returns 0, so
     * this path makes no change.
     */
    public static int calcQuantityDelta(DOShopCartItem siDO, int newQuantity) {
        if (newQuantity > 0) {
            if (siDO.Quantity.getInt() < 0) newQuantity *= -1;
            return newQuantity - siDO.Quantity.getInt();
        } else {
            return 0;
        }
    }

    /**
     * Stores the answer and tries to handle it at once. While the cart has items it stays pending
     * for a later handleOfflineReconciliationError call.
     */
    private void setOfflineLoginReconciliationError(DOOfflineLoginAnswer ansDO) {
        offlineReconciliationError = ansDO;
        handleOfflineReconciliationError();
    }

    public synchronized void handleOfflineReconciliationError() {
        // Acts only when an error is pending and the cart is empty. It locks the workstation,
        // clears the pending error, then shows a message naming the current user and the other
        // workstation.
        if (offlineReconciliationError != null && isShopCartEmpty()) {
            String text = CFG.getLang().Common.OfflineLoginReconcileError.getText(CFG.getCurrUser().AccountName.getString(),
                    offlineReconciliationError.WorkstationName.getString());
            AppPOS.lockWorkstation();
            setOfflineLoginReconciliationError(null);
            MsgDlg.showDialog("warning.png", "Offline Login", text, null, MsgDlgBtn.btnOk);
        }
    }

    /**
     * Keeps reconciliation threads from overlapping: it is set before the thread starts and reset
     * in that thread's finally block.
     */
    private boolean offlineLoginReconciliation = false;

    private synchronized void offlineLoginReconciliation() {

        // Runs only when WsBO reports a connection, BL.isOfflineLogin() is true and no
        // reconciliation is running. After the server answers, the offline flag is cleared; a
        // workstation id other than the current one becomes a pending error. Failures go to
        // Application.handleException.
        if (WsBO.isConnected() && BL.isOfflineLogin() && !offlineLoginReconciliation) {
            offlineLoginReconciliation = true;
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        DOOfflineLoginAnswer ansDO = WsBO.login_offlineLogin();
                        BL.setOfflineLogin(false);
                        if (!ansDO.WorkstationId.isSameString(CFG.getCurrWorkstation().WorkstationId)) {
                            setOfflineLoginReconciliationError(ansDO);
                        }
                    } catch (Throwable t) {
                        Application.handleException(t);
                    } finally {
                        offlineLoginReconciliation = false;
                    }
                }
            });
        }
    }

    public void setCashoutWallet(DOPortfolio portfolio, String mediaCode) {
        String sMediaCode = mediaCode;
        // The transaction type is forced to PortfolioSettlement when needed, and settlement is
        // passed on, so addPortfolioToCart asks the reuse questions for Ask media.
        LookupItem transactionType = getShopCart().Transaction.TransactionType.getLkValue();
        if (transactionType.isLookup(LkSNTransactionType.PortfolioSettlement) == false) {
            getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.PortfolioSettlement);
        }

        // Without a media code, the first code of the portfolio's first media is used. If there is
        // none, null is passed on.
        if (sMediaCode == null && portfolio.MediaList.getSize() > 0 && portfolio.MediaList.getItem(0).MediaCodeList.getSize() > 0) {
            sMediaCode = portfolio.MediaList.getItem(0).MediaCodeList.getItem(0).MediaCode.getString();
        }
        addPortfolioToCart(portfolio, sMediaCode, LkSNTransactionType.PortfolioSettlement);

        // cash out the whole wallet balance of the portfolio.
        for (DOShopCartItem item : SaleFlow.getShopCart().Items.getItems()) {
            // Each detail of this portfolio gets a wallet deposit equal to minus its balance (a
            // balance of 5000 becomes -5000). Items with a changed detail are recalculated
            // recursively.
            boolean changed = false;
            for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                if (detail.PortfolioId.equals(portfolio.PortfolioId)) {
                    detail.WalletDeposit.setMoney(-portfolio.WalletBalance.getMoney());
                    changed = true;
                }
            }
            if (changed) SaleFlow.getStepSelection().recalcItemTotals(item, true);
        }
    }

    // region HANDLE SCOUT SELECTION

    private final transient ISearchListener<AccountEditBean> accountAddListener = new ISearchListener<AccountEditBean>() {
        // Adds the account's main portfolio as a normal-sale item, or a new portfolio built from
        // the account when it has none. With createNew set, it opens another editor for the same
        // entity type using this listener, so several accounts can be added in a row.
        @Override
        public void done(AccountEditBean aeb) {
            DOPortfolio portfolio;
            if (aeb.account.MainPortfolioId.isNull() == false) {
                portfolio = WsBO.portfolio_LookupByPortfolioId(aeb.account.MainPortfolioId.getString());
            } else {
                portfolio = new DOPortfolio();
                SnappUtils.assignAccountToPortfolio(aeb.account, portfolio);
            }

            SaleFlow.getStepSelection().addPortfolioToCart(portfolio, null, LkSNTransactionType.Normal);

            if (aeb.createNew) {
                TaskPadBody tpb = new TPB_AccountEdit(null, aeb.account.EntityType.getLkValue(), accountAddListener);
                Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L, true);
            }
        }
    };

    // ---------

    private final transient ISearchListener<AccountEditBean> accountEditListener = new ISearchListener<AccountEditBean>() {
        @Override
        public void done(AccountEditBean aeb) {
            // Re-points the selected item at the edited account: the portfolio's account fields,
            // the item's displayed product name and, for media items, the media reference and the
            // first item detail.
            DOPortfolio portfolio;
            if (aeb.account.MainPortfolioId.isNull() == false) {
                portfolio = WsBO.portfolio_LookupByPortfolioId(aeb.account.MainPortfolioId.getString());
            } else {
                portfolio = new DOPortfolio();
                SnappUtils.assignAccountToPortfolio(aeb.account, portfolio);
            }

            DOShopCartItem selItem = SaleFlow.getStepSelection().getSelItem();

            // portfolio
            selItem.Portfolio.AccountId.assign(portfolio.AccountId);
            selItem.Portfolio.AccountCode.assign(portfolio.AccountCode);
            selItem.Portfolio.AccountName.assign(portfolio.AccountName);
            selItem.Portfolio.AccountCategoryId.assign(portfolio.AccountCategoryId);
            selItem.Portfolio.AccountCategoryRecursiveName.assign(portfolio.AccountCategoryRecursiveName);
            selItem.Portfolio.AccountProfilePictureId.assign(portfolio.AccountProfilePictureId);

            // product name for item detail
            SaleFlow.getStepSelection().getSelItem().ProductName.assign(selItem.Portfolio.AccountName);

            if (selItem.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {
                // media
                selItem.MediaRef.AccountId.assign(portfolio.AccountId);
                selItem.MediaRef.AccountCode.assign(portfolio.AccountCode);
                selItem.MediaRef.AccountName.assign(portfolio.AccountName);
                selItem.MediaRef.AccountCategoryRecursiveName.assign(portfolio.AccountCategoryRecursiveName);
                selItem.MediaRef.AccountProfilePictureId.assign(portfolio.AccountProfilePictureId);

                DOShopCartItemDetail detail = selItem.ItemDetailList.findFirst();
                if (detail != null) {
                    detail.AccountId.assign(portfolio.AccountId);
                    detail.AccountCode.assign(portfolio.AccountCode);
                    detail.AccountName.assign(portfolio.AccountName);
                }
            }
        }
    };

    /**
     * edit picks the listener that rewrites the selected item; otherwise accounts are added as new
     * items. An item already linked to an account opens that account, and anything else opens a
     * blank Person editor.
     */
    public void pickupItemAccount(boolean edit) {
        TPB_AccountEdit tpbAccount;
        final DOShopCartItem item = SaleFlow.getStepSelection().getSelItem();
        ISearchListener<AccountEditBean> listener = edit ? accountEditListener : accountAddListener;

        if (item != null && !item.Portfolio.AccountId.isNull()) {
            // We open the details of the current Account pointed by the selected tickets.
            tpbAccount = new TPB_AccountEdit(null, item.Portfolio.AccountId.getString(), listener);
        } else {
            tpbAccount = new TPB_AccountEdit(null, LkSNEntityType.Person, listener);
        }

        Application.tpMain.setActiveBody(tpbAccount, AnimationEffect.R2L, true);
    }

    // ---------

    private void showWalletDepositDialog(String defaultText) {
        // The hint shows the minimum top-up when one is configured, otherwise a plain amount
        // label.
        if (CFG.getRights().WalletMinimumTopup.isNull()) {
            walletAmountHint = CFG.getLang().Common.Amount.getText();
        } else {
            walletAmountHint = CFG.getLang().Common.MinimumAmount.getText(JvString.formatCurr(CFG.getRights().WalletMinimumTopup.getMoney()));
        }

        FrmInput.execute("wallet.png", CFG.getLang().Common.Amount.getText(), walletAmountHint, defaultText, new FrmInputAdapter() {
            public void done(String text) {
                final DOShopCartItem item = getSelItem();
                if (item != null) {
                    // Comma decimals are accepted: "12,50" becomes 12.50 before money encoding,
                    // and unparseable text becomes 0.
                    long amount = FtCurrency.encodeMoney(JvString.strToFloatDef(JvString.replace(text, ",", "."), 0));
                    // Amounts below the minimum top-up are rejected with the hint text, and
                    // negative amounts with an invalid-amount error. An unchanged amount returns
                    // without touching the cart.
                    if (!CFG.getRights().WalletMinimumTopup.isNull() && amount < CFG.getRights().WalletMinimumTopup.getMoney()) {
                        throw new EUserException(walletAmountHint);
                    }

                    // negative amounts are not allowed
                    if (amount < 0) {
                        throw new EUserException(CFG.getLang().Common.InvalidAmount.getText());
                    }

                    if (amount == item.WalletDeposit.getMoney()) return;

                    // The wallet cap is checked with the item's current deposit, the new amount
                    // and the portfolio balance before the item's deposit is updated.
                    SaleFlow.shopCartController.checkWalletCap(item.Portfolio.MainPortfolioId.getString(),
                            item.WalletDeposit.getMoney(), amount, item.Portfolio.WalletBalance.getMoney());
                    SaleFlow.shopCartController.updateItemWalletDeposit(item, amount);
                }
            }
        });
    }

    public void pickupItemDeposit() {
        DOShopCartItem item = getSelItem();
        if (item != null) {
            showWalletDepositDialog(item.WalletDeposit.getString());
        }
    }

    // ---------

    public void pickupPortfolioGroup() {
        // Works in two steps: first search for an account, then open it in the editor. On
        // confirming, the cart is grouped with that account's main portfolio and labelled with its
        // display name.
        final ISearchListener<AccountEditBean> editListener = new ISearchListener<AccountEditBean>() {
            @Override
            public void done(AccountEditBean aeb) {
                getShopCart().GroupWithPortfolioId.assign(aeb.account.MainPortfolioId);
                getShopCart().GroupWithPortfolioDesc.assign(aeb.account.DisplayName);
            }
        };

        final ISearchListener<AccountSearchBean> searchListener = new ISearchListener<AccountSearchBean>() {
            @Override
            public void done(AccountSearchBean asb) {
                // now we get a holder for the selected value displayed in Account Edit.
                TaskPadBody tpb = new TPB_AccountEdit(null, asb.account.AccountId.getString(), editListener);
                Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L, true);
            }
        };

        TaskPadBody tpb = new TPB_AccountSearch(null, searchListener);
        Application.tpMain.setActiveBody(tpb, AnimationEffect.R2L, true);
    }

    // region VOUCHER

    public void initVoucherIssueTransaction(DOAccountRef account) {
        // Switches the cart to voucher issue for the given account, with quantity 1 and validity
        // from today to today, inside one update bracket.
        beginItemUpdate();
        try {
            // Init Voucher Issue Transaction
            getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.VoucherIssue);
            getShopCart().VoucherIssue.AccountId.assign(account.AccountId);
            getShopCart().VoucherIssue.AccountCode.assign(account.AccountCode);
            getShopCart().VoucherIssue.AccountName.assign(account.DisplayName);
            getShopCart().VoucherIssue.Quantity.setInt(1);
            getShopCart().VoucherIssue.ValidFrom.setDate2(JvDate2.date());
            getShopCart().VoucherIssue.ValidTo.setDate2(JvDate2.date());
        } finally {
            endItemUpdate();
        }
    }

    // endregion

    // region INSTALLMENT

    public void setInstallmentFee(String feeProductId, long amount) {
        SaleFlow.shopCartController.setInstallmentFee(feeProductId, amount);
    }

    // endregion 

    // region AutoPurge and Lock Functions

    /**
     * Acquires the portfolio lock for involved items.
     *
     * @param strongLock true for acquiring a strong lock, false otherwise.
     */
    private void updatePortfolioLockIfNeeded(boolean strongLock) {
        // Portfolio locks are requested only in portfolio settlements, one per item with a
        // portfolio. The lock result is not checked here.
        if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement)) {
            for (DOShopCartItem item : getShopCart().Items.getItems()) {
                if (!item.Portfolio.PortfolioId.isNull()) {
                    WsBO.lock_AcquireLock(LkSNEntityType.Portfolio, item.Portfolio.PortfolioId.getString(), strongLock, new DOLockInfo());
                }
            }
        }
    }

    private void updateVoucherLockIfNeeded(boolean strongLock) {
        // Voucher locks are requested only in voucher redemptions, one per item with a voucher id.
        // The lock result is not checked here.
        if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.VoucherRedeem)) {
            for (DOShopCartItem item : getShopCart().Items.getItems()) {
                if (!item.Voucher.VoucherId.isNull()) {
                    WsBO.lock_AcquireLock(LkSNEntityType.Voucher, item.Voucher.VoucherId.getString(), strongLock, new DOLockInfo());
                }
            }
        }
    }

    private void updateReservationLockIfNeeded(boolean strongLock) {
        // The sale lock is skipped for unsaved carts and in training mode, matching loadShopCart,
        // which takes no lock in training mode either.
        if (!getShopCart().Reservation.SaleId.isNull() && !BL.getActionMan().aTrainingMode.isSelected()) {
            WsBO.lock_AcquireLock(LkSNEntityType.Sale, getShopCart().Reservation.SaleId.getString(), strongLock, new DOLockInfo());
        }
    }

    // endregion

    public void flushShopCart() {
        // Pushes pending edits from the active item-detail sub-panel into the cart. With any other
        // panel active, nothing happens.
        TaskPadBody tpb = Application.tpMain.getActiveBody();
        if (tpb instanceof TPB_ShopCartItemDetails) {
            SCID_Base activeSCID = ((TPB_ShopCartItemDetails) tpb).getActiveSCID();
            if (activeSCID != null) {
                activeSCID.flushData();
            }
        }
    }

    // region ----- Status Action
    public final JvAction aSystem_ResStatusApp = new ResStatusAppAction(null);

    /**
     * Toggling approval off clears the payment, encoding, print and validation wishes. Toggling it
     * on clears the disapproval wish.
     */
    private class ResStatusAppAction extends JvAction {

        public ResStatusAppAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResApp);
            setIconName("font-awesome-\uf2b5");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Reservation.Flag_Approve.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            getShopCart().Reservation.WishedApproval.setBoolean(!getShopCart().Reservation.WishedApproval.getBoolean());

            if (!getShopCart().Reservation.WishedApproval.getBoolean()) {
                getShopCart().Reservation.WishedPayment.setBoolean(false);
                getShopCart().Reservation.WishedEnc.setBoolean(false);
                getShopCart().Reservation.WishedPrint.setBoolean(false);
                getShopCart().Reservation.WishedValidation.setBoolean(false);
            } else {
                getShopCart().Reservation.WishedDisapproval.setBoolean(false);
            }
        }
    }

    public final JvAction aSystem_ResStatusPay = new ResStatusPayAction(null);

    private class ResStatusPayAction extends JvAction {

        public ResStatusPayAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResPay);
            setIconName("font-awesome-\uf0d6");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Reservation.Flag_Pay.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            // Turning payment off wishes a deposit only when partial reservation payments are
            // allowed. Turning payment on needs no condition.
            final DOReservation resDO = getShopCart().Reservation;
            // Toggle Wished Payment
            if (resDO.WishedPayment.getBoolean()) {
                resDO.WishedPayment.setBoolean(false);
                resDO.WishedDeposit.setBoolean(CFG.getRights().ReservationPartialPayments.getBoolean());
            } else {
                resDO.WishedPayment.setBoolean(true);
            }

            // Set Wished Stuff true if item are not already Approved or Paid.
            if (resDO.WishedPayment.getBoolean()) {
                // Wishing payment also wishes approval unless the reservation is already approved.
                // Dropping payment drops validation and, for unprinted reservations without the
                // print-unpaid right, printing.
                resDO.WishedApproval.setBoolean(!resDO.Approved.getBoolean());

            } else {
                resDO.WishedValidation.setBoolean(false);
                if (!resDO.Printed.getBoolean()) {
                    // if this item has not been printed and the rights prevent to print not paid res we set Wished Print to False.
                    if (!CFG.getRights().ReservationPrintNotPaid.getBoolean()) {
                        resDO.WishedPrint.setBoolean(false);
                    }
                }
            }
        }
    }

    public final JvAction aSystem_ResStatusDep = new ResStatusDepAction(null);

    private class ResStatusDepAction extends JvAction {
        public ResStatusDepAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResDep);
            setIconName("font-awesome-\uf0d6");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Reservation.Flag_Deposit.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            final DOReservation resDO = getShopCart().Reservation;
            // This action only clears: an active deposit wish is dropped together with the payment
            // wish, and when the deposit wish is off nothing happens.
            if (resDO.WishedDeposit.getBoolean()) {
                resDO.WishedDeposit.setBoolean(false);
                resDO.WishedPayment.setBoolean(false);
            }
        }
    }

    public final JvAction aSystem_ResStatusPrn = new ResStatusPrnAction(null);

    private class ResStatusPrnAction extends JvAction {
        public ResStatusPrnAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResPrn);
            setIconName("font-awesome-\uf02f");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Reservation.Flag_Print.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            // Without the batch-create right this is a plain toggle. With it, an active print wish
            // is replaced by a batch wish, filling an empty batch date from the last batch date
            // (or the fiscal date) and an empty batch number from the last batch number.
            final DOReservation resDO = getShopCart().Reservation;
            // Toggle Wished Print (nested of Print/Batch Logic)
            if (!CFG.getRights().ResBatch_Create.getBoolean()) {
                resDO.WishedPrint.setBoolean(!resDO.WishedPrint.getBoolean());
            } else if (resDO.WishedPrint.getBoolean()) {
                resDO.WishedPrint.setBoolean(false);
                resDO.WishedBatch.setBoolean(true);
                if (resDO.BatchDate.isNull()) resDO.BatchDate.assign(CFG.Config.LastBatchDate);
                if (resDO.BatchDate.isNull()) resDO.BatchDate.setDate2(CFG.getFiscalDate());
                if (resDO.BatchNumber.isNull()) resDO.BatchNumber.assign(CFG.Config.LastBatchNumber);
            } else {
                resDO.WishedPrint.setBoolean(true);
            }

            // Set Wished Stuff true if item are not already Approved or Paid.
            if (resDO.WishedPrint.getBoolean()) {
                // Wishing print also wishes approval if the reservation is not approved. Without
                // the print-unpaid right it also wishes payment if unpaid and drops the deposit.
                // Dropping print drops validation.
                resDO.WishedApproval.setBoolean(!resDO.Approved.getBoolean());
                if (!CFG.getRights().ReservationPrintNotPaid.getBoolean()) {
                    resDO.WishedPayment.setBoolean(!resDO.Paid.getBoolean());
                    resDO.WishedDeposit.setBoolean(false);
                }
            } else {
                resDO.WishedValidation.setBoolean(false);
            }
            // Encoding is wished exactly when print is wished and the media are not yet encoded.
            resDO.WishedEnc.setBoolean(resDO.WishedPrint.getBoolean() && !resDO.Encoded.getBoolean());
        }
    }

    public final JvAction aSystem_ResStatusVal = new ResStatusValAction(null);

    private class ResStatusValAction extends JvAction {

        public ResStatusValAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResVal);
            setIconName("brdgly-resflag-val.png");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Reservation.Flag_Validate.getText().toLowerCase());
        }

        @Override
        protected void updateFromActionNode(JvActionNode node) {
            super.updateFromActionNode(node);
            setIconName("brdgly-resflag-val.png");
            // The sub-icon reflects the selected state each time the action node updates.
            setSubIcon(isSelected() ? NvSubIcon.TransformNegative : NvSubIcon.None);
        }

        @Override
        public void execute(ActionEvent e) {
            // Wishing validation also wishes every earlier stage not yet done (approval, payment,
            // print, encoding) and drops the deposit. Turning it off leaves the other wishes as
            // they are.
            final DOReservation resDO = getShopCart().Reservation;
            // Toggle Wished Validation
            resDO.WishedValidation.setBoolean(!resDO.WishedValidation.getBoolean());

            // Set all Stuff true if item are not already Approved or Paid or Encoded or Printed.
            if (resDO.WishedValidation.getBoolean()) {
                resDO.WishedApproval.setBoolean(!resDO.Approved.getBoolean());
                resDO.WishedPayment.setBoolean(!resDO.Paid.getBoolean());
                resDO.WishedDeposit.setBoolean(false);
                resDO.WishedPrint.setBoolean(!resDO.Printed.getBoolean());
                resDO.WishedEnc.setBoolean(!resDO.Encoded.getBoolean());
            }
        }
    }

    public final JvAction aSystem_ResStatusBat = new ResStatusBatAction(null);

    private class ResStatusBatAction extends JvAction {

        public ResStatusBatAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResBat);
            setBackgroundColor(JvColor.fromHex(JvCLDef.Colors.clrGreen));
            setIconName("font-awesome-\uf133");
            setSubIcon(NvSubIcon.TransformNegative);
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Reservation.Flag_Batch.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            final DOReservation resDO = getShopCart().Reservation;
            // This action only clears: dropping the batch wish also drops the print and validation
            // wishes.
            if (resDO.WishedBatch.getBoolean()) {
                resDO.WishedBatch.setBoolean(false);
                resDO.WishedPrint.setBoolean(false);
                resDO.WishedValidation.setBoolean(false);
            }
        }
    }

    public final JvAction aSystem_ResBatchOpt = new ResResBatchOptAction(null);

    private static class ResResBatchOptAction extends JvAction {

        public ResResBatchOptAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionResOpt);
            setBackgroundColor(JvColor.fromHex("#30b513"));
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Common.Options.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            // Opens the batch print options as a popup anchored to the triggering event.
            BoardPopup.popup(e, new BatchPrintSetupPanel(null));
        }
    }

    public final JvAction aSystem_OpentabStatusView = new OpentabStatusViewAction(null);

    private static class OpentabStatusViewAction extends JvAction {

        public OpentabStatusViewAction(IvHR owner) {
            super(owner);
            addBinding(SaleFlow.getShopCart().ActionOpentabView);
            setIconName("font-awesome-\uf07a");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Sale.SummaryView.getText().toLowerCase());
        }

        @Override
        public void execute(ActionEvent e) {
            // Toggles between the full and summary open-tab views, then mirrors the resulting mode
            // in the action's selected state.
            SaleFlow.shopCartController.switchOpentabShopCartView(!SaleFlow.shopCartController.isOpentabFullView());
            setSelected(SaleFlow.shopCartController.isOpentabFullView());
        }
    }
    // endregion

}
