package com.alvorio.ticket.library;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_Tax;
import com.alvorio.service.dataobject.DOCmd_Hold;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOMembershipPointPayableItems;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOResourceHold;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.dataobject.DOTicketRefund;
import com.alvorio.ticket.dataobject.DOUnitTax;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The cart of the sale in progress: adds and removes items, keeps one detail per unit, prices
 * items and computes their discounts, taxes and totals, and the cart's totals and amount due.
 *
 * Arithmetic (money in hundredths): product prices are net of tax. For each line
 * UnitNetFull = price (options and presale included), UnitDiscount = discount per unit, UnitNetDisc =
 * UnitNetFull - UnitDiscount, UnitTax = taxes on UnitNetDisc (rate from the DOEnt_Tax of each
 * UnitTaxList entry, or the tax plugin), UnitGrossFull = UnitNetFull plus its taxes, UnitAmount =
 * UnitNetDisc + UnitTax. Totals are the unit values times Quantity, less the per-unit detail
 * discounts (ItemDiscountList), with taxes computed once on the line's TotalNetDisc; the wallet
 * deposits of the line are added to TotalAmount and TotalGrossFull. Discounts are lines of type
 * PromoRule whose price is the discount, negative (promotions, overall discount, membership
 * points), so that the cart and the displays show each discount line's amount.
 * The cart's SubTotal is the sum of TotalNetDisc, TotalTax the sum of taxes, TotalAmount their
 * sum plus deposits, and TotalDue = TotalAmount - Reservation.PaidAmount rounded to the main
 * currency's smallest denomination (the difference is CurrencyRounding). A tax exempt cart has
 * no taxes.
 */
public class ShopCartController extends JvHRObject {

    private final DOShopCart shopCart;
    private final IShopCartLink link;
    private final TransactionController transactionController;
    /** Promotion matching on this cart. */
    public final PromoController promoUtils;
    /** The reservation approve action may be offered. */
    public boolean resApproveActionEnabled = false;

    private DOShopCartItem selItem = null;
    private int updateCount = 0;
    private boolean changedDuringUpdate = false;
    private boolean hideUnapplicablePromos = false;
    private boolean opentabFullView = false;
    private DOShopCart savedOpentabCart = null;
    /** The loaded sale whose lock the cart holds, released once the cart leaves that sale. */
    private String lockedSaleId = null;

    public ShopCartController(IvHR owner, DOShopCart shopCart, IShopCartLink link) {
        super(owner);
        this.shopCart = shopCart;
        this.link = link;
        this.transactionController = new TransactionController(shopCart, link);
        this.promoUtils = new PromoController(link, shopCart);
    }

    public DOShopCart getShopCart() {
        return shopCart;
    }

    public TransactionController getTransactionController() {
        return transactionController;
    }

    ////////////////////////////////////////////////////////////////////
    //// Change notification

    public void beginItemUpdate() {
        updateCount++;
    }

    public void endItemUpdate() {
        if (updateCount > 0 && --updateCount == 0 && changedDuringUpdate) {
            changedDuringUpdate = false;
            itemChanged();
        }
    }

    /** Recomputes the totals and fires "EVENT_ItemChanged" (once, at the end of an update). */
    public void itemChanged() {
        if (updateCount > 0) {
            changedDuringUpdate = true;
            return;
        }
        recalcCartTotals(false, false);
        String saleId = shopCart.Reservation.SaleId.getString();
        if (lockedSaleId != null && !lockedSaleId.equals(saleId))
            link.releaseReservationLock(lockedSaleId);
        lockedSaleId = saleId;
        shopCart.HasApplicablePromos.setBoolean(!promoUtils.getApplicableRuleList(null).isEmpty());
        enableDisable();
        JvEventDispatcher.fire(this, "EVENT_ItemChanged");
    }

