/*
 * Deposits a manually entered amount of one chosen membership point type into a portfolio, then
 * shows the portfolio's resulting slot balances. The constructor builds the layout and fills a
 * single-choice list with the workstation's membership points that are valid on the fiscal date,
 * checking the first one. The selection rows keep the dialog's checkedMembershipPoint field in
 * step with whichever box is checked. OkAction validates the amount and the selection, then hands
 * the deposit call to JvThreadUtils.run, locking the inputs while it runs. On success the
 * selection area is swapped for one detail row per returned slot, and setError and setSuccess
 * write all user feedback into lblMessage.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOMembershipPointTransaction;
import com.alvorio.ticket.dataobject.DOPortfolioSlot;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class DlgManualMembershipPoint extends BoardDialogBase {

    private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Common.ManualRewardPoints.getText(), SwingConstants.CENTER);
    private final JvTouchScrollPane pMemPointList = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvTouchScrollPane pMemPointDetailList = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvComponent pButtons = new JvComponent(this);
    private final JvComponent pContent = new JvComponent(this);
    private final JvComponent pResult = new JvComponent(this);
    private final JvComponent pMemPointSelection = new JvComponent(this);
    private final JvAction aOk = new OkAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final JvTouchEdit txtAmount = new JvTouchEdit(this);
    private final JvLabel lblMessage = new JvLabel(this, "", SwingConstants.CENTER);
    private final JvLabel lblBalance = new JvLabel(this, "", SwingConstants.LEFT);
    /**
     * Portfolio that receives the deposit; set once in the constructor and passed unchanged to the
     * service call.
     */
    private final String portfolioId;
    private JvWaitGlass pWait = new JvWaitGlass(this);
    /**
     * Every selection row created in the constructor, in list order. It is used to uncheck the
     * other rows when one is checked, and to disable and re-enable all rows around a request.
     */
    private ArrayList<MembershipPointSelectionPanel> panelList = new ArrayList<>();
    /**
     * Point of the currently checked row, or null when no row is checked. Only
     * MembershipPointSelectionPanel.setChecked changes it, and OkAction reads it both to validate
     * and to build the request.
     */
    private DOMembershipPoint checkedMembershipPoint;

    public DlgManualMembershipPoint(IvHR owner, String portfolioId) {
        super(owner);

        this.portfolioId = portfolioId;

        setLayout(new BorderLayout());
        add(lblTitle, BorderLayout.NORTH);
        add(pContent, BorderLayout.CENTER);
        add(pButtons, BorderLayout.SOUTH);

        VgsDef.Text.TitleFont.assignTo(lblTitle);
        lblTitle.setBorder(new EmptyBorder(0, 0, margin, 0));

        VgsDef.Text.TextFieldFont.assignTo(txtAmount);
        txtAmount.setBorder(new EmptyBorder(0, 0, margin * 2, 0));
        txtAmount.setTextHint(CFG.getLang().Common.Amount.getText());
        txtAmount.setDefaultFocus(true);

        lblMessage.setText(CFG.getLang().Common.PleaseEnterAmountToAdd.getText());
        lblMessage.setBorder(new EmptyBorder(0, margin * 2, margin * 2, margin * 2));
        lblMessage.setForeground(Color.BLACK);
        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        VgsDef.Text.TextFieldFont.assignTo(lblMessage);

        pMemPointSelection.setLayout(new BorderLayout());
        pMemPointSelection.add(txtAmount, BorderLayout.NORTH);
        pMemPointSelection.add(pMemPointList, BorderLayout.CENTER);

        lblBalance.setText(CFG.getLang().Portfolio.UpdatedBalance.getText());
        lblBalance.setBorder(new EmptyBorder(0, 0, margin, 0));
        lblBalance.setForeground(Color.BLACK);
        lblBalance.setHorizontalAlignment(SwingConstants.LEFT);
        VgsDef.Text.TextFieldFont.assignTo(lblBalance);

        pResult.setLayout(new BorderLayout());
        pResult.add(lblBalance, BorderLayout.NORTH);
        pResult.add(pMemPointDetailList, BorderLayout.CENTER);
        // Hidden until a deposit succeeds; doSendRequest then hides the selection area and shows
        // this one in its place.
        pResult.setVisible(false);

        pContent.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 6, VgsDef.BoardBtn.ButtonSize * 5);
        pContent.setLayout(new JvBlockLayout());
        pContent.setBorder(new EmptyBorder(margin, margin, margin, margin));
        pContent.add(lblMessage);
        pContent.add(pMemPointSelection);
        pContent.add(pResult);

        pMemPointList.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 6, VgsDef.BoardBtn.ButtonSize * 5);
        pMemPointList.getContent().setLayout(new JvBlockLayout());
        pMemPointList.getContent().add(pWait);

        pMemPointDetailList.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 6, VgsDef.BoardBtn.ButtonSize * 5);
        pMemPointDetailList.getContent().setLayout(new JvBlockLayout());
        pMemPointDetailList.getContent().add(pWait);

        pButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pButtons.add(createButton(aOk));
        pButtons.add(createButton(aCancel));

        // Only offer membership points valid on the current fiscal date
        for (DOMembershipPoint item : CFG.getCurrWorkstation().MembershipPointList.getItems()) {
            // Skips a point whose start date falls after the fiscal date; a null start date means
            // no lower bound. Example: a ValidDateFrom one day after the fiscal date fails
            // isBeforeOrEquals, so the point is not listed.
            if (!item.ValidDateFrom.isNull() && !item.ValidDateFrom.getDate2().isBeforeOrEquals(CFG.getFiscalDate())) {
                continue;
            }

            // Likewise skips a point whose end date is before the fiscal date; a null end date
            // means open-ended. A start or end date equal to the fiscal date still qualifies.
            if (!item.ValidDateTo.isNull() && !item.ValidDateTo.getDate2().isAfterOrEquals(CFG.getFiscalDate())) {
                continue;
            }

            MembershipPointSelectionPanel pnl = new MembershipPointSelectionPanel(this, item);
            panelList.add(pnl);

            pMemPointList.getContent().add(pnl);
        }

        // Pre-selects the first eligible row. With no eligible points, checkedMembershipPoint
        // stays null, and Ok then fails with the selection error.
        if (!panelList.isEmpty()) {
            panelList.get(0).setChecked(true);
        }
    }

    /**
     * Creates the dialog without an owner and shows it; portfolioId is only used later as the
     * target of the deposit request.
     */
    public static void showDialog(String portfolioId) {
        DlgManualMembershipPoint dlg = new DlgManualMembershipPoint(null, portfolioId);

        dlg.showDialog();
    }

    /**
     * One selectable row showing a membership point's icon and name. Its check state is mirrored
     * into the dialog's checkedMembershipPoint.
     */
    private class MembershipPointSelectionPanel extends TaskPadListItem {

        public final JvTouchCheckBox cbSelected = new JvTouchCheckBox(this);
        private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);
        private final JvComponent pMembership = new JvComponent(this);
        private final JvComponent pData = new JvComponent(this);
        private final JvLabel lblAccountName = DlgManualMembershipPoint.this.createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.CENTER);
        private final DOMembershipPoint memPoint;

        public MembershipPointSelectionPanel(IvHR owner, DOMembershipPoint membershipPoint) {
            super(owner);

            this.memPoint = membershipPoint;

            setCheckedColored(false);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            setLayout(new BorderLayout());
            add(cbSelected, BorderLayout.WEST);
            add(pMembership, BorderLayout.CENTER);

            cbSelected.setPreferredSize(VgsDef.FlatListItem.ItemHeight, VgsDef.FlatListItem.ItemHeight);

            pMembership.setLayout(new BorderLayout());
            pMembership.add(pProfilePicture, BorderLayout.WEST);
            pMembership.add(pData, BorderLayout.CENTER);

            pProfilePicture.setPreferredSize(VgsDef.FlatListItem.ItemHeight, VgsDef.FlatListItem.ItemHeight);
            pProfilePicture.setIconName(membershipPoint.IconName.getString());

            pData.setLayout(new BorderLayout());
            pData.add(lblAccountName);

            lblAccountName.setText(membershipPoint.MembershipPointName.getString());

            // Starts unchecked. This clears checkedMembershipPoint only if that field already
            // refers to this same point object.
            setChecked(false);

            // Checking one panel unchecks all the others
            cbSelected.setEnabled(true);
            cbSelected.addChangeListener(new JvChangeAdapter(this) {

                @Override
                public void changed(Object source, Object item) {
                    // Reads the box state after the change. When it became checked, every other
                    // row is unchecked first, and this row's setChecked runs last so the shared
                    // field ends on this row's point. When the user unchecks the box, no other row
                    // changes and the field becomes null.
                    boolean checked = MembershipPointSelectionPanel.this.isChecked();

                    if (checked) {
                        for (MembershipPointSelectionPanel pnl : panelList) {
                            if (source != pnl.cbSelected) {
                                pnl.setChecked(false);
                            }
                        }
                    }

                    MembershipPointSelectionPanel.this.setChecked(checked);
                }
            });
        }

        public boolean isChecked() {
            return cbSelected.isChecked();
        }

        /**
         * Sets the box and updates the shared selection. Checking makes this row's point the
         * selected one. Unchecking clears the selection only when this row's point is the current
         * one, so unchecking a different row leaves the selection intact.
         */
        public void setChecked(boolean checked) {
            cbSelected.setChecked(checked);

            if (checked) {
                checkedMembershipPoint = memPoint;
            } else if (checkedMembershipPoint == memPoint) {
                checkedMembershipPoint = null;
            }
        }

        @Override
        protected void doClick() {
            // A click anywhere on the row checks it, but only while the checkbox is enabled. A
            // click on a row that is already checked keeps it checked rather than toggling it off.
            if (cbSelected.isEnabled()) {
                setChecked(true);
            }
        }
    }

    /**
     * Read-only result row showing one returned portfolio slot's point name and its balance.
     */
    private class MembershipPointDetailPanel extends TaskPadListItem {

        private final JvComponent pMembership = new JvComponent(this);
        private final JvLabel lblMembershipPointName = DlgManualMembershipPoint.this.createLabel(VgsDef.Text.TextFieldFont, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.CENTER);
        private final JvLabel lblBalance = DlgManualMembershipPoint.this.createLabel(VgsDef.Text.TextFieldFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.CENTER);

        public MembershipPointDetailPanel(IvHR owner, DOPortfolioSlot slot) {
            super(owner);

            setCheckedColored(false);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            setLayout(new BorderLayout());
            add(pMembership, BorderLayout.CENTER);

            pMembership.setLayout(new BorderLayout());
            pMembership.add(lblMembershipPointName, BorderLayout.WEST);
            pMembership.add(lblBalance, BorderLayout.CENTER);

            lblMembershipPointName.setText(slot.MembershipPointName.getString());

            // The balance uses the point's own currency formatting with the configured decimal and
            // thousand separators. If the slot's point is not in the configuration, the balance
            // label stays empty.
            DOMembershipPoint memPoint = CFG.findMembershipPoint(slot.MembershipPointId.getString());

            if (memPoint != null) {
                JvCurrency formatter = SnappUtils.getJvCurrency(memPoint, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());

                lblBalance.setText(formatter.format(slot.SlotBalance.getMoney(), false));
            }
        }
    }

    /**
     * Label factory shared by the inner row classes: empty text, the given font, colour and
     * alignment, and a margin on the left and right.
     */
    private JvLabel createLabel(JvFont font, Color color, int hAlign, int vAlign) {
        JvLabel lbl = new JvLabel(this, "", hAlign);

        lbl.setForeground(color);
        lbl.setVerticalAlignment(vAlign);
        lbl.setBorder(new EmptyBorder(0, margin, 0, margin));

        font.assignTo(lbl);

        return lbl;
    }

    /**
     * Ok and Cancel buttons are two board buttons wide and one high.
     */
    private JvAppleBtn createButton(JvAction action) {
        JvAppleBtn btn = new JvAppleBtn(this, action);

        btn.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize));

        return btn;
    }

    private class OkAction extends JvAction {

        public OkAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00c");

            // Enter triggers Ok, just as Escape triggers Cancel below.
            putValue(ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
        }

        @Override
        public void execute(ActionEvent e) {
            // A failed check only shows the red message and sends nothing; the dialog stays open
            // so the input can be corrected.
            try {
                checkArguments();
                doSendRequest();
            } catch (Throwable t) {
                setError(JvUtils.getErrorMessage(t));
            }
        }

        /**
         * Accepts any text that strToMoney parses to a non-zero value, so a negative amount also
         * passes. Empty text, unparsable text or zero throws EUserException. The amount is checked
         * before the selection, so when both are missing only the amount error shows.
         */
        private void checkArguments() {
            boolean validAmount = false;

            if (!txtAmount.getText().isEmpty()) {
                try {
                    long amount = JvString.strToMoney(txtAmount.getText());

                    if (amount != 0) {
                        validAmount = true;
                    }
                } catch (Exception ex) {
                    // unparsable amount leaves validAmount false
                }
            }

            if (!validAmount) {
                throw new EUserException("Invalid amount");
            }

            if (checkedMembershipPoint == null) {
                throw new EUserException("A reward point must be selected");
            }
        }

        /**
         * Hands a Thread to JvThreadUtils.run. Cancel, Ok, the rows and the amount field are
         * disabled and Ok shows loading before the service call, and the finally block restores
         * them.
         */
        private void doSendRequest() {
            JvThreadUtils.run(new Thread() {

                @Override
                public void run() {
                    aCancel.setEnabled(false);
                    aOk.setEnabled(false);
                    aOk.setLoading(true);

                    for (MembershipPointSelectionPanel pnl : panelList) {
                        pnl.setEnabled(false);
                    }

                    txtAmount.setEnabled(false);

                    try {
                        // Parses the amount text again and reads checkedMembershipPoint at call
                        // time. The returned transaction's SlotList supplies the balances shown
                        // afterwards.
                        DOMembershipPointTransaction membershipPointTransaction = WsBO.portfolio_MembershipPointDeposit(portfolioId, checkedMembershipPoint.MembershipPointId.getString(), JvString.strToMoney(txtAmount.getText()));

                        // Hiding the selection area also makes the finally block leave Ok
                        // disabled, so a successful deposit cannot be submitted again from this
                        // dialog.
                        pMemPointSelection.setVisible(false);

                        for (DOPortfolioSlot memPoint : membershipPointTransaction.SlotList) {
                            MembershipPointDetailPanel pnl = new MembershipPointDetailPanel(DlgManualMembershipPoint.this, memPoint);

                            pMemPointDetailList.getContent().add(pnl);
                        }

                        pResult.setVisible(true);
                        setSuccess(CFG.getLang().Common.SaveSuccessMsg.getText());
                    } catch (Throwable t) {
                        setError(JvUtils.getErrorMessage(t));

                        LOG.error(t);
                    } finally {
                        // Runs on both success and failure: selection rows, amount field and
                        // Cancel are re-enabled, and Ok too while the input is still shown (after
                        // a failure), so the deposit can be retried.
                        for (MembershipPointSelectionPanel pnl : panelList) {
                            pnl.setEnabled(true);
                        }

                        txtAmount.setEnabled(true);
                        aCancel.setEnabled(true);
                        aOk.setEnabled(pMemPointSelection.isVisible());
                        aOk.setLoading(false);
                    }
                }
            });
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00d");

            putValue(ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
        }

        @Override
        public void execute(ActionEvent e) {
            // Closes the dialog without sending any request of its own.
            hideDialog();
        }
    }

    /**
     * Shows the message in bold red HTML inside the shared message label, inserting the text as
     * given.
     */
    public void setError(String message) {
        lblMessage.setText("<html><span style=\"color:red;font-weight:bold\">" + message + "<span/></html>");
    }

    /**
     * Bold green counterpart, used after a successful deposit.
     */
    public void setSuccess(String message) {
        lblMessage.setText("<html><span style=\"color:green;font-weight:bold\">" + message + "<span/></html>");
    }
}
