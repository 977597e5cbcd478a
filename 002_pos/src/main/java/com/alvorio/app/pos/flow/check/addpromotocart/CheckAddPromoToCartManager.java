/*
 * Holds the inputs and result of the checks run before a promotion rule is added to a cart: a cart
 * instance of its own filled from the caller's via assign, the rule, and the variable discount
 * chosen by the registered check.
 */
package com.alvorio.app.pos.flow.check.addpromotocart;

import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOShopCart;

public class CheckAddPromoToCartManager extends CheckManagerBase
{
    final public DOShopCart shopCart;
    final public DOPromoRule rule;

    /**
     * Stays null until the variable-discount check accepts an entered value.
     */
    private Long variableDiscount = null;

    public CheckAddPromoToCartManager(DOShopCart shopCart, DOPromoRule rule)
    {
        this.shopCart = new DOShopCart();
        this.shopCart.assign(shopCart);
        this.rule = rule;

        registerCheck(new CheckAddPromoToCart_VarPrice(this));
    }

    public void setVariableDiscount(Long variableDiscount)
    {
        this.variableDiscount = variableDiscount;
    }

    public Long getVariableDiscount()
    {
        return variableDiscount;
    }
}
