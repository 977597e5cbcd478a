/*
 * Lets the operator set the validity period of a product entitlement when its expiration rule is
 * one of the variable kinds. A range rule opens a two-date picker and stores both ends. A
 * single-date rule opens one picker and derives the period from the chosen date and the rule
 * quantity. Any other rule completes the check at once, and aborting a picker fails it.
 */
package com.alvorio.app.pos.flow.check.addtocart;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.forms.FrmDatePicker;
import com.alvorio.app.pos.forms.FrmDateRangePicker;
import com.alvorio.app.pos.forms.IFrmDatePickerListener;
import com.alvorio.app.pos.forms.IFrmDateRangePickerListener;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.lookup.LkSNExpirationRule;

public class CheckAddToCart_VarExpiration extends CheckBase
{
    private final CheckAddToCartManager manager;
    private final DOProduct product;

    public CheckAddToCart_VarExpiration(CheckAddToCartManager manager)
    {
        super(manager);
        this.manager = manager;
        product = manager.product;
    }

    @Override
    protected void execute()
    {
        final FtLookup<?> expRule = product.Entitlement.ExpRule;
        // A quantity below 1, including 0 from an unset field, is raised to 1, so the derived
        // period always covers at least the chosen day.
        final int quantity = Math.max(1, product.Entitlement.ExpRuleQty.getInt());

        if (expRule.isLookup(LkSNExpirationRule.VarDateRange))
        {
            FrmDateRangePicker.execute(expRule.getLookupDesc(CFG.getLang()), new IFrmDateRangePickerListener()
            {
                @Override
                public void done(JvDate2 dateFrom, JvDate2 dateTo)
                {
                    // Only the date part is kept, so any time picked with the dates is dropped.
                    manager.setValidDateFrom(dateFrom.getDatePart());
                    manager.setValidDateTo(dateTo.getDatePart());

                    doCheckDone();
                }

                @Override
                public void aborted()
                {
                    doCheckFailed();
                }
            });
        }
        else if (expRule.isLookup(LkSNExpirationRule.VarExpirationDate, LkSNExpirationRule.VarValidityDay))
        {
            FrmDatePicker.execute(expRule.getLookupDesc(CFG.getLang()), new IFrmDatePickerListener()
            {
                @Override
                public void done(JvDate2 date)
                {
                    date = date.getDatePart();

                    if (expRule.isLookup(LkSNExpirationRule.VarExpirationDate))
                    {
                        // An expiration-date rule sets only the end date; this check leaves the
                        // start unset.
                        manager.setValidDateTo(date);
                    }
                    else if (expRule.isLookup(LkSNExpirationRule.VarValidityDay))
                    {
                        manager.setValidDateFrom(date);
                        // The end date is inclusive. With quantity 3 and chosen day D, the period
                        // runs from D to D+2.
                        manager.setValidDateTo(date.addDays(quantity - 1));
                    }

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
}
