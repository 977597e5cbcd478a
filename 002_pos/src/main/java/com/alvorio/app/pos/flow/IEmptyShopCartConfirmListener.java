/*
 * Callback receiving whether the user agreed to delete the shopping cart.
 */
package com.alvorio.app.pos.flow;

public interface IEmptyShopCartConfirmListener {

	public void done(boolean aDeleteCart);

}
