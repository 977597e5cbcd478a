/*
 * Asks the operator for a discount amount when a promotion rule has a variable discount and the
 * cart does not yet hold the rule's product. If a cart item matches the rule's ProductId, or if
 * the discount is fixed, the check completes without input. Otherwise an input form shows the
 * allowed range, and the entered value is stored on the manager before the check completes.
 * Aborting the form fails the check.
 */
package com.alvorio.app.pos.flow.check.addpromotocart;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvString;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNPromoActionType;

public class CheckAddPromoToCart_VarPrice extends CheckBase
{
    private final CheckAddPromoToCartManager manager;

    public CheckAddPromoToCart_VarPrice(CheckAddPromoToCartManager manager)
    {
        super(manager);
        this.manager = manager;
    }

    @Override
    protected void execute()
    {
        final DOPromoRule rule = manager.rule;

        if (rule.VariableDiscount.getBoolean())
        {
            DOShopCart.DOShopCartItem promoItem = null;
            // The scan stops at the first item whose ProductId matches the rule.
            for (final DOShopCart.DOShopCartItem sci : manager.shopCart.Items.getItems())
            {
                if (sci.ProductId.isSameString(rule.ProductId))
                {
                    promoItem = sci;
                    break;
                }
            }

            if (promoItem == null)
            {
                String title;

                // Percentage rules show the raw display text with a percent sign, so bounds 5 and
                // 20 read as 5% and 20%. Other rule types show both bounds formatted as
                // main-currency money.
                if (rule.PromoDiscountType.isLookup(LkSNPromoActionType.PercDiscount))
                {
                    title = CFG.getLang().Product.PromoVariableDiscountSel.getText(new String[]
                            {
                                    rule.PromoDiscountValue.getDisplayText() + "%",
                                    rule.PromoDiscountValueMax.getDisplayText() + "%"
                            });
                }
                else
                {
                    title = CFG.getLang().Product.PromoVariableDiscountSel.getText(new String[]
                            {
                                    CFG.formatMainCurr(rule.PromoDiscountValue.getMoney()),
                                    CFG.formatMainCurr(rule.PromoDiscountValueMax.getMoney())
                            });
                }

                // The field is prefilled with the maximum discount.
                FrmInput.execute(null, title, null, rule.PromoDiscountValueMax.getDisplayText(), new FrmInputAdapter()
                {
                    @Override
                    public void done(String text)
                    {
                        // Text that cannot be parsed becomes -1 before it is encoded as money.
                        final long value = FtCurrency.encodeMoney(JvString.strToFloatDef(text, -1f));

                        // Both bounds are inclusive. A value outside them throws, so neither the
                        // manager nor the check state is updated.
                        if (value < rule.PromoDiscountValue.getMoney() || value > rule.PromoDiscountValueMax.getMoney())
                        {
                            throw new EUserException(CFG.getLang().Common.InvalidValue.getText());
                        }

                        manager.setVariableDiscount(value);
                        doCheckDone();
                    }

                    @Override
                    public void aborted()
                    {
                        doCheckFailed();
                    }
                });
            }
            else
            {
                doCheckDone();
            }
        }
        else
        {
            doCheckDone();
        }
    }
}
