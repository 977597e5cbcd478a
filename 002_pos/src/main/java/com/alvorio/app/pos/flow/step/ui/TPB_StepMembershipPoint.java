/*
 * Runs the reward-points step of the sale flow. It shows the current media (code, status, account,
 * balance and profile picture) above a list of membership points whose slot balance covers the
 * points needed to pay the items. The step object from SaleFlow owns the toolbar actions, the
 * current media reference and the payable-items list, and this screen reads them each time it
 * renders. A media-change listener is attached on activate and removed on deactivate, and each
 * change redraws both sections on the event queue. Clicking a listed point applies that discount
 * and rebuilds the list.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvNode;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOMembershipPointPayableItems;
import com.alvorio.ticket.dataobject.DOPortfolioSlot;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_StepMembershipPoint extends TaskPadBody {

    /**
     * Child toolbar whose buttons and function panels are bound to actions owned by the step
     * object, so the step decides when they are enabled.
     */
    private final TPB_MembPointToolBar tpbMembPointToolBar = new TPB_MembPointToolBar(this);
    /**
     * Scrolling host for the point list, given a fixed preferred height of 390 in the constructor.
     */
    private final JvTouchScrollPane pAvailablePoints = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvComponent pMediaSection = new JvComponent(this);
    private final JvRoundPanel pAvailableMembershipPointList = new JvRoundPanel(this);
    /**
     * Keeps itself square through its setBounds override, so the picture sits to the right of the
     * recap at the section's height.
     */
    private final ThisPicturePanel pPicture = new ThisPicturePanel(this);
    /**
     * Shows the label fields built by renderMediaRecap, and the whole field set is replaced on
     * every render.
     */
    private final JvPrefEditorComplex pMediaRecapPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);

    private class TPB_MembPointToolBar extends TaskPadBody {

        private final JvComponent pBody = new JvComponent(this);
        private final JvRoundPanel pRound = new JvRoundPanel(this, pBody);
        private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pRound);

        public TPB_MembPointToolBar(IvHR owner) {
            super(owner);
            // Each button wraps an action held by the step object rather than by this panel.
            addTool(new JvAppleBtn(this, SaleFlow.getStepMembershipPoint().aMembPointConfirm), 2, 4, 1);
            addTool(new JvAppleBtn(this, SaleFlow.getStepMembershipPoint().aMembPointCancel), 2, 4, 1);

            final int pad = VgsDef.BoardBtn.ButtonMargin;
            getContentPane().setBorder(new EmptyBorder(pad, pad, pad, pad));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(pScroll);
            pBody.setLayout(new JvBlockLayout());
            pBody.add(new JvFunctionPanel(this, SaleFlow.getStepMembershipPoint().aMembPointReset));
            pBody.add(new JvFunctionPanel(this, SaleFlow.getStepMembershipPoint().aMembPointMediaLookup));
        }

    }

    /**
     * Builds the content top to bottom in a block layout: header, media section, caption,
     * scrolling list. It then renders once, because the change listener is only attached later in
     * doActivate.
     */
    public TPB_StepMembershipPoint(IvHR owner) {
        super(owner);
        setTPBChildToolBar(tpbMembPointToolBar);
        // Twice the button margin, reused below for the caption's border.
        final int pad = VgsDef.BoardBtn.ButtonMargin * 2;
        getContentPane().setBorder(new EmptyBorder(pad, pad, pad, pad));
        getContentPane().setLayout(new JvBlockLayout());

        addTool(new HeaderTitle(this, CFG.getLang().Payment.RewardPoints.getText()), 8, 2, 1);
        getContentPane().add(pMediaSection);
        pMediaSection.setLayout(new BorderLayout());
        pMediaSection.add(pMediaRecapPref, BorderLayout.CENTER);
        pMediaSection.add(pPicture, BorderLayout.EAST);

        final JvLabel lbl = createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, 0, 0);
        lbl.setText("Available reward points");
        lbl.setBorder(new EmptyBorder(pad, pad, pad, pad));
        getContentPane().add(lbl);
        getContentPane().add(pAvailablePoints);
        pAvailablePoints.setPreferredSize(10, 390);
        pAvailablePoints.getContent().setLayout(new JvBlockLayout());
        pAvailablePoints.getContent().add(pAvailableMembershipPointList);
        pAvailableMembershipPointList.setLayout(new JvBlockLayout());

        // Rendering is queued on the event queue, so the panels fill in just after construction.
        refreshMediaPanels();
    }

    /**
     * Builds four label fields in a fixed order: code, status, account and balance. A missing
     * account shows a dash, and the balance is shown in the main currency.
     */
    private void renderMediaRecap(final DOMediaRef media) {
        pPicture.pContent.setProfilePictureId(media.AccountProfilePictureId.getString());
        final FtList<DOPref.DOField> fields = new FtList<>(null, DOPref.DOField.class);
        DOPref.DOField field;
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.TDSSN.getText());
        field.DisplayValue.assign(media.MediaCalcCode);

        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.Status.getText());
        field.DisplayValue.setString(media.MediaStatus.getLookupDesc(CFG.getLang()));
        // Active status shows green, any other status value below 100 shows orange, and the rest
        // show red; for example a non-active value of 150 ends up red.
        if (media.MediaStatus.isLookup(LkSNTicketStatus.Active)) {
            field.ValueColor.setString(JvCLDef.Colors.clrGreen);
        } else if (media.MediaStatus.getInt() < 100) {
            field.ValueColor.setString(JvCLDef.Colors.clrOrange);
        } else {
            field.ValueColor.setString(JvCLDef.Colors.clrRed);
        }

        field = fields.add();
        field.ID.setString("ACCOUNT");
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Account.Account.getText());
        // The account is judged by AccountId alone, so a name is shown only when an id is set.
        field.DisplayValue.setString(media.AccountId.isNull() ? String.valueOf('\u2014') : media.AccountName.getString());

        field = fields.add();
        field.ID.setString("BALANCE");
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.Balance.getText());
        field.DisplayValue.setString(CFG.formatMainCurr(media.WalletBalance));
        pMediaRecapPref.setFields(fields.getItems());
    }

