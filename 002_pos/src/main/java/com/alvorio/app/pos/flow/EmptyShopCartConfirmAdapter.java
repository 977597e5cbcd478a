/*
 * Routes the empty-cart answer to doConfirm when deletion was accepted, else doAbort; both are
 * empty hooks for subclasses.
 */
package com.alvorio.app.pos.flow;

public class EmptyShopCartConfirmAdapter implements IEmptyShopCartConfirmListener {

	protected void doConfirm() {
		// Do nothing...
	}

	protected void doAbort() {
		// Do nothing...
	}

	@Override
	public void done(boolean aDeleteCart) {
		if (aDeleteCart) {
			doConfirm();
		} else {
			doAbort();
		}
	}
}
