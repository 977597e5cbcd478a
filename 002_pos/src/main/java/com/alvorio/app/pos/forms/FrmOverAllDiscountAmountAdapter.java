/*
 * Listener with empty callbacks, so a caller overrides only the method it needs.
 */
package com.alvorio.app.pos.forms;

public class FrmOverAllDiscountAmountAdapter implements IFrmOverAllDiscountAmountListener
    {
    @Override
    public void acceptDiscount(long discountData)
        {
        }

    @Override
    public void aborted()
        {
        }
    }
