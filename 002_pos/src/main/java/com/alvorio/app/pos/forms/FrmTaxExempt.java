/*
 * Dialog for editing a tax-exemption certificate: a code, an optional expiration date and an
 * approved flag, all preloaded from the constructor arguments. Every control reports changes to
 * one change adapter, which re-runs the check that enables the cart button. The save and cart
 * buttons both hide the dialog and pass the current values to listener.save. They differ only in
 * the last argument, false for save and true for cart. Cancel hides the dialog and calls
 * listener.cancel. Save and cancel are never disabled by the check.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTouchCheckBoxLabel;
import com.alvorio.vcl.JvTouchDate;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.border.EmptyBorder;

public class FrmTaxExempt extends BoardDialogBase {

    private final int buttonSize = VgsDef.BoardBtn.ButtonSize;
    private final int buttonMargin = VgsDef.BoardBtn.ButtonMargin;

    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf295", CFG.getLang().Common.TaxExempt.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvComponent pFooter = new JvComponent(this);

    private final JvTouchEdit txtCode = new JvTouchEdit(this);
    private final JvTouchDate txtExpiration = new JvTouchDate(this);
    private final JvTouchCheckBoxLabel cbApproved = new JvTouchCheckBoxLabel(this, CFG.getLang().Common.Approved.getText());

    private final SaveButton btnSave = new SaveButton(this);
    private final CancelButton btnCancel = new CancelButton(this);
    private final CartButton btnCart = new CartButton(this);

    /**
     * May be null; every button tests it before calling, so the dialog still closes without a
     * listener.
     */
    private transient final IFrmTaxExempt listener;

    public FrmTaxExempt(IvHR owner, String code, JvDate2 exp, boolean approved, IFrmTaxExempt listener) {
        super(owner);

        this.listener = listener;

        this.setLayout(new BorderLayout());
        this.add(pHeader, BorderLayout.NORTH);
        this.add(pBody, BorderLayout.CENTER);
        this.add(pFooter, BorderLayout.SOUTH);

        pBody.setBorder(new EmptyBorder(buttonMargin, buttonMargin, buttonMargin, buttonMargin));
        pBody.setLayout(new JvBlockLayout(buttonMargin));
        pBody.add(txtCode);
        pBody.add(txtExpiration);
        pBody.add(cbApproved);

        // Five button widths hold cart (2), save (1) and cancel (1), centered by the FlowLayout
        // with zero gaps.
        this.pFooter.setPreferredSize(5 * buttonSize, buttonSize);
        this.pFooter.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        this.pFooter.add(btnCart);
        this.pFooter.add(btnSave);
        this.pFooter.add(btnCancel);

        txtCode.setTextHint(CFG.getLang().Account.TaxExemptCertificateCode.getText());
        txtCode.setText(code);
        // changeAdapter is declared below, but field initializers run before the constructor body,
        // so it is already set when registered here.
        txtCode.addChangeListener(changeAdapter);

        txtExpiration.setDate(exp);
        txtExpiration.addChangeListener(changeAdapter);

        cbApproved.setChecked(approved);
        cbApproved.addChangeListener(changeAdapter);

        // Runs once so the cart button matches the preloaded values before any change event fires.
        this.enableDisable();
    }

    /**
     * Enables the cart button only when all three hold: the code is non-empty, the date is unset
     * or not before JvDate2.date(), and approved is checked. For example, code "A1" with approved
     * checked but yesterday's date gives dateOK false, so the button is disabled.
     */
    private void enableDisable() {
        boolean codeOK = JvString.getEmpty(txtCode.getText()).length() > 0;
        // A null date counts as valid.
        boolean dateOK = txtExpiration.getDate() == null || txtExpiration.getDate().isAfterOrEquals(JvDate2.date());
        this.btnCart.setEnabled(codeOK && dateOK && cbApproved.isChecked());
    }

    private transient final JvChangeAdapter changeAdapter = new JvChangeAdapter(this) {
        @Override
        public void changed(Object source, Object item) {
            enableDisable();
        }
    };

   

    private class SaveButton extends JvAppleBtn {

        public SaveButton(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uf00c");
            this.setPreferredSize(1 * buttonSize, buttonSize);
        }

        @Override
        protected void doClick() {
            // The dialog is hidden before the listener runs, so the listener receives values read
            // after hiding.
            hideDialog();
            if (listener != null)
                listener.save(txtCode.getText(), txtExpiration.getDate(), cbApproved.isChecked(), false);
        }

    }

    private class CancelButton extends JvAppleBtn {

        public CancelButton(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uf00d");
            this.setPreferredSize(1 * buttonSize, buttonSize);
        }

        @Override
        protected void doClick() {
            hideDialog();
            if (listener != null)
                listener.cancel();
        }

    }

    private class CartButton extends JvAppleBtn {

        public CartButton(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uf07a");
            this.setPreferredSize(2 * buttonSize, buttonSize);
        }

        @Override
        protected void doClick() {
            // Same call as save but with true as the last argument.
            hideDialog();
            if (listener != null)
                listener.save(txtCode.getText(), txtExpiration.getDate(), cbApproved.isChecked(), true);
        }

    }

}
