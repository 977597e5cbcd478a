/*
 * Asks for confirmation when a normal sale exceeds the configured ticket quantity warning limit.
 * The answer decides whether the check passes or fails, so completion happens later, inside the
 * dialog callback, not when execute returns.
 */
package com.alvorio.app.pos.flow.check.checkout;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class CheckCheckout_TransactionLimits extends CheckBase {

	public CheckCheckout_TransactionLimits(CheckManagerBase manager) {

		super(manager);
	}

	@Override
	protected void execute() {

		int tckQty = SaleFlow.shopCartController.getTotalTicketQuantity();
		// An unset limit disables the warning; the comparison is strict, so with a limit of 10,
		// ten tickets pass and eleven prompt.
		if (SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.Normal)
				&& !CFG.getRights().POS_SaleQuantityWarnLimit.isNull() && (tckQty > CFG.getRights().POS_SaleQuantityWarnLimit.getInt())) {

			String action = CFG.getLang().Ticket.WarnTicketLimitExceeded.getText(new String[] { String.valueOf(tckQty) });
			MsgDlg.showDialog("warning.png", CFG.getLang().Ticket.TicketLimitExceeded.getText(), action, new IMsgDlgListener() {

				@Override
				public void btnClicked(MsgDlgBtn btn) {

					if (btn == MsgDlgBtn.btnYes) {
						doCheckDone();
					} else {
						// Any button other than Yes fails the check.
						doCheckFailed();
					}
				}

			}, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
		} else {

			doCheckDone();
		}
	}
}