/////////////////////////////////////////////////////////////////////////////////
    private void renderAvailableMembershipPointList(final DOMediaRef media) {
        // Rebuilds the list from scratch for the given media, adding one clickable panel for each
        // portfolio slot that has a configured membership point and enough balance to pay.
        DOMembershipPoint memPoint;
        DOMembershipPointPayableItems payableItems;

        // Clearing first keeps repeated renders, after each click or media change, from stacking
        // duplicate panels.
        pAvailableMembershipPointList.removeAll();

        for (final DOPortfolioSlot slot : media.MembershipPointBalanceList) {
            // Slots whose point id has no configured membership point are skipped silently.
            memPoint = CFG.findMembershipPoint(slot.MembershipPointId.getString());
            if (memPoint != null) {
                payableItems = null;
                // Linear search of the step's payable items, where the first entry with the same
                // point id wins.
                for (final DOMembershipPointPayableItems memPointItm : SaleFlow.getStepMembershipPoint().membershipPointPayableItemsList) {
                    if (memPointItm.MembershipPointId.isSameString(slot.MembershipPointId)) {
                        payableItems = memPointItm;
                        break;
                    }
                }
                // An equal balance qualifies: a slot of 300 against a total of 300 is listed,
                // while 299 is not. Slots with no payable entry are never shown.
                if (payableItems != null && slot.SlotBalance.getMoney() >= payableItems.TotalPoints.getMoney()) {
                    final MembershipPanel pnl = new MembershipPanel(this, memPoint, payableItems);
                    pAvailableMembershipPointList.add(pnl);
                }
            }
        }
        // Add "none" panel
        if (pAvailableMembershipPointList.getComponentCount() == 0) {
            // A placeholder row keeps the list from looking blank when nothing qualifies.
            addNonePanel(pAvailableMembershipPointList);
        }

        // Forces a repaint because components were removed and added after layout.
        pAvailableMembershipPointList.forceRepaint();
    }

    /**
     * Adds a white row 60 high that holds a single "None" title label.
     */
    private void addNonePanel(final JvRoundPanel parent) {
        final JvRoundPanel pnl = new JvRoundPanel(pAvailableMembershipPointList);
        parent.add(pnl);
        pnl.setLayout(new BorderLayout());
        pnl.setFillColor(Color.WHITE);
        pnl.setPreferredSize(10, 60);

        JvLabel lbl;

        lbl = createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, 0, 0);
        lbl.setText("None");
        pnl.add(lbl, BorderLayout.CENTER);
    }

