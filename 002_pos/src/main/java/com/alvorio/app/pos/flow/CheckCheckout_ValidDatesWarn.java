/*
 * Checkout check that scans the shop cart for an already ended performance or an item detail whose
 * validity ended before the fiscal date. Instead of failing, it adds one warning to the manager,
 * which shows it after the chain, and then completes the check.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtList;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOShopCart;

public class CheckCheckout_ValidDatesWarn extends CheckBase {

        public CheckCheckout_ValidDatesWarn(CheckManagerBase manager) {
            super(manager);
        }

        /**
         * Recurses into each item's nested Items, so sub-items at any depth are checked, and
         * returns at the first match.
         */
        private boolean hasInvalidDates(FtList<DOShopCart.DOShopCartItem> list) {
            for (DOShopCart.DOShopCartItem item : list) {
                for (DOPerformanceRef perf : item.PerformanceList) {
                    JvDate2 dateTo = perf.DateTimeTo.getDate2();
                    // Performances are compared with the current time, and an end equal to now
                    // already counts as past. Details below compare with the fiscal date, and only
                    // strictly earlier dates count.
                    if (dateTo != null && perf.DateTimeTo.getDate2().isBeforeOrEquals(JvDate2.now())) {
                        return true;
                    }
                }
                for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList) {
                    JvDate2 dateTo = detail.ValidDateTo.getDate2();
                    if (dateTo != null && dateTo.isBefore(CFG.getFiscalDate())) {
                        return true;
                    }
                }
                if (hasInvalidDates(item.Items)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void execute() {
            DOShopCart shopCart = SaleFlow.getShopCart();
            // The cart stays locked only during the scan; the finally block releases it even if
            // the scan throws.
            shopCart.lockDoc();
            try {
                if (hasInvalidDates(shopCart.Items)) {
                    manager.addWarn(CFG.getLang().Performance.ShopCartOldDatesWarning.getText());
                }
            } finally {
                shopCart.unlockDoc();
            }
            doCheckDone();
        }
    }
