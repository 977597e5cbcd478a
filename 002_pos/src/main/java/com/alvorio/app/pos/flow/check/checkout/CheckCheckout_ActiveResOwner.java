/*
 * Refuses checkout when the cart's owner account is not active, unless the reservation is already
 * paid. It searches by the cart AccountId through the web service and inspects only the first
 * result returned.
 */
package com.alvorio.app.pos.flow.check.checkout;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.document.FtList;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNAccountStatus;

public class CheckCheckout_ActiveResOwner extends CheckBase {

	public CheckCheckout_ActiveResOwner(CheckManagerBase manager) {

		super(manager);
	}

	@Override
	protected void execute() {

		DOShopCart docCart = SaleFlow.getShopCart();

		String accountId = docCart.AccountId.getString();
		// A null AccountId skips the lookup entirely.
		if (accountId != null && !docCart.Reservation.Paid.getBoolean()) {

			DOCmd_Account.DORequest.DOSearchRequest reqDO = new DOCmd_Account.DORequest.DOSearchRequest();
			reqDO.AccountId.setString(accountId);

			FtList<DOAccountRef> accountList = WsBO.account_Search(reqDO).AccountList;
			// An empty search result is treated as an internal error rather than a user message.
			if (accountList.isEmpty()) {
				throw new RuntimeException("Unable do find AccountId=" + accountId);
			} else {

				DOAccountRef doAccountRef = accountList.getItem(0);
				if (!doAccountRef.AccountStatus.isLookup(LkSNAccountStatus.Active)) {
					// The owner's display name fills the message placeholder.
					throw new EUserException(CFG.getLang().Reservation.OwnerAccountInactiveError.getText(new String[] { doAccountRef.DisplayName.getString() }));
				}
			}
		}

		doCheckDone();
	}
}
