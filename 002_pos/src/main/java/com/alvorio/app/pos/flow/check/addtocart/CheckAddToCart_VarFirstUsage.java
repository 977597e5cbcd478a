/*
 * Lets the operator set the first-usage window of a product entitlement when its first-usage rule
 * is a variable kind, following the same flow as the expiration check but writing the first-usage
 * fields. A range rule picks both ends. A single-date rule picks one date and derives the rest
 * from the rule quantity. Other rules complete at once, and aborting a picker fails the check.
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
import com.alvorio.ticket.lookup.LkSNFirstUsageRule;

public class CheckAddToCart_VarFirstUsage extends CheckBase
{
    private final CheckAddToCartManager manager;
    private final DOProduct product;

    public CheckAddToCart_VarFirstUsage(CheckAddToCartManager manager)
    {
        super(manager);
        this.manager = manager;
        product = manager.product;
    }

    @Override
    protected void execute()
    {
        final FtLookup<?> firstUsageRule = product.Entitlement.FirstUsageRule;
        // The quantity is raised to at least 1, so an unset or zero quantity yields a one-day
        // window.
        final int quantity = Math.max(1, product.Entitlement.FirstUsageRuleQty.getInt());

        if (firstUsageRule.isLookup(LkSNFirstUsageRule.VarDateRange))
        {
            FrmDateRangePicker.execute(firstUsageRule.getLookupDesc(CFG.getLang()), new IFrmDateRangePickerListener()
            {
                @Override
                public void done(JvDate2 dateFrom, JvDate2 dateTo)
                {
                    // Both dates are stored exactly as the picker returns them.
                    manager.setFirstUsageFrom(dateFrom);
                    manager.setFirstUsageTo(dateTo);

                    doCheckDone();
                }

                @Override
                public void aborted()
                {
                    doCheckFailed();
                }
            });
        }
        else if (firstUsageRule.isLookup(LkSNFirstUsageRule.VarExpirationDate, LkSNFirstUsageRule.VarValidityDay))
        {
            FrmDatePicker.execute(firstUsageRule.getLookupDesc(CFG.getLang()), new IFrmDatePickerListener()
            {
                @Override
                public void done(JvDate2 date)
                {
                    if (firstUsageRule.isLookup(LkSNFirstUsageRule.VarExpirationDate))
                    {
                        // Only the end date is set; the start stays as the manager already holds
                        // it.
                        manager.setFirstUsageTo(date);
                    }
                    else if (firstUsageRule.isLookup(LkSNFirstUsageRule.VarValidityDay))
                    {
                        manager.setFirstUsageFrom(date);
                        // The window is inclusive and spans quantity days. With quantity 2 and
                        // chosen day D, it runs from D to D+1.
                        manager.setFirstUsageTo(date.addDays(quantity - 1));
                    }

                    // Reached for both single-date rules after their fields are updated.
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
