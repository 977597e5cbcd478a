/*
 * Lists the other portfolios in the same group as a given portfolio so that any still open can be
 * added to the cart for settlement. The constructor builds the layout, starts a wait animation and
 * launches startSearch on a worker thread. The search result goes to renderResult, which on the
 * Swing event thread replaces the wait indicator with one PortfolioPanel per sibling, flagging the
 * ones locked elsewhere. Each panel adds or removes its portfolio ID in the shared
 * checkedPortfolioIDs array as its checkbox changes. The Add button looks up each checked ID and
 * adds it to the cart, while the None button closes the dialog. The dialog also closes itself when
 * the search returns nothing or only the given portfolio.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPortfolioRef;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class DlgPortfolioGroupCheck extends BoardDialogBase {

    private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Common.PortfolioGroup.getText(), 0);
    private final JvTouchScrollPane pBody = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvComponent pButtons = new JvComponent(this);
    private final BtnNone btnNone = new BtnNone(this);
    private final BtnAdd btnAdd = new BtnAdd(this);
    /**
     * The portfolio the dialog was opened for; its ID is both the group search key and the entry
     * excluded from the list.
     */
    private final DOPortfolio portfolio;

    private JvWaitGlass pWait = new JvWaitGlass(this);
    /**
     * The IDs of the currently checked rows, in the order they were checked, with each ID at most
     * once. It starts empty, so Add does nothing until a row is checked.
     */
    private String[] checkedPortfolioIDs = new String[0];

    public DlgPortfolioGroupCheck(IvHR owner, DOPortfolio portfolio) {
        super(owner);
        this.portfolio = portfolio;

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

        // One button high with a transparent background, so it sits as a plain spinner in the
        // empty list until results arrive.
        pWait.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
        pWait.setBackground(new Color(0, 0, 0, 0));
        pWait.setForeground(Color.BLACK);
        pWait.startAnimation();

        // Runs last so that portfolio and pWait are assigned before the worker thread reads them.
        startSearch();
    }

    public static void showDialog(DOPortfolio portfolio) {
        DlgPortfolioGroupCheck dlg = new DlgPortfolioGroupCheck(null, portfolio);
        dlg.showDialog();
    }

    private void startSearch() {
        JvThreadUtils.run(new Thread() {

            @Override
            public void run() {
                DOCmd_Portfolio.DORequest.DOSearchRequest reqDO = new DOCmd_Portfolio.DORequest.DOSearchRequest();
                // Asks for every portfolio whose group portfolio ID equals the given portfolio's
                // ID.
                reqDO.PortfolioGroupPortfolioId.assign(portfolio.PortfolioId);

                DOCmd_Portfolio.DOAnswer.DOSearchAnswer ansDO = WsBO.portfolio_Search(reqDO);
                renderResult(ansDO.PortfolioList.getItems());
            }
        });
    }

    /**
     * Returns true when a sibling is locked in a way that blocks this user. Undefined or null lock
     * user or workstation means unlocked. A lock held by this workstation and this user counts as
     * unlocked unless StrongLock is set. For example, the same workstation and user with
     * StrongLock true returns true, and the same workstation with a different user also returns
     * true.
     */
    private boolean porfolioLocked(DOPortfolioRef portfolioSibling) {
        if (portfolioSibling.LockUserAccountId.isUndefined() || portfolioSibling.LockUserAccountId.isNull()) {
            return false;
        }

        if (portfolioSibling.LockWorkstationId.isUndefined() || portfolioSibling.LockWorkstationId.isNull()) {
            return false;
        }

        String currWorkstation = CFG.getCurrWorkstation().WorkstationId.getString();
        String currUser = CFG.getCurrUser().AccountId.getString();

        String lockWorkstation = portfolioSibling.LockWorkstationId.getString();
        String lockUser = portfolioSibling.LockUserAccountId.getString();

        if (JvString.isSameText(currWorkstation, lockWorkstation) && JvString.isSameText(currUser, lockUser) && (portfolioSibling.StrongLock.getBoolean() == false)) {
            // this user has locked the POS - ignore flag!
            return false;
        }

        // this POS was locked by another POS or by another User
        return true;
    }

    private void renderResult(ArrayList<DOPortfolioRef> list) {
        // An empty result closes the dialog directly, without building any rows or freeing the
        // wait indicator.
        if (list.isEmpty()) {
            hideDialog();
            return;
        }

        // The rows are built and added on the Swing event thread, because renderResult is called
        // from the search worker thread.
        SwingUtilities.invokeLater(new Thread() {

            @Override
            public void run() {
                // The wait indicator is dropped before the rows are added, so it never sits among
                // them.
                pWait.free();
                pWait = null;
                boolean found = false;

                for (DOPortfolioRef portfolioSibling : list) {
                    // The portfolio the dialog was opened for is skipped. For example, the result
                    // [P1, P2] opened from P1 gives a single row for P2.
                    if (!portfolio.PortfolioId.isSameString(portfolioSibling.PortfolioId)) {
                        // Both branches list the sibling; the flag only changes how the row is
                        // shown and whether it can be checked.
                        if (porfolioLocked(portfolioSibling)) {
                            pBody.getContent().add(new PortfolioPanel(DlgPortfolioGroupCheck.this, portfolioSibling, true));
                            found = true;
                        } else {
                            pBody.getContent().add(new PortfolioPanel(DlgPortfolioGroupCheck.this, portfolioSibling, false));
                            found = true;
                        }
                    }
                }

                // found stays false when every result was the given portfolio itself, and then
                // there is nothing to offer.
                if (found == true) {
                    forceRepaint();
                } else {
                    hideDialog();
                }
            }
        });
    }

    /**
     * One list row for a sibling portfolio, showing a checkbox, the profile picture or icon, the
     * account name, the category or lock notice, the balance in the main currency and the settled
     * state.
     */
    private class PortfolioPanel extends TaskPadListItem {

        private final JvTouchCheckBox cbSelected = new JvTouchCheckBox(this);
        private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);
        private final JvComponent pPortfolio = new JvComponent(this);
        private final JvComponent pData = new JvComponent(this);
        private final JvLabel lblAccountName = createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, 2, 3);
        private final JvLabel lblCategoryName = createLabel(VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, 2, 1);
        private final JvLabel lblBalance = createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, 4, 3);
        private final JvLabel lblSettled = createLabel(VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, 4, 1);
        private final DOPortfolioRef portfolioRef;

        public PortfolioPanel(IvHR owner, DOPortfolioRef portfolioRef, boolean locked) {
            super(owner);
            this.portfolioRef = portfolioRef;
            setCheckedColored(false);

            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            setLayout(new BorderLayout());
            add(cbSelected, BorderLayout.WEST);
            add(pPortfolio, BorderLayout.CENTER);
            cbSelected.setPreferredSize(VgsDef.FlatListItem.ItemHeight, VgsDef.FlatListItem.ItemHeight);

            pPortfolio.setLayout(new BorderLayout());
            pPortfolio.add(pProfilePicture, BorderLayout.WEST);
            pPortfolio.add(pData, BorderLayout.CENTER);
            pProfilePicture.setPreferredSize(VgsDef.FlatListItem.ItemHeight, VgsDef.FlatListItem.ItemHeight);
            pProfilePicture.setIconName(portfolioRef.IconName.getString());
            pProfilePicture.setProfilePictureId(portfolioRef.AccountProfilePictureId.getString());

            pData.setLayout(new JvGridLayout(4, 2));
            pData.add(JvGridLayout.encode(0, 0, 3, 1), lblAccountName);
            pData.add(JvGridLayout.encode(0, 1, 4, 1), lblCategoryName);
            pData.add(JvGridLayout.encode(3, 0, 1, 1), lblBalance);
            pData.add(JvGridLayout.encode(3, 1, 1, 1), lblSettled);
            lblAccountName.setText(portfolioRef.AccountName.getString());
            lblCategoryName.setText(portfolioRef.AccountCategoryRecursiveName.getString());
            lblBalance.setText(CFG.formatMainCurr(portfolioRef.WalletBalance));

            // A locked row shows a lock notice naming the locking workstation, in the error
            // colour, in place of the category, and leaves the settled label empty.
            if (locked) {
                lblCategoryName.setForeground(VgsDef.Text.ErrorColor);
                lblCategoryName.setText(CFG.getLang().Common.LockedBy.getText(new String[]{portfolioRef.LockWorkstationName.getString()}));
            } else {
                lblSettled.setText(portfolioRef.Settled.getBoolean() ? CFG.getLang().Common.Settled.getText() : CFG.getLang().Common.Unsettled.getText());
            }

            // The same condition pre-checks and enables the box. An unsettled, unlocked row starts
            // checked and editable, while a settled or locked row starts unchecked and stays
            // disabled, and doClick respects that.
            setChecked(!portfolioRef.Settled.getBoolean() && !locked);

            cbSelected.setEnabled(!portfolioRef.Settled.getBoolean() && !locked);
            cbSelected.addChangeListener(new JvChangeAdapter(this) {

                @Override
                public void changed(Object source, Object item) {
                    // Re-syncs checkedPortfolioIDs with whatever state the box now shows.
                    setChecked(isChecked());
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

        public void setChecked(boolean checked) {
            cbSelected.setChecked(checked);
            if (checked) {
                // Removing before adding keeps the ID unique, so checking the same row twice still
                // leaves one entry.
                checkedPortfolioIDs = JvArray.add(portfolioRef.PortfolioId.getString(), JvArray.remove(checkedPortfolioIDs, portfolioRef.PortfolioId.getString()));
            } else {
                checkedPortfolioIDs = JvArray.remove(checkedPortfolioIDs, portfolioRef.PortfolioId.getString());
            }
        }

        /**
         * A click anywhere on the row toggles it, unless the row is disabled because it is settled
         * or locked.
         */
        @Override
        protected void doClick() {
            if (cbSelected.isEnabled()) {
                setChecked(!isChecked());
            }
        }
    }

    private class BtnNone extends JvAppleBtn {

        public BtnNone(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            setCaption(CFG.getLang().Common.None.getText());
            setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
        }

        @Override
        protected void doClick() {
            // Closes without adding any group portfolio to the cart.
            hideDialog();
        }
    }

    /**
     * Each checked ID is looked up as a full portfolio and added to the cart as a
     * PortfolioSettlement, in the order the rows were checked. The buttons are disabled while this
     * runs and are re-enabled in finally, but the dialog closes only if every lookup and add
     * returns normally. With no checked rows the dialog simply closes.
     */
    private void doAddToCart() {
        JvThreadUtils.run(new Thread() {

            @Override
            public void run() {
                btnNone.setEnabled(false);
                btnAdd.setEnabled(false);
                btnAdd.setLoading(true);
                try {
                    for (String portfolioId : checkedPortfolioIDs) {
                        DOPortfolio p = WsBO.portfolio_LookupByPortfolioId(portfolioId);
                        SaleFlow.getStepSelection().addPortfolioToCart(p, null, LkSNTransactionType.PortfolioSettlement);
                    }
                } finally {
                    btnNone.setEnabled(true);
                    btnAdd.setEnabled(true);
                    btnAdd.setLoading(false);
                }
                hideDialog();
            }
        });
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
            // Adds the checked portfolios asynchronously; the dialog closes when that finishes.
            doAddToCart();
        }
    }
}
