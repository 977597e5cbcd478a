/*
 * Asks for a price when the product has a variable price, checks it against the product's optional
 * minimum and maximum, and stores it on the manager. Entry uses a number-pad popup anchored to the
 * manager's sender component, or a modal number pad when there is no sender. Entered values are
 * encoded as money and rounded for the main currency before they are validated. Completion is
 * deferred to the Swing event thread, while failure is reported directly.
 */
package com.alvorio.app.pos.flow.check.addtocart;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.forms.FrmNumPad;
import com.alvorio.app.pos.ui.NumPadPanel;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

import javax.swing.SwingUtilities;

public class CheckAddToCart_VarPrice extends CheckBase
{
    private final CheckAddToCartManager manager;
    private final DOProduct product;

    public CheckAddToCart_VarPrice(CheckAddToCartManager manager)
    {
        super(manager);
        this.manager = manager;
        product = manager.product;
    }

    /**
     * Queues the warning on the Swing event thread rather than showing it inline.
     */
    private void showVariablePriceError(final String message)
    {
        SwingUtilities.invokeLater(new Thread()
        {
            @Override
            public void run()
            {
                MsgDlg.showDialog("warning.png", CFG.getLang().Product.VariablePrice.getText(), message, null, MsgDlgBtn.btnOk);
            }
        });
    }

    private void doPriceSelected(long price)
    {
        // A null bound is not checked. Bounds are inclusive, so a price equal to the minimum or
        // the maximum passes.
        if (!product.VariablePriceMin.isNull() && price < product.VariablePriceMin.getMoney())
        {
            showVariablePriceError(CFG.getLang().Product.VariablePriceMinError.getText(new String[]{ CFG.formatMainCurr(product.VariablePriceMin) }));
            doCheckFailed();
        }
        else if (!product.VariablePriceMax.isNull() && price > product.VariablePriceMax.getMoney())
        {
            showVariablePriceError(CFG.getLang().Product.VariablePriceMaxError.getText(new String[]{ CFG.formatMainCurr(product.VariablePriceMax) }));
            doCheckFailed();
        }
        else
        {
            manager.setPrice(price);
            doCheckDone();
        }
    }

    @Override
    protected void doCheckDone()
    {
        // Every completion path of this check, including a product without a variable price, goes
        // through this deferred call.
        SwingUtilities.invokeLater(new Thread()
        {
            @Override
            public void run()
            {
                CheckAddToCart_VarPrice.super.doCheckDone();
            }
        });
    }

    @Override
    protected void execute()
    {
        if (!product.VariablePrice.getBoolean())
        {
            doCheckDone();
        }
        else
        {
            if (manager.sender != null)
            {
                BoardPopup.popup(manager.sender, new NumPadPanel(null, false, new NumPadPanel.NumPadPanelListener()
                {
                    @Override
                    public void done(float value)
                    {
                        // Rounding happens before the range check, so the rounded amount is what
                        // gets validated and stored.
                        doPriceSelected(SnappUtils.currencyRounding(FtCurrency.encodeMoney(value), CFG.getMainCurrency()));
                    }
                }));
            }
            else
            {
                // Without a sender there is no component to anchor a popup to, so a standalone
                // number-pad form is used.
                FrmNumPad.execute("", CFG.getLang().Product.VariablePrice.getText(), false, new FrmNumPad.Adapter()
                {
                    @Override
                    public void done(float value)
                    {
                        doPriceSelected(SnappUtils.currencyRounding(FtCurrency.encodeMoney(value), CFG.getMainCurrency()));
                    }

                    @Override
                    public void aborted()
                    {
                        MsgDlg.showMessage("aborted");
                        doCheckFailed();
                    }
                });
            }
        }
    }
}