/////////////////////////////////////////////////////////////////////////////////
    private class MembershipPanel extends TaskPadListItem {

        /**
         * Holds the name, point and amount labels in a two-by-two grid.
         */
        private final JvComponent pMembership = new JvComponent(this);
        private final JvLabel lblMembershipPointName = TPB_StepMembershipPoint.this.createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, 2, 0);
        private final JvLabel lblPayablePoints = TPB_StepMembershipPoint.this.createLabel(VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, 4, 0);
        private final JvLabel lblPayableAmount = TPB_StepMembershipPoint.this.createLabel(VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, 4, 0);
        /**
         * Kept so a click can hand exactly this entry back to the step.
         */
        private final DOMembershipPointPayableItems payableItems;

        /**
         * Points are formatted with the membership point's own currency settings, and the amount
         * with the main currency. Both formatters use the configured decimal and thousand
         * separators.
         */
        public MembershipPanel(final IvHR owner, final DOMembershipPoint memPoint, final DOMembershipPointPayableItems payableItems) {
            super(owner);
            this.payableItems = payableItems;
            setCheckedColored(false);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));

            setLayout(new BorderLayout());
            add(pMembership, BorderLayout.CENTER);
            pMembership.setLayout(new JvGridLayout(2, 2));
            pMembership.setBorder(new EmptyBorder(TPB_StepMembershipPoint.this.margin * 2, TPB_StepMembershipPoint.this.margin,
                    TPB_StepMembershipPoint.this.margin * 2, TPB_StepMembershipPoint.this.margin));

            pMembership.add(JvGridLayout.encode(0, 0, 1, 2), lblMembershipPointName);
            lblMembershipPointName.setVerticalAlignment(0);
            pMembership.add(JvGridLayout.encode(1, 0, 1, 1), lblPayablePoints);
            lblPayablePoints.setVerticalAlignment(1);
            pMembership.add(JvGridLayout.encode(1, 1, 1, 1), lblPayableAmount);
            lblPayableAmount.setVerticalAlignment(3);

            lblMembershipPointName.setText(memPoint.MembershipPointName.getString());
            JvCurrency formatter = SnappUtils.getJvCurrency(memPoint,
                    CFG.getRights().DecimalSeparator.getString(),
                    CFG.getRights().ThousandSeparator.getString());
            lblPayablePoints.setText(formatter.format(payableItems.TotalPoints.getFloat(), false));
            formatter = SnappUtils.getJvCurrency(CFG.getMainCurrency(),
                    CFG.getRights().DecimalSeparator.getString(),
                    CFG.getRights().ThousandSeparator.getString());
            lblPayableAmount.setText(formatter.format(payableItems.TotalAmount.getFloat(), true));
        }

        @Override
        protected void doClick() {
            // Applies the discount through the step, then rebuilds the list straight away from the
            // step's current media. Because the step's payable-items list is read again, the list
            // reflects whatever state the discount call left.
            SaleFlow.getStepMembershipPoint().applyMembershipPointDiscount(payableItems);
            renderAvailableMembershipPointList(
                    SaleFlow.getStepMembershipPoint().getMediaRef());
        }

    }

/////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void doActivate() {
        super.doActivate();
        // Must be paired with the removal in doDeactivate, or each activation would add another
        // listener and render more than once per change.
        SaleFlow.getStepMembershipPoint().addMediaChangeListener(mediaItemChangeAdapter);
        FrmMain.getInstance().requestFocusInWindow();
    }

    @Override
    protected void doDeactivate() {
        // Detached before the base deactivation so the hidden screen stops redrawing on media
        // changes.
        SaleFlow.getStepMembershipPoint().removeMediaChangeListener(mediaItemChangeAdapter);
        super.doDeactivate();
    }

/////////////////////////////////////////////////////////////////////////////////
    private final transient IvDataChangeListener mediaItemChangeAdapter = new JvDataChangeAdapter(this) {
        @Override
        public void dataChanged(final Object source, final JvNode field) {
            // Source and field are ignored, so any change redraws both the recap and the list.
            refreshMediaPanels();
        }

    };

/////////////////////////////////////////////////////////////////////////////////
    private void refreshMediaPanels() {
        // The media reference is taken now, on the calling thread, and both render calls later use
        // that same reference.
        final DOMediaRef media = SaleFlow.getStepMembershipPoint().getMediaRef();
        // Swing components are only touched from the event queue.
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                renderMediaRecap(media);
                renderAvailableMembershipPointList(media);
            }
        });
    }

/////////////////////////////////////////////////////////////////////////////////
    private class ThisPicturePanel extends JvRoundPanel {

        public final ProfilePicturePanel pContent = new ProfilePicturePanel(this, "account_prs.png", null);

        public ThisPicturePanel(final IvHR owner) {
            super(owner);
            setContent(pContent);
            // Starts at 100 by 100 until setBounds makes the width match the real height.
            setPreferredSize(100, 100);
            pContent.setFillColor(Color.WHITE);
        }

        @Override
        public void setBounds(final int x, final int y, final int width, final int height) {
            super.setBounds(x, y, width, height);
            // A non-square bound resets the preferred size to height by height and relays the
            // section; for example 140 by 100 becomes 100 by 100. Once square, the check is false,
            // so the resize does not repeat.
            if (width != height) {
                setPreferredSize(height, height);
                pMediaSection.forceRepaint();
            }
        }

    }

/////////////////////////////////////////////////////////////////////////////////
    private JvLabel createLabel(final JvFont font, final Color color, final int hAlign, final int vAlign) {
        // Every label gets the same horizontal margin border, and the font is applied last.
        final JvLabel lbl = new JvLabel(this, "", hAlign);
        lbl.setForeground(color);
        lbl.setVerticalAlignment(vAlign);
        lbl.setBorder(new EmptyBorder(0, margin, 0, margin));
        font.assignTo(lbl);
        return lbl;
    }

}
