/*
 * Blocks checkout when a shop cart item needs an account but none is set. execute flushes the step
 * selection's cart, then checkRequiredAccount walks the cart's top-level items under the document
 * lock, using hasAccount to test each one. The first offending item found is selected, its detail
 * panel is shown and a user exception is thrown; otherwise the check completes.
 */
package com.alvorio.app.pos.flow.check.checkout;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.EUserException;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class CheckCheckout_Account extends CheckBase {

	public CheckCheckout_Account(CheckManagerBase manager) {

		super(manager);
	}

	/**
	 * A portfolio needs its own AccountId. A voucher needs an AccountId on every detail of each
	 * child that requires an account, and a voucher with no children counts as missing. Any other
	 * type needs an AccountId on every detail, so an item with no details passes.
	 */
	private static boolean hasAccount(DOShopCartItem iCart) {

		boolean result = true;

		if (iCart.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {

			result = !iCart.Portfolio.AccountId.isNull();

		} else if (iCart.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher)) {

			if (iCart.Items.getSize() > 0) {

				ext_loop: for (DOShopCartItem iChld : iCart.Items.getItems()) {

					if (iChld.RequireAccount.getBoolean()) {

						for (DOShopCartItemDetail iDetail : iChld.ItemDetailList.getItems()) {

							if (iDetail.AccountId.isNull()) {
								result = false;
								break ext_loop;
							}
						}
					}
				}

			} else {

				result = false;
			}

		} else {

			for (DOShopCartItemDetail iDetail : iCart.ItemDetailList.getItems()) {

				if (iDetail.AccountId.isNull()) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	private DOShopCartItem checkRequiredAccount() {

		DOShopCartItem result = null;

		DOShopCart docShopCart = SaleFlow.shopCartController.getShopCart();
		docShopCart.lockDoc();
		try {

			ext_loop: for (DOShopCartItem iCart : docShopCart.Items.getItems()) {

				// In upgrade/downgrade transactions only the children are examined; a child passes
				// if it has its own account or the controller can inherit one for it.
				if (docShopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.UpgradeDowngrade)) {

					for (DOShopCartItem iChld : iCart.Items.getItems()) {

						String inherit_accountId = SaleFlow.shopCartController.inheritAccountId(iChld);
						if (iChld.RequireAccount.getBoolean() && !hasAccount(iChld) && inherit_accountId == null) {
							result = iChld;
							break ext_loop;
						}
					}

				} else {

					if (!hasAccount(iCart)) {

						if (iCart.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Voucher)) {

							for (DOShopCartItem iChld : iCart.Items.getItems()) {
								if (iChld.RequireAccount.getBoolean()) {
									// For a voucher the offending child is selected, for a
									// portfolio the portfolio item itself.
									if (iCart.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher)) {
										result = iChld;
									} else {
										result = iCart;
									}
									break ext_loop;
								}
							}

						} else if (iCart.RequireAccount.getBoolean()) {
							result = iCart;
							// A plain break suffices here because this is already the outer loop.
							break;
						}
					}
				}

			}

		} finally {
			// Unlocking in finally keeps the cart from staying locked if the scan throws.
			docShopCart.unlockDoc();
		}

		return result;
	}

	@Override
	protected void execute() {

		SaleFlow.getStepSelection().flushShopCart();

		DOShopCartItem reqItem = checkRequiredAccount();
		if (reqItem != null) {
			SaleFlow.getStepSelection().setSelItem(reqItem);
			SaleFlow.getStepSelection().showShopCartDetailPanel(true);
			throw new EUserException(CFG.getLang().Common.AccountRequired.getText());
		} else {
			doCheckDone();
		}
	}
}
