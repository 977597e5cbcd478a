/*
 * Read-only dialog that lists the given portfolio slots, each with its membership point name and
 * formatted balance, and closes on Ok. The constructor adds one MembershipPanel per slot in list
 * order. Each panel looks up its point in the configuration to format the balance. showDialog
 * creates the dialog without an owner and shows it.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPortfolioSlot;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class DlgMembershipPointDetail extends BoardDialogBase {

    private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Payment.RewardPoints.getText(), SwingConstants.CENTER);
    private final JvTouchScrollPane pBody = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvComponent pButtons = new JvComponent(this);
    private final BtnOk btnOk = new BtnOk(this);
    private JvWaitGlass pWait = new JvWaitGlass(this);
    /**
     * Rows created by the constructor; nothing else adds to or reads from this list.
     */
    private ArrayList<MembershipPanel> panelList = new ArrayList<>();

    public DlgMembershipPointDetail(IvHR owner, ArrayList<DOPortfolioSlot> membershipPointList) {
        super(owner);

        setLayout(new BorderLayout());
        add(lblTitle, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pButtons, BorderLayout.SOUTH);

        VgsDef.Text.TitleFont.assignTo(lblTitle);
        lblTitle.setBorder(new EmptyBorder(0, 0, margin, 0));

        pBody.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 6, VgsDef.BoardBtn.ButtonSize * 5);
        pBody.getContent().setLayout(new JvBlockLayout());
        pBody.getContent().add(pWait);

        pButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pButtons.add(btnOk);

        // Rows follow the order of the given list; an empty list leaves the body holding only the
        // wait glass.
        for (DOPortfolioSlot memPoint : membershipPointList) {
            MembershipPanel pnl = new MembershipPanel(this, memPoint);
            panelList.add(pnl);

            pBody.getContent().add(pnl);
        }
    }

    public static void showDialog(ArrayList<DOPortfolioSlot> membershipPointList) {
        DlgMembershipPointDetail dlg = new DlgMembershipPointDetail(null, membershipPointList);

        dlg.showDialog();
    }

    private class MembershipPanel extends TaskPadListItem {

        private final JvComponent pMembership = new JvComponent(this);
        private final JvLabel lblMembershipPointName = createLabel(VgsDef.Text.TextFieldFont, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.CENTER);
        private final JvLabel lblBalance = createLabel(VgsDef.Text.TextFieldFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.CENTER);

        public MembershipPanel(IvHR owner, DOPortfolioSlot slot) {
            super(owner);

            setCheckedColored(false);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            setLayout(new BorderLayout());
            add(pMembership, BorderLayout.CENTER);

            pMembership.setLayout(new BorderLayout());
            pMembership.add(lblMembershipPointName, BorderLayout.WEST);
            pMembership.add(lblBalance, BorderLayout.CENTER);

            lblMembershipPointName.setText(slot.MembershipPointName.getString());

            // When the slot's point is missing from the configuration, the balance label stays
            // blank. Otherwise the balance is formatted with that point's currency settings and
            // the configured decimal and thousand separators.
            DOMembershipPoint memPoint = CFG.findMembershipPoint(slot.MembershipPointId.getString());

            if (memPoint != null) {
                JvCurrency formatter = SnappUtils.getJvCurrency(memPoint, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());

                lblBalance.setText(formatter.format(slot.SlotBalance.getMoney(), false));
            }
        }

        /**
         * Row-local label factory: empty text, the given font, colour and alignment, and left and
         * right margins taken from the enclosing dialog.
         */
        private JvLabel createLabel(JvFont font, Color color, int hAlign, int vAlign) {
            JvLabel lbl = new JvLabel(this, "", hAlign);

            lbl.setForeground(color);
            lbl.setVerticalAlignment(vAlign);
            lbl.setBorder(new EmptyBorder(0, DlgMembershipPointDetail.this.margin, 0, DlgMembershipPointDetail.this.margin));

            font.assignTo(lbl);

            return lbl;
        }
    }

    /**
     * Sole button of the dialog; a click does nothing but hide the dialog.
     */
    private class BtnOk extends JvAppleBtn {

        public BtnOk(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00c");

            setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
        }

        @Override
        protected void doClick() {
            DlgMembershipPointDetail.this.hideDialog();
        }
    }
}
