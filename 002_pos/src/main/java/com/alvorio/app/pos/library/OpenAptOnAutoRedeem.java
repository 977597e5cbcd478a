/*
 * Watches flow step changes and, when a Normal transaction reaches the receipt-printing step while
 * aVirtualAptEntry is enabled and the cart contains an auto-redeem product, calls openSingleEntry
 * on the Apt instance. The constructor registers a StepChangeAdapter for "EVENT_StepChanged". Each
 * event from a Step is checked on a new thread, and the cart is scanned recursively under its
 * document lock.
 */
package com.alvorio.app.pos.library;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.Step;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class OpenAptOnAutoRedeem extends JvHRObject {

	private final StepChangeAdapter stepChangeAdapter;

	public OpenAptOnAutoRedeem(IvHR owner) {
		super(owner);
		stepChangeAdapter = new StepChangeAdapter(this);
		JvEventDispatcher.addListener("EVENT_StepChanged", stepChangeAdapter);
	}

	// ==============================================================================
	// StepChangeAdapter
	// ==============================================================================
	private static class StepChangeAdapter extends JvEventAdapter {
		public StepChangeAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void event(Object sender, String eventCode) {
			if (sender instanceof Step) {
				// The check and its product lookups run on a separate thread instead of inside the
				// dispatcher's call.
				JvThreadUtils.run(new Thread() {
					@Override
					public void run() {
						DOShopCart shopCart = SaleFlow.getShopCart();
						if ((sender == SaleFlow.getStepPrintReceipt()) && (AppPOS.aVirtualAptEntry.isEnabled()) && (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.Normal)) && shopcartHasAutoRedeemProduct(shopCart)) {
							AppPOS.getAptContainer().getAptInstance().openSingleEntry();
						}
					}
				});
			}
		}

		private boolean shopcartHasAutoRedeemProduct(DOShopCart shopCart) {
			boolean result = false;
			// The cart stays locked while its item tree is walked, and the finally block releases
			// it even if a product lookup throws.
			shopCart.lockDoc();
			try {
				for (DOShopCart.DOShopCartItem item : shopCart.Items) {
					if (recursiveHasAutoRedeem(item)) {
						result = true;
						break;
					}
				}
			} finally {
				shopCart.unlockDoc();
			}
			return result;
		}

		private boolean recursiveHasAutoRedeem(DOShopCart.DOShopCartItem item) {
			boolean result = false;
			// Only MatrixCell items look up their product, while every item's children are
			// searched. For example, a bundle whose MatrixCell child has AutoRedeemOnSale set
			// yields true.
			if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell)) {
				DOProduct prod = OC.getSync(DOEnt_Product.class, item.ProductId.getString()).Product;
				if (prod.AutoRedeemOnSale.getBoolean()) {
					result = true;
				}
			}
			if (!result) {
				for (DOShopCart.DOShopCartItem subItem : item.Items) {
					if (recursiveHasAutoRedeem(subItem)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
	}
}
