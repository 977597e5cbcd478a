/*
 * Collects the values needed to add a product to the cart: fixed inputs given at construction and
 * optional values that the registered checks fill in. Four checks are registered in a fixed order
 * (price, description, expiration, first usage), and each reads the product and writes its result
 * through the setters here. The description and date fields start null and stay so unless a check
 * sets them, while the price starts as the value passed in.
 */
package com.alvorio.app.pos.flow.check.addtocart;

import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtList;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;

import java.awt.Component;

public class CheckAddToCartManager extends CheckManagerBase
{
    /**
     * When null, the price check uses a modal number pad instead of a popup anchored to this
     * component.
     */
    final public Component sender;
    final public DOProduct product;
    final public DOPerformanceRef performance;
    final public int quantity;
    /**
     * Created empty here, and nothing in this class adds to it.
     */
    final public FtList<DOShopCart.DOShopCartItem.DOProductOption> options = new FtList<>(null, DOShopCart.DOShopCartItem.DOProductOption.class);

    /**
     * May be null when passed in, and is replaced by the price check when the product has a
     * variable price.
     */
    private Long price = null;
    private String variableDescription = null;
    /**
     * The expiration check sets these two with the time stripped, and the first-usage check sets
     * the two below.
     */
    private JvDate2 validDateFrom = null;
    private JvDate2 validDateTo = null;
    private JvDate2 firstUsageFrom = null;
    private JvDate2 firstUsageTo = null;

    public CheckAddToCartManager(Component sender, DOProduct product, DOPerformanceRef performance, final int quantity, final Long price)
    {
        this.sender = sender;
        this.product = product;
        this.performance = performance;
        this.quantity = quantity;
        this.price = price;

        registerCheck(new CheckAddToCart_VarPrice(this));
        registerCheck(new CheckAddToCart_VarDesc(this));
        registerCheck(new CheckAddToCart_VarExpiration(this));
        registerCheck(new CheckAddToCart_VarFirstUsage(this));
    }

    public Long getPrice()
    {
        return price;
    }

    public void setPrice(Long price)
    {
        this.price = price;
    }

    public String getVariableDescription()
    {
        return variableDescription;
    }

    public void setVariableDescription(String variableDescription)
    {
        this.variableDescription = variableDescription;
    }

    public JvDate2 getValidDateFrom()
    {
        return validDateFrom;
    }

    public void setValidDateFrom(JvDate2 validDateFrom)
    {
        this.validDateFrom = validDateFrom;
    }

    public JvDate2 getValidDateTo()
    {
        return validDateTo;
    }

    public void setValidDateTo(JvDate2 validDateTo)
    {
        this.validDateTo = validDateTo;
    }

    public JvDate2 getFirstUsageFrom()
    {
        return firstUsageFrom;
    }

    public void setFirstUsageFrom(JvDate2 firstUsageFrom)
    {
        this.firstUsageFrom = firstUsageFrom;
    }

    public JvDate2 getFirstUsageTo()
    {
        return firstUsageTo;
    }

    public void setFirstUsageTo(JvDate2 firstUsageTo)
    {
        this.firstUsageTo = firstUsageTo;
    }
}
