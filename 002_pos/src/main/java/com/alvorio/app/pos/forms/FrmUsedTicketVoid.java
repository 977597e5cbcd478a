/*
 * Warning dialog for a ticket that is already used, offering a partial refund, a full refund or
 * cancel. On construction a background job asks WsBO.portfolio_CalcPartialRefund for the refund
 * amounts. It keeps the returned partial-refund object, writes both amounts onto the buttons, then
 * enables each refund button from the operator's ProductRefundUsed rights. Each button hides the
 * dialog and calls the matching IListener method; partial also passes the stored refund object.
 * execute builds the dialog with a null owner and shows it.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOTicketRefund;
import com.alvorio.ticket.lookup.LkSNRightProductRefundUsed;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class FrmUsedTicketVoid extends BoardDialogBase {

    public interface IListener {

        void cancel();

        void partial(DOTicketRefund ticketRefund);

        void full();
    }

    /**
     * No-op implementations of all three callbacks, so a caller can override only the ones it
     * needs.
     */
    public static class ListenerAdapter implements IListener {

        @Override
        public void cancel() {
        }

        @Override
        public void partial(DOTicketRefund ticketRefund) {
        }

        @Override
        public void full() {
        }
    }

    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "warning.png", CFG.getLang().Ticket.AlreadyUsed.getText());
    private final JvLabel lblText = new JvLabel(this, "");
    private final JvComponent pFooter = new JvComponent(this);
    
    private final PartialButton btnPartial = new PartialButton(this);
    private final FullButton btnFull = new FullButton(this);
    private final CancelButton btnCancel  = new CancelButton(this);
    
    private final String ticketId;
    private final transient IListener listener;
    
    /**
     * Set by the background job and read when partial is clicked; it stays null if the service
     * call fails before assignment.
     */
    private DOTicketRefund partialRefund = null;
    
    public FrmUsedTicketVoid(IvHR owner, String ticketId, String ticketCode, IListener listener) {
        super(owner);
        this.ticketId = ticketId;
        this.listener = listener;
        
        this.setLayout(new BorderLayout());
        this.add(pHeader, BorderLayout.NORTH);
        this.add(lblText, BorderLayout.CENTER);
        this.add(pFooter, BorderLayout.SOUTH);
        
        lblText.setText("<html>" + CFG.getLang().Ticket.WarnVoidUsedTickets.getText(new String[]{ticketCode}) + "</html>");
        lblText.setBorder(new EmptyBorder(margin * 2, margin * 2, margin * 2, margin * 2));
        lblText.setForeground(Color.BLACK);
        lblText.setHorizontalAlignment(JLabel.CENTER);
        VgsDef.Text.SubTitleFont.assignTo(lblText);

        this.pFooter.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 5, VgsDef.BoardBtn.ButtonSize);
        // The footer is a five-unit grid. Partial and full take two units each, starting at 0 and
        // 2, and cancel takes the last unit at 4, matching the five-button-wide preferred size.
        this.pFooter.setLayout(new JvGridLayout(5, 1));
        this.pFooter.add(JvGridLayout.encode(0, 0, 2, 1), btnPartial);
        this.pFooter.add(JvGridLayout.encode(2, 0, 2, 1), btnFull);
        this.pFooter.add(JvGridLayout.encode(4, 0, 1, 1), btnCancel);
        
        // Started last, after the buttons exist and are laid out.
        this.startCalculate();
    }

    public static void execute(String ticketId, String ticketCode, IListener listener) {
        FrmUsedTicketVoid frm = new FrmUsedTicketVoid(null, ticketId, ticketCode, listener);
        frm.showDialog();
    }

    private void startCalculate() {
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                
                // The amounts start at 0 so the finally block can still decide enablement when the
                // service call throws.
                long partialAmount = 0, fullAmount = 0;
                
                // Both refund buttons show loading and stay disabled while the request runs.
                btnPartial.setLoading(true);
                btnFull.setLoading(true);
                btnPartial.setEnabled(false);
                btnFull.setEnabled(false);
                
                try {
                    DOCmd_Portfolio.DOAnswer.DOCalcPartialRefundAnswer ansDO = WsBO.portfolio_CalcPartialRefund(ticketId);
                    partialRefund = ansDO.PartialRefund;
                    partialAmount = ansDO.PartialRefund.UnitRefundAmount.getMoney();
                    fullAmount = ansDO.FullRefundAmount.getMoney();
                    btnPartial.setPrice(partialAmount);
                    btnFull.setPrice(fullAmount);
                } finally {
                    btnPartial.setLoading(false);
                    btnFull.setLoading(false);
                    // Partial needs the UsedPartial right and a partial amount different from the
                    // full one. For example, partial 500 and full 500 leaves it disabled. If the
                    // call failed, both are 0, so it also stays disabled.
                    btnPartial.setEnabled(LkSNRightProductRefundUsed.UsedPartial.check(CFG.getRights().ProductRefundUsed) && partialAmount != fullAmount);
                    // Depends only on rights, so full can be enabled even when the amounts did not
                    // load.
                    btnFull.setEnabled(LkSNRightProductRefundUsed.UsedFull.check(CFG.getRights().ProductRefundUsed));
                }
            }
        });
    }
    
    private class RefundButtonBase extends JvAppleBtn {

        public RefundButtonBase(IvHR owner) {
            super(owner);
            setTextFont(VgsDef.Text.TitleFont.getFont());
        }

        /**
         * A null price clears the text; otherwise the amount is formatted as main currency, then
         * invalidateImgCache is called after the text change.
         */
        public void setPrice(Long price) {
            setText(price == null ? "" : CFG.formatMainCurr(price));
            invalidateImgCache();
        }

    }
    
    private class PartialButton extends RefundButtonBase {

        public PartialButton(IvHR owner) {
            super(owner);
            this.setEnabled(false);
            this.setCaption(CFG.getLang().Ticket.RefundShortPartial.getText());
        }

        @Override
        protected void doClick() {
            hideDialog();
            if (listener != null)
                listener.partial(partialRefund);

        }

    }
    
    private class FullButton extends RefundButtonBase {

        public FullButton(IvHR owner) {
            super(owner);
            this.setEnabled(false);
            this.setCaption(CFG.getLang().Ticket.RefundShortFull.getText());
        }

        @Override
        protected void doClick() {
            hideDialog();
            if (listener != null)
                listener.full();

        }

    }

    /**
     * Reuses the refund button base only for its font; it shows an icon and never gets a price.
     */
    private class CancelButton extends RefundButtonBase {

        public CancelButton(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uf00d");
        }

        @Override
        protected void doClick() {
            hideDialog();
            if (listener != null)
                listener.cancel();
        }

    }
}
