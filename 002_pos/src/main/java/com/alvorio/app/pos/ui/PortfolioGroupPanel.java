/*
 * Lists the portfolios of one account as rows in a vertical block layout. The constructor shows a
 * row with a waiting animation and starts a background search for the account. When the answer
 * arrives, the work moves to the event thread, the waiting row is freed, and either a single
 * no-items row or one row per portfolio is added. Each portfolio row shows a picture, the account
 * name (or an anonymous label) and the category, and a click on it opens the account editor in the
 * main task pad.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOPortfolioRef;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PortfolioGroupPanel extends JvComponent {

    // <editor-fold defaultstate="collapsed" desc="Views">
    //
    // === Views ===
    //
    private final WaitGroupPanel pWaitGroup = new WaitGroupPanel(this);
    //
    // === Data ===
    //
    private final String accountId;
    //
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Views class">
    //
    // === Views class === 
    //
    private class WaitGroupPanel extends TaskPadListItem {

        /**
         * The animation starts when the row is constructed and runs until the row is freed after
         * the search answer.
         */
        private final JvWaitGlass pWait = new JvWaitGlass(this);

        public WaitGroupPanel(IvHR owner) {
            super(owner);
            this.setSelectOnMouseDown(false);
            this.setBorder(null);
            this.setLayout(new BorderLayout());
            this.add(pWait);

            pWait.setBackground(Color.WHITE);
            pWait.setForeground(Color.BLACK);
            pWait.startAnimation();
        }
    }

    /**
     * Added in place of portfolio rows when the search returns an empty list. Like the waiting
     * row, it does not select on mouse down.
     */
    private class EmptyGroupPanel extends TaskPadListItem {

        private final JvLabel lbl = new JvLabel(this, CFG.getLang().Common.NoItems.getText(), JvLabel.CENTER);

        public EmptyGroupPanel(IvHR owner) {
            super(owner);

            this.setSelectOnMouseDown(false);
            this.setBorder(null);
            this.setLayout(new BorderLayout());
            this.add(lbl);

            VgsDef.Text.TitleFont.assignTo(lbl);
            lbl.setForeground(VgsDef.Text.SubTitleColor);
        }
    }

    private class PortfolioPanel extends TaskPadListItem {

        private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);
        private final JvComponent pData = new JvComponent(this);
        private final JvLabel lblAccount = new JvLabel(this);
        private final JvLabel lblCategory = new JvLabel(this);
        //
        private final DOPortfolioRef portfolio;

        /**
         * lastItem decides the separator. Every row except the last gets a one-pixel bottom line
         * in the list border color, so the list ends without a trailing line.
         */
        public PortfolioPanel(IvHR owner, DOPortfolioRef portfolio, boolean lastItem) {
            super(owner);

            // Anonymous portfolios (null AccountId) are not selected on mouse down, since doClick
            // opens the editor by AccountId.
            this.portfolio = portfolio;

            // Set data
            this.setSelectOnMouseDown(!portfolio.AccountId.isNull());
            final int m = VgsDef.BoardBtn.ButtonMargin;
            if (lastItem) {
                this.setBorder(null);
            } else {
                this.setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            }
            this.setLayout(new BorderLayout(m, 0));

            // <editor-fold defaultstate="collapsed" desc="ProfilePicture">
            pProfilePicture.setPreferredSize(VgsDef.FlatListItem.ItemHeight, VgsDef.FlatListItem.ItemHeight);
            // The picture is a square one list item high, placed to the left of the text. Both the
            // icon name and the account's picture id are given to it.
            pProfilePicture.setIconName(portfolio.IconName.getString());
            pProfilePicture.setProfilePictureId(portfolio.AccountProfilePictureId.getString());

            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="Data">
            pData.setBorder(new EmptyBorder(m, m, m, m));
            // Two stacked rows: the account name on top, aligned to the bottom, and the category
            // below, aligned to the top, so the pair sits together around the row's middle.
            pData.setLayout(new JvGridLayout(1, 2));
            pData.add(JvGridLayout.encode(0, 0, 1, 1), lblAccount);
            pData.add(JvGridLayout.encode(0, 1, 1, 1), lblCategory);

            // Account row
            if (portfolio.AccountId.isNull()) {
                // An anonymous portfolio shows the anonymous-account text in the subtitle color. A
                // named one shows the account name in the title color.
                lblAccount.setText(CFG.getLang().Account.AnonymousAccount.getText());
                lblAccount.setForeground(VgsDef.Text.SubTitleColor);
            } else {
                lblAccount.setText(portfolio.AccountName.getString());
                lblAccount.setForeground(VgsDef.Text.TitleColor);
            }

            lblAccount.setVerticalAlignment(JvLabel.BOTTOM);
            VgsDef.Text.TitleFont.assignTo(lblAccount);

            // Category row
            lblCategory.setText(portfolio.AccountCategoryRecursiveName.getString());
            lblCategory.setForeground(VgsDef.Text.SubTitleColor);
            lblCategory.setVerticalAlignment(JvLabel.TOP);
            VgsDef.Text.SubTitleFont.assignTo(lblCategory);

            // Assembly
            this.add(pProfilePicture, BorderLayout.WEST);
            this.add(pData, BorderLayout.CENTER);

            // </editor-fold>

        }

        @Override
        protected void doClick() {
            // Opens the account editor for this portfolio's account, sliding in from right to
            // left.
            Application.tpMain.setActiveBody(new TPB_AccountEdit(null, portfolio.AccountId.getString(), null), JvSlidablePanel.AnimationEffect.R2L, true);
        }
    }
    //
    // </editor-fold>

    public PortfolioGroupPanel(IvHR owner, String accountId) {
        super(owner);
        this.accountId = accountId;

        // The block layout stacks the rows. The waiting row is the only child until the search
        // answer is handled.
        this.setLayout(new JvBlockLayout());
        this.add(this.pWaitGroup);

        this.startSearch();
    }

    private void startSearch() {
        // The web service call runs through JvThreadUtils.run on its own Thread, not on the event
        // thread. ansDO is final so the inner Runnable can read it.
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                // Make request
                DOCmd_Portfolio.DORequest.DOSearchRequest reqDO = new DOCmd_Portfolio.DORequest.DOSearchRequest();
                // The search is filtered by the account this panel was built for.
                reqDO.PortfolioGroupAccountId.setString(accountId);

                // Send search command
                final DOCmd_Portfolio.DOAnswer.DOSearchAnswer ansDO = WsBO.portfolio_Search(reqDO);

                // The rows are built on the event thread.
                JvThreadUtils.eventQueueInvokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The waiting row is freed first, so the results take its place instead of
                        // following it.
                        pWaitGroup.free();

                        if (ansDO.PortfolioList.isEmpty()) {
                            add(new EmptyGroupPanel(PortfolioGroupPanel.this));
                        } else {

                            // Add portfolio items
                            for (int i = 0; i < ansDO.PortfolioList.getSize(); i++) {
                                // i + 1 >= size is true only for the final index. With three
                                // portfolios, i = 2 gives 3 >= 3, so only that row gets no bottom
                                // border.
                                add(new PortfolioPanel(PortfolioGroupPanel.this, ansDO.PortfolioList.getItem(i), i + 1 >= ansDO.PortfolioList.getSize()));
                            }
                        }
                    }
                });
            }
        });
    }

    public String getAccountId() {
        return accountId;
    }

}