    /** Sets what the cart's own actions allow now. */
    public void enableDisable() {
        boolean editable = isShopCartEditable();
        boolean selecting = link.isStepSelectionActive() && !isShopCartEmpty();
        shopCart.ActionCheckOut.Enabled.setBoolean(selecting);
        shopCart.ActionEmptyCart.Enabled.setBoolean(selecting);
        shopCart.ActionOpentabView.Enabled.setBoolean(isOpenTab());
        for (DOShopCartItem line : shopCart.Items) {
            for (DOShopCartItem item : flatten(line)) {
                boolean product = item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell)
                        && !line.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket);
                boolean holder = item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Media);
                item.ActionPlus.Enabled.setBoolean(editable && product && (!line.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher)
                        || line.Voucher.QuantityMax.isNull() || voucherQuantity(line) < line.VoucherQuantityMax.getInt()));
                item.ActionMinus.Enabled.setBoolean(editable && product && Math.abs(item.Quantity.getInt()) > 1);
                item.ActionTrash.Enabled.setBoolean(editable);
                item.ActionAddMedia.Enabled.setBoolean(editable && holder);
                item.ActionAddAccount.Enabled.setBoolean(editable && holder);
                item.ActionAddDeposit.Enabled.setBoolean(editable && item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)
                        && link.getRights().WalletDeposit.getBoolean());
                // Details: lines that have a detail panel (StepSelection.showShopCartDetailPanel)
                item.ActionDetails.Enabled.setBoolean(item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell,
                        LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Media) || isTransactionType(LkSNTransactionType.VoucherIssue,
                        LkSNTransactionType.TicketPerformance, LkSNTransactionType.UpgradeDowngrade));
            }
        }
        enableDisableOrderApproveAction();
    }

    /** The units the products under a voucher line redeem. */
    private static int voucherQuantity(DOShopCartItem voucherItem) {
        int result = 0;
        for (DOShopCartItem sub : voucherItem.Items)
            result += sub.Quantity.getInt();
        return result;
    }

    /**
     * The reservation's status buttons: approve (when allowed), pay, print and validate what is not
     * done yet; each is selected while it is wished. A deposit shows in the place of pay, a print
     * batch (with its options) in the place of print and validate, to be switched off there.
     */
    public void enableDisableOrderApproveAction() {
        DOShopCart.DOReservation res = shopCart.Reservation;
        boolean account = !shopCart.AccountId.isNull();
        boolean batch = res.WishedBatch.getBoolean() && !res.WishedPrint.getBoolean();
        shopCart.ActionResPay.Visible.setBoolean(!res.WishedDeposit.getBoolean());
        shopCart.ActionResDep.Visible.assign(res.WishedDeposit);
        shopCart.ActionResPrn.Visible.setBoolean(!batch);
        shopCart.ActionResBat.Visible.setBoolean(batch);
        shopCart.ActionResVal.Visible.setBoolean(!batch);
        shopCart.ActionResOpt.Visible.setBoolean(batch);
        shopCart.ActionResApp.Enabled.setBoolean(resApproveActionEnabled && isReservation());
        shopCart.ActionResApp.Selected.assign(res.WishedApproval);
        shopCart.ActionResPay.Enabled.setBoolean(account && !res.Paid.getBoolean());
        shopCart.ActionResPay.Selected.assign(res.WishedPayment);
        shopCart.ActionResDep.Enabled.setBoolean(account && res.WishedDeposit.getBoolean());
        shopCart.ActionResDep.Selected.assign(res.WishedDeposit);
        shopCart.ActionResPrn.Enabled.setBoolean(account);
        shopCart.ActionResPrn.Selected.assign(res.WishedPrint);
        shopCart.ActionResBat.Enabled.setBoolean(account && res.WishedBatch.getBoolean());
        shopCart.ActionResBat.Selected.assign(res.WishedBatch);
        shopCart.ActionResVal.Enabled.setBoolean(account && !res.Validated.getBoolean());
        shopCart.ActionResVal.Selected.assign(res.WishedValidation);
        shopCart.ActionResOpt.Enabled.setBoolean(account && res.WishedBatch.getBoolean());
    }

    public DOShopCartItem getSelItem() {
        return selItem;
    }

    public void setSelItem(DOShopCartItem item) {
        if (selItem != item) {
            selItem = item;
            JvEventDispatcher.fire(this, "EVENT_SelChanged");
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Adding items

    public DOShopCartItem addToCart(String productId, FtList<DOShopCartItem.DOProductOption> options, DOPerformanceRef performance,
            DOResourceHold resourceHold, int qtyUnit, int quantity) {
        return addToCart(productId, options, performance, resourceHold, qtyUnit, quantity, null, null, null, null, null, null);
    }

    /**
     * Adds quantity units of a product. A plain product already in the cart (same product,
     * performance and price, no options, description or dates entered) gets the units added to its
     * line. A product priced from its price list carries the presale amount when the presale option
     * is selected.
     *
     * @param price the unit price to use instead of the product's price (variable price), or null
     */
    public DOShopCartItem addToCart(String productId, FtList<DOShopCartItem.DOProductOption> options, DOPerformanceRef performance,
            DOResourceHold resourceHold, int qtyUnit, int quantity, Long price, String variableDescription,
            JvDate2 validDateFrom, JvDate2 validDateTo, JvDate2 firstUsageFrom, JvDate2 firstUsageTo) {
        link.assertIsStepSelection();
        DOProduct product = loadProduct(productId);
        long unitPrice;
        long presale = 0;
        boolean hasOptions = options != null && !options.isEmpty();
        if (price != null) {
            unitPrice = price;
        } else {
            FtCurrency found = findProductPrice(product, (performance == null) ? null : performance.PerformanceTypeId.getString(), null,
                    (performance == null) ? null : link.getFiscalDate(performance.DateTimeFrom.getDate2()),
                    (performance == null) ? null : performance.DeltaPriceType.getLkValue(),
                    (performance == null || performance.DeltaPriceValue.isNull()) ? null : performance.DeltaPriceValue.getMoney());
            unitPrice = (found == null) ? 0 : found.getMoney();
            long withOptions = unitPrice;
            if (hasOptions)
                for (DOShopCartItem.DOProductOption option : options)
                    withOptions += option.OptionalPrice.getMoney();
            presale = calcPresaleAmount(product, withOptions);
        }
        DOShopCartItem parent = findTargetItem();
        for (DOShopCart.DOShopCartItem item : shopCart.Items) {
            if (parent == null && !hasOptions && resourceHold == null && variableDescription == null && validDateFrom == null && validDateTo == null
                    && firstUsageFrom == null && firstUsageTo == null && item.OptionList.isEmpty() && item.ProductId.isSameString(productId) && item.UnitRawPrice.getMoney() == unitPrice
                    && item.PresaleUnitAmount.getMoney() == presale
                    && samePerformance(item, performance) && item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell)) {
                editItemQuantity(item, quantity);
                setSelItem(item);
                return item;
            }
        }
        DOShopCartItem item = (parent == null) ? newItem(LkSNShopCartItemType.MatrixCell, product) : newTargetItem(parent, product, unitPrice);
        if (parent == null)
            item.UnitRawPrice.setMoney(unitPrice);
        if (presale != 0 && parent == null)
            item.PresaleUnitAmount.setMoney(presale);
        item.QuantityStep.setInt(Math.max(1, qtyUnit));
        // goods given back are a line of returned (negative) units
        item.Quantity.setInt(isTransactionType(LkSNTransactionType.GoodsReturn) ? -quantity : quantity);
        if (hasOptions)
            item.OptionList.assign(options);
        if (performance != null) {
            item.PerformanceList.add().assign(performance);
            item.SeatCategoryId.assign(product.SeatCategoryId);
            item.SeatMapId.assign(performance.SeatMapId);
        }
        if (resourceHold != null) {
            item.ResourceHoldId.assign(resourceHold.ResourceHoldId);
            item.ResourceFrom.assign(resourceHold.DateTimeFrom);
            item.ResourceTo.assign(resourceHold.DateTimeTo);
        }
        if (variableDescription != null)
            item.VariableDescription.setBoolean(true);
        adjustItemDetails(item, false);
        // a ticket for a performance is valid on the performance's day, unless dates were entered
        if (performance != null && validDateFrom == null && validDateTo == null) {
            validDateFrom = link.getFiscalDate(performance.DateTimeFrom.getDate2());
            validDateTo = validDateFrom;
        }
        for (DOShopCartItemDetail detail : item.ItemDetailList) {
            detail.TicketDescription.setString(variableDescription);
            detail.ValidDateFrom.setDate2(validDateFrom);
            detail.ValidDateTo.setDate2(validDateTo);
            detail.FirstUsageDateFrom.setDate2(firstUsageFrom);
            detail.FirstUsageDateTo.setDate2(firstUsageTo);
            if (parent != null)
                detail.PortfolioId.assign(parent.Portfolio.PortfolioId);
        }
        setSelItem(item);
        itemChanged();
        return item;
    }

    /**
     * The line a product added now goes under: the selected ticket (or the ticket of the selected
     * line) of an upgrade or renewal, the voucher of a redemption; null for a plain sale.
     */
    private DOShopCartItem findTargetItem() {
        DOShopCartItem sel = (selItem == null || SnappUtils.findParentItem(selItem) == null) ? selItem : SnappUtils.findParentItem(selItem);
        if (sel == null)
            return null;
        if (sel.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket) && isTransactionType(LkSNTransactionType.UpgradeDowngrade, LkSNTransactionType.TicketRenew))
            return sel;
        if (sel.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher) && isTransactionType(LkSNTransactionType.VoucherRedeem))
            return sel;
        return null;
    }

    /**
     * The product a ticket is upgraded or renewed to (it takes the place of an earlier choice), or a
     * product a voucher pays for. An upgrade costs the flat upgrade rate, else the difference from
     * the ticket's face amount; a renewal the product's price; a redeemed product nothing.
     */
    private DOShopCartItem newTargetItem(DOShopCartItem parent, DOProduct product, long unitPrice) {
        long price = 0;
        if (parent.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket)) {
            parent.Items.clear();
            Long flat = isTransactionType(LkSNTransactionType.UpgradeDowngrade)
                    ? link.findFlatUpgradeRate(parent.Ticket.TicketId.getString(), product.ProductId.getString(), parent.InheritFromCat.getBoolean())
                    : null;
            price = (flat != null) ? flat
                    : unitPrice - (isTransactionType(LkSNTransactionType.UpgradeDowngrade) ? parent.Ticket.UnitFaceAmount.getMoney() : 0);
        }
        DOShopCartItem item = newItem(LkSNShopCartItemType.MatrixCell, product);
        shopCart.Items.remove(item);
        parent.Items.add(item);
        item.UnitRawPrice.setMoney(price);
        return item;
    }

    private static boolean samePerformance(DOShopCartItem item, DOPerformanceRef performance) {
        if (performance == null)
            return item.PerformanceList.isEmpty();
        return item.PerformanceList.getSize() == 1
                && item.PerformanceList.getItem(0).PerformanceId.isSameString(performance.PerformanceId.getString());
    }

    private DOProduct loadProduct(String productId) {
        DOEnt_Product ent = link.getEntity(DOEnt_Product.class, productId);
        if (ent == null)
            throw new RuntimeException("Product not found: " + productId);
        return ent.Product;
    }

    /** A new line of the product, added to the cart, with the product's taxes. */
    private DOShopCartItem newItem(LookupItem itemType, DOProduct product) {
        DOShopCartItem item = shopCart.Items.add();
        item.ShopCartItemId.setString(UUID.randomUUID().toString());
        item.ShopCartItemType.setLkValue(itemType);
        item.Quantity.setInt(1);
        // a promotion or discount line is a product of the promotion type (receipts list it)
        if (itemType.isLookup(LkSNShopCartItemType.PromoRule))
            item.ProductType.setLkValue(LkSNProductType.PromoRule);
        if (product != null) {
            item.ProductId.assign(product.ProductId);
            item.ProductCode.assign(product.ProductCode);
            item.ProductName.assign(product.ProductName);
            item.ProductType.setLkValue(product.ProductType.getLkValue());
            item.IconName.assign(product.IconName);
            item.Entitlement.assign(product.Entitlement);
            item.AutoGenDocTemplateId.assign(product.AutoGenDocTemplateId);
            item.RequireAccount.assign(product.RequireAccount);
            // a variable expiration rule: the details show the validity entered at sale
            item.VariableExpRule.setString(product.Entitlement.ExpRule.getString());
            // materials the operator may choose (FrmBOM): optional ones and groups of alternatives
            for (DOProduct.DOMaterial material : product.MaterialList)
                if (material.Optional.getBoolean() || material.GroupItem.getBoolean())
                    item.HasOptionalMaterial.setBoolean(true);
            // the media the line prints (or asks for) on this kind of workstation
            DOProduct.DODocTemplateItem docs = findDocTemplateEntry(link.getWorkstationType(), product);
            if (docs != null) {
                item.DocTemplateIDs.assign(docs.DocTemplateIDs);
                item.DocEditorType.assign(docs.DocEditorType);
            }
            for (String taxId : product.TaxIDs.getArray()) {
                DOEnt_Tax tax = link.getEntity(DOEnt_Tax.class, taxId);
                DOUnitTax unitTax = item.UnitTaxList.add();
                unitTax.TaxId.setString(taxId);
                if (tax != null) {
                    unitTax.TaxCode.assign(tax.Tax.TaxCode);
                    unitTax.TaxName.assign(tax.Tax.TaxName);
                }
            }
        }
        return item;
    }

    /**
     * Applies a promotion to the cart as it is: its line (the one in the cart already, or a new one)
     * discounts every unit the rule applies to (at least quantity units), at the variable discount
     * chosen or, without one, the one chosen for the line before.
     */
    public DOShopCartItem addPromoToCart(DOPromoRule rule, int quantity, Long variableDiscount) {
        DOShopCartItem item = null;
        for (DOShopCartItem line : shopCart.Items)
            if (line.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule) && line.ProductId.isSameString(rule.ProductId))
                item = line;
        if (item == null) {
            item = newItem(LkSNShopCartItemType.PromoRule, null);
            item.ProductId.assign(rule.ProductId);
            item.ProductCode.assign(rule.ProductCode);
            item.ProductName.assign(rule.ProductName);
        }
        if (variableDiscount != null)
            item.PromoVariableDiscount.setMoney(variableDiscount);
        item.PromoUnits.setInt(0);
        applyPromo(item, rule, Math.max(quantity, promoUtils.calcApplicableQuantity(rule)));
        setSelItem(item);
        itemChanged();
        return item;
    }

    /** The promotion line discounts units of what its rule applies to, at the value chosen for it. */
    private void applyPromo(DOShopCartItem item, DOPromoRule rule, int units) {
        item.UnitRawPrice.setMoney(-promoUtils.calcSaving(rule, units,
                item.PromoVariableDiscount.isNull() ? null : item.PromoVariableDiscount.getMoney()));
        item.PromoUnits.setInt(units);
    }

    /** After units left the cart: each promotion line keeps the units its rule still applies to; one left with none goes. */
    private void promoUnitsChanged() {
        for (DOShopCartItem line : shopCart.Items.getItems()) {
            DOPromoRule rule = (line.PromoUnits.getInt() > 0) ? getPromoRule(line.ProductId.getString()) : null;
            if (rule == null)
                continue;
            int units = line.PromoUnits.getInt();
            line.PromoUnits.setInt(0);
            units = Math.min(units, promoUtils.calcApplicableQuantity(rule));
            if (units > 0)
                applyPromo(line, rule, units);
            else
                shopCart.Items.remove(line);
        }
    }

    public DOShopCartItem addCouponToCart(PromoController.CouponBean coupon, int quantity) {
        DOShopCartItem item = addPromoToCart(coupon.rule, quantity, null);
        DOShopCartItemDetail detail = item.ItemDetailList.add();
        detail.MediaCodeRef.setArray(new String[] { coupon.coupon.MediaCode.getString() });
        return item;
    }

    /** Replaces the overall discount of the cart with one of the given amount (0: none). */
    public void setOverAllDiscount(long discount) {
        String productId = link.getOverAllDiscount_ProductId();
        for (DOShopCartItem item : shopCart.Items.getItems())
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule) && item.ProductId.isSameString(productId))
                shopCart.Items.remove(item);
        if (discount != 0) {
            DOShopCartItem item = newItem(LkSNShopCartItemType.PromoRule, null);
            item.ProductId.setString(productId);
            item.ProductName.setString(link.getLang().Reservation.Discount.getText());
            item.UnitRawPrice.setMoney(-discount);
        }
        itemChanged();
    }

    /** Lines paid with membership points: a discount line for the points' amount. */
    public void addMembershipPointDiscountToCart(DOMembershipPointPayableItems payableItems) {
        DOShopCartItem item = newItem(LkSNShopCartItemType.PromoRule, null);
        item.ProductId.setString(link.getMembershipPoint_PromoId());
        item.UnitRawPrice.setMoney(-payableItems.TotalAmount.getMoney());
        item.PromoMembershipPoints.MembershipPointId.assign(payableItems.MembershipPointId);
        DOMembershipPoint point = link.findMembershipPoint(payableItems.MembershipPointId.getString());
        if (point != null)
            item.PromoMembershipPoints.MembershipPointName.assign(point.MembershipPointName);
        item.PromoMembershipPoints.TotalPoints.assign(payableItems.TotalPoints);
        itemChanged();
    }

    public void clearMembershipPointDiscounts() {
        for (DOShopCartItem item : shopCart.Items.getItems())
            if (!item.PromoMembershipPoints.MembershipPointId.isNull())
                shopCart.Items.remove(item);
        itemChanged();
    }

    /**
     * For each membership point the user's rights name (MembershipPointIDs) that is valid today, what
     * the cart's product lines amount to and the points that pay it: the amount times the point's
     * ExchangeRate, rounded up to its SmallestDenomination. Empty once the cart has such a discount.
     */
    public FtList<DOMembershipPointPayableItems> getMembershipPointPayableItemsList() {
        FtList<DOMembershipPointPayableItems> result = new FtList<>(null, DOMembershipPointPayableItems.class);
        for (DOShopCartItem item : shopCart.Items)
            if (!item.PromoMembershipPoints.MembershipPointId.isNull())
                return result;
        long total = 0;
        for (DOShopCartItem item : shopCart.Items)
            if (!item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule))
                total += item.TotalAmount.getMoney();
        if (total <= 0 || link.getMembershipPoint_PromoId() == null)
            return result;
        JvDate2 today = link.getFiscalDate();
        for (String membershipPointId : link.getRights().MembershipPointIDs.getArray()) {
            DOMembershipPoint point = link.findMembershipPoint(membershipPointId);
            if (point == null || (!point.ValidDateFrom.isNull() && point.ValidDateFrom.getDate2().isAfter(today))
                    || (!point.ValidDateTo.isNull() && point.ValidDateTo.getDate2().isBefore(today)))
                continue;
            DOMembershipPointPayableItems entry = result.add();
            entry.MembershipPointId.setString(membershipPointId);
            entry.TotalAmount.setMoney(total);
            entry.TotalPoints.setMoney(JvUtils.currencyRounding(Math.round(total * point.ExchangeRate.getDouble()),
                    point.SmallestDenomination.getMoney(), point.AlgebraicThreshold.getMoney(), RoundingMode.UP));
        }
        return result;
    }

    /** Another product hosted on the portfolio (a guest of a membership), at most quantityMax units. */
    public DOShopCartItem addGuestProductToCart(String productId, String hostPortfolioId, int quantityMax) {
        DOShopCartItem item = findCartItemByProductId(productId);
        if (item != null && item.Quantity.getInt() >= quantityMax)
            return item;
        item = addToCart(productId, null, null, null, 1, 1);
        for (DOShopCartItemDetail detail : item.ItemDetailList)
            if (detail.MainPortfolioId.isNull())
                detail.MainPortfolioId.setString(hostPortfolioId);
        return item;
    }

    /** The installment of a contract paid now, as a line of the workstation's installment product. */
    public DOShopCartItem addInstallmentSettlementToCart(String contractCode, int installmentNumber, long amount) {
        DOShopCartItem item = newItem(LkSNShopCartItemType.MatrixCell, loadProduct(link.getInstallment_ProductId()));
        item.UnitRawPrice.setMoney(amount);
        item.UnitTaxList.clear();
        item.ProductName.setString(item.ProductName.getEmptyString() + " " + contractCode + " #" + installmentNumber);
        item.InstallmentContractCode.setString(contractCode);
        item.InstallmentNumber.setInt(installmentNumber);
        adjustItemDetails(item, false);
        itemChanged();
        return item;
    }

    /** Sets the fee of the installment plan: a line of the fee product (0 removes it). */
    public void setInstallmentFee(String feeProductId, long amount) {
        for (DOShopCartItem item : shopCart.Items.getItems())
            if (item.InstallmentFee.getBoolean())
                shopCart.Items.remove(item);
        if (amount != 0 && feeProductId != null) {
            DOShopCartItem item = newItem(LkSNShopCartItemType.MatrixCell, loadProduct(feeProductId));
            item.UnitRawPrice.setMoney(amount);
            item.InstallmentFee.setBoolean(true);
            adjustItemDetails(item, false);
        }
        itemChanged();
    }

    /**
     * A voucher to redeem: the cart becomes a voucher redemption and the products the voucher is
     * for go under its line, as many as the voucher has left (all when it has no maximum).
     */
    public DOShopCartItem addVoucherToCart(DOVoucher voucher) {
        shopCart.Transaction.TransactionType.setLkValue(LkSNTransactionType.VoucherRedeem);
        DOShopCartItem item = newItem(LkSNShopCartItemType.Voucher, null);
        item.ProductId.setString(link.getVoucher_ProductId());
        item.ProductName.assign(voucher.VoucherCode);
        item.Voucher.assign(voucher);
        item.VoucherQuantityMax.setInt(voucher.QuantityMax.getInt() - voucher.QuantityRedeemed.getInt());
        beginItemUpdate();
        try {
            int left = item.VoucherQuantityMax.getInt();
            for (DOVoucher.DOVoucherItem voucherItem : voucher.ItemList) {
                int qty = voucher.QuantityMax.isNull() ? voucherItem.Quantity.getInt() : Math.min(voucherItem.Quantity.getInt(), left);
                left -= qty;
                if (qty > 0) {
                    DOShopCartItem sub = newTargetItem(item, loadProduct(voucherItem.ProductId.getString()), 0);
                    sub.Quantity.setInt(qty);
                    adjustItemDetails(sub, false);
                }
            }
            setSelItem(item);
        } finally {
            endItemUpdate();
        }
        itemChanged();
        return item;
    }

    public DOShopCartItem addMediaToCart(DOMediaRef media, LookupItem transactionType) {
        shopCart.Transaction.TransactionType.setLkValue(transactionType);
        DOShopCartItem item = newItem(LkSNShopCartItemType.Media, null);
        item.MediaRef.assign(media);
        item.MediaId.assign(media.MediaId);
        item.ProductName.assign(media.MediaCalcCode);
        // a reissue prints the media again with its template
        if (!media.DocTemplateId.isNull())
            item.DocTemplateIDs.setArray(new String[] { media.DocTemplateId.getString() });
        adjustItemDetails(item, false);
        item.ItemDetailList.getItem(0).PortfolioId.assign(media.PortfolioId);
        setSelItem(item);
        itemChanged();
        return item;
    }

    /**
     * A portfolio to work on (settle, void, merge ...) with the transaction type of the work.
     *
     * @param groupWithPortfolioId portfolio the new media are grouped with, or null
     * @param optionalVoidMediaIDs media of the portfolio also to void
     */
    public DOShopCartItem addPortfolioToCart(DOPortfolio portfolio, String mediaCode, LookupItem transactionType,
            String groupWithPortfolioId, String[] optionalVoidMediaIDs) {
        shopCart.Transaction.TransactionType.setLkValue(transactionType);
        if (groupWithPortfolioId != null)
            shopCart.GroupWithPortfolioId.setString(groupWithPortfolioId);
        DOShopCartItem item = newItem(LkSNShopCartItemType.Portfolio, null);
        item.Portfolio.assign(portfolio);
        item.Portfolio.MainPortfolioId.assign(portfolio.PortfolioId);
        item.Portfolio.MediaCount.setInt(portfolio.MediaList.getSize());
        item.MediaRef.MediaCodes.setArray(new String[] { mediaCode });
        // the line is named after the portfolio's account (as an account edit renames it), else the media
        item.ProductName.setString(portfolio.AccountName.isNull(mediaCode));
        item.ProductCode.setString(mediaCode);
        DOShopCartItemDetail detail = item.ItemDetailList.add();
        detail.PortfolioId.assign(portfolio.PortfolioId);
        detail.PortfolioGroup.setString(transactionController.generatePortfolioGroup());
        detail.MediaCodeRef.setArray(optionalVoidMediaIDs == null ? new String[0] : optionalVoidMediaIDs);
        boolean settlement = transactionType != null && transactionType.isLookup(LkSNTransactionType.PortfolioSettlement);
        if (settlement) {
            // the back office refuses what it cannot settle; the wallet's balance is paid back
            link.prepareSettlementRequest(portfolio.PortfolioId.getString(), mediaCode);
            item.WalletDeposit.setMoney(-portfolio.WalletBalance.getMoney());
        }
        setSelItem(item);
        itemChanged();
        if (settlement) {
            link.refreshPortfolioSettlementData();
            link.showPortfolioSettlementReceipt();
        }
        return item;
    }

    /**
     * A ticket of a portfolio (void, upgrade, renew ...). A void refunds the ticket's amount, or the
     * partial refund's amount when given: the line has a negative price.
     */
    public DOShopCartItem addTicketToCart(DOPortfolio portfolio, DOPortfolio.DOTicket ticket, LookupItem transactionType,
            DOTicketRefund partialRefund) {
        shopCart.Transaction.TransactionType.setLkValue(transactionType);
        DOShopCartItem item = newItem(LkSNShopCartItemType.Ticket, null);
        item.Ticket.assign(ticket);
        item.QuickUpgradable.assign(ticket.QuickUpgradable);
        item.ProductId.assign(ticket.ProductId);
        item.ProductCode.assign(ticket.ProductCode);
        item.ProductName.assign(ticket.ProductName);
        item.Entitlement.assign(ticket.Entitlement);
        item.PerformanceList.assign(ticket.PerformanceList);
        item.Portfolio.PortfolioId.assign(portfolio.PortfolioId);
        long amount = (partialRefund == null || partialRefund.UnitRefundAmount.isNull()) ? ticket.UnitAmount.getMoney()
                : partialRefund.UnitRefundAmount.getMoney();
        boolean isVoid = transactionType != null
                && transactionType.isLookup(LkSNTransactionType.TicketVoid, LkSNTransactionType.TicketCancellation);
        item.UnitRawPrice.setMoney(isVoid ? -amount : 0);
        adjustItemDetails(item, false);
        for (DOShopCartItemDetail detail : item.ItemDetailList)
            detail.PortfolioId.assign(portfolio.PortfolioId);
        setSelItem(item);
        itemChanged();
        return item;
    }

    ////////////////////////////////////////////////////////////////////
    //// Editing items

    /** Changes the quantity by qtyDelta; a line that reaches 0 leaves the cart. */
    public void editItemQuantity(DOShopCartItem item, int qtyDelta) {
        // a returned line counts its units below zero: a delta adds or takes returned units
        int sign = (item.Quantity.getInt() < 0) ? -1 : 1;
        int qty = item.Quantity.getInt() + sign * qtyDelta;
        if (qty * sign <= 0) {
            removeItem(item);
            return;
        }
        item.Quantity.setInt(qty);
        adjustItemDetails(item, false);
        if (qtyDelta < 0)
            promoUnitsChanged();
        itemChanged();
    }

    /**
     * Keeps one detail per unit for lines of products (details beyond the quantity are dropped); a
     * line of returned units has none.
     */
    public void adjustItemDetails(DOShopCartItem item, boolean notify) {
        if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell, LkSNShopCartItemType.Ticket,
                LkSNShopCartItemType.Media)) {
            int qty = Math.max(0, item.Quantity.getInt());
            int before = item.ItemDetailList.getSize();
            while (item.ItemDetailList.getSize() > qty)
                item.ItemDetailList.remove(item.ItemDetailList.getSize() - 1);
            DOShopCartItemDetail first = item.ItemDetailList.isEmpty() ? null : item.ItemDetailList.getItem(0);
            while (item.ItemDetailList.getSize() < qty) {
                DOShopCartItemDetail detail = item.ItemDetailList.add();
                detail.PortfolioGroup.setString(transactionController.generatePortfolioGroup());
                // what was entered when the line was added (description, dates) holds for each unit
                if (first != null) {
                    detail.TicketDescription.assign(first.TicketDescription);
                    detail.ValidDateFrom.assign(first.ValidDateFrom);
                    detail.ValidDateTo.assign(first.ValidDateTo);
                    detail.FirstUsageDateFrom.assign(first.FirstUsageDateFrom);
                    detail.FirstUsageDateTo.assign(first.FirstUsageDateTo);
                }
            }
            for (int i = 0; i < item.ItemDetailList.getSize(); i++)
                item.ItemDetailList.getItem(i).Position.setInt(i + 1);
            // the detail panels of the line (SCID_MatrixCell) follow its details
            if (item.ItemDetailList.getSize() != before)
                JvEventDispatcher.fire(item, "EVENT_QuantityChanged");
        }
        if (isItemSeatAllocation(item))
            seatsChanged();
        if (notify)
            itemChanged();
    }

    public void removeItem(DOShopCartItem item) {
        if (!shopCart.Items.contains(item)) {
            for (DOShopCartItem parent : shopCart.Items)
                if (parent.Items.contains(item))
                    parent.Items.remove(item);
        } else {
            shopCart.Items.remove(item);
        }
        if (isItemSeatAllocation(item))
            seatsChanged();
        promoUnitsChanged();
        if (selItem == item)
            setSelItem(shopCart.Items.isEmpty() ? null : shopCart.Items.getItem(shopCart.Items.getSize() - 1));
        itemChanged();
    }

    /** Empties the cart and resets it for a new sale (the supervisor's authorization ends too). */
    public void emptyShopCart(boolean holdReleaseIfNeeded) {
        if (holdReleaseIfNeeded)
            holdReleaseIfNeeded();
        beginItemUpdate();
        try {
            // the new sale's cart in one change: what follows the cart (the tax exemption tile, on Paid) sees a Normal sale
            DOShopCart empty = new DOShopCart();
            empty.Transaction.TransactionType.setLkValue(LkSNTransactionType.Normal);
            empty.SaleChannelId.setString(link.getWksSaleChannelId());
            shopCart.assign(empty);
            seatsChanged();
            link.resetSupUser();
            setSelItem(null);
            resApproveActionEnabled = false;
            itemChanged();
        } finally {
            endItemUpdate();
        }
    }

    public void setItemPortfolioView(DOShopCartItem item, boolean portfolioView) {
        item.ActionPortfolioView.Selected.setBoolean(portfolioView);
        JvEventDispatcher.fire(this, "EVENT_ItemChanged");
    }

    /** Adds amount to the wallet of each detail's media. */
    public void updateItemWalletDeposit(DOShopCartItem item, long amount) {
        item.WalletDeposit.setMoney(amount);
        itemChanged();
    }

    public void updateDetailWalletDeposit(DOShopCartItem item, DOShopCartItemDetail detail, long amount) {
        detail.WalletDeposit.setMoney(amount);
        itemChanged();
    }

    /** What the cart deposits on the wallet of the portfolio. */
    public long calculateWalletDeposit(String mainPortfolioId) {
        long result = 0;
        for (DOShopCartItem item : shopCart.Items) {
            if (item.Portfolio.MainPortfolioId.isSameString(mainPortfolioId))
                result += item.WalletDeposit.getMoney();
            for (DOShopCartItemDetail detail : item.ItemDetailList)
                if (detail.MainPortfolioId.isSameString(mainPortfolioId))
                    result += detail.WalletDeposit.getMoney();
        }
        return result;
    }

    /**
     * Throws when changing a deposit from oldDeposit to newDeposit would bring the wallet over the
     * cap (rights WalletCap; no cap when not set).
     */
    public void checkWalletCap(String mainPortfolioId, long oldDeposit, long newDeposit, long walletBalance) {
        FtCurrency cap = link.getRights().WalletCap;
        if (cap.isNull())
            return;
        long total = walletBalance + calculateWalletDeposit(mainPortfolioId) - oldDeposit + newDeposit;
        if (total > cap.getMoney())
            throw new RuntimeException("Wallet cap exceeded: " + link.formatMainCurr(cap.getMoney() / 100f));
    }

    ////////////////////////////////////////////////////////////////////
    //// Totals

    /** Recomputes one line (and, when recursive, its sub-items). */
    public void recalcItemTotals(DOShopCartItem item, boolean recursive) {
        if (recursive)
            for (DOShopCartItem sub : item.Items)
                recalcItemTotals(sub, true);
        int qty = item.Quantity.getInt();
        // a line without a raw price (a credit paid) keeps the net price it was given
        long netFull = item.UnitRawPrice.isNull() ? item.UnitNetFull.getMoney() : item.UnitRawPrice.getMoney() + item.PresaleUnitAmount.getMoney();
        for (DOShopCartItem.DOProductOption option : item.OptionList)
            netFull += option.OptionalPrice.getMoney();
        long unitDiscount = item.UnitDiscount.getMoney();
        long unitNetDisc = netFull - unitDiscount;
        long detailDiscount = 0;
        long deposits = item.WalletDeposit.getMoney();
        for (DOShopCartItemDetail detail : item.ItemDetailList) {
            for (com.alvorio.ticket.dataobject.DODiscount disc : detail.ItemDiscountList)
                detailDiscount += disc.DiscountAmount.getMoney();
            deposits += detail.WalletDeposit.getMoney();
        }
        long totalNetFull = netFull * qty;
        long totalDiscount = unitDiscount * qty + detailDiscount;
        long totalNetDisc = totalNetFull - totalDiscount;

        long unitTax = calcTaxes(item.UnitTaxList, unitNetDisc, true);
        long unitTaxFull = calcTaxes(item.UnitTaxList, netFull, false);
        long totalTax = calcTaxes(item.UnitTaxList, totalNetDisc, false);

        item.UnitNetFull.setMoney(netFull);
        item.UnitNetDisc.setMoney(unitNetDisc);
        item.UnitTax.setMoney(unitTax);
        item.UnitGrossFull.setMoney(netFull + unitTaxFull);
        item.UnitAmount.setMoney(unitNetDisc + unitTax);
        item.TotalNetFull.setMoney(totalNetFull);
        item.TotalDiscount.setMoney(totalDiscount);
        item.TotalNetDisc.setMoney(totalNetDisc);
        item.TotalTax.setMoney(totalTax);
        item.TotalWalletDeposits.setMoney(deposits);
        item.TotalGrossFull.setMoney(totalNetFull + calcTaxes(item.UnitTaxList, totalNetFull, false) + deposits);
        item.TotalAmount.setMoney(totalNetDisc + totalTax + deposits);
    }

    /** The taxes on net; storeUnit writes each tax's amount into the list. */
    private long calcTaxes(FtList<DOUnitTax> taxes, long net, boolean storeUnit) {
        long total = 0;
        for (DOUnitTax unitTax : taxes) {
            long amount = shopCart.TaxExempt.getBoolean() ? 0 : calcTax(unitTax.TaxId.getString(), net);
            if (storeUnit)
                unitTax.TaxAmount.setMoney(amount);
            total += amount;
        }
        return total;
    }

    /** One tax on net: by its plugin, else by its rate (TaxRate percent of DOEnt_Tax.Tax). */
    private long calcTax(String taxId, long net) {
        DOEnt_Tax ent = link.getEntity(DOEnt_Tax.class, taxId);
        if (ent == null)
            return 0;
        ITaxPlugin plugin = link.findTaxPlugin(ent.Tax);
        if (plugin != null)
            return plugin.calcTax(ent.Tax, net);
        return Math.round(net * ent.Tax.TaxRate.getDouble() / 100.0);
    }

    /**
     * Recomputes every line and the cart totals and amount due.
     *
     * @param immediateHold seats are held now instead of at checkout (always, when the link does not
     *          defer holds)
     */
    public void recalcCartTotals(boolean recursiveRecalc, boolean immediateHold) {
        long subTotal = 0;
        long totalTax = 0;
        long deposits = 0;
        for (DOShopCartItem item : shopCart.Items) {
            recalcItemTotals(item, true);
            for (DOShopCartItem line : flatten(item)) {
                subTotal += line.TotalNetDisc.getMoney();
                totalTax += line.TotalTax.getMoney();
                deposits += line.TotalWalletDeposits.getMoney();
            }
        }
        long totalAmount = subTotal + totalTax + deposits;
        long due = totalAmount - shopCart.Reservation.PaidAmount.getMoney();
        long roundedDue = applyCurrencyRounding(due);
        shopCart.SubTotal.setMoney(subTotal);
        shopCart.TotalTax.setMoney(totalTax);
        shopCart.TotalAmount.setMoney(totalAmount);
        shopCart.CurrencyRounding.setMoney(roundedDue - due);
        shopCart.TotalDue.setMoney(roundedDue);
        if (shopCart.NeedHold.getBoolean() && (immediateHold || !link.seatDeferredHold()))
            holdUpdatedIfNeeded(LkSNSeatHoldStatus.Hold);
    }

    private static List<DOShopCartItem> flatten(DOShopCartItem item) {
        List<DOShopCartItem> result = new ArrayList<>();
        result.add(item);
        for (DOShopCartItem sub : item.Items)
            result.addAll(flatten(sub));
        return result;
    }

    /** The amount rounded as the main currency is paid in cash. */
    public long applyCurrencyRounding(long amount) {
        if (link.getMainCurrencyRoundingType() == null)
            return amount;
        return JvUtils.currencyRounding(amount, link.getMainCurrencySmallestDenomination(),
                link.getMainCurrencyAlgebraicThreshold(), link.getMainCurrencyRoundingType().getMode());
    }

    /** Units of ticket products (lines of products, sub-items included). */
    public int getTotalTicketQuantity() {
        int result = 0;
        for (DOShopCartItem item : shopCart.Items)
            for (DOShopCartItem line : flatten(item))
                if (line.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell, LkSNShopCartItemType.Ticket))
                    result += line.Quantity.getInt();
        return result;
    }

    ////////////////////////////////////////////////////////////////////
    //// Prices

    /** The product's price for the cart's sale channel, or null when it has none. */
    public FtCurrency findProductPrice(DOProduct product, String performanceTypeId, String rateCodeId, JvDate2 perfDate,
            LookupItem deltaPriceType, Long deltaPriceValue) {
        String saleChannelId = shopCart.SaleChannelId.isNull() ? link.getWksSaleChannelId() : shopCart.SaleChannelId.getString();
        JvDate2 fiscalDate = shopCart.SupFiscalDate.isNull() ? link.getFiscalDate() : shopCart.SupFiscalDate.getDate2();
        return SnappUtils.findProductPrice(product.PriceList.getItems(), product.PriceAdvanceList.getItems(), saleChannelId,
                performanceTypeId, rateCodeId, fiscalDate, perfDate, deltaPriceType, deltaPriceValue);
    }

    /** What the presale option adds to price (the product's presale percent), when selected. */
    public long calcPresaleAmount(DOProduct product, long price) {
        if (!link.isPresaleSelected())
            return 0;
        return Math.round(price * product.PresalePerc.getDouble() / 100.0);
    }

    /** Changes the sale channel; recalcPrices prices again the lines that had the product's price. */
    public void setSaleChannelId(String saleChannelId, boolean recalcPrices) {
        // a line keeps an amount entered for it (installment, variable price): only lines at the product's price follow the channel
        List<DOShopCartItem> listPriced = new ArrayList<>();
        if (recalcPrices)
            for (DOShopCartItem item : shopCart.Items)
                if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell) && !item.InstallmentFee.getBoolean()
                        && item.InstallmentContractCode.isNull() && item.UnitRawPrice.getMoney() == listPrice(item))
                    listPriced.add(item);
        shopCart.SaleChannelId.setString(saleChannelId);
        if (recalcPrices) {
            for (DOShopCartItem item : listPriced) {
                DOEnt_Product ent = link.getEntity(DOEnt_Product.class, item.ProductId.getString());
                if (ent == null)
                    continue;
                DOPerformanceRef perf = item.PerformanceList.isEmpty() ? null : item.PerformanceList.getItem(0);
                FtCurrency price = findProductPrice(ent.Product, (perf == null) ? null : perf.PerformanceTypeId.getString(), null,
                        null, null, null);
                if (price != null)
                    item.UnitRawPrice.setMoney(price.getMoney());
            }
        }
        itemChanged();
    }

    /** The product's price for the line under the cart's sale channel, as when the line was added (0: none). */
    private long listPrice(DOShopCartItem item) {
        DOEnt_Product ent = link.getEntity(DOEnt_Product.class, item.ProductId.getString());
        if (ent == null)
            return 0;
        DOPerformanceRef perf = item.PerformanceList.isEmpty() ? null : item.PerformanceList.getItem(0);
        FtCurrency found = findProductPrice(ent.Product, (perf == null) ? null : perf.PerformanceTypeId.getString(), null,
                (perf == null) ? null : link.getFiscalDate(perf.DateTimeFrom.getDate2()),
                (perf == null) ? null : perf.DeltaPriceType.getLkValue(),
                (perf == null || perf.DeltaPriceValue.isNull()) ? null : perf.DeltaPriceValue.getMoney());
        return (found == null) ? 0 : found.getMoney();
    }

    ////////////////////////////////////////////////////////////////////
    //// Promotions

    public void refreshActivePromoList() {
        promoUtils.refreshActiveRules();
        JvEventDispatcher.fire(this, "EVENT_ActivePromoListChanged");
    }

    public List<ApplicablePromoRule> getApplicableRuleList(LookupItem selectionType) {
        return promoUtils.getApplicableRuleList(selectionType);
    }

    public boolean isPromoApplicable(DOPromoRule rule) {
        return promoUtils.isPromoApplicable(rule);
    }

    public DOPromoRule findPromoRule(String promoProductId) {
        return promoUtils.findPromoRule(promoProductId);
    }

    /** The rule of the promotion, from the active ones or from its entity. */
    public DOPromoRule getPromoRule(String promoProductId) {
        DOPromoRule rule = findPromoRule(promoProductId);
        if (rule == null) {
            com.alvorio.entity.dataobject.DOEnt_PromoRule ent = link.getEntity(com.alvorio.entity.dataobject.DOEnt_PromoRule.class,
                    promoProductId);
            rule = (ent == null) ? null : ent.PromoRule;
        }
        return rule;
    }

    public PromoController.CouponBean getApplicableCoupon(String mediaCode) {
        return promoUtils.getApplicableCoupon(mediaCode);
    }

    /**
     * True when the user may apply the rule: a super user always, else when the rights list no
     * promotions (PromoRuleIDs) or list this one.
     */
    public boolean checkPromoRuleRights(DOPromoRule rule, boolean manual) {
        DORightRoot rights = link.getRights();
        return rights.SuperUser.getBoolean() || rights.PromoRuleIDs.isNull() || rights.PromoRuleIDs.contains(rule.ProductId.getString());
    }

    public boolean getHideUnapplicablePromos() {
        return hideUnapplicablePromos;
    }

    public void setHideUnapplicablePromos(boolean value) {
        hideUnapplicablePromos = value;
        JvEventDispatcher.fire(this, "EVENT_ActivePromoListChanged");
    }

    ////////////////////////////////////////////////////////////////////
    //// Lookups

    public DOShopCartItem findCartItemById(String shopCartItemId) {
        for (DOShopCartItem item : shopCart.Items)
            for (DOShopCartItem line : flatten(item))
                if (line.ShopCartItemId.isSameString(shopCartItemId))
                    return line;
        return null;
    }

    public DOShopCartItem findCartItemByProductId(String productId) {
        for (DOShopCartItem item : shopCart.Items)
            if (item.ProductId.isSameString(productId))
                return item;
        return null;
    }

    public DOShopCartItem findCartItemByPortfolioId(String portfolioId) {
        for (DOShopCartItem item : shopCart.Items)
            if (item.Portfolio.PortfolioId.isSameString(portfolioId) || item.MediaRef.PortfolioId.isSameString(portfolioId))
                return item;
        return null;
    }

    public DOShopCartItem findPortfolioItemByMediaCode(String mediaCode) {
        for (DOShopCartItem item : shopCart.Items)
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Media)
                    && item.MediaRef.MediaCodes.contains(mediaCode))
                return item;
        return null;
    }

    public static String[] getPerformanceIDs(DOShopCartItem item) {
        String[] result = new String[item.PerformanceList.getSize()];
        for (int i = 0; i < result.length; i++)
            result[i] = item.PerformanceList.getItem(i).PerformanceId.getString();
        return result;
    }

    public static boolean isItemSeatAllocation(DOShopCartItem item) {
        for (DOPerformanceRef perf : item.PerformanceList)
            if (perf.SeatAllocation.getBoolean())
                return true;
        return false;
    }

    /** Lines whose performances allocate seats. */
    public List<DOShopCartItem> getSeatItems() {
        List<DOShopCartItem> result = new ArrayList<>();
        for (DOShopCartItem item : shopCart.Items)
            if (isItemSeatAllocation(item))
                result.add(item);
        return result;
    }

    /** The account of the line's first detail that has one, else the cart's account. */
    public String inheritAccountId(DOShopCartItem item) {
        for (DOShopCartItemDetail detail : item.ItemDetailList)
            if (!detail.AccountId.isNull())
                return detail.AccountId.getString();
        return shopCart.AccountId.getString();
    }

    public String inheritAccountName(DOShopCartItem item) {
        for (DOShopCartItemDetail detail : item.ItemDetailList)
            if (!detail.AccountId.isNull())
                return detail.AccountName.getString();
        return shopCart.AccountName.getString();
    }

    /** Payment methods every product line allows (product's PaymentMethodIDs); null: any. A promotion line has no product. */
    public String[] fillValidProductPaymentMethods() {
        String[] result = null;
        for (DOShopCartItem item : shopCart.Items) {
            boolean product = !item.ProductId.isNull() && !item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule);
            DOEnt_Product ent = product ? link.getEntity(DOEnt_Product.class, item.ProductId.getString()) : null;
            if (ent == null || ent.Product.PaymentMethodIDs.isNull())
                continue;
            List<String> allowed = new ArrayList<>();
            for (String id : ent.Product.PaymentMethodIDs.getArray())
                if (result == null || java.util.Arrays.asList(result).contains(id))
                    allowed.add(id);
            result = allowed.toArray(new String[0]);
        }
        return result;
    }

    /** Payment methods of the reservation's payments (for voids). */
    public String[] fillOriginalPaymentMethods() {
        List<String> result = new ArrayList<>();
        for (DOShopCart.DOReservation.DOPaymentRecap pay : shopCart.Reservation.PaymentList)
            if (!pay.PaymentMethodId.isNull() && !result.contains(pay.PaymentMethodId.getString()))
                result.add(pay.PaymentMethodId.getString());
        return result.toArray(new String[0]);
    }

    /** The product's print templates for the workstation type (DocTemplateList). */
    public FtStringArray getWorkstationTypeDocTemplateList(LookupItem workstationType, DOProduct product) {
        FtStringArray result = new FtStringArray();
        DOProduct.DODocTemplateItem entry = findDocTemplateEntry(workstationType, product);
        if (entry != null)
            result.assign(entry.DocTemplateIDs);
        return result;
    }

    public int getWorkstationTypeDocEditorType(LookupItem workstationType, DOProduct product) {
        DOProduct.DODocTemplateItem entry = findDocTemplateEntry(workstationType, product);
        return (entry == null) ? 0 : entry.DocEditorType.getInt();
    }

    private static DOProduct.DODocTemplateItem findDocTemplateEntry(LookupItem workstationType, DOProduct product) {
        for (DOProduct.DODocTemplateItem entry : product.DocTemplateList)
            if (entry.WorkstationType.isLookup(workstationType))
                return entry;
        return null;
    }

    ////////////////////////////////////////////////////////////////////
    //// State

    public boolean isShopCartEmpty() {
        return shopCart.Items.isEmpty();
    }

    /** The cart can be changed while selecting, unless it is loaded from a paid reservation. */
    public boolean isShopCartEditable() {
        return link.isStepSelectionActive() && !shopCart.Loading.getBoolean() && !shopCart.Reservation.Paid.getBoolean();
    }

    public boolean isShopCartHidePriceVisibility() {
        return shopCart.HidePriceVisibility.getBoolean();
    }

    public boolean isReservation() {
        return !shopCart.Reservation.SaleId.isNull();
    }

    public boolean isOpenTab() {
        return !shopCart.Opentab.OpentabId.isNull();
    }

    public boolean isTransactionType(LookupItem... transactionTypes) {
        return shopCart.Transaction.TransactionType.isLookup(transactionTypes);
    }

    public boolean isTaxExempt() {
        return shopCart.TaxExempt.getBoolean();
    }

    public void setTaxExempt(boolean taxExempt) {
        shopCart.TaxExempt.setBoolean(taxExempt);
        itemChanged();
    }

    public boolean isTaxInInvoice() {
        return link.isTaxInInvoiceSelected();
    }

    public boolean isSupUser() {
        return !shopCart.SupUserAccountId.isNull();
    }

    public void setSupUser(String accountId, String accountName) {
        shopCart.SupUserAccountId.setString(accountId);
        shopCart.SupUserAccountName.setString(accountName);
        if (accountId == null)
            link.resetSupUser();
        enableDisable();
    }

    /** Sells as on another fiscal date (transaction correction). */
    public void setSupFiscalDate(JvDate2 fiscalDate) {
        shopCart.SupFiscalDate.setDate2(fiscalDate);
        itemChanged();
        JvEventDispatcher.fire(this, "EVENT_SupFiscalDateChanged");
    }

    ////////////////////////////////////////////////////////////////////
    //// Seat holds

    /** The seat items changed: their seats are to be held anew (NeedHold) when there are any or a hold. */
    private void seatsChanged() {
        shopCart.NeedHold.setBoolean(!shopCart.HoldId.isNull() || !getSeatItems().isEmpty());
        link.seatRefreshShopCartQuantities();
    }

    /**
     * Brings the cart's seat hold up to date, then puts it in holdStatus (LkSNSeatHoldStatus). When
     * the seat items changed (NeedHold) they are held anew under the cart's HoldId: per item and
     * seated performance its quantity and the seats picked by hand (ManualPick). A cart left without
     * seat items gives its hold back.
     */
    public void holdUpdatedIfNeeded(LookupItem holdStatus) {
        if (shopCart.NeedHold.getBoolean()) {
            DOCmd_Hold req = new DOCmd_Hold();
            req.Request.Command.setString("Hold");
            req.Request.Hold.HoldId.assign(shopCart.HoldId);
            List<String> performanceIDs = new ArrayList<>();
            for (DOShopCartItem item : getSeatItems())
                for (DOPerformanceRef perf : item.PerformanceList)
                    if (perf.SeatAllocation.getBoolean()) {
                        DOCmd_Hold.DOHoldItem wanted = req.Request.Hold.ItemList.add();
                        wanted.ShopCartItemId.assign(item.ShopCartItemId);
                        wanted.PerformanceId.assign(perf.PerformanceId);
                        wanted.SeatCategoryId.assign(item.SeatCategoryId);
                        wanted.Quantity.assign(item.Quantity);
                        for (DOShopCartItemDetail detail : item.ItemDetailList)
                            for (DOShopCartItem.DOCartSeat seat : detail.SeatList)
                                if (seat.ManualPick.getBoolean())
                                    wanted.SeatList.add().assign(seat);
                        performanceIDs.add(perf.PerformanceId.getString());
                    }
            if (performanceIDs.isEmpty())
                releaseSeatHold();
            else
                applyHold(link.seatHold(req).Answer.Hold);
            shopCart.NeedHold.setBoolean(false);
            link.seatInvalidatePerformances(performanceIDs.toArray(new String[0]));
            link.seatRefreshShopCartQuantities();
        }
        if (!shopCart.HoldId.isNull())
            link.seatHoldStatus(shopCart.HoldId.getString(), holdStatus);
    }

    /** Keeps the hold's id and puts the seats held into the items' details: one per unit and performance. */
    private void applyHold(DOCmd_Hold.DOAnswer.DOHoldAnswer answer) {
        shopCart.HoldId.assign(answer.HoldId);
        shopCart.HasHold.setBoolean(true);
        for (DOShopCartItem item : getSeatItems()) {
            for (DOShopCartItemDetail detail : item.ItemDetailList) {
                detail.SeatList.clear();
                detail.SeatHoldId.assign(answer.HoldId);
            }
            for (DOCmd_Hold.DOHoldItem held : answer.ItemList)
                if (held.ShopCartItemId.isSameString(item.ShopCartItemId.getString())) {
                    item.SeatMapId.assign(held.SeatMapId);
                    for (int i = 0; i < held.SeatList.getSize() && i < item.ItemDetailList.getSize(); i++)
                        item.ItemDetailList.getItem(i).SeatList.add().assign(held.SeatList.getItem(i));
                }
            item.HoldedQuantity.assign(item.Quantity);
        }
    }

    /** Gives the cart's seat hold back; the seat items' performances are counted again. */
    private void releaseSeatHold() {
        if (!shopCart.HoldId.isNull()) {
            link.seatHoldStatus(shopCart.HoldId.getString(), LkSNSeatHoldStatus.Released);
            shopCart.HoldId.setNull();
            shopCart.HasHold.setBoolean(false);
            List<String> performanceIDs = new ArrayList<>();
            for (DOShopCartItem item : getSeatItems())
                performanceIDs.addAll(java.util.Arrays.asList(getPerformanceIDs(item)));
            link.seatInvalidatePerformances(performanceIDs.toArray(new String[0]));
        }
    }

    /** Releases the cart's seat hold and resource holds. */
    public void holdReleaseIfNeeded() {
        releaseSeatHold();
        List<String> resourceHolds = new ArrayList<>();
        for (DOShopCartItem item : shopCart.Items)
            if (!item.ResourceHoldId.isNull())
                resourceHolds.add(item.ResourceHoldId.getString());
        if (!resourceHolds.isEmpty())
            link.resourceReleaseHold(resourceHolds.toArray(new String[0]));
    }

    ////////////////////////////////////////////////////////////////////
    //// Open tabs

    /**
     * Takes the open tab for the cart; false when someone else holds it. A tab with a sale locks it
     * and brings the sale back into the cart, to add to it or pay it.
     */
    public boolean setOpentab(DOOpentabRef opentab, DOLockInfo lockInfo) {
        DOOpentabRef tab = new DOOpentabRef();
        tab.assign(opentab); // opentab may be the cart's own, which the load replaces
        if (!tab.SaleId.isNull()) {
            if (!link.acquireLock(LkSNEntityType.Sale, tab.SaleId.getString(), lockInfo))
                return false;
            shopCart.assign(link.loadShopCart(tab.SaleId.getString()));
            recalcCartTotals(true, false);
        }
        shopCart.Opentab.assign(tab);
        itemChanged();
        return true;
    }

    public boolean isOpentabFullView() {
        return opentabFullView;
    }

    public void switchOpentabShopCartView(boolean fullView) {
        opentabFullView = fullView;
        JvEventDispatcher.fire(this, "EVENT_ItemChanged");
    }

    /** Before paying part of an open tab the cart is saved; restore puts the saved cart back. */
    public void prepareOpentabShopCart(boolean restore) {
        if (restore) {
            if (savedOpentabCart != null) {
                shopCart.assign(savedOpentabCart);
                savedOpentabCart = null;
            }
        } else {
            savedOpentabCart = new DOShopCart();
            savedOpentabCart.assign(shopCart);
        }
        itemChanged();
    }
}
