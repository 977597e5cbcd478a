/*
 * Asks the operator for free-text description when the product is flagged as having a variable
 * description, and stores the text on the manager.
 */
package com.alvorio.app.pos.flow.check.addtocart;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOProduct;

public class CheckAddToCart_VarDesc extends CheckBase
{
    private final CheckAddToCartManager manager;
    private final DOProduct product;

    public CheckAddToCart_VarDesc(CheckAddToCartManager manager)
    {
        super(manager);
        this.manager = manager;
        product = manager.product;
    }

    @Override
    protected void execute()
    {
        // Products without the flag pass with no prompt, which leaves the description null.
        if (!product.VariableDescription.getBoolean())
        {
            doCheckDone();
        }
        else
        {
            FrmInput.execute("brdgly-description.png", CFG.getLang().Product.VariableDescription.getText(), null, null, new FrmInputAdapter()
            {
                @Override
                public void done(String text)
                {
                    // The text is stored as the form returns it, and the check then completes;
                    // aborting the form fails the check instead.
                    manager.setVariableDescription(text);
                    doCheckDone();
                }

                @Override
                public void aborted()
                {
                    doCheckFailed();
                }
            });
        }
    }
}
