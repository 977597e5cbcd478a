/*
 * Shows one media record read by the owning media lookup panel, split into sections: a recap with
 * status and profile picture, the originating transaction, the media codes, the main ticket and
 * its performance, the account wallet, links to the rest of the portfolio and an optional
 * external-media recap. updateMedia stores the record, forwards it to the toolbar tabs and then
 * rebuilds every section by filling its JvPrefEditorComplex with a fresh list of DOPref fields.
 * Fields built as TYPE_CUSTOM with an ID (ACCOUNT, BALANCE, TRANSACTION, MEDIAS, TICKETS) are
 * routed by one shared prefAdapter, which reads the stored media to open an account page, a point
 * dialog, a transaction page or a sibling lookup tab. The toolbar actions start a new media
 * pickup, whose result goes back to the owning lookup panel, or log a supervisor in.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.app.pos.ui.DlgMembershipPointDetail;
import com.alvorio.app.pos.ui.TPB_TrnDetail;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.border.EmptyBorder;

public class MediaTabProfile extends TaskPadTabContent {

    // Core
    private final ThisToolbar toolbar = new ThisToolbar(this);
    /**
     * Owning lookup panel, used in both directions: pickup results are handed to its renderResult,
     * and MEDIAS/TICKETS clicks switch to its tabMedias and tabTickets.
     */
    private final TPB_MediaLookup tpbMediaLookup;
    /**
     * The scroll content stacks the recap section above the split section through a JvBlockLayout,
     * so a long page scrolls rather than squeezing the sections.
     */
    private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, new JvComponent(this));
    private final JvComponent pRecapSection = new JvComponent(this);
    private final JvComponent pSplitSection = new JvComponent(this);
    /**
     * Empty spacer whose only role is its preferred width; as the first child of the left column
     * it gives that column a width to lay out against, because BorderLayout.WEST sizes the column
     * by preferred width.
     */
    private final JvComponent pSplitterPanel = new JvComponent(this);
    private final JvComponent pLeftSection = new JvComponent(this);
    private final JvComponent pRightSection = new JvComponent(this);
    private final ThisPicturePanel pPicture = new ThisPicturePanel(this);
    /**
     * Each of these eight editors is one section of the page; they start empty and receive their
     * fields only from the render methods called by updateMedia.
     */
    private final JvPrefEditorComplex pMediaRecapPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pMediaTrnPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pMediaCodePref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pPortfolioPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pTicketPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pPerformancePref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pPortfolioLinkPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvPrefEditorComplex pExtMediaRecapPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    // Data
    private DOMediaRef media = null;

    /**
     * Builds the whole component tree once; no data is shown until updateMedia is called.
     */
    public MediaTabProfile(TPB_MediaLookup tpbMediaLookup) {
        super(tpbMediaLookup);
        this.tpbMediaLookup = tpbMediaLookup;
        //
        setToolbar(toolbar);
        setIconName("font-awesome-\uf05a");
        setTitle(CFG.getLang().Common.Info.getText());
        //
        int m = VgsDef.BoardBtn.ButtonMargin;
        setLayout(new BorderLayout());
        add(pScroll);
        //
        pScroll.getContent().setBorder(new EmptyBorder(m, m, m, m));
        pScroll.getContent().setLayout(new JvBlockLayout());
        pScroll.getContent().add(pRecapSection);
        pScroll.getContent().add(pSplitSection);
        // Recap
        pRecapSection.setLayout(new BorderLayout());
        pRecapSection.add(pMediaRecapPref, BorderLayout.CENTER);
        pRecapSection.add(pPicture, BorderLayout.EAST);
        // Split
        pSplitSection.setLayout(new BorderLayout());
        pSplitSection.add(pLeftSection, BorderLayout.WEST);
        pSplitSection.add(pRightSection, BorderLayout.CENTER);
        // Width is four board buttons, each counted with one margin; with a size of 80 and a
        // margin of 10 this gives (80 + 10) * 4 = 360 pixels, and the height of 0 leaves the
        // vertical size to the layout.
        pSplitterPanel.setPreferredSize((VgsDef.BoardBtn.ButtonSize + VgsDef.BoardBtn.ButtonMargin) * 4, 0);
        // Split - Left
        pLeftSection.setLayout(new JvBlockLayout());
        pLeftSection.add(pSplitterPanel);
        pLeftSection.add(pMediaTrnPref);
        pLeftSection.add(pTicketPref);
        pLeftSection.add(pMediaCodePref);
        // Split - Right
        pRightSection.setLayout(new JvBlockLayout());
        pRightSection.add(pPortfolioPref);
        pRightSection.add(pPerformancePref);
        pRightSection.add(pPortfolioLinkPref);
        pRightSection.add(pExtMediaRecapPref);
    }

    /**
     * Every activation puts the toolbar back on its tools tab, whichever tab was selected when the
     * page was last left.
     */
    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);
        //
        toolbar.setActiveTab(toolbar.tabTools);
    }

    /**
     * Adds nothing to the inherited deactivation.
     */
    @Override
    protected void doDeactivate() {
        super.doDeactivate();
    }

    /**
     * Entry point for a new lookup result. The media is stored first because prefAdapter reads
     * this field when a section is clicked, so clicks always act on the last media passed here.
     * The argument must not be null, since its fields are read straight away. The toolbar tabs are
     * updated before the sections; the external-media section gets only the nested ExtMediaRef.
     */
    public void updateMedia(DOMediaRef media, String mediaCode, String mediaData, boolean manualInput) {
        this.media = media;
        //
        toolbar.renderResult(media, mediaCode, mediaData, manualInput);
        // The picture comes from the account's profile picture id, not from the media itself.
        pPicture.pContent.setProfilePictureId(media.AccountProfilePictureId.getString());
        renderMediaRecap(media);
        renderMediaTrn(media);
        renderMediaCode(media);
        renderPortfolio(media);
        renderTicket(media);
        renderPerformance(media);
        renderPortfolioLinks(media);
        renderExtMediaRecap(media.ExtMediaRef);
    }

    /**
     * Recap section: five read-only label fields; none has an ID, so none reacts to clicks.
     */
    private void renderMediaRecap(DOMediaRef media) {
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        //
        // Main
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.TDSSN.getText());
        field.DisplayValue.assign(media.MediaCalcCode);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.Status.getText());
        field.DisplayValue.setString(media.MediaStatus.getLookupDesc(CFG.getLang()));
        // Colour rule shared with the external media and ticket sections: Active is green, any
        // other status below 100 is orange, and 100 or above is red; for example a status with
        // code 100 is shown in red.
        if (media.MediaStatus.isLookup(LkSNTicketStatus.Active)) {
            field.ValueColor.setString(JvCLDef.Colors.clrGreen);
        } else if (media.MediaStatus.getInt() < 100) {
            field.ValueColor.setString(JvCLDef.Colors.clrOrange);
        } else {
            field.ValueColor.setString(JvCLDef.Colors.clrRed);
        }
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Reservation.Flag_Printed.getText());
        // Shows No when the media was never printed, otherwise the print date and time in the
        // short format.
        field.DisplayValue.setString(media.PrintDateTime.isNull() ? CFG.getLang().Common.No.getText() : CFG.format(media.PrintDateTime, VgsDef.ShortDateTimeFormat));
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.ExclusiveUse.getText());
        field.DisplayValue.setString(media.ExclusiveUse.getBoolean() ? CFG.getLang().Common.Yes.getText() : CFG.getLang().Common.No.getText());
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.PrintAtHome.getText());
        field.DisplayValue.setString(media.PrintAtHome.getBoolean() ? CFG.getLang().Common.Yes.getText() : CFG.getLang().Common.No.getText());
        //
        pMediaRecapPref.setFields(fields.getItems());
    }

    // Ext Media
    private void renderExtMediaRecap(DOMediaRef.DOExtMediaRef extMedia) {
        // Without an external system type the whole section is hidden, and its editor keeps the
        // fields of the previous media, unseen.
        if (extMedia.ExtSystemType.isNull()) {
            pExtMediaRecapPref.setVisible(false);
        } else {
            DOPref.DOField field;
            FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
            // Main
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Common.ExtSystem.getText());
            // The system type code is resolved through the LkSN lookup to a description in the
            // current language.
            field.DisplayValue.setString(LkSN.ExtSystemType.getItemByCode(extMedia.ExtSystemType).getDescription(CFG.getLang()));
            //
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Common.Status.getText());
            field.DisplayValue.setString(extMedia.MediaStatus.getLookupDesc(CFG.getLang()));
            if (extMedia.MediaStatus.isLookup(LkSNTicketStatus.Active)) {
                field.ValueColor.setString(JvCLDef.Colors.clrGreen);
            } else if (extMedia.MediaStatus.getInt() < 100) {
                field.ValueColor.setString(JvCLDef.Colors.clrOrange);
            } else {
                field.ValueColor.setString(JvCLDef.Colors.clrRed);
            }
            //
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Account.Account.getText());
            // Falls back to the anonymous-account text when the external media has no account
            // name.
            field.DisplayValue.setString(extMedia.AccountName.isNull(CFG.getLang().Account.AnonymousAccount.getText()));
            //
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Ticket.Balance.getText());
            field.DisplayValue.setString(CFG.getMainCurrencyFormatter().format(extMedia.WalletBalance));

            //
            pExtMediaRecapPref.setFields(fields.getItems());
            // Visibility is set back to true each time, because an earlier media without an
            // external system may have hidden the section.
            pExtMediaRecapPref.setVisible(true);
        }
    }

    /**
     * Origin of the media. Only the transaction field is clickable; its TRANSACTION ID makes
     * prefAdapter open the transaction detail page.
     */
    private void renderMediaTrn(DOMediaRef media) {
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        //
        field = fields.add();
        field.ID.setString("TRANSACTION");
        field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
        field.Title.setString(CFG.getLang().Common.Transaction.getText());
        field.DisplayValue.assign(media.TransactionCode);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Account.Location.getText());
        field.DisplayValue.assign(media.LocationName);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Account.OpArea.getText());
        field.DisplayValue.assign(media.OpAreaName);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.Workstation.getText());
        field.DisplayValue.assign(media.WorkstationName);
        //
        pMediaTrnPref.addPrefListener(prefAdapter);
        pMediaTrnPref.setFields(fields.getItems());
    }

    /**
     * One label per media code; only the first gets the MediaCodes title, so the codes appear as a
     * list under a single heading. When the media has no codes the section gets an empty field
     * list.
     */
    private void renderMediaCode(DOMediaRef media) {
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        boolean first = true;
        for (String mediaCode : media.MediaCodes.getArray()) {
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.DisplayValue.setString(mediaCode);
            if (first) {
                field.Title.setString(CFG.getLang().Common.MediaCodes.getText());
                first = false;
            }
        }
        pMediaCodePref.setFields(fields.getItems());
    }

    private void renderPortfolio(DOMediaRef media) {
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        //
        field = fields.add();
        field.ID.setString("ACCOUNT");
        // The account field is clickable only when the media has an account; otherwise it is a
        // plain label showing an em dash.
        field.Type.setInt(media.AccountId.isNull() ? JvPrefEditorBase.TYPE_LABEL : JvPrefEditorBase.TYPE_CUSTOM);
        field.Title.setString(CFG.getLang().Account.Account.getText());
        field.DisplayValue.setString(media.AccountId.isNull() ? String.valueOf('\u2014') : media.AccountName.getString());
        //
        field = fields.add();
        field.ID.setString("BALANCE");
        // Clickable only when membership point balances exist, and a click opens their detail
        // dialog, while the displayed value is always the wallet balance in the main currency.
        field.Type.setInt(media.MembershipPointBalanceList.isEmpty() ? JvPrefEditorBase.TYPE_LABEL : JvPrefEditorBase.TYPE_CUSTOM);
        field.Title.setString(CFG.getLang().Common.Balance.getText());
        field.DisplayValue.setString(CFG.formatMainCurr(media.WalletBalance));
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.CreditLimit.getText());
        field.DisplayValue.setString(CFG.formatMainCurr(media.WalletCreditLimit));
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.Expiration.getText());
        // An em dash stands in for a wallet without an expiry date.
        field.DisplayValue.setString(media.WalletExpireDate.isNull() ? String.valueOf('\u2014') : CFG.format(media.WalletExpireDate, VgsDef.ShortDateFormat));
        //
        pPortfolioPref.addPrefListener(prefAdapter);
        pPortfolioPref.setFields(fields.getItems());
    }

    /**
     * Single click handler registered on the transaction, portfolio and portfolio link editors. It
     * dispatches on the field ID given by the render methods; label fields carry no ID and match
     * none of the branches. Account and transaction pages open in the task pad with a
     * right-to-left slide, using ids read from the media stored by updateMedia.
     */
    private final JvPrefAdapter prefAdapter = new JvPrefAdapter(this) {
        public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
            if (JvString.isSameText(fb.ID, "ACCOUNT")) {
                getTabContainer().getTaskPad().setActiveBody(new TPB_AccountEdit(null, media.AccountId.getString(), null), JvSlidablePanel.AnimationEffect.R2L, true);
                //
            } else if (JvString.isSameText(fb.ID, "BALANCE")) {
                DlgMembershipPointDetail.showDialog(media.MembershipPointBalanceList.getItems());
                //
            } else if (JvString.isSameText(fb.ID, "TRANSACTION")) {
                getTabContainer().getTaskPad().setActiveBody(new TPB_TrnDetail(null, media.TransactionId.getString()), JvSlidablePanel.AnimationEffect.R2L, true);
                //
            } else if (JvString.isSameText(fb.ID, "MEDIAS")) {
                // MEDIAS and TICKETS do not open new pages; they switch the owning lookup panel to
                // its media or ticket tab.
                getTabContainer().setActiveTab(tpbMediaLookup.tabMedias);
                //
            } else if (JvString.isSameText(fb.ID, "TICKETS")) {
                getTabContainer().setActiveTab(tpbMediaLookup.tabTickets);
            }
        }
    };

    /**
     * Main ticket section: product, ticket code, coloured status and price, all read-only labels.
     */
    private void renderTicket(DOMediaRef media) {
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Product.ProductType.getText());
        field.DisplayValue.assign(media.MainProductName);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.TDSSN.getText());
        field.DisplayValue.assign(media.MainTicketCode);
        //
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Common.Status.getText());
        field.DisplayValue.setString(media.MainTicketStatus.getLookupDesc(CFG.getLang()));
        if (media.MainTicketStatus.isLookup(LkSNTicketStatus.Active)) {
            field.ValueColor.setString(JvCLDef.Colors.clrGreen);
        } else if (media.MainTicketStatus.getInt() < 100) {
            field.ValueColor.setString(JvCLDef.Colors.clrOrange);
        } else {
            field.ValueColor.setString(JvCLDef.Colors.clrRed);
        }
        //
        String price = CFG.formatMainCurr(media.MainTicketPrice);
        if (media.MainTicketGroupQuantity.getInt() > 1) {
            price = media.MainTicketGroupQuantity.getInt() + " x " + price;
        }
        field = fields.add();
        field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        field.Title.setString(CFG.getLang().Product.Price.getText());
        field.DisplayValue.setString(price);
        //
        pTicketPref.setFields(fields.getItems());
    }

    /**
     * Without a performance id the editor gets an empty list, so details of a previous media's
     * performance disappear.
     */
    private void renderPerformance(DOMediaRef media) {
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        //
        if (!media.MainTicketPerformanceId.isNull()) {
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Common.DateTime.getText());
            field.DisplayValue.setString(CFG.format(media.MainTicketPerformanceDateTimeFrom, VgsDef.ShortDateTimeFormat));
            //
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Event.Event.getText());
            field.DisplayValue.assign(media.MainTicketEventName);
            //
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Account.Location.getText());
            field.DisplayValue.assign(media.MainTicketLocationName);
            //
            field = fields.add();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(CFG.getLang().Seat.Seat.getText());
            field.DisplayValue.assign(media.MainTicketSeatName);
        }
        //
        pPerformancePref.setFields(fields.getItems());
    }

    /**
     * Links appear only when there is more than one item to browse: a portfolio with 2 medias gets
     * a MEDIAS link, while a media alone in its portfolio (count 1) gets none. The same holds for
     * tickets.
     */
    private void renderPortfolioLinks(DOMediaRef media) {
        boolean medias = media.PortfolioMediaCount.getInt() > 1;
        boolean tickets = media.TicketCount.getInt() > 1;
        DOPref.DOField field;
        FtList<DOPref.DOField> fields = new FtList(null, DOPref.DOField.class);
        if (medias || tickets) {
            if (medias) {
                field = fields.add();
                field.ID.setString("MEDIAS");
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.Title.setString(CFG.getLang().Common.PortfolioMedias.getText());
                field.DisplayValue.assign(media.PortfolioMediaCount);
            }
            if (tickets) {
                field = fields.add();
                field.ID.setString("TICKETS");
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.Title.setString(CFG.getLang().Common.PortfolioTickets.getText());
                field.DisplayValue.assign(media.TicketCount);
            }
            // The adapter is registered only when at least one link field exists.
            pPortfolioLinkPref.addPrefListener(prefAdapter);
        }
        // Set every time, so the page reused for the next lookup drops the previous media's links.
        pPortfolioLinkPref.setFields(fields.getItems());
    }

    /**
     * Toolbar of the page: two tool buttons, one for a new media pickup and one for supervisor
     * login, plus two tabs that also display the current media.
     */
    private class ThisToolbar extends TaskPadTabContainer {
        // Core
        private final JvAction aMediaLookup = new MediaLookupAction(this);
        private final JvAction aSupervisorLogin = new SupervisorLoginAction(this);
        // Tab
        private final MediaTabProfile_ToolbarTabTools tabTools = new MediaTabProfile_ToolbarTabTools(this);
        private final MediaTabProfile_ToolbarTabIncProd tabIncProd = new MediaTabProfile_ToolbarTabIncProd(this);

        public ThisToolbar(IvHR owner) {
            super(owner);
            //            
            addTool(new JvAppleBtn(this, aMediaLookup), 1, 2, 1);
            addTool(new JvAppleBtn(this, aSupervisorLogin), 1, 2, 1);
            //
            addTab(tabTools);
            addTab(tabIncProd);
        }

        /**
         * Both tabs receive the same lookup data, tools tab first.
         */
        public void renderResult(DOMediaRef media, String mediaCode, String mediaData, boolean manualInput) {
            tabTools.updateMedia(media, mediaCode, mediaData, manualInput);
            tabIncProd.updateMedia(media, mediaCode, mediaData, manualInput);
        }
    }

    /**
     * Rounded frame holding the account profile picture on the right of the recap; its content
     * falls back to the named default image and is filled with white.
     */
    private class ThisPicturePanel extends JvRoundPanel {

        public final ProfilePicturePanel pContent = new ProfilePicturePanel(this, "account_prs.png", null);

        public ThisPicturePanel(IvHR owner) {
            super(owner);
            setContent(pContent);
            // Starts at 100x100; setBounds then adapts the size to the recap height.
            setPreferredSize(100, 100);
            pContent.setFillColor(Color.WHITE);
        }

        /**
         * Keeps the frame square. When the layout gives bounds whose width differs from the
         * height, the preferred size becomes height by height and the recap section is repainted
         * so BorderLayout.EAST lays it out again; bounds of 100x140 lead to a preferred 140x140,
         * and the next square bounds end the loop.
         */
        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            // Keep the picture square
            if (width != height) {
                setPreferredSize(height, height);
                pRecapSection.forceRepaint();
            }
        }

    }

    // <editor-fold defaultstate="collapsed" desc=" CONTROLLER ">
    // --------------------------------------------------------------------------------------------------------
    private class MediaLookupAction extends JvAction {

        /**
         * Toolbar action that starts a new media read.
         */
        public MediaLookupAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf463");
        }

        /**
         * The media read comes back through mediaRead and is passed to the owning lookup panel
         * rather than to this page, so that panel decides how the result reaches this tab.
         */
        @Override
        public void execute(ActionEvent e) {
            FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter() {
                @Override
                public void mediaRead(String mediaCode, String data, DOMediaRef media, boolean manualInput) {
                    tpbMediaLookup.renderResult(media, mediaCode, data, manualInput);
                }
            });
        }
    }

    /**
     * Toolbar action that opens the supervisor login form.
     */
    private class SupervisorLoginAction extends JvAction {

        public SupervisorLoginAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf007");
        }

        /**
         * Only a confirmed login changes state: the confirmed user is stored as the supervisor
         * user in the global CFG, so it is shared beyond this page.
         */
        @Override
        public void execute(ActionEvent e) {
            FrmSupervisorLogin.execute(new FrmSupervisorLogin.Adapter() {
                @Override
                public void confirmed(DOEnt_User.DOUser user) {
                    CFG.setSupUser(user);
                }
            });
        }
    }
    // </editor-fold>

}
