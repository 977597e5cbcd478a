/*
 * Callback for a discount input: either accept the amount or abort.
 */
package com.alvorio.app.pos.forms;

public interface IFrmOverAllDiscountAmountListener 
{
	public void acceptDiscount(long discountAmount);
	public void aborted();
}
