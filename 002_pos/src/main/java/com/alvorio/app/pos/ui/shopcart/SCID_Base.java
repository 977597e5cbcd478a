/*
 * An abstract panel for one shop-cart item detail page, holding the owning task-pad body and the
 * item; flushData runs the overridable doFlushData hook, and doBackAction returns false unless a
 * subclass overrides it.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.vcl.JvComponent;

public abstract class SCID_Base extends JvComponent {
	protected final TPB_ShopCartItemDetails tpb;
	protected final DOShopCart.DOShopCartItem item;

	public SCID_Base(TPB_ShopCartItemDetails tpb, DOShopCart.DOShopCartItem item) {
		super(tpb);
		this.tpb = tpb;
		this.item = item;
	}

	protected void doFlushData() {
	}

	public void flushData() {
		doFlushData();
	}

	public boolean doBackAction() {
		return false;
	}
}
