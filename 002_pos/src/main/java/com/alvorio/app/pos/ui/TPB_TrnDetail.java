/*
 * Shows the details of one transaction, fetched by its id, as a tabbed task-pad body with a side
 * toolbar of actions. The constructor wires the back button, header and toolbar, then calls
 * initialize, which loads the transaction in a thread, checks the user's read right, and adds a
 * recap tab plus one tab for each non-empty item, payment, ticket or media list. The trn field is
 * shared: the grids, the toolbar rules and the actions all read it. It stays null until the load
 * ends, so TrnToolbar.enableDisable has to be run again once it is set. Print actions fetch a
 * receipt document from WsBO and hand it to doPrintReceipt, which shows a progress panel and hides
 * it when the print ends or fails.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.BLPosRight;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.app.pos.library.PrintReceiptThread;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Media;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridAdapter;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.border.EmptyBorder;

/**
 * Tab container for one transaction; the id is fixed at construction, and the loaded document is
 * kept in trn for the tabs and actions.
 */
public class TPB_TrnDetail extends TaskPadTabContainer {
    //
    // Components
    private final HeaderTitle       pHeader     = new HeaderTitle(this, CFG.getLang().Common.PleaseWait.getText());
    /**
     * Built during field initialisation, before the constructor body runs, so trn is still null
     * here and the toolbar's first enableDisable hides or disables every trn-dependent action.
     */
    private final TrnToolbar        toolbar     = new TrnToolbar(this);
    //
    private String                  transactionId;
    /**
     * Stays null until the load in initialize returns; every toolbar rule and action reads this
     * field, not a copy.
     */
    private DOTransaction           trn         = null;
    //
    public TPB_TrnDetail(IvHR owner, String transactionId) {
        // The transaction id must be stored before initialize runs, because the load thread and
        // the print actions read it from the field.
        super(owner);
        this.transactionId = transactionId;
        //
        this.setApp(true);
        this.setTPBChildToolBar(toolbar);
        this.addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        this.addTool(pHeader, 6, 2, 1);
        //
        initialize();
    }
    
    
    
    
    
