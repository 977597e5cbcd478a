/*
 * Progress dialog for a batch print run, driven from outside through property setters. Each setter
 * stores its value and redraws its line only when the value has changed. Date and number feed the
 * batch line; PNR, order position and order maximum feed the total line and bar; media position
 * and media maximum feed the partial line and bar. Retry and Abort only forward to the listener.
 * Retry starts disabled, and the error label and both buttons are public so outside code can
 * update them.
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
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvProgressMinBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.border.EmptyBorder;

public class FrmBatchPrintStatus extends BoardDialogBase {

    /**
     * Read by createKeyValueLabel during field initialization, so it must stay declared above the
     * labels that call it.
     */
    private final int margin = VgsDef.BoardBtn.ButtonMargin;
    private final Dimension buttonSize = new Dimension(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
    private final BoardDialogTitle pTitle = new BoardDialogTitle(this, "font-awesome-" + '\uf02f', CFG.getLang().Reservation.BatchPrinting.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvComponent pFooter = new JvComponent(this);
    private final JvLabel lblBatchInfo = createKeyValueLabel();
    private final JvLabel lblPartial = createKeyValueLabel();
    private final JvProgressMinBar pbarPartial = new JvProgressMinBar(this);
    private final JvLabel lblTotal = createKeyValueLabel();
    private final JvProgressMinBar pbarTotal = new JvProgressMinBar(this);
    /**
     * Public so code outside the form can change the buttons' state.
     */
    public final RetryBtn btnRetry = new RetryBtn(this);
    public final AbortBtn btnAbort = new AbortBtn(this);
    /**
     * Styled bold red in the constructor; its text is set only from outside the form.
     */
    public final JvLabel lblError = createKeyValueLabel();
    // Listener -----------------------------------------------------------------------------------
    private final transient IFrmBatchPrintStatus listener;

    // Constructor --------------------------------------------------------------------------------
    public FrmBatchPrintStatus(IvHR owner, IFrmBatchPrintStatus listener) {
        super(owner);
        this.listener = listener;
        setEscapeClose(false);

        // layout
        setLayout(new BorderLayout(margin, margin));
        add(pTitle, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);
        pBody.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 5, VgsDef.BoardBtn.ButtonSize * 2);
        pBody.setLayout(new JvBlockLayout());

        // The lines are added in this order: batch, total line and bar, partial line and bar, then
        // the error.
        pBody.add(lblBatchInfo);
        pBody.add(lblTotal);
        pBody.add(pbarTotal);
        pBody.add(lblPartial);
        pBody.add(pbarPartial);
        pBody.add(lblError);
        lblError.setFont(lblError.getFont().deriveFont(Font.BOLD));
        lblError.setForeground(Color.RED);

        pFooter.setPreferredSize(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
        pFooter.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pFooter.add(btnRetry);
        pFooter.add(btnAbort);
        // Retry starts disabled; nothing in this form enables it.
        btnRetry.setEnabled(false);
    }

    private JvLabel createKeyValueLabel() {
        JvLabel lbl = new JvLabel(this);
        // Top padding of three margins separates each line from the one above.
        lbl.setBorder(new EmptyBorder(3 * margin, 0, 0, 0));
        VgsDef.Text.SubTitleFont.assignTo(lbl);
        return lbl;
    }

    /**
     * Key and value are inserted into the HTML as they are; key Batch and value 5/12 show as
     * "Batch: " followed by a bold 5/12.
     */
    private void updateKeyValueLabel(JvLabel lbl, String key, String value) {
        lbl.setText("<html>" + key + ": <b>" + value + "</b></html>");
    }

    private void updateBatchInfo() {
        // The value is the date in the short date format, two spaces, then # and the number, so
        // batch number 3 ends in "  #3".
        updateKeyValueLabel(lblBatchInfo, CFG.getLang().Reservation.Batch.getText(), CFG.format(batchDate, VgsDef.ShortDateFormat) + "  #" + batchNumber);
    }

    private void updateTotalInfo() {
        // The value is the PNR, a fixed separator character, then position over maximum, so order
        // 4 of 10 shows 4/10 after the PNR.
        updateKeyValueLabel(lblTotal, CFG.getLang().Reservation.BatchOrderProgress.getText(), currentPNR + " \ufffd " + orderPos + "/" + orderMax);
        pbarTotal.setPos(orderPos);
        pbarTotal.setMax(orderMax);
    }

    private void updatePartialInfo() {
        // Media follows the same pattern: 2 of 5 gives 2/5, and the partial bar gets the same two
        // numbers.
        updateKeyValueLabel(lblPartial, CFG.getLang().Reservation.BatchMediaProgress.getText(), mediaPos + "/" + mediaMax);
        pbarPartial.setPos(mediaPos);
        pbarPartial.setMax(mediaMax);
    }

    // Properties ---------------------------------------------------------------------------------
    private JvDate2 batchDate = null;

    public JvDate2 getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(JvDate2 batchDate) {
        // The dates are compared with isSameDate, and the batch line is redrawn only when they
        // differ.
        if (!JvDate2.isSameDate(batchDate, this.batchDate)) {
            this.batchDate = batchDate;
            updateBatchInfo();
        }
    }

    /**
     * Starts at 0, so calling setBatchNumber(0) on a fresh form stores nothing new and does not
     * redraw the batch line.
     */
    private int batchNumber = 0;

    public int getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(int batchNumber) {
        if (this.batchNumber != batchNumber) {
            this.batchNumber = batchNumber;
            updateBatchInfo();
        }
    }

    private String currentPNR = null;

    public String getCurrentPNR() {
        return currentPNR;
    }

    public void setCurrentPNR(String currentPNR) {
        // The texts are compared with isSameText to decide whether the total line is redrawn.
        if (!JvString.isSameText(currentPNR, this.currentPNR)) {
            this.currentPNR = currentPNR;
            updateTotalInfo();
        }
    }

    /**
     * The order and media counters start at 0, so a setter called with 0 before any other change
     * leaves its label and bar untouched.
     */
    private int orderPos = 0;

    public int getOrderPos() {
        return orderPos;
    }

    public void setOrderPos(int orderPos) {
        if (this.orderPos != orderPos) {
            this.orderPos = orderPos;
            updateTotalInfo();
        }
    }

    private int orderMax = 0;

    public int getOrderMax() {
        return orderMax;
    }

    public void setOrderMax(int orderMax) {
        if (this.orderMax != orderMax) {
            this.orderMax = orderMax;
            updateTotalInfo();
        }
    }

    private int mediaPos = 0;

    public int getMediaPos() {
        return mediaPos;
    }

    public void setMediaPos(int mediaPos) {
        if (this.mediaPos != mediaPos) {
            this.mediaPos = mediaPos;
            updatePartialInfo();
        }
    }

    private int mediaMax = 0;

    public int getMediaMax() {
        return mediaMax;
    }

    public void setMediaMax(int mediaMax) {
        if (this.mediaMax != mediaMax) {
            this.mediaMax = mediaMax;
            updatePartialInfo();
        }
    }

    // Event handlers  ----------------------------------------------------------------------------
    public class RetryBtn extends JvAppleBtn {

        public RetryBtn(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.Retry.getText());
            setIconName("font-awesome-" + '\uf021');
            setPreferredSize(buttonSize);

        }

        @Override
        protected void doClick() {
            // Forwards to the listener; the form itself does not reset the counters or the error
            // text.
            listener.retry();
        }

    }

    public class AbortBtn extends JvAppleBtn {

        public AbortBtn(IvHR owner) {
            super(owner);
            // Only an icon is set; unlike Retry, this button has no caption.
            setIconName("font-awesome-" + '\uf00d');
            setPreferredSize(buttonSize);

        }

        @Override
        protected void doClick() {
            // Forwards to the listener; the dialog is not hidden here.
            listener.abort();
        }

    }

}
