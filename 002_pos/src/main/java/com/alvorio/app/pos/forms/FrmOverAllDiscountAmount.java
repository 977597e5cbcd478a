/*
 * Shows a modal dialog where the operator enters an overall discount amount, either by typing it
 * or through an external read event. The amount is handed to the listener as a currency-rounded
 * long. Typing hides any shown error and enables OK. OK parses the text, calls
 * listener.acceptDiscount and hides the dialog; on any failure it keeps the dialog open, shows the
 * message in a red label and beeps. Cancel hides the dialog and calls listener.aborted. External
 * reads arrive through JvEventDispatcher, fill the field and trigger OK on the Swing event thread.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.plugin.ExternalReadEvent;
import com.alvorio.ticket.library.SnappUtils;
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
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FrmOverAllDiscountAmount extends BoardDialogBase
    {
    /**
     * Receives the parsed amount from OK and the abort notice from Cancel; Cancel skips its call
     * when this is null.
     */
    private final transient IFrmOverAllDiscountAmountListener listener;

    private final    BoardDialogTitle     pHeader         = new BoardDialogTitle(this, "font-awesome-\uf0c4", CFG.getLang().Reservation.Discount.getText());
    private final    JvComponent          pBody           = new JvComponent(this);
    private final    JvTouchEdit           txtDiscount     = new JvTouchEdit(this);
    /**
     * Built with a generic error caption and kept hidden until showError replaces the text with
     * the actual failure message; the next edit of the field hides it again.
     */
    private final    JvLabel              lblError        = new JvLabel(this, CFG.getLang().Common.Error.getText());

    private final    JvComponent          pFooter         = new JvComponent(this);

    /**
     * OK starts disabled (see OkAction) and only becomes enabled through textChangeAdapter, so the
     * button can't submit an untouched field.
     */
    private final    JvAction            aOk             = new OkAction(this);
    private final    JvAction            aCancel         = new CancelAction(this);

    public FrmOverAllDiscountAmount(IvHR hr, IFrmOverAllDiscountAmountListener listener)
        {
        super(hr);
        this.listener = listener;
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pBody,   BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);

        // Body
        pBody.setLayout(new JvBlockLayout());
        pBody.setBorder(new EmptyBorder(margin, margin, margin, margin));
        pBody.add(txtDiscount);
        pBody.add(lblError);

        VgsDef.Text.SectionFont.assignTo(txtDiscount);
        txtDiscount.setTextHint(CFG.getLang().Common.InsertDiscount.getText());
        // Every change hides a visible error and re-enables OK, including after a failed attempt.
        txtDiscount.addChangeListener(textChangeAdapter);
        txtDiscount.setDefaultFocus(true);

        VgsDef.Text.SectionFont.assignTo(lblError);
        lblError.setForeground(Color.RED);
        lblError.setVisible(false);

        // Footer
        pFooter.setLayout(new FlowLayout(FlowLayout.CENTER));
        pFooter.add(createButton(aOk));
        pFooter.add(createButton(aCancel));
        // The footer is four button widths wide and one button tall, with the OK and Cancel
        // buttons centred in it.
        pFooter.setPreferredSize(4*VgsDef.BoardBtn.ButtonSize , VgsDef.BoardBtn.ButtonSize);

        // After this, an external read replaces the field text and submits it straight away; see
        // readEventAdapter.
        JvEventDispatcher.addListener("EVENT_ExternalRead", readEventAdapter);
        }

    public static void execute(IFrmOverAllDiscountAmountListener listener)
        {
        FrmOverAllDiscountAmount frm = new FrmOverAllDiscountAmount(null, listener);
        frm.setVisible(true);
        frm.showDialog();
        }

    private class OkAction extends JvAction
        {
        public OkAction(IvHR hr)
            {
            super(hr);
            setIconName("font-awesome-\uf00c");
            setEnabled(false);
            putValue("AcceleratorKey", super.getSimpleKeyStroke(KeyEvent.VK_ENTER));
            }

        /**
         * Accepts a comma as the decimal separator by turning it into a dot, so "12,50" is parsed
         * as "12.50". Text that does not parse as a float raises an EUserException whose message
         * includes the text. A valid value goes through strToMoney and is then rounded for the
         * main currency.
         */
        private long checkStringValue(String data)
            {
            data = JvString.replace(data, ',', '.');
            if (!JvString.tryStrToFloat(data))
                throw new EUserException(CFG.getLang().Right.Currency_Error.getText(data));
            return SnappUtils.currencyRounding(JvString.strToMoney(data), CFG.getMainCurrency());
            }

        @Override
        public void execute(ActionEvent e)
            {
            try
                {
                // Both buttons stay disabled while the text is parsed and the listener runs, so
                // the dialog can't be confirmed or cancelled a second time meanwhile.
                aOk.setEnabled(false);
                aCancel.setEnabled(false);
                // A parse error or any Throwable thrown by the listener lands in the catch, so
                // hideDialog is skipped and the dialog stays open showing the message.
                listener.acceptDiscount(checkStringValue(txtDiscount.getText()));
                hideDialog();
                }
            catch (Throwable e1)
                {
                showError(e1.getMessage());
                return;
                }
            finally
                {
                // This runs after success and also after the return in the catch, so both buttons
                // are usable again in either case.
                aOk.setEnabled(true);
                aCancel.setEnabled(true);
                }
            }
        }

    private class CancelAction extends JvAction
        {
        public CancelAction(IvHR hr)
            {
            super(hr);
            setIconName("font-awesome-\uf00d");
            putValue("AcceleratorKey", super.getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
            }

        @Override
        public void execute(ActionEvent e)
            {
            // The dialog is hidden before the listener is told, and a null listener just closes
            // the dialog.
            hideDialog();
            if (listener != null)
                listener.aborted();
            }
        }

    /* Factory */
    private JvAppleBtn createButton(JvAction action)
        {
        JvAppleBtn btn = new JvAppleBtn(this, action);
        btn.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize));
        return btn;
        }

    /**
     * Like the other adapter fields, this is initialised before the constructor body runs, even
     * though it is declared below it, so the constructor registers a non-null object. Payloads
     * that are null or not an ExternalReadEvent are ignored.
     */
    private final transient JvEventAdapter readEventAdapter =  new JvEventAdapter(this)
        {
        @Override
        public void event(Object data, String eventCode)
            {
            if ((data == null) || !(data instanceof ExternalReadEvent))
                return;
            final ExternalReadEvent event = (ExternalReadEvent) data;
            // A code matching the current text by isSameText is dropped, so reading the same code
            // again does not submit it twice. Otherwise the update runs later on the Swing event
            // thread; the Thread subclass only serves as a Runnable there and is never started.
            if (!JvString.isSameText(txtDiscount.getText(), event.mediaCode))
                SwingUtilities.invokeLater(new Thread()
                    {
                    @Override
                    public void run()
                        {
                        txtDiscount.setText(event.mediaCode);
                        aOk.execute(null);
                        }
                    });
            }
        };

    /**
     * Registered on the text field in the constructor, and already assigned by then because field
     * initialisers run first.
     */
    private final transient JvChangeAdapter textChangeAdapter = new JvChangeAdapter(this)
        {
        @Override
        public void changed(Object sender, Object id)
            {
            if (lblError.isVisible())
                lblError.setVisible(false);
            aOk.setEnabled(true);
            }
        };

    /**
     * Shows the message in the red label and calls refreshFormSize so the dialog grows to fit it,
     * then beeps.
     */
    private void showError(String text)
        {
        lblError.setText(text);
        lblError.setVisible(true);
        refreshFormSize();
        Toolkit.getDefaultToolkit().beep();
        }

    }
