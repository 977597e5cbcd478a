/*
 * Builds the checkout check set by registering five checks in a fixed order, each given this
 * manager so it can report completion, failure or warnings back.
 */
package com.alvorio.app.pos.flow.check.checkout;

import com.alvorio.app.pos.flow.check.CheckManagerBase;

public class CheckCheckoutManager extends CheckManagerBase {

	public CheckCheckoutManager() {

		registerCheck(new  CheckCheckout_ActiveResOwner(this));
		registerCheck(new  CheckCheckout_TransactionLimits(this));
		registerCheck(new  CheckCheckout_Account(this));
		registerCheck(new  CheckCheckout_ValidDatesWarn(this));
		registerCheck(new  CheckCheckout_VoidWindow(this));

	}

}
