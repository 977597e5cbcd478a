/*
 * Dialog that collects a batch date and number, looks up the matching sale ids and hands them to a
 * listener. The calendar and the number field start from the last batch date and number kept in
 * configuration. Start disables both buttons, runs the search on a background thread and calls the
 * listener's started method with the date, the number and the ids; Abort calls the listener's
 * aborted method. Nothing in this form hides the dialog, so closing it is left to the listener.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

public class FrmBatchPrintInput extends BoardDialogBase {

    private final int margin = VgsDef.BoardBtn.ButtonMargin;
    /**
     * Footer buttons are two board buttons wide and one high.
     */
    private final Dimension buttonSize = new Dimension(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
    private final BoardDialogTitle pTitle = new BoardDialogTitle(this, "printer.png", CFG.getLang().Reservation.BatchPrinting.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvComponent pFooter = new JvComponent(this);
    private final JvCalendar pDate = new JvCalendar(this);
    private final JvComponent pRight = new JvComponent(this);
    private final JvLabel lblNumber = new JvLabel(this, CFG.getLang().Common.Number.getText());
    private final JvTouchEdit txtNumber = new JvTouchEdit(this);
    private final StartBtn btnStart = new StartBtn(this);
    private final AbortBtn btnAbort = new AbortBtn(this);
    // Listener -----------------------------------------------------------------------------------
    public final transient IFrmBatchPrintInput listener;

    // Constructor --------------------------------------------------------------------------------
    public FrmBatchPrintInput(IvHR owner, IFrmBatchPrintInput listener) {
        super(owner);
        this.listener = listener;
        // layout
        setLayout(new BorderLayout(margin, margin));
        add(pTitle, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);
        // The calendar fills the center; the number label and field stack in a right column two
        // buttons wide.
        pBody.setLayout(new BorderLayout(2 * margin, margin));
        pBody.add(pDate, BorderLayout.CENTER);
        pBody.add(pRight, BorderLayout.EAST);
        pDate.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 4, VgsDef.BoardBtn.ButtonSize * 4);
        pRight.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
        pRight.setLayout(new JvBlockLayout());
        pRight.add(lblNumber);
        pRight.add(txtNumber);
        VgsDef.Text.TextFieldFont.assignTo(lblNumber);

        // init
        txtNumber.setText(CFG.Config.LastBatchNumber.getInt() + "");
        pDate.setDate2(CFG.Config.LastBatchDate.getDate2());

        // Width 0 is harmless because the border layout stretches the south area; only the
        // one-button height matters.
        pFooter.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
        pFooter.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pFooter.add(btnStart);
        pFooter.add(btnAbort);
    }

    // Event handlers -----------------------------------------------------------------------------
    private class StartBtn extends JvAppleBtn {

        public StartBtn(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.Start.getText());
            setIconName("font-awesome-" + '\uf04b');
            setPreferredSize(buttonSize);
        }

        @Override
        protected void doClick() {
            // Both buttons are disabled before the thread starts, so a second Start or an Abort
            // cannot run alongside the search.
            btnAbort.setEnabled(false);
            btnStart.setEnabled(false);
            btnStart.setLoading(true);
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        JvDate2 batchDate = pDate.getDate2();
                        // The typed text is converted to a number, with 0 as the fallback value.
                        int batchNumber = JvString.strToIntDef(txtNumber.getText(), 0);
                        String[] saleIDs = WsBO.sale_SearchBatch(batchDate, batchNumber);
                        // The listener is called from inside the thread passed to
                        // JvThreadUtils.run, and only after the search has returned.
                        listener.started(batchDate, batchNumber, saleIDs);
                    } finally {
                        // The buttons are restored even if the search or the listener throws, so
                        // the user can start again.
                        btnStart.setLoading(false);
                        btnStart.setEnabled(true);
                        btnAbort.setEnabled(true);
                    }
                }
            });
        }

    }

    private class AbortBtn extends JvAppleBtn {

        public AbortBtn(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.Abort.getText());
            setIconName("font-awesome-" + '\uf00d');
            setPreferredSize(buttonSize);
        }

        @Override
        protected void doClick() {
            // Only notifies the listener; the dialog stays open unless the listener closes it.
            listener.aborted();
        }

    }
}