    /**
     * Sets the loading state, then loads and builds the tabs inside a Thread passed to
     * JvThreadUtils.run.
     */
    private void initialize() {
        setLoading(true);
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                try {
                    // The only place trn is assigned; if this call throws, no tab is added and the
                    // finally block still clears the loading state.
                    trn = WsBO.transaction_Load(transactionId);
                    // Tabs are built only when the user's right level on this transaction passes
                    // the Read check; otherwise a dialog is shown and no tab is added.
                    if (LkSNRightLevel.Read.check(BLPosRight.getEntityRightLevel(trn))){
                        // The recap tab is added for every readable transaction; the other tabs
                        // below are added only when their list has at least one entry, so a
                        // transaction with no tickets gets no tickets tab.
                        addTab(new TabRecap(TPB_TrnDetail.this, trn));
                        if (!trn.ItemList.isEmpty())
                            addTab(new TabItems(TPB_TrnDetail.this, trn));
                        if (!trn.PaymentList.isEmpty())
                            addTab(new TabPayments(TPB_TrnDetail.this, trn.PaymentList.getItems()));
                        if (!trn.TicketList.isEmpty())
                            addTab(new TabTickets(TPB_TrnDetail.this, trn));
                        if (!trn.MediaList.isEmpty())
                            addTab(new TabMedias(TPB_TrnDetail.this, trn));
                        //
                        toolbar.enableDisable();
                        // trn is set by now, so the enableDisable call just above can show the
                        // right print actions. The header's please-wait text is then replaced by
                        // the transaction code.
                        pHeader.setTitle(trn.TransactionCode.getString());
                    }
                    else
                        MsgDlg.showDialog("error.png",
                                          CFG.getLang().Sale.TransactionDetails.getText(),
                                          CFG.getLang().Common.OperationNotAuthorized.getText(),
                                     new IMsgDlgListener() {
                                            // Cancel is the only button, so closing the dialog
                                            // always leads back to the previous task-pad body.
                                            @Override
                                            public void btnClicked(MsgDlgBtn btn) {
                                                // Leaves this body, because the user may not read
                                                // the transaction and there is nothing to show.
                                                getTaskPad().navigateBack();
                                            }
                                         },
                                         new MsgDlgBtn[] { MsgDlgBtn.btnCancel });
                } finally {
                    // Runs on success, refusal and exception alike, so the loading indicator never
                    // stays on.
                    setLoading(false);
                }
            }
        });
    }
    
    
    
    
    
    /**
     * Read-only summary of the transaction, built once from the trn passed in as a list of label
     * rows grouped in two categories.
     */
    private class TabRecap extends TaskPadTabContent {
        private final JvTouchScrollPane    pScrollPanel = new JvTouchScrollPane(this);
        //
        public TabRecap(TPB_TrnDetail container, DOTransaction trn) {
            super(container);
            this.setTitle(CFG.getLang().Common.Recap.getText());
            this.setIconName("font-awesome-\uf05a");
            //
            pScrollPanel.setBorder(new EmptyBorder(VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin));
            //
            this.setLayout(new BorderLayout());
            this.add(pScrollPanel);
            {
                // Collects the label rows; they are handed to a JvPrefEditorComplex at the end,
                // and the order of the add calls is the order shown.
                DOPref pref = new DOPref();
                //
                JvPrefUtils.addPrefCategory(pref, CFG.getLang().Common.Recap.getText());
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.DateTime.getText(), CFG.format(trn.TransactionDateTime.getDate2(), VgsDef.ShortDateTimeFormat));
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.Type.getText(), trn.TransactionType.getLookupDesc(CFG.getLang()));
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.Flags.getText(), trn.Flags.getString());
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Sale.PNR.getText(), trn.SaleCode.getString());
                // The account row is added only when the sale has an account id, so anonymous
                // sales show no account line.
                if (!trn.SaleAccountId.isNull())
                    JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Account.Account.getText(), trn.SaleAccountName.getString());
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Box.Box.getText(), trn.BoxCode.getString());
                // Joins location, operating area and workstation with a "»" separator, for example
                // "Main » Front » POS 2".
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.Workstation.getText(), trn.LocationName.getEmptyString() + " " + '\u00BB' + " " + trn.OpAreaName.getEmptyString() + " " + '\u00BB' + " " + trn.WorkstationName.getEmptyString());
                {
                    // The supervisor is appended only when one is set, for example "Anna
                    // (Supervisor: Marc)", using the localized label.
                    String  user = trn.UserAccountName.getString();
                    if (!trn.SupAccountId.isNull())
                        user += " (" + CFG.getLang().Common.Supervisor.getText() + ": " + trn.SupAccountName.getString() + ")";
                    JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.User.getText(), user);
                }
                //
                JvPrefUtils.addPrefCategory(pref, CFG.getLang().Common.Amounts.getText());
                // The quantity shown is the transaction's ItemCount value as stored. The four
                // amounts after it are all formatted with the main currency formatter.
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.Quantity.getText(), trn.ItemCount.getString());
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.TotalAmount.getText(), CFG.getMainCurrencyFormatter().format(trn.TotalAmount));
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.TotalTax.getText(), CFG.getMainCurrencyFormatter().format(trn.TotalTax));
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.PaidAmount.getText(), CFG.getMainCurrencyFormatter().format(trn.PaidAmount));
                JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.PaidTax.getText(), CFG.getMainCurrencyFormatter().format(trn.PaidTax));
                //
                pScrollPanel.setContent(new JvPrefEditorComplex(this,
                                                                CFG.getLang(),
                                                                null,
                                                                null,
                                                                pref.Fields.getItems()));
            }
        }
    }
    
    
    
    
    
    /**
     * Grid of the transaction's item recap rows, taken from trn.ItemList as already loaded, with
     * no further service call.
     */
    private class TabItems extends TaskPadTabContent {
        /**
         * Columns come from TransactionItemTable.xml, and rows are half the standard flat-list
         * item height.
         */
        private final JvTableDef                            tabledef = new JvTableDef(this.getClass(), "TransactionItemTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
        //
        private final TouchGrid<DOTransaction.DOItemRecap>  pGrid    = new TouchGrid(this, new GridHelper(this), tabledef);
        //
        private class GridHelper extends TouchGridAdapter<DOTransaction.DOItemRecap> {

            public GridHelper(IvHR owner) {
                super(owner);
            }
            
            /**
             * The paging arguments are not used: the whole item list is returned at once, and
             * recordCount equals its size.
             */
            public SearchBridgeBean<DOTransaction.DOItemRecap> performeSearch(int pagePos, int recordPerPage) {
                SearchBridgeBean<DOTransaction.DOItemRecap>     result = new SearchBridgeBean();
                //
                result.items = trn.ItemList.getItems();
                result.recordCount = result.items.size();
                //
                return result;
            }
            
            @Override
            public String getCellCustomValue(DOTransaction.DOItemRecap doc, String fieldName, String defaultValue) {
                // "$perf" is a computed column. Empty performance date gives "-". Otherwise the
                // location and then the event are put in front of the date.
                if (JvString.isSameText(fieldName, "$perf")) {
                    if (doc.PerformanceDateTime.isNull())
                        return "-";
                    else {
                        String  perf = doc.PerformanceDateTime.getDate2().format(VgsDef.ShortDateTimeFormat);
                        // The location is prefixed first, so the event, added second, ends up
                        // leftmost: event "Concert", location "Hall A" gives "Concert » Hall A »
                        // 12/05 20:00".
                        if (!doc.AdmLocationId.isNull())
                            perf = doc.AdmLocationName.getString() + " " + '\u00BB' + " " + perf;
                        if (!doc.EventId.isNull())
                            perf = doc.EventName.getString() + " " + '\u00BB' + " " + perf;
                        return perf;
                    }
                }
                else if (doc.TIQuantity.isNodeName(fieldName)) {
                    // Null and zero both show "-". A positive quantity gets an explicit plus sign:
                    // 3 gives "+3", while -2 stays "-2".
                    if ((doc.TIQuantity.isNull()) || (doc.TIQuantity.getInt() == 0))
                        return "-";
                    else
                        return (doc.TIQuantity.getInt() > 0 ? "+" : "") + doc.TIQuantity.getInt();
                }
                else
                    return defaultValue;
            }
        }
        //
        public TabItems(TPB_TrnDetail container, DOTransaction trn) {
            super(container);
            this.setTitle(CFG.getLang().Common.Items.getText());
            this.setIconName("font-awesome-\uf0ca");
            //
            pGrid.startSearch();
            //
            this.setLayout(new BorderLayout());
            this.add(pGrid);
        }
    }
    
    
    
    
    
    /**
     * Grid of the transaction's tickets, taken from trn.TicketList in memory, with several
     * computed columns.
     */
    private class TabTickets extends TaskPadTabContent {
        private final JvTableDef                    tabledef = new JvTableDef(this.getClass(), "TransactionTicketTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
        //
        private final TouchGrid<DOTicketRef>        pGrid    = new TouchGrid(this, new GridHelper(this), tabledef);
        //
        private class GridHelper extends TouchGridAdapter<DOTicketRef> {

            public GridHelper(IvHR owner) {
                super(owner);
            }
            
            /**
             * As for items, paging is ignored and the full ticket list is returned with
             * recordCount set to its size.
             */
            public SearchBridgeBean<DOTicketRef> performeSearch(int pagePos, int recordPerPage) {
                SearchBridgeBean<DOTicketRef>   result = new SearchBridgeBean();
                //
                result.items = trn.TicketList.getItems();
                result.recordCount = result.items.size();
                //
                return result;
            }
            
            @Override
            public String getCellCustomValue(DOTicketRef doc, String fieldName, String defaultValue) {
                // Field names starting with "$" are computed here; any other field falls back to
                // the grid's default value. The two total columns multiply unit value by group
                // quantity, so a unit amount of 12.50 with a group quantity of 4 shows 50.00 in
                // the main currency.
                if (JvString.isSameText(fieldName, "$status"))
                    return doc.TicketStatus.getLookupDesc(CFG.getLang());
                else if (JvString.isSameText(fieldName, "$ProductName")) {
                    // The options description is appended only when present, for example "Adult -
                    // Balcony".
                    String  s = doc.ProductName.getString();
                    if (!doc.OptionsDesc.isNull())
                        s += " - " + doc.OptionsDesc.getString();
                    return s;
                }
                else if (JvString.isSameText(fieldName, "$perf")) {
                    // A ticket with no performance shows "-". Otherwise only the first performance
                    // in the list is shown, even when there are several.
                    if (doc.PerformanceList.isEmpty())
                        return "-";
                    else {
                        // Uses the first entry's DateTimeFrom as the time shown.
                        DOPerformanceRef    perf = doc.PerformanceList.getItem(0).Performance;
                        String              s = perf.DateTimeFrom.getDate2().format(VgsDef.ShortDateTimeFormat);
                        // As in the items tab, the location is prefixed before the event, so the
                        // event name comes first in the result.
                        if (!perf.LocationId.isNull())
                            s = perf.LocationName.getString() + " " + '\u00BB' + " " + s;
                        if (!perf.EventId.isNull())
                            s = perf.EventName.getString() + " " + '\u00BB' + " " + s;
                        return s;
                    }
                }
                else if (JvString.isSameText(fieldName, "$GroupTicketOption"))
                    return doc.GroupTicketOption.getLookupDesc(CFG.getLang());
                else if (JvString.isSameText(fieldName, "$TotalAmount"))
                    return CFG.formatMainCurr(doc.UnitAmount.getMoney() * doc.GroupQuantity.getInt());
                else if (JvString.isSameText(fieldName, "$TotalTax"))
                    return CFG.formatMainCurr(doc.UnitTax.getMoney() * doc.GroupQuantity.getInt());
                else
                    return defaultValue;
            }
        }
        //
        public TabTickets(TPB_TrnDetail container, DOTransaction trn) {
            super(container);
            this.setTitle(CFG.getLang().Ticket.Tickets.getText());
            this.setIconName("brdgly-ticket.png", true);
            //
            pGrid.startSearch();
            //
            this.setLayout(new BorderLayout());
            this.add(pGrid);
        }
    }
    
    
    
    
    
    /**
     * Grid of the media linked to the transaction. Unlike the other grids, its rows are fetched
     * from the service page by page using transactionId.
     */
    private class TabMedias extends TaskPadTabContent {
        private final JvTableDef                tabledef = new JvTableDef(this.getClass(), "TransactionMediaTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
        //
        private final TouchGrid<DOMediaRef>     pGrid    = new TouchGrid(this, new GridHelper(this), tabledef);
        //
        private class GridHelper extends TouchGridAdapter<DOMediaRef> {

            public GridHelper(IvHR owner) {
                super(owner);
            }
            
            /**
             * Builds a media search command for this transaction with the grid's page position and
             * page size, and sends it through WsBO.media.
             */
            public SearchBridgeBean<DOMediaRef> performeSearch(int pagePos, int recordPerPage) {
                DOCmd_Media                             reqDO = new DOCmd_Media();
                DOCmd_Media.DOAnswer.DOSearchAnswer     ansDO;
                SearchBridgeBean<DOMediaRef>            result;
                //
                reqDO.Request.Command.setString(reqDO.Request.Search.getNodeName());
                reqDO.Request.Search.TransactionId.setString(transactionId);
                reqDO.Request.Search.PagePos.setInt(pagePos);
                reqDO.Request.Search.RecordPerPage.setInt(recordPerPage);
                //
                ansDO = WsBO.media(reqDO).Answer.Search;
                //
                result = new SearchBridgeBean();
                result.items = ansDO.MediaList.getItems();
                // recordCount is the server's total, not the size of this page: with 45 matches
                // and 20 per page, each page reports 45, so the grid can tell more pages exist.
                result.recordCount = ansDO.TotalRecordCount.getInt();
                //
                return result;
            }
            
            @Override
            public String getCellCustomValue(DOMediaRef doc, String fieldName, String defaultValue) {
                // For the account name column only, media without an account id show the localized
                // anonymous-account text instead of the stored name.
                if (doc.AccountName.isNodeName(fieldName) && doc.AccountId.isNull())
                    return CFG.getLang().Account.AnonymousAccount.getText();
                else
                    return defaultValue;
            }
            
            /**
             * After the default row handling, opens the media lookup body for the clicked media,
             * sliding in from right to left.
             */
            @Override
            public void rowClicked(TouchGridRow<DOMediaRef> row) {
                super.rowClicked(row);
                //
                TPB_TrnDetail.this.getTaskPad().setActiveBody(new TPB_MediaLookup(null, (DOMediaRef)row.getDoc(), null, null, true), JvSlidablePanel.AnimationEffect.R2L, true);
            }
        }
        //
        public TabMedias(TPB_TrnDetail container, DOTransaction trn) {
            super(container);
            this.setTitle(CFG.getLang().Common.Medias.getText());
            this.setIconName("font-awesome-\uf09d");
            //
            pGrid.startSearch();
            //
            this.setLayout(new BorderLayout());
            this.add(pGrid);
        }
    }
    
    
    
    
    
    /**
     * Side panel that holds one function panel per action, in a block layout inside a rounded,
     * scrollable body.
     */
    private class TrnToolbar extends TaskPadBody {
        private final JvComponent               pBody            = new JvComponent(this);
        private final JvRoundPanel              pRound           = new JvRoundPanel(this, pBody);
        private final JvTouchScrollPane         pScroll          = new JvTouchScrollPane(this, pRound);
        //
        private final ShopCartAction            aShopCart        = new ShopCartAction(this);
        private final PrintOrderReceiptAction         aPrintOrderReceipt         = new PrintOrderReceiptAction(this);
        private final PrintTrnReceiptAction         aPrintTrnReceipt         = new PrintTrnReceiptAction(this);
        private final PrintPortfolioReceiptDetailAction aPrintPortfolioDetail    = new PrintPortfolioReceiptDetailAction(this);
        private final PrintPortfolioReceiptConsAction   aPrintPortfolioCons      = new PrintPortfolioReceiptConsAction(this);
        private final PrintGiftReceiptAction    aPrintGiftReceipt      = new PrintGiftReceiptAction(this);
        
        public TrnToolbar(IvHR owner) {
            super(owner);
            //
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(pScroll);
            //
            final int    m = VgsDef.BoardBtn.ButtonMargin;
            pScroll.setBorder(new EmptyBorder(m, m, m, m));
            //
            pBody.setLayout(new JvBlockLayout());
            //
            pBody.add(new JvFunctionPanel(this, aShopCart));
            pBody.add(new JvFunctionPanel(this, aPrintOrderReceipt));
            pBody.add(new JvFunctionPanel(this, aPrintTrnReceipt));
            pBody.add(new JvFunctionPanel(this, aPrintPortfolioDetail));
            pBody.add(new JvFunctionPanel(this, aPrintPortfolioCons));
            pBody.add(new JvFunctionPanel(this, aPrintGiftReceipt));
            //
            enableDisable();
        }
        
        
        
        
        
        /**
         * Sets action visibility and enabled state from trn and the configured rights. It must run
         * again after trn is loaded, because with trn null every action depending on the
         * transaction is hidden or disabled.
         */
        public void enableDisable() {
            // Portfolio settlements swap the plain transaction receipt for the two portfolio
            // receipts. For a settlement only detail and consolidated are visible; for any other
            // type only the transaction receipt is.
            aPrintTrnReceipt.setVisible((trn != null) && (!trn.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement)));
            aPrintPortfolioDetail.setVisible((trn != null) && (trn.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement)));
            aPrintPortfolioCons.setVisible((trn != null) && (trn.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement)));
            //
            aShopCart.setEnabled(trn != null && LkSNRightLevel.Edit.check(BLPosRight.getEntityRightLevel(trn)));
            // The order receipt does not depend on the transaction type. It needs a loaded
            // transaction, the reprint right, and a receipt template id.
            aPrintOrderReceipt.setEnabled(trn != null &&
                                          CFG.getRights().TrnReceiptReprint.getBoolean() &&
                                         !CFG.getRights().TrnReceipt_DocTemplateId.isNull());
            // Each receipt action below is enabled only when it is visible, the reprint right is
            // set, and a transaction receipt template is configured.
            aPrintTrnReceipt.setEnabled(aPrintTrnReceipt.isVisible() &&
                                        CFG.getRights().TrnReceiptReprint.getBoolean() &&
                                       !CFG.getRights().TrnReceipt_DocTemplateId.isNull());
            aPrintPortfolioDetail.setEnabled(aPrintPortfolioDetail.isVisible() &&
                                             CFG.getRights().TrnReceiptReprint.getBoolean() &&
                                            !CFG.getRights().TrnReceipt_DocTemplateId.isNull());
            aPrintPortfolioCons.setEnabled(aPrintPortfolioCons.isVisible() &&
                                           CFG.getRights().TrnReceiptReprint.getBoolean() &&
                                          !CFG.getRights().TrnReceipt_DocTemplateId.isNull());
            // The gift receipt is offered for any type except portfolio settlement, and it checks
            // the gift template id instead of the transaction receipt one.
            aPrintGiftReceipt.setEnabled(trn != null &&
                                        !trn.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement) &&
                                         CFG.getRights().TrnReceiptReprint.getBoolean() &&
                                        !CFG.getRights().GiftReceipt_DocTemplateId.isNull());
        }
    }

    
    
    
    
    /**
     * Shows the printing message, then runs a PrintReceiptThread with the given template and
     * document. The listener hides the message panel on both success and failure.
     */
    private void doPrintReceipt(String docTemplateId, DOPrint_TrnReceipt docReceipt) {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Receipt.PrintingReceipt.getText());
        //
        JvThreadUtils.run(new PrintReceiptThread(docTemplateId,
                                                 docReceipt,
                                           new PrintListener() {
                                                // Failure and success both just remove the message
                                                // panel.
                                                @Override
                                                public void printFailed() {
                                                    FrmMain.getInstance().hideMessagePanel();
                                                }
                                                @Override
                                                public void printDone() {
                                                    FrmMain.getInstance().hideMessagePanel();
                                                }
                                           }));
    }

    
    
    
    
    /**
     * Starts disabled; enableDisable enables it only when the user has the Edit right on the
     * loaded transaction.
     */
    private class ShopCartAction extends JvAction {
        public ShopCartAction(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uf291");
            this.setCaption(CFG.getLang().Common.ShopCart.getText());
            this.setTextHint(CFG.getLang().Sale.TransactionShopcartActionHint.getText());
            this.setEnabled(false);
        }
        @Override
        public void execute(ActionEvent e) {
            // Loads the transaction's sale into the sale flow's shop cart, then returns the task
            // pad to its default body.
            SaleFlow.getStepSelection().loadShopCart(trn.SaleId.getString());
            TPB_TrnDetail.this.getTaskPad().goToDefault();
        }
    }
    
    
    
    
    
    /**
     * Reprints the order receipt with the transaction receipt template; it starts disabled until
     * enableDisable allows it.
     */
    private class PrintOrderReceiptAction extends JvAction {
        public PrintOrderReceiptAction(IvHR owner) {
            super(owner);
            this.setIconName("brdgly-receipt.png");
            this.setCaption(CFG.getLang().Receipt.OrderReceipt.getText());
            this.setTextHint(CFG.getLang().Sale.OrderTrnReceiptActionHint.getText());
            this.setEnabled(false);
        }
        @Override
        public void execute(ActionEvent e) {
            // Same request as the transaction receipt except the last flag, which is true here.
            // The configured already-printed text then has each "§" turned into a line break.
            DOPrint_TrnReceipt  docReceipt = WsBO.transaction_GetPrintReceipt(transactionId, null, false, true, true);
            //
            docReceipt.Transaction.AlreadyPrinted.setString(JvString.replace(CFG.getRights().TrnReceiptAlreadyPrinted.getString(), "\u00a7", "\n"));
            //
            doPrintReceipt(CFG.getRights().TrnReceipt_DocTemplateId.getString(), docReceipt);
        }
    }
    
    
    
    
    
    /**
     * Reprints the transaction receipt; shown only for transactions that are not portfolio
     * settlements.
     */
    private class PrintTrnReceiptAction extends JvAction {
        public PrintTrnReceiptAction(IvHR owner) {
            super(owner);
            this.setIconName("brdgly-receipt.png");
            this.setCaption(CFG.getLang().DocTemplate.TrnReceipt.getText());
            this.setTextHint(CFG.getLang().Sale.TransactionReceiptActionHint.getText());
            this.setEnabled(false);
        }
        @Override
        public void execute(ActionEvent e) {
            // The fetched document is marked with the already-printed text before printing, where
            // "§" in the configured text becomes a newline.
            DOPrint_TrnReceipt  docReceipt = WsBO.transaction_GetPrintReceipt(transactionId, null, false, true, false);
            //
            docReceipt.Transaction.AlreadyPrinted.setString(JvString.replace(CFG.getRights().TrnReceiptAlreadyPrinted.getString(), "\u00a7", "\n"));
            //
            doPrintReceipt(CFG.getRights().TrnReceipt_DocTemplateId.getString(), docReceipt);
        }
    }
    
    
    
    
    
    /**
     * Prints a gift receipt with the same document request as the transaction receipt but with the
     * gift receipt template.
     */
    private class PrintGiftReceiptAction extends JvAction {
        public PrintGiftReceiptAction(IvHR owner) {
            super(owner);
            this.setIconName("brdgly-giftreceipt.png");
            this.setCaption(CFG.getLang().Receipt.GiftReceipt.getText());
            this.setTextHint(CFG.getLang().Sale.GiftReceiptActionHint.getText());
            this.setEnabled(false);
        }
        @Override
        public void execute(ActionEvent e) {
            // Flags match the transaction receipt request; only the template passed to
            // doPrintReceipt differs.
            DOPrint_TrnReceipt  docReceipt = WsBO.transaction_GetPrintReceipt(transactionId, null, false, true, false);
            //
            docReceipt.Transaction.AlreadyPrinted.setString(JvString.replace(CFG.getRights().TrnReceiptAlreadyPrinted.getString(), "\u00a7", "\n"));
            //
            doPrintReceipt(CFG.getRights().GiftReceipt_DocTemplateId.getString(), docReceipt);
        }
    }
    
    
    
    
    
    /**
     * Prints the detailed portfolio receipt; visible only for portfolio settlements.
     */
    private class PrintPortfolioReceiptDetailAction extends JvAction {
        public PrintPortfolioReceiptDetailAction(IvHR owner) {
            super(owner);
            this.setIconName("brdgly-receipt.png");
            this.setCaption(CFG.getLang().Receipt.ReceiptDetail.getText());
            this.setTextHint(CFG.getLang().Receipt.ReceiptDetailHint.getText());
        }
        @Override
        public void execute(ActionEvent e) {
            // A please-wait panel covers the receipt fetch. doPrintReceipt then shows its printing
            // message, which is hidden when the print ends.
            FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
            //
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        // All three flags are false here; the consolidated action differs only by
                        // setting the first flag true.
                        DOPrint_TrnReceipt  docReceipt = WsBO.transaction_GetPrintReceipt(transactionId, null, false, false, false);
                        //
                        doPrintReceipt(CFG.getRights().TrnReceipt_DocTemplateId.getString(), docReceipt);
                    } catch (Throwable t) {
                        // On any failure while fetching or starting the print, the dark layer is
                        // hidden, then the throwable is raised again.
                        FrmMain.getInstance().hideDarkLayer();
                        JvUtils.rethrow(t);
                    }
                }
            });
        }
    }
    
    
    
    
    
    /**
     * Prints the consolidated portfolio receipt; it has the same visibility and enabling rules as
     * the detailed one.
     */
    private class PrintPortfolioReceiptConsAction extends JvAction {
        public PrintPortfolioReceiptConsAction(IvHR owner) {
            super(owner);
            this.setIconName("brdgly-receipt.png");
            this.setCaption(CFG.getLang().Receipt.ReceiptCons.getText());
            this.setTextHint(CFG.getLang().Receipt.ReceiptConsHint.getText());
        }
        @Override
        public void execute(ActionEvent e) {
            FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
            //
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        // The first flag is true here, which is the only difference from the
                        // detailed portfolio request; the same template is used.
                        DOPrint_TrnReceipt  docReceipt = WsBO.transaction_GetPrintReceipt(transactionId, null, true, false, false);
                        //
                        doPrintReceipt(CFG.getRights().TrnReceipt_DocTemplateId.getString(), docReceipt);
                    } catch (Throwable t) {
                        FrmMain.getInstance().hideDarkLayer();
                        JvUtils.rethrow(t);
                    }
                }
            });
        }
    }
}
