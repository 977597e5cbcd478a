/*
 * For sale voids, warns when the reservation's earliest visit date falls inside the void window
 * counted from the fiscal date; the warning does not fail the check.
 */
package com.alvorio.app.pos.flow.check.checkout;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckCheckout_VoidWindow extends CheckBase {

	public CheckCheckout_VoidWindow(CheckManagerBase manager) {

		super(manager);
	}

	@Override
	protected void execute() {

		DOShopCart docCart = SaleFlow.getShopCart();

		if (docCart.Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid)) {
			if (!docCart.Reservation.VisitDateMin.isNull() && !docCart.Reservation.VoidWindowDays.isNull()) {

				// Both values must be set. Example: fiscal day 1 plus a 5-day window gives day 6,
				// so a visit on day 5 warns and one on day 6 does not.
				if (CFG.getFiscalDate().addDays(docCart.Reservation.VoidWindowDays.getInt()).isAfter(docCart.Reservation.VisitDateMin.getDate2())) {
					manager.addWarn(CFG.getLang().Reservation.VoidWindowWarning.getText());
				}
			}
		}

		doCheckDone();
	}

}
