/*
 * A modal touch dialog that asks for a new starting fund amount and an optional bag number, then
 * passes both to a listener. The confirm action validates the two fields in order, bag number
 * first, and shows a red error label with a beep on the first failure. The shared change adapter
 * hides that label as soon as either field is edited. The dialog closes only through the confirm
 * action, after valid input, or through the cancel action; each one hides the dialog and then
 * calls the matching listener method.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class FrmBoxDeposit extends BoardDialogBase {

    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf155", CFG.getLang().Box.StartingFund.getText());
    private final JvComponent pContent = new JvComponent(this);
    private final JvComponent pFooter = new JvComponent(this);
    private final JvTouchEdit txtStartingFund = new JvTouchEdit(this);
    private final JvTouchEdit txtBagNumber = new JvTouchEdit(this);
    private final JvLabel lblMessage = new JvLabel(this, "", SwingConstants.CENTER);
    private final JvLabel lblError = new JvLabel(this, CFG.getLang().Common.Error.getText());

    private final JvAction aConfirm;
    private final JvAction aCancel;

    /**
     * May be null; every callback site checks for null first, so the dialog also works with no
     * listener.
     */
    private final transient IListener listener;

    public FrmBoxDeposit(IvHR owner, IListener listener, LookupItem depositType, String bagNumber) {
        super(owner);
        this.listener = listener;
        aConfirm = new ConfirmAction(this);
        aCancel = new CancelAction(this);
        // With escape closing turned off, the footer actions are the only way out, so a listener
        // hears about a close only through confirmed or cancelled.
        setEscapeClose(false);
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pContent, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);

        pContent.setLayout(new JvBlockLayout());
        pContent.setBorder(new EmptyBorder(margin, margin, margin, margin));
        pContent.add(lblMessage);
        pContent.add(txtBagNumber);
        pContent.add(txtStartingFund);
        pContent.add(lblError);

        Border brdTouchEdit = new EmptyBorder(VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin,
                VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin);
        txtStartingFund.setBorder(brdTouchEdit);
        txtBagNumber.setBorder(brdTouchEdit);

        // One adapter serves both fields, so typing in either one clears an error raised by the
        // other.
        txtBagNumber.addChangeListener(textChangeAdapter);
        txtStartingFund.addChangeListener(textChangeAdapter);

        pFooter.setLayout(new FlowLayout(FlowLayout.CENTER));
        pFooter.add(createButton(aConfirm));
        pFooter.add(createButton(aCancel));
        // The footer is four button widths wide and one button high, which leaves room around the
        // two square buttons.
        pFooter.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 4, VgsDef.BoardBtn.ButtonSize);

        VgsDef.Text.SectionFont.assignTo(txtStartingFund);
        txtStartingFund.setTextHint("Amount");
        VgsDef.Text.SectionFont.assignTo(txtBagNumber);
        txtBagNumber.setTextHint(CFG.getLang().Box.BagNumberHint.getText());
        txtBagNumber.setDefaultFocus(true);

        lblMessage.setText("<html>Please insert new starting fund amount</html>");
        lblMessage.setBorder(new EmptyBorder(margin * 2, margin * 2, margin * 2, margin * 2));
        lblMessage.setForeground(Color.BLACK);
        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        VgsDef.Text.SubTitleFont.assignTo(lblMessage);

        VgsDef.Text.SectionFont.assignTo(lblError);
        lblError.setForeground(Color.RED);
        lblError.setVisible(false);
    }

    /**
     * Builds the dialog with no owner and shows it; the entered values come back only through the
     * listener callbacks.
     */
    public static void execute(IListener listener, LookupItem depositType, String bagNumber) {
        FrmBoxDeposit frm = new FrmBoxDeposit(null, listener, depositType, bagNumber);
        frm.showDialog();
    }

    private JvAppleBtn createButton(JvAction action) {
        JvAppleBtn btn = new JvAppleBtn(this, action);
        btn.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize));
        return btn;
    }

    /**
     * The form is resized because the error label changes from hidden to visible and adds a row to
     * the block layout.
     */
    private void showError(String text) {
        lblError.setText(text);
        lblError.setVisible(true);
        refreshFormSize();
        Toolkit.getDefaultToolkit().beep();
    }

    private final transient JvChangeAdapter textChangeAdapter = new JvChangeAdapter(this) {
        @Override
        public void changed(Object source, Object item) {
            if (lblError.isVisible()) {
                lblError.setVisible(false);
            }
        }
    };

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            // Zero means no bag number. FrmBoxStartingFund.confirmStartingFund treats a zero
            // argument as absent and falls back to its own field.
            int bagNumber = 0;
            if (!txtBagNumber.getText().isEmpty()) {
                // A configured minimum length of 0 turns the length check off. For example, with a
                // minimum of 6, the entry "1234" has length 4, fails, and stays in the field for
                // correction.
                if (CFG.getRights().BagNumberMinLength.getInt() != 0) {
                    if (txtBagNumber.getText().length() < CFG.getRights().BagNumberMinLength.getInt()) {
                        showError(CFG.getLang().Box.BagNumberErrorLength.getText(new String[]{CFG.getRights().BagNumberMinLength.getString()}));
                        return;
                    }
                }
                // Runs after the length check, so a short non-numeric entry reports the length
                // error. Text that is not digits, or a value beyond int range such as
                // "99999999999", lands in the catch, and the field is cleared.
                try {
                    bagNumber = Integer.parseInt(txtBagNumber.getText());
                } catch (Exception ex) {
                    txtBagNumber.setText("");
                    showError(CFG.getLang().Box.ErrorBagNotNumeric.getText());
                    return;
                }
            }
            // An empty amount and an amount that strToMoney cannot parse give the same error. Only
            // the parse failure also clears the field.
            if (!txtStartingFund.getText().isEmpty()) {
                long newStartingFund;
                try {
                    newStartingFund = JvString.strToMoney(txtStartingFund.getText());
                } catch (Exception ex) {
                    txtStartingFund.setText("");
                    showError(CFG.getLang().Box.ErrorFundValueNotValid.getText());
                    return;
                }
                // The dialog is hidden before the listener runs, and the amount is passed as the
                // long value returned by strToMoney.
                hideDialog();
                if (listener != null) {
                    listener.confirmed(newStartingFund, bagNumber);
                }
            } else {
                showError(CFG.getLang().Box.ErrorFundValueNotValid.getText());
            }
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            // Cancelling does no validation and discards whatever was typed.
            hideDialog();
            if (listener != null) {
                listener.cancelled();
            }
        }
    }

    /**
     * Receives the result of the dialog: the parsed amount and the bag number on confirm, where 0
     * means none, or a cancel.
     */
    public static interface IListener {

        public void confirmed(long newStartingFund, int bagNumber);

        public void cancelled();
    }

    /**
     * No-op implementation, so a caller overrides only the callbacks it needs.
     */
    public static class Adapter implements IListener {

        @Override
        public void confirmed(long newStartingFund, int bagNumber) {
        }

        @Override
        public void cancelled() {
        }
    }
}
