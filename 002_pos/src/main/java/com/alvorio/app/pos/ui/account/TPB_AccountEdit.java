/*
 * Provides the point-of-sale screen for creating or editing one account. It wraps an
 * AccountEditPanel in a tabbed container with tabs for profile, credits, portfolios, membership,
 * promo activity, installments, picture, biometrics and notes, plus a side recap body. The panel
 * owns the DOAccount being edited, and the inner classes read and change that same object
 * directly. When the panel reports a load, accountLoaded pushes the data into the tabs and recap,
 * and enableDisable then recomputes which actions are available from the entity type, rights,
 * portfolio count and shop cart state. Most actions end in the sale flow (credit settlement,
 * deposit, membership, cash-out, reservation, add to cart) and then return to the default board.
 * Saving runs doSave on a worker thread, navigates back and reports an AccountEditBean to the
 * optional listener.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.EmptyShopCartConfirmAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmAddNote;
import com.alvorio.app.pos.forms.FrmTaxExempt;
import com.alvorio.app.pos.forms.IFrmTaxExempt;
import com.alvorio.app.pos.library.AccountEditBean;
import com.alvorio.app.pos.library.BLPosRight;
import com.alvorio.app.pos.ui.IAddRelationListener;
import com.alvorio.app.pos.ui.ISearchListener;
import com.alvorio.app.pos.ui.PortfolioGroupPanel;
import com.alvorio.app.pos.ui.TPB_SaleChannelPickup;
import com.alvorio.app.pos.ui.TPB_TrnDetail;
import com.alvorio.app.pos.ui.TabNote;
import com.alvorio.app.pos.ui.media.MediaTabBiometric;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvDocUtils;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.JvDBFieldNode;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.service.dataobject.DOCmd_FullTextLookup;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOCredit;
import com.alvorio.ticket.dataobject.DOMembershipActivity;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNAccountStatus;
import com.alvorio.ticket.lookup.LkSNCreditStatus;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IBoardPrefListener;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridAdapter;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.NvSubIcon;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefEditorDateRange;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_AccountEdit extends TaskPadTabContainer {

    /**
     * Must stay the first field. Initializers run in textual order, so account below reads the
     * panel's DOAccount only after the panel exists, and the portfolio, picture and installment
     * tabs receive that same instance.
     */
    private final AccountEditPanel pAccountEdit = new AccountEditPanel(this, new AccountEditAdapter());
    private final DOAccount account = pAccountEdit.getAccount();
    /**
     * The actions are built at field time so enableDisable can toggle them and the toolbars can
     * reference them. aSave is shown only while the profile tab is active, through
     * TabRecap.doActivate and doDeactivate.
     */
    private final JvAction aCancel = new CancelAction(this);
    private final JvAction aSave = new SaveAction(this);
    private final JvAction aSaveAndNew = new SaveAndNewAction(this);
    private final JvAction aCreateRes = new CreateReservationAction(this);
    private final JvAction aAddAccountToCart = new AddAccountToCartAction(this);
    private final JvAction aSetMembership = new SetMembershipAction(this);
    private final JvAction aCashout = new CashoutAction(this);
    private final JvAction aAddNote = new AddNoteAction(this);
    private final JvAction aTaxExempt = new TaxExemptAction(this);
    //Tab
    private final TPB_AccountRecap tpbRecap = new TPB_AccountRecap(this);
    private final TabRecap tabRecap = new TabRecap(this);
    /**
     * tabCredit's constructor adds its selection-total box to tpbRecap's toolbar, so tpbRecap must
     * be declared and built before this field, as it is two lines above. The tab starts hidden
     * until an account with finance is loaded.
     */
    public final TabCredit tabCredit = new TabCredit(this);
    private final AccountTabPortfolio tabPortfolio = new AccountTabPortfolio(this, account);
    private final TabMembership tabMembership = new TabMembership(this);
    private final TabPromo tabPromo = new TabPromo(this);
    private final AccountTabPicture tabPicture = new AccountTabPicture(this, account);
    private final AccountTabInstallment tabInstallment = new AccountTabInstallment(this, account);
    private final TabNote tabNote = new TabNote(this);
    private final MediaTabBiometric tabBiometric = new MediaTabBiometric(this);
    //Misc
    private final transient ISearchListener<AccountEditBean> listener;
    /**
     * Handed to TPB_SaleChannelPickup as its root category by ChangeSaleChannelAction. It starts
     * as null.
     */
    private String rootCategoryId = null;

    /**
     * Shared by the public constructors. Field initializers have already created pAccountEdit and
     * all tabs, so the public constructors can configure the panel right after this call. listener
     * may be null, for example when a relation row opens an account, and the save actions check
     * for that.
     */
    private TPB_AccountEdit(IvHR owner, ISearchListener<AccountEditBean> listener) {
        super(owner);
        this.listener = listener;
        setApp(true);
        setTPBChild(tpbRecap);
    }

    /**
     * Opens an existing account by id. The loaded data reaches the tabs through
     * AccountEditAdapter.accountLoaded.
     */
    public TPB_AccountEdit(IvHR owner, String accountId, ISearchListener<AccountEditBean> listener) {
        this(owner, listener);
        pAccountEdit.setAccountId(accountId);
    }

    /**
     * Starts a new, unsaved account of the given entity type. AccountId stays null until the first
     * save, which enableDisable uses to allow saving without edit rights.
     */
    public TPB_AccountEdit(IvHR owner, LookupItem entityType, ISearchListener<AccountEditBean> listener) {
        this(owner, listener);
        pAccountEdit.setEntityType(entityType);
    }

    /**
     * Same as the entity-type constructor, but also presets the account category on the panel. The
     * category is set before the entity type.
     */
    public TPB_AccountEdit(IvHR owner, LookupItem entityType, String accountCategoryId, ISearchListener<AccountEditBean> listener) {
        this(owner, listener);
        pAccountEdit.setConfiguredCategoryId(accountCategoryId);
        pAccountEdit.setEntityType(entityType);
    }

    /**
     * Builds the header tools (cancel, title, save) and registers the tabs. Tab order follows the
     * addTab calls. enableDisable runs last because it needs all actions and tabs to exist, and it
     * hides the credit tab until an eligible account is present.
     */
    @Override
    protected void doInitialize() {
        super.doInitialize();
        //Tool
        addTool(new JvAppleBtn(this, aCancel), 1, 2, 1);
        addTool(new HeaderTitle(this, CFG.getLang().Account.Account.getText()), 6, 2, 1);
        addTool(new JvAppleBtn(this, aSave), 1, 2, 1);
        //Tab
        addTab(tabRecap);
        addTab(tabCredit);
        addTab(tabPortfolio);
        addTab(tabMembership);
        addTab(tabPromo);
        addTab(tabInstallment);
        addTab(tabPicture);
        addTab(tabBiometric);
        addTab(tabNote);

        enableDisable();
    }

    /**
     * Receives AccountEditPanel events and forwards them to this container.
     */
    private class AccountEditAdapter extends AccountEditPanel.Adapter {

        @Override
        public void accountLoaded() {
            TPB_AccountEdit.this.accountLoaded();
        }

        /**
         * Replaces the recap body's content with either the de-duplication panel or the normal
         * recap container, never both, because removeAll runs first. The null check is needed
         * because this adapter is created inside pAccountEdit's initializer, before tpbRecap is
         * assigned, so an early event would otherwise fail.
         */
        @Override
        public void deDupsChanged() {
            JvAction aDeDup = pAccountEdit.getDeDupAction();
            if (tpbRecap != null) {
                tpbRecap.getContentPane().removeAll();
                if (aDeDup.isSelected() && aDeDup.isEnabled()) {
                    tpbRecap.getContentPane().add(pAccountEdit.getDeDupsPanel());
                } else {
                    tpbRecap.getContentPane().add(tpbRecap.pContainer);
                }
                tpbRecap.getContentPane().forceRepaint();
            }
        }
    }

    /**
     * Recomputes availability from the current account. canEdit is false while no entity type is
     * set; otherwise it is the Edit check on the entity right level. A new account (null
     * AccountId) can always be saved. This method runs after tabCredit.dataChanged in
     * accountLoaded, so its stricter credit-tab rule (organization or cross-platform, with
     * finance, with edit right) is the one that stays in effect.
     */
    private void enableDisable() {
        boolean canEdit = account.EntityType.isNull() ? false : LkSNRightLevel.Edit.check(BLPosRight.getEntityRightLevel(account));
        aSave.setEnabled(account.AccountId.isNull() || canEdit);
        aSaveAndNew.setEnabled(account.AccountId.isNull() || canEdit);
        aCreateRes.setEnabled(!isLoading() && LkSNRightLevel.Create.check(CFG.getRights().Reservations.getLogin()));
        tabCredit.setVisible(account.EntityType.isLookup(LkSNEntityType.Organization, LkSNEntityType.CrossPlatform) && account.HasFinance.getBoolean() && canEdit);
        aSetMembership.setEnabled(account.PortfolioCount.getInt() > 0 && canEdit);
        aAddAccountToCart.setEnabled(!account.EntityType.isNull() && (SaleFlow.getStepSelection().isShopCartEmpty() || SaleFlow.getShopCart().SaleFlowType.isLookup(LkSNSaleFlowType.Portfolio)));
        aCashout.setEnabled(account.PortfolioCount.getInt() > 0 && canEdit);
        aAddNote.setEnabled(!account.AccountId.isNull() && canEdit);
        aTaxExempt.setEnabled(canEdit);
    }

    /**
     * Blocks until the panel has saved, then refreshes availability because a new account now has
     * an id. The message panel is hidden in finally, so it also disappears when the save throws;
     * in that case the callers' following steps (navigate back, notify listener) do not run.
     */
    private void doSave() {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.Saving.getText());
        try {
            //Wait for saving
            pAccountEdit.saveAccountSync();
            enableDisable();
        } finally {
            FrmMain.getInstance().hideMessagePanel();
        }
    }

    /**
     * Pushes freshly loaded data into each tab and the recap body, gives the biometric and note
     * tabs the account identity, and only then runs enableDisable so visibility reflects the new
     * account.
     */
    private void accountLoaded() {
        tabRecap.dataChanged();
        tabCredit.dataChanged();
        tabMembership.dataChanged();
        tpbRecap.dataChanged();
        tabPromo.dataChanged();
        tabBiometric.setAccount(account);
        tabNote.setEntity(account.EntityType.getLkValue(), account.AccountId.getString());
        enableDisable();
    }

    //Action
    private class SetMembershipAction extends JvAction {

        public SetMembershipAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Account.SetMembership.getText());
            setTextHint(CFG.getLang().Account.SetMembershipHint.getText());
            setIconName("brdgly-membership.png");
        }

        /**
         * More than one portfolio cannot be resolved here, so the user is warned and sent to the
         * portfolio tab. With exactly one, it is fetched by account id and set as the membership
         * portfolio before returning to the default board; with zero nothing happens, matching
         * enableDisable, which disables this action then. If the lookup returns nothing, the board
         * still switches.
         */
        @Override
        public void execute(ActionEvent e) {
            if (account.PortfolioCount.getInt() > 1) {
                MsgDlg.showMessage(CFG.getLang().Account.MorePortfolioWarning.getText(), null);
                setActiveTab(tabPortfolio);
            } else if (account.PortfolioCount.getInt() == 1) {
                FtList<DOPortfolio> resp = WsBO.portfolio_LookupByAccountId(account.AccountId.getString());
                if (resp.getSize() > 0) {
                    SaleFlow.getStepSelection().setMembershipPortfolio(resp.getItem(0));
                }
                Application.tpMain.goToDefault();
            }
        }

    }

    private class CashoutAction extends JvAction {

        public CashoutAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf155");
            setCaption(CFG.getLang().Portfolio.PortfolioSettlement.getText());
            setTextHint(CFG.getLang().Portfolio.PortfolioSettlementHint.getText());
            setSubIcon(NvSubIcon.ActionCheckout);
        }

        /**
         * Same portfolio-count rules as SetMembershipAction. With a single portfolio, the step
         * selection starts a cash-out of that wallet, passing null as its second argument, and the
         * default board is shown.
         */
        @Override
        public void execute(ActionEvent e) {
            if (account.PortfolioCount.getInt() > 1) {
                MsgDlg.showMessage(CFG.getLang().Account.MorePortfolioWarning.getText(), null);
                setActiveTab(tabPortfolio);
            } else if (account.PortfolioCount.getInt() == 1) {
                FtList<DOPortfolio> resp = WsBO.portfolio_LookupByAccountId(account.AccountId.getString());
                if (resp.getSize() > 0) {
                    SaleFlow.getStepSelection().setCashoutWallet(resp.getItem(0), null);
                }
                Application.tpMain.goToDefault();
            }
        }

    }

    /**
     * Profile tab hosting the shared AccountEditPanel, with the secondary-action toolbar
     * TPB_AccountToolbar.
     */
    private class TabRecap extends TaskPadTabContent {

        private final TPB_AccountToolbar tpbRecapToolbar = new TPB_AccountToolbar(this);

        public TabRecap(TaskPadTabContainer container) {
            super(container);
            setTitle(CFG.getLang().Common.Profile.getText());
            setIconName("font-awesome-\uf05a");
            setToolbar(tpbRecapToolbar);
            int m = VgsDef.BoardBtn.ButtonMargin;
            setBorder(new EmptyBorder(m, m, m, m));
            setLayout(new BorderLayout());
            add(pAccountEdit);

        }

        /**
         * Save is offered only while this tab is active, so the header tools are refreshed to show
         * it.
         */
        @Override
        protected void doActivate(boolean force) {
            super.doActivate(force);
            aSave.setVisible(true);
            TPB_AccountEdit.this.refreshTools();
        }

        /**
         * Hides save again when another tab takes over and refreshes the header so the button
         * disappears.
         */
        @Override
        protected void doDeactivate() {
            super.doDeactivate();
            aSave.setVisible(false);
            TPB_AccountEdit.this.refreshTools();
        }

        public void dataChanged() {
        }
    }

    /**
     * Lists the account's credits from a paged server search filtered by the toolbar preferences.
     * Checked rows become selectedCredits, which drives the pay and reset buttons, the deposit and
     * sale-channel actions, and the selection-total box shown in the recap toolbar.
     */
    private class TabCredit extends TaskPadTabContent {

        /**
         * Filter definition loaded from a resource beside this class. loadData reads its
         * "issued-range", "expire-range" and "status" fields.
         */
        private final DOPref pref = JvPrefUtils.loadFromStream(TPB_AccountEdit.TabCredit.class.getResourceAsStream("CreditFilter.xml"));
        private final TPB_Pref tpb = new TPB_Pref(this, pref, true);
        private final transient JvTableDef tabledef = new JvTableDef(TPB_AccountEdit.TabCredit.class, "CreditTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
        /**
         * Assigned in the constructor rather than inline. touchGridHelper is declared below, but
         * like every field initializer it has already run before the constructor body, so the grid
         * receives a non-null helper.
         */
        private final TouchGrid<DOCredit> pList;
        private final SelectedTotal pSelectedTotal = new SelectedTotal(this);
        private final PaymentAction aPayment = new PaymentAction(this);
        private final ResetAction aReset = new ResetAction(this);
        private final AdvPaymentAction aAdvPayment = new AdvPaymentAction(this);
        private final ChangeSaleChannelAction aChangeSaleChannel = new ChangeSaleChannelAction(this);
        /**
         * Rebuilt from the grid's checked rows on each recalcSelTotal; the payment and enable
         * rules read only this list.
         */
        private final ArrayList<DOCredit> selectedCredits = new ArrayList<>();
        private String accountId = null;
        /**
         * Null until the first loadData. performeSearch updates its paging fields in place, so the
         * grid must not search before an account id has been set.
         */
        private DOCmd_Account.DORequest.DOCreditSearchRequest searchRequest = null;

        public TabCredit(TaskPadTabContainer container) {
            super(container);
            setTitle(CFG.getLang().Account.Credit.Credit.getText());
            setIconName("font-awesome-\uf2e9", true);
            setToolbar(tpb);
            setVisible(false);
            pList = new TouchGrid<>(this, touchGridHelper, tabledef);
            setFillColor(Color.WHITE);
            JvComponent pTools = new JvComponent(this);
            tpb.getCustomPane().setLayout(new JvBlockLayout());
            tpb.getCustomPane().add(new JvRoundPanel(this, pTools));
            pTools.setLayout(new JvBlockLayout());
            pTools.add(new JvFunctionPanel(this, aAdvPayment));
            pTools.add(new JvFunctionPanel(this, aChangeSaleChannel));
            tpb.addTool(new JvAppleBtn(this, aPayment), 2, 2, 1);
            tpb.addTool(new JvAppleBtn(this, aReset), 1, 2, 1);
            // Placed in tpbRecap's toolbar, not this tab's, so the total remains visible beside
            // the recap. enableDisable keeps it visible only while this tab is active and
            // something is checked.
            tpbRecap.addTool(pSelectedTotal, 3, 4, 1);
            enableDisable();
            tpb.addPrefListener(new PrefApplyAdapter(this));
            //Layout
            setLayout(new BorderLayout());
            add(pList, BorderLayout.CENTER);
        }

        /**
         * Connects the grid to this tab. Check changes and data reloads both recompute the
         * selection, so a reload that drops checked rows also shrinks the total.
         */
        private final transient ITouchGridHelper<DOCredit> touchGridHelper = new ITouchGridHelper<DOCredit>() {

            public void checkedChanged() {
                recalcSelTotal();
            }

            public void rowClicked(TouchGridRow<DOCredit> row) {
            }

            public void dataLoaded(boolean reset) {
                recalcSelTotal();
            }

            // Replaces raw cell text. A null due date shows the no-expiration caption, a null
            // settling transaction shows the unsettled caption, the payment amount is formatted in
            // the main currency, and any other lookup field shows its localized description.
            // Everything else keeps the grid's default text.
            public String getCellCustomValue(DOCredit credit, String fieldName, String defaultValue) {
                if (JvString.isSameText(fieldName, credit.DueDate.getNodeName()) && credit.DueDate.isNull()) {
                    return CFG.getLang().Account.Credit.NoExpiration.getText();
                } else if (JvString.isSameText(fieldName, credit.SettleTransactionDesc.getNodeName()) && credit.SettleTransactionDesc.isNull()) {
                    return CFG.getLang().Account.Credit.Unsettled.getText();
                } else if (JvString.isSameText(fieldName, credit.PaymentAmount.getNodeName())) {
                    return CFG.getMainCurrencyFormatter().format(credit.PaymentAmount);
                }
                JvFieldNode field = credit.findChildField(fieldName);
                if (field != null && field instanceof FtLookup) {
                    return ((FtLookup) field).getLookupDesc(CFG.getLang());
                }
                return defaultValue;
            }

            // Reuses the request built by loadData and only changes the page position and page
            // size, so the filters stay fixed until the next apply. The answer's total record
            // count tells the grid how many pages exist.
            public SearchBridgeBean<DOCredit> performeSearch(int pagePos, int recordPerPage) {
                searchRequest.PagePos.setInt(pagePos);
                searchRequest.RecordPerPage.setInt(recordPerPage);
                DOCmd_Account.DOAnswer.DOCreditSearchAnswer ans = WsBO.account_SearchCredit(searchRequest);
                SearchBridgeBean<DOCredit> result = new SearchBridgeBean<>();
                result.items = ans.CreditList.getItems();
                result.recordCount = ans.TotalRecordCount.getInt();
                return result;
            }

            public TouchGridRow<DOCredit> createRow(DOCredit doc) {
                return null;
            }

            public Component getCellCustomComponent(DOCredit doc, String fieldName) {
                return null;
            }

            public LookupItem findCommonStatus(DOCredit doc) {
                return doc.CommonStatus.getLkValue();
            }
        };

        /**
         * Two states. With nothing checked, deposit (if settle rights allow) and sale-channel
         * change are enabled and the preference header tools show. With, say, two credits checked,
         * Pay and Reset appear, deposit and channel change are disabled, and the header tools
         * hide. All three toolbars are refreshed because the actions live in them.
         */
        protected void enableDisable() {
            pSelectedTotal.setVisible(isActive() && !selectedCredits.isEmpty());
            aPayment.setEnabled(CFG.getRights().CreditSettle.getBoolean());
            aAdvPayment.setEnabled(CFG.getRights().CreditSettle.getBoolean() && selectedCredits.isEmpty());
            aChangeSaleChannel.setEnabled(selectedCredits.isEmpty());
            aPayment.setVisible(!selectedCredits.isEmpty());
            aReset.setVisible(!selectedCredits.isEmpty());
            tpb.setHeaderToolsVisible(selectedCredits.isEmpty());
            tpb.refreshTools();
            TPB_AccountEdit.this.refreshTools();
            tpbRecap.refreshTools();
        }

        /**
         * Visible only when the account has finance and the credit-line right is at least Read.
         * setAccountId reloads only when the id has changed.
         */
        public void dataChanged() {
            setVisible(account.HasFinance.getBoolean() && CFG.getRights().CreditLine.getInt() >= LkSNRightLevel.Read.getCode());
            setAccountId(account.AccountId.getString());
        }

        private class PrefApplyAdapter extends JvHRObject implements IBoardPrefListener {

            public PrefApplyAdapter(IvHR owner) {
                super(owner);
            }

            public void refreshTools() {
            }

            /**
             * Applying the preference filters rebuilds the request and restarts the search from
             * the first page.
             */
            public void applyClicked() {
                loadData();
            }

            public void customFieldClicked(JvPrefEditorBase.FieldBean fb) {
            }

            public void doneClicked(JvPrefEditorBase pref) {
            }
        }

        /**
         * Builds a new request from the stored filter values instead of editing the old one, so no
         * earlier paging state carries over.
         */
        private void loadData() {
            searchRequest = new DOCmd_Account.DORequest.DOCreditSearchRequest();
            searchRequest.AccountId.setString(accountId);
            JvPrefEditorDateRange.RangeBean issueRange = JvPrefEditorDateRange.decodeStoredValue(tpb.getField("issued-range").StoredValue.getString());
            searchRequest.IssueDateFrom.setCalendar(issueRange.dateFrom);
            searchRequest.IssueDateTo.setCalendar(issueRange.dateTo);
            JvPrefEditorDateRange.RangeBean dueRange = JvPrefEditorDateRange.decodeStoredValue(tpb.getField("expire-range").StoredValue.getString());
            searchRequest.DueDateFrom.setCalendar(dueRange.dateFrom);
            searchRequest.DueDateTo.setCalendar(dueRange.dateTo);
            // The status filter is stored as comma-separated text; for example "1,3" becomes the
            // int array {1, 3}.
            searchRequest.CreditStatus.setArray(JvArray.stringToIntArray(tpb.getField("status").StoredValue.getString(), ","));
            // Restarts the grid, which calls performeSearch with the new request.
            pList.resetSearch();
        }

        /**
         * Guards against repeated reloads. accountLoaded calls dataChanged after each load, but
         * the grid is re-queried only when the account id differs from the last one.
         */
        public void setAccountId(String accountId) {
            if (!JvString.isSameText(this.accountId, accountId)) {
                this.accountId = accountId;
                loadData();
            }
        }

        private class PaymentAction extends JvAction {

            public PaymentAction(IvHR owner) {
                super(owner);
                setIconName("brdgly-checkout.png");
            }

            /**
             * Runs only after the step selection has confirmed the shop cart may be replaced. The
             * cart becomes a credit-settlement transaction for this account, and only credits
             * whose status is in allowed become lines. Each one adds both a credit item and a cart
             * item with quantity 1 and every amount equal to the payment amount, so a 25.00 credit
             * gives unit, net, gross and total all 25.00.
             */
            private void doPay(final int[] allowed) {
                SaleFlow.getStepSelection().emptyShopCartConfirm(new EmptyShopCartConfirmAdapter() {

                    protected void doConfirm() {
                        DOShopCart shopCart = SaleFlow.getShopCart();
                        // The cart is locked while the lines are added and unlocked in finally, so
                        // a failure part-way still releases it. Totals are recalculated after the
                        // unlock.
                        shopCart.lockDoc();
                        try {
                            shopCart.AccountId.setString(accountId);
                            shopCart.Transaction.TransactionType.setLkValue(LkSNTransactionType.CreditSettlement);
                            shopCart.CreditItems.clear();
                            for (DOCredit credit : selectedCredits) {
                                if (JvArray.contains(credit.CreditStatus.getInt(), allowed)) {
                                    DOShopCart.DOCreditItem ci = SaleFlow.getShopCart().CreditItems.add();
                                    ci.PaymentId.assign(credit.PaymentId);
                                    ci.AccountId.assign(credit.AccountId);
                                    ci.Amount.assign(credit.PaymentAmount);
                                    DOShopCart.DOShopCartItem item = SaleFlow.getShopCart().Items.add();
                                    item.ShopCartItemType.setLkValue(LkSNShopCartItemType.CreditSettlement);
                                    item.IconName.setString("pay_credit.png");
                                    item.ProductName.assign(credit.IssueTransactionDesc);
                                    item.ProductCode.assign(account.DisplayName);
                                    item.Quantity.setInt(1);
                                    item.UnitAmount.assign(credit.PaymentAmount);
                                    item.UnitNetFull.assign(credit.PaymentAmount);
                                    item.UnitGrossFull.assign(credit.PaymentAmount);
                                    item.TotalAmount.assign(credit.PaymentAmount);
                                    item.TotalNetFull.assign(credit.PaymentAmount);
                                    item.TotalGrossFull.assign(credit.PaymentAmount);
                                }
                            }
                        } finally {
                            shopCart.unlockDoc();
                        }
                        // Totals are recalculated before checkout so the payment step sees the sum
                        // of the settled credits.
                        SaleFlow.shopCartController.recalcCartTotals(false, false);
                        SaleFlow.getStepSelection().checkOut();
                    }
                });
            }

            /**
             * Splits the selection into payable and non-payable credits. For example, three
             * checked credits where two are Opened and one has another status set both flags, so a
             * warning dialog asks first and confirming pays only the two. If none is payable, only
             * the already-paid message is shown.
             */
            @Override
            public void execute(ActionEvent e) {
                boolean warning = false;
                boolean dopay = false;
                // Only opened and invoiced credits can be settled; doPay applies the same array
                // again when it fills the cart.
                int[] allowed = JvArray.newArray(LkSNCreditStatus.Opened.getCode(), LkSNCreditStatus.Invoiced.getCode());
                String[] paymentIDs = new String[0];
                for (DOCredit credit : selectedCredits) {
                    if (JvArray.contains(credit.CreditStatus.getInt(), allowed)) {
                        dopay = true;
                        paymentIDs = JvArray.add(credit.PaymentId.getString(), paymentIDs);
                    } else {
                        warning = true;
                    }
                }
                if (dopay) {
                    if (warning) {
                        IMsgDlgListener listener = new MsgDlgAdapter() {

                            protected void doConfirm() {
                                doPay(allowed);
                            }
                        };
                        MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning, CFG.getLang().Account.Credit.SettlementWarningMsg, listener, MsgDlgBtn.btnConfirm, MsgDlgBtn.btnAbort);
                    } else {
                        doPay(allowed);
                    }
                } else {
                    MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning, CFG.getLang().Account.Credit.SettlementAlreadyPaid, null, MsgDlgBtn.btnConfirm);
                }
            }
        }

        private class ResetAction extends JvAction {

            public ResetAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf00d");
            }

            @Override
            public void execute(ActionEvent e) {
                // Unchecks all rows; the selection total and button states follow from the grid's
                // check handling.
                pList.setCheckAll(false);
            }
        }

        private class AdvPaymentAction extends JvAction {

            public AdvPaymentAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf0d6");
                setCaption(CFG.getLang().Common.Deposit.getText());
                setTextHint(CFG.getLang().Account.DepositActionHint.getText());
            }

            /**
             * Asks for the deposit amount and reopens itself with the typed text until a non-zero
             * amount is given.
             */
            private void showAmountDialog(final String defaultText) {
                FrmInput.execute(null, CFG.getLang().Account.Credit.AdvancedPayment.getText(), CFG.getLang().Common.Amount.getText(),
                    defaultText, new FrmInputAdapter() {

                    public void done(String text) {
                        // A decimal comma is replaced by a dot before parsing, so "12,50" is read
                        // as 12.5. Text that cannot be parsed falls back to 0 and is treated like
                        // a zero entry.
                        final long amount = FtCurrency.encodeMoney(JvString.strToFloatDef(JvString.replace(text, ",", "."), 0));
                        // Zero reopens the dialog with the same text and beeps. Negative values
                        // are not zero and pass on to the cart.
                        if (amount == 0) {
                            showAmountDialog(text);
                            //Beep
                            Toolkit.getDefaultToolkit().beep();
                        } else {
                            SaleFlow.getStepSelection().emptyShopCartConfirm(new EmptyShopCartConfirmAdapter() {

                                // Turns the cart into a deposit on this account. Credit items are
                                // cleared so no settlement lines from an earlier attempt remain.
                                protected void doConfirm() {
                                    SaleFlow.getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.DepositOnAccount);
                                    SaleFlow.getShopCart().WishedAdvPaymentAmount.setMoney(amount);
                                    SaleFlow.getShopCart().WishedAdvPaymentAccountId.setString(accountId);
                                    SaleFlow.getShopCart().CreditItems.clear();
                                    SaleFlow.getStepSelection().checkOut();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void execute(ActionEvent e) {
                showAmountDialog("");
            }
        }

        /**
         * Opens the sale-channel picker as a sliding task pad body. The picker reports the chosen
         * channel back through done.
         */
        private class ChangeSaleChannelAction extends JvAction implements ISearchListener<DOSaleChannel> {

            public ChangeSaleChannelAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf155");
                setCaption(CFG.getLang().SaleChannel.SaleChannel.getText());
                setTextHint(CFG.getLang().Account.SaleChannelActionHint.getText());
            }

            @Override
            public void execute(ActionEvent e) {
                // The picker slides in from the right on the toolbar's task pad; this action
                // itself is the listener that receives the result.
                getTPBChildToolBar().getTaskPad().setActiveBody(new TPB_SaleChannelPickup(null, rootCategoryId, this), JvSlidablePanel.AnimationEffect.R2L, true);
            }

            /**
             * If the account has no finance section yet, it is first switched on locally with zero
             * limits. This happens before the dialog and whatever the user answers.
             */
            public void done(final DOSaleChannel item) {
                if (account.HasFinance.isNull()) {
                    account.HasFinance.setBoolean(true);
                    account.AccountFinance.TotalCredit.setMoney(0);
                    account.AccountFinance.CreditDays.setInt(0);
                    account.AccountFinance.CreditPerTransaction.setMoney(0);
                    account.AccountFinance.ItemsPerTransaction.setInt(0);
                }
                //updating sale channel
                if (!JvString.isSameString(account.AccountFinance.SaleChannelId.getString(), item.SaleChannelId.getString())) {
                    // The dialog appears only when the chosen channel differs from the current
                    // one. On Yes the server is updated first and then the local id, code and name
                    // are copied; on No nothing changes.
                    MsgDlg.showDialog("warning.png", CFG.getLang().SaleChannel.SaleChannelUpdate.getText(), CFG.getLang().SaleChannel.AskUpdateSaleChannel.getText(),
                        new IMsgDlgListener() {

                        public void btnClicked(final MsgDlgBtn btn) {
                            if (btn == MsgDlgBtn.btnYes) {
                                WsBO.account_UpdateSaleChannel(account.AccountId.getString(), item.SaleChannelId.getString());
                                account.AccountFinance.SaleChannelId.assign(item.SaleChannelId);
                                account.AccountFinance.SaleChannelCode.assign(item.SaleChannelCode);
                                account.AccountFinance.SaleChannelName.assign(item.SaleChannelName);
                            }
                        }
                    }, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
                }
            }
        }

        /**
         * Two-by-two grid of caption and value labels showing how many credits are checked and
         * their summed amount.
         */
        private class SelectedTotal extends BaseHeaderGroupBox {

            private final JvComponent pContent = new JvComponent(this);
            private final JvShadeLabel lblItemsLabel = new JvShadeLabel(this, CFG.getLang().Common.Items.getText() + ":");
            private final JvShadeLabel lblAmountLabel = new JvShadeLabel(this, CFG.getLang().Common.Amount.getText() + ":");
            private final JvShadeLabel lblItemsValue = new JvShadeLabel(this);
            private final JvShadeLabel lblAmountValue = new JvShadeLabel(this);

            public SelectedTotal(IvHR owner) {
                super(owner);

                setLayout(new BorderLayout());
                add(pContent);

                // The padding is twice the box's MARGIN on every side.
                pContent.setBorder(new EmptyBorder(MARGIN * 2, MARGIN * 2, MARGIN * 2, MARGIN * 2));
                pContent.setLayout(new JvGridLayout(2, 2));

                pContent.add(JvGridLayout.encode(0, 0, 1, 1), initLabel(lblItemsLabel, SwingConstants.LEFT, SwingConstants.BOTTOM));
                pContent.add(JvGridLayout.encode(1, 0, 1, 1), initLabel(lblItemsValue, SwingConstants.RIGHT, SwingConstants.BOTTOM));
                pContent.add(JvGridLayout.encode(0, 1, 1, 1), initLabel(lblAmountLabel, SwingConstants.LEFT, SwingConstants.TOP));
                pContent.add(JvGridLayout.encode(1, 1, 1, 1), initLabel(lblAmountValue, SwingConstants.RIGHT, SwingConstants.TOP));
            }

            /**
             * Applies the shared title styling and alignment and returns the same label so it can
             * be added inline.
             */
            private JvShadeLabel initLabel(JvShadeLabel lbl, int hAlign, int vAlign) {
                VgsDef.Text.TitleFont.assignTo(lbl);
                lbl.setFrontColor(JvColor.fromHex("1c1c1c"));
                lbl.setShadeColor(JvColor.fromHex("ffffff", 128));
                lbl.setHorizontalAlignment(hAlign);
                lbl.setVerticalAlignment(vAlign);
                return lbl;
            }

            /**
             * The amount is raw money units formatted in the main currency.
             */
            public void setValues(int items, long amount) {
                lblItemsValue.setText(String.valueOf(items));
                lblAmountValue.setText(CFG.getMainCurrencyFormatter().format(amount));
            }
        }

        /**
         * Rebuilds selectedCredits from the checked rows. Only the change from nothing selected to
         * something selected asks whether the shop cart may be emptied; later checks recalculate
         * directly. Aborting that question unchecks everything, so no selection can exist while
         * the cart holds other content.
         */
        private void recalcSelTotal() {
            final boolean oldEmpty = selectedCredits.isEmpty();
            selectedCredits.clear();
            for (TouchGridRow<DOCredit> row : pList.getCheckedRows()) {
                selectedCredits.add(row.getDoc());
            }
            // oldEmpty is captured before the clear above, so it describes the previous selection,
            // not the emptied list.
            if (oldEmpty && !selectedCredits.isEmpty()) {
                SaleFlow.getStepSelection().emptyShopCartConfirm(new EmptyShopCartConfirmAdapter() {

                    protected void doConfirm() {
                        doRecalcTotal();
                    }

                    @Override
                    protected void doAbort() {
                        // Unchecking all removes the selection the user just made because the cart
                        // was kept.
                        pList.setCheckAll(false);
                    }
                });
            } else {
                doRecalcTotal();
            }
        }

        /**
         * Sums the payment amounts of the selection; for example 10.00 and 5.50 give 2 items and
         * 15.50. Then refreshes the action states.
         */
        private void doRecalcTotal() {
            long total = 0;
            for (DOCredit credit : selectedCredits) {
                total += credit.PaymentAmount.getMoney();
            }
            pSelectedTotal.setValues(selectedCredits.size(), total);
            enableDisable();
        }
    }

    /**
     * Shows the membership transactions already held in the account object. No server call is
     * made.
     */
    private class TabMembership extends TaskPadTabContent {

        private final transient JvTableDef tabledef = new JvTableDef(TPB_AccountEdit.TabMembership.class, "MembershipTransactionTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
        private final TouchGrid<DOAccount.DOMembershipTransaction> pGrid = new TouchGrid<>(this, new GridHelper(this), tabledef);

        public TabMembership(TaskPadTabContainer container) {
            super(container);
            setTitle(CFG.getLang().Common.Membership.getText());
            setIconName("brdgly-membership.png", true);
            setToolbar(new TaskPadBody(this));
            setLayout(new BorderLayout());
            add(pGrid);
        }

        public void dataChanged() {
            pGrid.startSearch();
        }

        private class GridHelper extends TouchGridAdapter<DOAccount.DOMembershipTransaction> {

            public GridHelper(IvHR owner) {
                super(owner);
            }

            /**
             * The paging arguments are ignored: the whole in-memory list is returned as one
             * result, and its size is the record count.
             */
            public SearchBridgeBean<DOAccount.DOMembershipTransaction> performeSearch(int pagePos, int recordPerPage) {
                SearchBridgeBean<DOAccount.DOMembershipTransaction> result = new SearchBridgeBean<>();
                result.items = account.MembershipTransactionList.getItems();
                result.recordCount = result.items.size();
                return result;
            }

            public LookupItem findCommonStatus(DOAccount.DOMembershipTransaction doc) {
                return null;
            }

            /**
             * Opens the clicked transaction's detail on the main task pad, sliding in from the
             * right. Rows without a document are ignored.
             */
            @Override
            public void rowClicked(TouchGridRow<DOAccount.DOMembershipTransaction> row) {
                super.rowClicked(row);
                if (row.getDoc() != null) {
                    String transactionId = row.getDoc().TransactionId.getString();
                    Application.tpMain.setActiveBody(new TPB_TrnDetail(null, transactionId), JvSlidablePanel.AnimationEffect.R2L, true);
                }
            }
        }
    }

    /**
     * Shows the account's membership activity through a paged server query.
     */
    private class TabPromo extends TaskPadTabContent {

        private final transient JvTableDef tabledef = new JvTableDef(TPB_AccountEdit.TabPromo.class, "MembershipActivityTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
        private final TouchGrid<DOMembershipActivity> pGrid = new TouchGrid<>(this, new GridHelper(this), tabledef);

        public TabPromo(TaskPadTabContainer container) {
            super(container);
            setTitle(CFG.getLang().Common.Promo.getText());
            setIconName("font-awesome-\uf0c4", true);
            setToolbar(new TaskPadBody(this));
            setLayout(new BorderLayout());
            add(pGrid);
        }

        public void dataChanged() {
            pGrid.startSearch();
        }

        private class GridHelper extends TouchGridAdapter<DOMembershipActivity> {

            public GridHelper(IvHR owner) {
                super(owner);
            }

            public SearchBridgeBean<DOMembershipActivity> performeSearch(int pagePos, int recordPerPage) {
                DOCmd_Portfolio.DORequest.DOGetMembershipActivityRequest reqDO = new DOCmd_Portfolio.DORequest.DOGetMembershipActivityRequest();
                reqDO.PagePos.setInt(pagePos);
                reqDO.RecordPerPage.setInt(recordPerPage);
                // A new account has no id yet, so a freshly generated UUID is sent in place of
                // null.
                reqDO.AccountId.setString(account.AccountId.isNull(JvUtils.newSqlStrUUID()));
                DOCmd_Portfolio.DOAnswer.DOGetMembershipActivityAnswer ansDO = WsBO.portfolio_GetMembershipActivity(reqDO);
                SearchBridgeBean<DOMembershipActivity> result = new SearchBridgeBean<>();
                result.items = ansDO.ActivityList.getItems();
                result.recordCount = ansDO.TotalRecordCount.getInt();
                return result;
            }
        }
    }

    /**
     * Side panel beside the tabs with picture, name, category, status, relations, finance summary
     * and portfolio group. Its content pane is swapped with the de-duplication panel by
     * AccountEditAdapter.deDupsChanged.
     */
    private class TPB_AccountRecap extends TaskPadBody {

        private final PicturePanel pPicture = new PicturePanel(this);
        private final JvComponent pContainer = new JvComponent(this);
        private final JvLabel lblStatus = new JvLabel(this);
        /**
         * createRecapPanel uses pPicture and lblStatus, which are declared above and so already
         * exist when this initializer runs.
         */
        private final JvComponent pRecap = createRecapPanel();
        private final RelationListPanel pRelationList = new RelationListPanel(this);
        private final FinancePanel pFinance = new FinancePanel(this);
        private final JvRoundPanel pPortfolioGroupContainer = new JvRoundPanel(this);
        /**
         * Created lazily for person accounts and replaced when the account id changes.
         */
        private PortfolioGroupPanel pPortfolioGroup = null;

        public TPB_AccountRecap(IvHR owner) {
            super(owner);

            int m = VgsDef.BoardBtn.ButtonMargin;

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(pContainer);
            pContainer.setLayout(new JvBlockLayout());
            pContainer.setBorder(new EmptyBorder(m, m, m, m));
            pContainer.add(pRecap);
            pContainer.add(pRelationList);
            pContainer.add(pFinance);
            pContainer.add(pPortfolioGroupContainer);

            // Toggles the panel's de-duplication view, which triggers deDupsChanged.
            addTool(new JvAppleBtn(this, pAccountEdit.getDeDupAction()), 1, 4, 1);
        }

        private JvComponent createRecapPanel() {
            JvRoundPanel pContainer = new JvRoundPanel(this, new JvComponent(this));
            JvComponent pData = new JvComponent(this);
            JvDBLabel lblAccountName = new JvDBLabel(this, account.DisplayName);
            JvDBLabel lblAccountCode = new JvDBLabel(this, account.CategoryRecursiveName);
            pContainer.getContent().setFillColor(Color.WHITE);
            pContainer.getContent().setBorder(new EmptyBorder(10, 10, 10, 10));
            pContainer.getContent().setLayout(new BorderLayout(10, 0));
            pContainer.getContent().add(pPicture, BorderLayout.WEST);
            pContainer.getContent().add(pData, BorderLayout.CENTER);
            pData.setLayout(new JvBlockLayout());
            pData.add(lblAccountName);
            pData.add(lblAccountCode);
            pData.add(lblStatus);
            VgsDef.Text.TitleFont.assignTo(lblAccountName);
            lblAccountName.setForeground(VgsDef.Text.TitleColor);
            VgsDef.Text.SubTitleFont.assignTo(lblAccountCode);
            lblAccountCode.setForeground(VgsDef.Text.SubTitleColor);
            VgsDef.Text.SectionFont.assignTo(lblStatus);
            return pContainer;
        }

        /**
         * Square thumbnail of the account. It shows the downloaded profile picture when there is
         * one, otherwise the account's icon centred. Clicking opens the picture tab if that tab is
         * visible.
         */
        private class PicturePanel extends JvComponent {

            private transient BufferedImage profilePicture = null;

            public PicturePanel(IvHR owner) {
                super(owner);
                setPreferredSize(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
                setCursor(JvCursor.HandCursor);
                setFillColor(JvColor.fromHex("f8f8f8"));
                // The listener field is declared below but is initialized before this constructor
                // body runs, so a live listener is registered.
                account.ProfilePictureId.addDataChangeListener(profilePictureChangeAdapter);
                addMouseListener(new JvMouseAdapter() {

                    @Override
                    public void mouseEasyClicked(MouseEvent e) {
                        super.mouseEasyClicked(e);
                        if (tabPicture.isVisible()) {
                            setActiveTab(tabPicture);
                        }
                    }
                });
            }
            /**
             * Reacts to a change of picture id. A null id clears the image at once; otherwise the
             * small repository image is fetched on a background thread, resized to the button size
             * and repainted.
             */
            private final transient JvDataChangeAdapter profilePictureChangeAdapter = new JvDataChangeAdapter(this) {

                public void dataChanged(Object source, JvNode field) {
                    if (account.ProfilePictureId.isNull()) {
                        profilePicture = null;
                        repaint();
                    } else {
                        // The fetch is kept off the calling thread. A failed fetch leaves the
                        // picture null, so painting falls back to the icon.
                        JvThreadUtils.run(new Thread() {

                            @Override
                            public void run() {
                                profilePicture = WsBO.getRepositoryImage(account.ProfilePictureId.getString(), "small");
                                if (profilePicture != null) {
                                    profilePicture = JvGraphics.getResizedImage(profilePicture, VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize, JvGraphics.ResizeStyle.SmartFit);
                                }
                                repaint();
                            }
                        });
                    }
                }
            };

            /**
             * A loaded picture is drawn at the origin because it was already resized to the panel
             * size. Otherwise the icon is centred; with a width of 80 and an icon size of 32 it is
             * drawn at x = (80 - 32) / 2 = 24.
             */
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                Graphics2D g2 = (Graphics2D) g;
                if (profilePicture != null) {
                    g2.drawImage(profilePicture, 0, 0, null);
                } else {
                    int size = VgsDef.BoardBtn.IconSize;
                    // Falls back to the person icon when the account has no icon name.
                    Image img = JvImageCache.getIcon(account.IconName.isNull("account_prs.png"), size).getImage();
                    g2.drawImage(img, (getWidth() - size) / 2, (getHeight() - size) / 2, null);
                }
            }
        }

        /**
         * Refreshes the recap from the shared account. It rebuilds the relation list and shows the
         * finance summary only when the account has finance.
         */
        public void dataChanged() {
            if (account != null) {
                lblStatus.setText(account.AccountStatus.getLookupDesc(CFG.getLang()));
                // Active accounts show their status in green; any other status shows in red.
                lblStatus.setForeground(JvColor.fromHex(account.AccountStatus.isLookup(LkSNAccountStatus.Active) ? JvCLDef.Colors.clrGreen : JvCLDef.Colors.clrRed));
            }
            pRelationList.refreshData();
            pFinance.setVisible(account != null && account.HasFinance.getBoolean());
            pFinance.refreshData();
            if (account != null && account.EntityType.isLookup(LkSNEntityType.Person)) {
                // Portfolio groups apply only to person accounts and are rebuilt later on the
                // event thread.
                SwingUtilities.invokeLater(new Thread() {

                    @Override
                    public void run() {
                        // A group belonging to a different account id is freed and dropped. A new
                        // one is built only when the account has an id, so an unsaved person has
                        // no group and the container is hidden.
                        if (pPortfolioGroup != null && !account.AccountId.isSameString(pPortfolioGroup.getAccountId())) {
                            pPortfolioGroup.free();
                            pPortfolioGroup = null;
                        }
                        if (pPortfolioGroup == null && !account.AccountId.isNull()) {
                            pPortfolioGroup = new PortfolioGroupPanel(TPB_AccountRecap.this, account.AccountId.getString());
                            pPortfolioGroupContainer.add(pPortfolioGroup);
                            forceRepaint();
                        }
                        pPortfolioGroupContainer.setVisible(pPortfolioGroup != null);
                    }
                });
            }
        }

        /**
         * Read-only finance summary built from the CreditRecap.xml field layout.
         */
        private class FinancePanel extends JvPrefEditorComplex {

            private final DOPref pref;

            public FinancePanel(IvHR owner) {
                super(owner, CFG.getLang(), null, null);
                setVisible(false);
                pref = new DOPref();
                // Without at least Read on the credit line, no fields are loaded and refreshData
                // leaves the summary empty.
                if (CFG.getRights().CreditLine.getInt() >= LkSNRightLevel.Read.getCode()) {
                    pref.setDoc(JvDocUtils.streamToDoc(FinancePanel.class.getResourceAsStream("CreditRecap.xml")));
                    setFields(pref.Fields.getItems());
                }
                refreshData();
            }

            /**
             * Copies the account finance values into the summary fields. The sale channel keeps
             * both a name to display and an id.
             */
            private void refreshData() {
                if (CFG.getRights().CreditLine.getInt() >= LkSNRightLevel.Read.getCode()) {
                    JvPrefUtils.getField(pref, "sale-channel").DisplayValue.setString(account.AccountFinance.SaleChannelName.getString());
                    JvPrefUtils.getField(pref, "sale-channel").StoredValue.setString(account.AccountFinance.SaleChannelId.getString());
                    // Null limits are shown as the unlimited caption instead of a zero amount.
                    JvPrefUtils.getField(pref, "total-credit").DisplayValue.setString(nullDefCurrency(account.AccountFinance.TotalCredit));
                    JvPrefUtils.getField(pref, "credit-days").DisplayValue.setString(nullDef(account.AccountFinance.CreditDays.getDisplayText()));
                    JvPrefUtils.getField(pref, "credit-per-transaction").DisplayValue.setString(nullDefCurrency(account.AccountFinance.CreditPerTransaction));
                    JvPrefUtils.getField(pref, "items-per-transaction").DisplayValue.setString(nullDef(account.AccountFinance.ItemsPerTransaction.getDisplayText()));
                    JvPrefUtils.getField(pref, "total-open").DisplayValue.setString(CFG.formatMainCurr(account.AccountFinance.TotalOpen));
                    JvPrefUtils.getField(pref, "balance").DisplayValue.setString(CFG.formatMainCurr(account.AccountFinance.Balance));
                    JvPrefUtils.getField(pref, "total-available").DisplayValue.setString(CFG.formatMainCurr(account.AccountFinance.TotalAvailable));
                }
            }

            /**
             * Null display text means no limit is set, so the localized unlimited caption is
             * returned.
             */
            private String nullDef(String s) {
                if (s == null) {
                    return CFG.getLang().Common.Unlimited.getText();
                }
                return s;
            }

            /**
             * Formats a currency limit, returning the unlimited caption when the field is null.
             */
            private String nullDefCurrency(FtCurrency f) {
                if (f.isNull()) {
                    return nullDef(null);
                }
                return CFG.formatMainCurr(f);
            }
        }
    }

    /**
     * Scrollable list of secondary account actions used as the profile tab's toolbar. Each
     * action's enabled state comes from enableDisable.
     */
    private class TPB_AccountToolbar extends TaskPadBody {

        private final JvComponent pBody = new JvComponent(this);
        private final JvRoundPanel pRound = new JvRoundPanel(this, pBody);
        private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pRound);

        public TPB_AccountToolbar(IvHR owner) {
            super(owner);
            int m = VgsDef.BoardBtn.ButtonMargin;
            getContentPane().setBorder(new EmptyBorder(m, m, m, m));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(pScroll);
            pBody.setLayout(new JvBlockLayout());
            pBody.add(new JvFunctionPanel(this, aSaveAndNew));
            pBody.add(new JvFunctionPanel(this, aCreateRes));
            pBody.add(new JvFunctionPanel(this, aSetMembership));
            pBody.add(new JvFunctionPanel(this, aAddAccountToCart));
            pBody.add(new JvFunctionPanel(this, aTaxExempt));
            pBody.add(new JvFunctionPanel(this, aCashout));
            pBody.add(new JvFunctionPanel(this, aAddNote));
        }
    }

    /**
     * Common row base for the relation list: icon size equals the list row height, and the text
     * padding is twice the button margin.
     */
    private class RelationBasePanel extends TaskPadListItem {

        protected final int iconSize = VgsDef.FlatListItem.ItemHeight;
        protected final int textPadding = VgsDef.BoardBtn.ButtonMargin * 2;

        public RelationBasePanel(IvHR owner) {
            super(owner);
            setLayout(new BorderLayout());
            // A one-pixel bottom border separates consecutive rows.
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
        }
    }

    /**
     * Header row of the relation list with an add button. It does not take selection on mouse
     * down.
     */
    private class RelationTitleItem extends RelationBasePanel {

        private final ProfilePicturePanel pPicture = new ProfilePicturePanel(this, "chain.png", null);
        private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Account.Relations.getText(), SwingConstants.CENTER);
        private final AddButton btnAdd = new AddButton(this);

        public RelationTitleItem(IvHR owner) {
            super(owner);
            setSelectOnMouseDown(false);
            setCursor(JvCursor.DefaultCursor);
            setBackground(VgsDef.FlatListItem.HeaderColor);
            pPicture.setPreferredSize(iconSize, iconSize);
            add(pPicture, BorderLayout.WEST);
            VgsDef.Text.TitleFont.assignTo(lblTitle);
            add(lblTitle, BorderLayout.CENTER);
            btnAdd.setPreferredSize(iconSize, iconSize);
            add(btnAdd, BorderLayout.EAST);
        }

        private class AddButton extends JvAppleBtn {

            public AddButton(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf067");
                setIconSize(VgsDef.FlatListItem.IconSize);
            }

            @Override
            protected void doClick() {
                // Shows the add-relation popup and closes it when done. If an existing account was
                // picked, the relation is added at once. If none was picked, a new person editor
                // opens, and the relation is added only when that editor's save reports a saved
                // account.
                BoardPopup.popup(this, new AddRelationPanel(this, new IAddRelationListener() {

                    public void done(final DOCmd_FullTextLookup.DOFTLookupItem childAccount, final String relationId, final String relationName) {
                        BoardPopup.popout();
                        // The child account comes from full-text lookup results, so its id, name,
                        // icon and picture id are copied from the lookup item.
                        if (childAccount != null) {
                            tpbRecap.pRelationList.addRelation(relationId, relationName, childAccount.ItemId.getString(), childAccount.ItemName.getString(), childAccount.IconName.getString(), childAccount.ProfilePictureId.getString());
                        } else {
                            // Receives the result of the nested person editor; a null bean adds
                            // nothing.
                            ISearchListener<AccountEditBean> accountSearchListener = new ISearchListener<AccountEditBean>() {

                                public void done(AccountEditBean obj) {
                                    if (obj != null) {
                                        tpbRecap.pRelationList.addRelation(relationId, relationName, obj.account.AccountId.getString(), obj.account.DisplayName.getString(), obj.account.IconName.getString(), obj.account.ProfilePictureId.getString());
                                    }
                                }
                            };
                            TPB_AccountEdit.this.getTaskPad().setActiveBody(new TPB_AccountEdit(null, LkSNEntityType.Person, accountSearchListener), JvSlidablePanel.AnimationEffect.R2L, true);
                        }
                    }
                }));
            }
        }
    }

    /**
     * One row for a relation of the account. Clicking it opens the related account in a new editor
     * without a listener.
     */
    private class RelationItemPanel extends RelationBasePanel {

        private final DOAccount.DOAccountRelation accrel;
        private final ProfilePicturePanel pPicture;
        private final JvDBLabel lblAccountName;
        private final JvDBLabel lblRelationName;
        private final RemoveButton btnRemove = new RemoveButton(this);

        public RelationItemPanel(IvHR owner, DOAccount.DOAccountRelation accrel) {
            super(owner);
            this.accrel = accrel;
            pPicture = new ProfilePicturePanel(this, accrel.IconName.getString(), accrel.ProfilePictureId.getString());
            pPicture.setPreferredSize(iconSize, iconSize);
            add(pPicture, BorderLayout.WEST);
            JvComponent pTextContainer = new JvComponent(this);
            pTextContainer.setLayout(new JvGridLayout(1, 2));
            pTextContainer.setBorder(new EmptyBorder(textPadding, textPadding, textPadding, textPadding));
            add(pTextContainer, BorderLayout.CENTER);
            lblAccountName = createLabel(accrel.AccountName, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.BOTTOM);
            pTextContainer.add(JvGridLayout.encode(0, 0, 1, 1), lblAccountName);
            lblRelationName = createLabel(accrel.RelationName, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.TOP);
            pTextContainer.add(JvGridLayout.encode(0, 1, 1, 1), lblRelationName);
            btnRemove.setPreferredSize(iconSize, iconSize);
            add(btnRemove, BorderLayout.EAST);
        }

        private JvDBLabel createLabel(JvDBFieldNode field, JvFont font, Color color, int valign) {
            JvDBLabel lbl = new JvDBLabel(this, field);
            lbl.setVerticalAlignment(valign);
            lbl.setForeground(color);
            font.assignTo(lbl);
            return lbl;
        }

        /**
         * A listener is not passed, so saving the related account does not report back here.
         */
        @Override
        protected void doClick() {
            TPB_AccountEdit.this.getTaskPad().setActiveBody(new TPB_AccountEdit(null, accrel.AccountId.getString(), null), JvSlidablePanel.AnimationEffect.R2L, true);
        }

        /**
         * Deletes this relation after the user confirms with Yes.
         */
        private class RemoveButton extends JvAppleBtn {

            public RemoveButton(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf2ed");
                setIconSize(VgsDef.FlatListItem.IconSize);
            }
            /**
             * Declared after the constructor but initialized before it runs, so doClick always has
             * a listener to pass.
             */
            private final transient IMsgDlgListener dlgListener = new MsgDlgAdapter() {

                @Override
                protected void doBtnClicked(MsgDlgBtn btn) {
                    if (btn == MsgDlgBtn.btnYes) {
                        // Removes the relation only from the account object in memory; the panel
                        // is freed and the recap relaid out later on the event thread.
                        account.AccountRelationList.remove(accrel);
                        RelationItemPanel.this.free();
                        SwingUtilities.invokeLater(new Thread() {

                            @Override
                            public void run() {
                                tpbRecap.revalidate();
                                tpbRecap.repaint();
                            }
                        });
                    }
                }
            };

            @Override
            protected void doClick() {
                MsgDlg.showConfirm(CFG.getLang().Account.RelationRemoveConfirm.getText(accrel.AccountName.getString()), dlgListener);
            }
        }
    }

    /**
     * Rounded container holding the relation rows. Its content is rebuilt from the account on each
     * refresh.
     */
    private class RelationListPanel extends JvRoundPanel {

        public RelationListPanel(IvHR owner) {
            super(owner);
            setVisible(false);
            refreshData();
        }

        /**
         * Builds a new content component with the header and one row per relation, then swaps it
         * in on the event thread and frees the old content there.
         */
        public void refreshData() {
            final JvComponent newContent = new JvComponent(this);
            newContent.setLayout(new JvBlockLayout());
            // Shown only for person accounts and only when the current workstation has relation
            // types configured.
            setVisible(account != null && account.EntityType.isLookup(LkSNEntityType.Person) && !CFG.getCurrWorkstation().RelationList.isEmpty());
            newContent.add(new RelationTitleItem(newContent));
            if (account != null) {
                for (DOAccount.DOAccountRelation accrel : account.AccountRelationList.getItems()) {
                    newContent.add(new RelationItemPanel(newContent, accrel));
                }
            }
            SwingUtilities.invokeLater(new Thread() {

                @Override
                public void run() {
                    JvComponent oldContent = getContent();
                    if (oldContent != null) {
                        oldContent.free();
                    }
                    setContent(newContent);
                    // tpbRecap can still be null when this panel is built during
                    // TPB_AccountRecap's own construction.
                    if (tpbRecap != null) {
                        tpbRecap.forceRepaint();
                    }
                }
            });
        }

        /**
         * Appends the relation to the account's list in memory and rebuilds the whole list so the
         * new row appears.
         */
        public void addRelation(final String relationId, final String relationName, final String accountId, final String accountName, final String iconName, final String profilePictureId) {
            DOAccount.DOAccountRelation accrel = account.AccountRelationList.add();
            accrel.AccountId.setString(accountId);
            accrel.AccountName.setString(accountName);
            accrel.IconName.setString(iconName);
            accrel.ProfilePictureId.setString(profilePictureId);
            accrel.RelationId.setString(relationId);
            accrel.RelationName.setString(relationName);
            refreshData();
        }
    }

    /**
     * Back button of the editor header.
     */
    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf3e5");
        }

        @Override
        public void execute(ActionEvent e) {
            // The panel gets the first chance to go back within its own sliding views; the editor
            // is left only when the panel has nothing to slide back.
            if (!pAccountEdit.slideBack()) {
                aBackAction.actionPerformed(e);
            }
        }
    }

    /**
     * Saves on a worker thread, then leaves the editor and reports the account with false as the
     * bean's second argument.
     */
    private class SaveAction extends JvAction {

        public SaveAction(IvHR owner) {
            super(owner);
            setIconName("save.png");
        }

        @Override
        public void execute(ActionEvent e) {
            // If doSave throws, navigation and the listener call are skipped and the editor stays
            // open.
            JvThreadUtils.run(new Thread() {

                @Override
                public void run() {
                    doSave();
                    TPB_AccountEdit.this.getTaskPad().navigateBack();
                    if (listener != null) {
                        listener.done(new AccountEditBean(account, false));
                    }
                }
            });
        }
    }

    /**
     * Same sequence as SaveAction, but reports true as the bean's second argument, which the
     * listener receives to tell it apart from a plain save.
     */
    private class SaveAndNewAction extends JvAction {

        public SaveAndNewAction(IvHR owner) {
            super(owner);
            setIconName("save.png");
            setCaption(CFG.getLang().Common.SaveAndNew.getText());
            setTextHint(CFG.getLang().Account.SaveAndNewHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            JvThreadUtils.run(new Thread() {

                @Override
                public void run() {
                    doSave();
                    TPB_AccountEdit.this.getTaskPad().navigateBack();
                    if (listener != null) {
                        // A null listener is skipped; the save and the navigation still happen.
                        listener.done(new AccountEditBean(account, true));
                    }
                }
            });
        }
    }

    /**
     * Makes this account the owner of the current sale and returns to the default board.
     */
    private class CreateReservationAction extends JvAction {

        public CreateReservationAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf02d");
            setCaption(CFG.getLang().Reservation.Reservation.getText());
            setTextHint(CFG.getLang().Reservation.AccountReservationCreateHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // call save
            if (aSave.isEnabled()) {
                // Saves first only when saving is allowed, so read-only users can still start a
                // reservation. Unlike SaveAction, this save runs on the caller's thread.
                doSave();
            }
            // define owner
            SaleFlow.getStepSelection().setOwnerAccount(account);
            // goto default board
            Application.tpMain.goToDefault();
        }
    }

    /**
     * Adds the account to the cart as a portfolio item under a normal transaction and returns to
     * the default board.
     */
    private class AddAccountToCartAction extends JvAction {

        public AddAccountToCartAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.AddToCart.getText());
            setIconName("font-awesome-\uf291");
            setTextHint(CFG.getLang().Account.AddToCartHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // Only active accounts can be added; any other status raises a user error and nothing
            // is added.
            if (!account.AccountStatus.isLookup(LkSNAccountStatus.Active)) {
                throw new EUserException(CFG.getLang().Account.AccountDisabledError.getText());
            }
            // A new portfolio object carries the account id, external code and display name; no
            // existing portfolio is looked up.
            DOPortfolio portfolio = new DOPortfolio();
            portfolio.AccountId.assign(account.AccountId);
            portfolio.AccountCode.assign(account.AccountCodeExt);
            portfolio.AccountName.assign(account.DisplayName);
            SaleFlow.getStepSelection().addPortfolioToCart(portfolio, null, LkSNTransactionType.Normal);
            // goto default board
            Application.tpMain.goToDefault();
        }
    }

    /**
     * Opens the note dialog bound to this account's entity type and id.
     */
    private class AddNoteAction extends JvAction {

        public AddNoteAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf040");
            setCaption(CFG.getLang().Common.Note.getText());
            setTextHint(CFG.getLang().Common.AddNoteHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            FrmAddNote frm = new FrmAddNote(null, account.EntityType.getLkValue(), account.AccountId.getString());
            frm.showDialog();
        }
    }

    /**
     * Edits the tax-exempt certificate fields of the account.
     */
    private class TaxExemptAction extends JvAction {

        public TaxExemptAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf295");
            setCaption(CFG.getLang().Common.TaxExempt.getText());
            setTextHint(CFG.getLang().Account.TaxExemptActionHint.getText());
        }

        /**
         * The dialog is prefilled with the account's current code, expiration and approval flag.
         */
        @Override
        public void execute(ActionEvent e) {
            String code = account.TaxExemptCertificateCode.getString();
            JvDate2 exp = account.TaxExemptCertificateExpiration.getDate2();
            boolean approved = account.TaxExemptCertificateApproved.getBoolean();

            FrmTaxExempt frm = new FrmTaxExempt(null, code, exp, approved, taxExemptAdapter);
            frm.showDialog();
        }
        /**
         * Receives the dialog result and writes it into the account in memory.
         */
        private final transient IFrmTaxExempt taxExemptAdapter = new IFrmTaxExempt() {

            public void save(String code, JvDate2 exp, boolean approved, boolean addToCart) {
                account.TaxExemptCertificateCode.setString(code);
                account.TaxExemptCertificateExpiration.setDate2(exp);
                account.TaxExemptCertificateApproved.setBoolean(approved);
                // With add-to-cart requested, the account is saved on a worker thread, the default
                // board is shown, and the account becomes the sale owner with true as the second
                // argument. Without it, the new values stay in memory until the next save.
                if (addToCart) {
                    JvThreadUtils.run(new Thread() {

                        @Override
                        public void run() {
                            // call save
                            doSave();
                            // goto default board
                            Application.tpMain.goToDefault();
                            // define owner
                            SaleFlow.getStepSelection().setOwnerAccount(account, true);
                        }
                    });
                }
            }

            // Cancelling leaves the account unchanged.
            public void cancel() {
            }
        };
    }
}
