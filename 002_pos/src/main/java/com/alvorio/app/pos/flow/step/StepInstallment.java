/*
 * Decides whether the installment-payment step is needed, and prepares its data. This only applies
 * to carts with no reservation sale and no account, when the operator may use a payment plugin of
 * installment type. The cart items are walked recursively, and matrix-cell products that carry
 * installment plans are collected into bean.items. Their currently valid plans are intersected
 * into bean.plans. The step is needed when at least one such item is found, and the bean is
 * rebuilt on every call.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.library.SnappCalendarCache;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOInstallmentPlanRecap;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;

import java.io.Serializable;
import java.util.ArrayList;

public class StepInstallment extends Step {


    /**
     * Final and public so later code can read the results; doStepNeeded clears and refills it
     * rather than replacing it.
     */
    public final InstallmentBean bean = new InstallmentBean();


    public static class InstallmentBean implements Serializable {

        public final ArrayList<DOShopCart.DOShopCartItem> items = new ArrayList<DOShopCart.DOShopCartItem>();
        public final ArrayList<DOInstallmentPlanRecap> plans = new ArrayList<>();
    }


    /**
     * A plan qualifies when it is POS-enabled, JvDate2.date() falls within its optional date range
     * (both bounds inclusive), and its calendar is active today.
     */
    private boolean isValidPlan(DOInstallmentPlanRecap prodplan) {
        if (!prodplan.EnabledPOS.getBoolean())
            return false;
        if (!prodplan.ValidDateFrom.isNull() && prodplan.ValidDateFrom.getDate2().isAfter(JvDate2.date())) {
            return false;
        }
        if (!prodplan.ValidDateTo.isNull() && prodplan.ValidDateTo.getDate2().isBefore(JvDate2.date())) {
            return false;
        }
        if (!SnappCalendarCache.isTodayActive(prodplan.CalendarId.getString())) {
            return false;
        }
        return true;
    }


    private ArrayList<DOInstallmentPlanRecap> getValidPlans(ArrayList<DOInstallmentPlanRecap> prodplans) {
        ArrayList<DOInstallmentPlanRecap> result = new ArrayList<>();
        for (DOInstallmentPlanRecap prodplan : prodplans) {
            if (isValidPlan(prodplan)) {
                result.add(prodplan);
            }
        }
        return result;
    }


    // check if planid is in prodlist
    private boolean isPlanInList(String installmentPlanId, ArrayList<DOInstallmentPlanRecap> list) {
        // Plans are matched by id string, not by object identity.
        for (DOInstallmentPlanRecap plan : list) {
            if (plan.InstallmentPlanId.isSameString(installmentPlanId)) {
                return true;
            }
        }
        return false;
    }


    // fill bean with valid plans
    private void getPlans(ArrayList<DOShopCart.DOShopCartItem> list) {

        // Depth-first walk: each item's child items are visited after it, whatever the item's
        // type.
        for (DOShopCart.DOShopCartItem item : list) {
            if (item.ShopCartItemType.isLookup(new LookupItem[]{LkSNShopCartItemType.MatrixCell})) {


                // The product is loaded synchronously by id for each matrix-cell item.
                DOEnt_Product _prod = (DOEnt_Product) OC.getSync(DOEnt_Product.class, item.ProductId.getString());
                DOProduct prod = _prod.Product;
                if (!prod.InstallmentPlanList.isEmpty()) {
                    ArrayList<DOInstallmentPlanRecap> prodplans =
                            getValidPlans(prod.InstallmentPlanList.getItems());

                    // The first collected item seeds the plans; later items keep only shared ids.
                    // Example: item A has valid plans P1 and P2 and item B has P2 and P3, which
                    // leaves only P2.
                    if (this.bean.items.isEmpty()) {
                        // first product in list, just copy it
                        this.bean.plans.addAll(prodplans);
                    } else {
                        // Removals are gathered first and applied after the loop, because removing
                        // from bean.plans while iterating over it would throw
                        // ConcurrentModificationException.
                        ArrayList<DOInstallmentPlanRecap> tbd = null;

                        for (DOInstallmentPlanRecap plan : this.bean.plans) {
                            if (!isPlanInList(plan.InstallmentPlanId.getString(), prodplans)) {
                                if (tbd == null) {
                                    tbd = new ArrayList<>();
                                }
                                tbd.add(plan);
                            }
                        }

                        if (tbd != null) {
                            this.bean.plans.removeAll(tbd);
                        }
                    }
                    // The item is added even when none of its plans is valid. The intersection
                    // then empties bean.plans, yet the step is still reported as needed.
                    bean.items.add(item);
                }

            }
            getPlans(item.Items.getItems());
        }


    }


    /**
     * True when any installment-type payment plugin has its id among the operator's allowed
     * PaymentMethodIDs.
     */
    private boolean isPaymentMethodEnabled() {
        for (PlgPayBase plugin : PluginManager.getPaymentMethodInstances()) {
            if (plugin.getPaymentType().isLookup(new LookupItem[]{LkSNPaymentType.Installment})) {
                if (JvArray.contains(plugin.getPluginId(), CFG.getRights().PaymentMethodIDs.getArray())) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    protected boolean doStepNeeded(boolean forward) {

        // Clearing first stops results from an earlier call from mixing into this one.
        bean.items.clear();
        bean.plans.clear();

        if ((getShopCart().Reservation.SaleId.isNull()) &&
                (getShopCart().AccountId.isNull()) &&
                isPaymentMethodEnabled()
        ) {
            // The cart stays locked while it is walked; the finally block unlocks it both on the
            // early return and if getPlans throws.
            getShopCart().lockDoc();
            try {
                getPlans(getShopCart().Items.getItems());
                if (!bean.items.isEmpty()) {
                    return true;
                }
            } finally {
                getShopCart().unlockDoc();
            }
        }
        return false;
    }

}
