/*
 * Shows the memberships from the given list that are valid on the fiscal date as checkable rows,
 * keeps one of them chosen, and hands the chosen one to the sale flow's selection step. The
 * constructor builds the layout, filters the list and checks the first row. Each row panel records
 * its membership in the shared checkedMembership field whenever it becomes checked. The Add button
 * runs doAddToCart on a worker thread and closes the dialog once it finishes, while the abort
 * button closes the dialog without handing anything over.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMembershipRef;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class DlgMembershipSelection extends BoardDialogBase {

    private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Common.Membership.getText(), 0);
    private final JvTouchScrollPane pBody = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvComponent pButtons = new JvComponent(this);
    private final BtnAbort btnNone = new BtnAbort(this);
    private final BtnAdd btnAdd = new BtnAdd(this);

    private JvWaitGlass pWait = new JvWaitGlass(this);
    private ArrayList<MembershipPanel> panelList = new ArrayList<DlgMembershipSelection.MembershipPanel>();
    /**
     * Written only by MembershipPanel.setChecked(true), so it holds the membership of the row most
     * recently checked. Unchecking a row leaves it unchanged.
     */
    private DOMembershipRef checkedMembership;

    public DlgMembershipSelection(IvHR owner, ArrayList<DOMembershipRef> membershipList) {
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
        pButtons.add(btnNone);
        pButtons.add(btnAdd);

        for (DOMembershipRef membership : membershipList) {
            // Both bounds are inclusive, and a null bound is open. For example, a membership with
            // no ValidDateFrom and a ValidDateTo equal to the fiscal date is listed, while one
            // whose ValidDateTo is the day before is skipped.
            if ((membership.ValidDateFrom.isNull() || membership.ValidDateFrom.getDate2().isBeforeOrEquals(CFG.getFiscalDate()))
                    && (membership.ValidDateTo.isNull() || membership.ValidDateTo.getDate2().isAfterOrEquals(CFG.getFiscalDate()))) {

                MembershipPanel pnl = new MembershipPanel(this, membership);
                panelList.add(pnl);
                pBody.getContent().add(pnl);
            }
        }
        // The first listed row starts checked, which also sets checkedMembership. With no valid
        // memberships no row is checked and checkedMembership stays null.
        if (panelList.size() > 0) {
            panelList.get(0).setChecked(true);
        }
    }

    /**
     * Opens the dialog with no owner.
     */
    public static void showDialog(ArrayList<DOMembershipRef> membershipList) {
        DlgMembershipSelection dlg = new DlgMembershipSelection(null, membershipList);
        dlg.showDialog();
    }

    /**
     * Both buttons stay disabled, with Add showing its loading state, while the membership is
     * handed to the sale flow. The finally block re-enables them even if that call throws, but
     * hideDialog is reached only when the call returns normally.
     */
    private void doAddToCart() {
        JvThreadUtils.run(new Thread() {

            @Override
            public void run() {
                btnNone.setEnabled(false);
                btnAdd.setEnabled(false);
                btnAdd.setLoading(true);
                try {
                    SaleFlow.getStepSelection().setMembershipProduct(checkedMembership);
                } finally {
                    btnNone.setEnabled(true);
                    btnAdd.setEnabled(true);
                    btnAdd.setLoading(false);
                }
                hideDialog();
            }
        });
    }

    /**
     * One list row for a membership, showing a checkbox, the membership's icon and its product
     * name.
     */
    private class MembershipPanel extends TaskPadListItem {

        public final JvTouchCheckBox cbSelected = new JvTouchCheckBox(this);
        private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);
        private final JvComponent pMembership = new JvComponent(this);
        private final JvComponent pData = new JvComponent(this);
        private final JvLabel lblAccountName = createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, 2, 0);
        private final DOMembershipRef membership;

        public MembershipPanel(IvHR owner, DOMembershipRef membership) {
            super(owner);
            this.membership = membership;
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
            pProfilePicture.setIconName(membership.IconName.getString());

            pData.setLayout(new BorderLayout());
            pData.add(lblAccountName);
            lblAccountName.setText(membership.ProductName.getString());

            setChecked(false);

            cbSelected.setEnabled(true);
            // The listener makes the checkboxes behave like radio buttons across panelList:
            // checking one box unchecks all the others. Unchecking a box touches no other row.
            cbSelected.addChangeListener(new JvChangeAdapter(this) {

                @Override
                public void changed(Object source, Object item) {
                    // Take rows A and B with A checked: tapping B unchecks A (which leaves
                    // checkedMembership alone), then setChecked(true) here records B.
                    boolean checked = isChecked();
                    if (checked) {
                        for (MembershipPanel pnl : panelList) {
                            // Matching on the checkbox that raised the event skips the row whose
                            // own box just changed.
                            if (source != pnl.cbSelected) {
                                pnl.setChecked(false);
                            }
                        }
                    }
                    setChecked(checked);
                }
            });
        }

        private JvLabel createLabel(JvFont font, Color color, int hAlign, int vAlign) {
            JvLabel lbl = new JvLabel(this, "", hAlign);
            lbl.setForeground(color);
            lbl.setVerticalAlignment(vAlign);
            lbl.setBorder(new EmptyBorder(0, margin, 0, margin));
            font.assignTo(lbl);
            return lbl;
        }

        public boolean isChecked() {
            return cbSelected.isChecked();
        }

        /**
         * Only a true value writes checkedMembership, so clearing the rows does not disturb the
         * selection that the newly checked row records afterwards.
         */
        public void setChecked(boolean checked) {
            cbSelected.setChecked(checked);
            if (checked) {
                checkedMembership = membership;
            }
        }

        /**
         * A click anywhere on the row toggles the checkbox, but only while it is enabled.
         */
        @Override
        protected void doClick() {
            if (cbSelected.isEnabled()) {
                setChecked(!isChecked());
            }
        }
    }

    private class BtnAdd extends JvAppleBtn {

        public BtnAdd(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            setCaption(CFG.getLang().Common.Add.getText());
            setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
        }

        @Override
        protected void doClick() {
            // Hands over checkedMembership asynchronously; the dialog closes when that finishes.
            doAddToCart();
        }
    }

    private class BtnAbort extends JvAppleBtn {

        public BtnAbort(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            setCaption(CFG.getLang().Common.Abort.getText());
            setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
        }

        @Override
        protected void doClick() {
            // Closes without handing any membership to the sale flow.
            hideDialog();
        }
    }
}
