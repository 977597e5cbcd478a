/*
 * Adds a warning, without failing the check, when any cart item at any nesting depth refers to a
 * performance that has ended or a detail whose validity ended before the fiscal date.
 */
package com.alvorio.app.pos.flow.check.checkout;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtList;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;

public class CheckCheckout_ValidDatesWarn extends CheckBase {

	public CheckCheckout_ValidDatesWarn(CheckManagerBase manager) {

		super(manager);
	}

	/**
	 * Recurses into each item's children and stops at the first stale date found; null dates are
	 * ignored.
	 */
	private boolean hasInvalidDates(FtList<DOShopCartItem> items) {

		for (DOShopCartItem shopCartItem : items) {

			for (DOPerformanceRef doPerformanceRef : shopCartItem.PerformanceList) {

				// Performance end is compared with the current time and counts as past when equal
				// to now, unlike the detail test below, which uses the fiscal date and a strict
				// before.
				if (doPerformanceRef.DateTimeTo.getDate2() != null && doPerformanceRef.DateTimeTo.getDate2().isBeforeOrEquals(JvDate2.now())) {

					return true;
				}
			}

			for (DOShopCartItemDetail doShopCartItemDetail : shopCartItem.ItemDetailList) {
				if (doShopCartItemDetail.ValidDateTo.getDate2() != null && doShopCartItemDetail.ValidDateTo.getDate2().isBefore(CFG.getFiscalDate())) {
					return true;
				}
			}

			if (hasInvalidDates(shopCartItem.Items)) {
				return true;
			}

		}

		return false;
	}

	@Override
	protected void execute() {

		DOShopCart docCart = SaleFlow.getShopCart();
		docCart.lockDoc();
		try {

			if (hasInvalidDates(docCart.Items)) {
				manager.addWarn(CFG.getLang().Performance.ShopCartOldDatesWarning.getText());
			}

		} finally {
			docCart.unlockDoc();
		}

		doCheckDone();
	}

}
