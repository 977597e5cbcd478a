package com.alvorio.ticket.library;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.entity.dataobject.DOEnt_PromoRuleList;
import com.alvorio.ticket.dataobject.DOIndividualCoupon;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNPromoActionType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Promotion matching. A rule counts the products the cart sells (its product lines; not the
 * tickets of a void, upgrade or renewal nor what replaces them, nor the lines of a voucher). It is
 * triggered by units of its trigger products (TriggerProductIDs, empty: any product) and applies
 * once for every TriggerQuantity of them (default 1), at most PrdMaxItemCount times. Each
 * application discounts one unit of the target products (TargetProductIDs, empty: the trigger
 * products), cheapest first and each unit once
 * (the units the rule's lines in the cart already discount are skipped): by
 * PromoDiscountValue percent (PercDiscount) or by PromoDiscountValue as an amount, never more
 * than the unit's price.
 */
public class PromoController {

    /** A coupon read by its media code, with the promotion it gives. */
    public static class CouponBean {
        public final DOIndividualCoupon coupon;
        public final DOPromoRule rule;

        public CouponBean(DOIndividualCoupon coupon, DOPromoRule rule) {
            this.coupon = coupon;
            this.rule = rule;
        }
    }

    private final IShopCartLink link;
    private final DOShopCart shopCart;
    private List<DOPromoRule> activeRules = new ArrayList<>();

    public PromoController(IShopCartLink link, DOShopCart shopCart) {
        this.link = link;
        this.shopCart = shopCart;
    }

    /** Reloads the promotions on sale today. */
    public void refreshActiveRules() {
        List<DOPromoRule> list = new ArrayList<>();
        DOEnt_PromoRuleList ent = link.getEntity(DOEnt_PromoRuleList.class, null);
        if (ent != null) {
            for (DOEnt_PromoRuleList.DOPromoRuleItem item : ent.PromoRuleList) {
                DOEnt_PromoRule rule = link.getEntity(DOEnt_PromoRule.class, item.ProductId.getString());
                if (rule != null && isOnSale(rule.PromoRule))
                    list.add(rule.PromoRule);
            }
        }
        activeRules = list;
    }

    private boolean isOnSale(DOPromoRule rule) {
        boolean status = rule.ProductStatus.isNull() || rule.ProductStatus.isLookup(LkSNProductStatus.OnSale)
                || rule.ProductStatus.isLookup(link.isConnected() ? LkSNProductStatus.OnSale_Online : LkSNProductStatus.OnSale_Offline);
        return status && (rule.CalendarId.isNull() || link.isTodayActive(rule.CalendarId.getString()));
    }

    public void setActiveRules(List<DOPromoRule> rules) {
        activeRules = new ArrayList<>(rules);
    }

    public DOPromoRule findPromoRule(String promoProductId) {
        for (DOPromoRule rule : activeRules)
            if (rule.ProductId.isSameString(promoProductId))
                return rule;
        return null;
    }

    /** Active rules of the selection type (LkSNPromoSelectionType) that the cart qualifies for. */
    public List<ApplicablePromoRule> getApplicableRuleList(LookupItem selectionType) {
        List<ApplicablePromoRule> result = new ArrayList<>();
        for (DOPromoRule rule : activeRules) {
            if (selectionType != null && !rule.PromoSelectionType.isLookup(selectionType))
                continue;
            int qty = calcApplicableQuantity(rule);
            if (qty > 0 && isCombinable(rule))
                result.add(new ApplicablePromoRule(rule, qty, calcSaving(rule, qty, null)));
        }
        return result;
    }

    public boolean isPromoApplicable(DOPromoRule rule) {
        return calcApplicableQuantity(rule) > 0 && isCombinable(rule);
    }

    /** A rule that is not combinable applies only to a cart without other promotions, and the reverse. */
    private boolean isCombinable(DOPromoRule rule) {
        for (DOShopCart.DOShopCartItem item : shopCart.Items) {
            if (!item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule) || item.ProductId.isSameString(rule.ProductId))
                continue;
            DOPromoRule other = findPromoRule(item.ProductId.getString());
            if (!rule.Combinable.getBoolean() || (other != null && !other.Combinable.getBoolean()))
                return false;
        }
        return true;
    }

    /** How many times the rule applies to the cart as it is (0: not at all). */
    public int calcApplicableQuantity(DOPromoRule rule) {
        int triggerQty = Math.max(1, rule.TriggerQuantity.getInt());
        int result = countUnits(shopCart.Items.getItems(), rule.TriggerProductIDs.getArray()) / triggerQty;
        if (!rule.PrdMaxItemCount.isNull() && rule.PrdMaxItemCount.getInt() > 0)
            result = Math.min(result, rule.PrdMaxItemCount.getInt());
        return Math.max(0, result - countApplied(rule));
    }

    /** How many times the rule's lines in the cart apply it already. */
    private int countApplied(DOPromoRule rule) {
        int applied = 0;
        for (DOShopCart.DOShopCartItem item : shopCart.Items)
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule) && item.ProductId.isSameString(rule.ProductId))
                applied += item.PromoUnits.getInt();
        return applied;
    }

    /**
     * The saving of applying the rule quantity times to the cart's target units, cheapest first.
     *
     * @param variableDiscount the discount value chosen by the user for a variable rule, or null
     */
    public long calcSaving(DOPromoRule rule, int quantity, Long variableDiscount) {
        String[] targets = rule.TargetProductIDs.getArray();
        if (targets.length == 0)
            targets = rule.TriggerProductIDs.getArray();
        List<Long> unitPrices = new ArrayList<>();
        collectUnitPrices(shopCart.Items.getItems(), targets, unitPrices);
        unitPrices.sort(null);
        long value = (variableDiscount != null) ? variableDiscount : rule.PromoDiscountValue.getMoney();
        boolean perc = rule.PromoDiscountType.isLookup(LkSNPromoActionType.PercDiscount);
        long saving = 0;
        int first = countApplied(rule);
        for (int i = first; i < Math.min(first + quantity, unitPrices.size()); i++) {
            long unit = unitPrices.get(i);
            long disc = perc ? Math.round(unit * value / 10000.0) : value;
            saving += Math.min(disc, unit);
        }
        return saving;
    }

    private static int countUnits(List<DOShopCart.DOShopCartItem> items, String[] productIDs) {
        int result = 0;
        for (DOShopCart.DOShopCartItem item : items) {
            if (isProductLine(item) && matches(item, productIDs))
                result += item.Quantity.getInt();
        }
        return result;
    }

    private static void collectUnitPrices(List<DOShopCart.DOShopCartItem> items, String[] productIDs, List<Long> result) {
        for (DOShopCart.DOShopCartItem item : items) {
            if (isProductLine(item) && matches(item, productIDs))
                for (int i = 0; i < item.Quantity.getInt(); i++)
                    result.add(item.UnitNetFull.getMoney());
        }
    }

    private static boolean isProductLine(DOShopCart.DOShopCartItem item) {
        return item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell);
    }

    private static boolean matches(DOShopCart.DOShopCartItem item, String[] productIDs) {
        return productIDs.length == 0 || Arrays.asList(productIDs).contains(item.ProductId.getString());
    }

    /** True when a target product of the rule has attribute options to choose. */
    public boolean hasBonusProductsWithOptions(DOPromoRule rule) {
        for (String productId : rule.TargetProductIDs.getArray()) {
            DOEnt_Product ent = link.getEntity(DOEnt_Product.class, productId);
            if (ent != null && !ent.Product.AttributeItemList.isEmpty())
                return true;
        }
        return false;
    }

    /** The coupon of the media code with its promotion when the cart qualifies for it, else null. */
    public CouponBean getApplicableCoupon(String mediaCode) {
        DOIndividualCoupon coupon = link.findIndividualCoupon(mediaCode);
        if (coupon == null)
            return null;
        DOPromoRule rule = findPromoRule(coupon.PromoRuleId.getString());
        if (rule == null) {
            DOEnt_PromoRule ent = link.getEntity(DOEnt_PromoRule.class, coupon.PromoRuleId.getString());
            rule = (ent == null) ? null : ent.PromoRule;
        }
        return (rule != null && isPromoApplicable(rule)) ? new CouponBean(coupon, rule) : null;
    }
}
