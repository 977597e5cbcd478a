/*
 * Builds the payment step's task-pad panel: a tab container with a keypad tab and a banknote tab,
 * each holding its own grid of payment-method buttons, plus an options tab, and a tool column of
 * buttons bound to StepPayment actions. Pressing a method button runs a chain of optional dialogs
 * (payment count, input masks, intercompany cost center, original-payment pickup) that ends in
 * prepareSplitClone, whose new split is either assigned to StepPayment or edited in a plugin
 * detail panel. showPaymentDetail swaps the tool column between list mode and detail mode. The
 * fields showPayLater, deposit and cashInputList are shared by the inner classes, and doActivate
 * resets them on every entry to the step.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepPayment;
import com.alvorio.app.pos.forms.FrmOriginalPaymentPickup;
import com.alvorio.app.pos.forms.IFrmOriginalPaymentPickupListener;
import com.alvorio.app.pos.library.OriginalPaymentList;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkFundCategory;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.library.NotifyManager;
import com.alvorio.plugin.IPaymentDetailListener;
import com.alvorio.plugin.PaymentDetailPanel;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.ui.TaskPad;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TaskPadToolContainer;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvNumPad;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Created once per StepPayment and kept across visits. Per-visit state lives in the private fields
 * and is reset by doActivate, not by the constructor.
 */
public class TPB_PayToolBar extends TaskPadTabContainer {

    //*********************************************
    // Tools
    //*********************************************
    private final JvAppleBtn btnPaymentConfirmBig;
    /**
     * Both confirm buttons wrap the same aPaymentConfirm action. refreshToolButtons places only
     * one of them: the big one alone, or the small one next to pay-later.
     */
    private final JvAppleBtn btnPaymentConfirmSmall;
    private final JvAppleBtn btnPaymentCancel;
    private final JvAppleBtn btnPaymentPayLater;
    private final JvAppleBtn btnSupervisorLogin;
    //*********************************************
    // Tabs
    //*********************************************
    private final transient StepPayment stepPayment;
    private final TabNumPad tabNumPad;
    private final TabPayCut tabPayCut;
    private final TabOptions tabOptions;
    //*********************************************
    // Private Fields
    //*********************************************
    private boolean detailMode = false;
    /**
     * Holds the payment type of the plugin whose detail panel is on screen, and null in list mode.
     * showPaymentDetail keeps it in step with detailMode.
     */
    private LookupItem detailPaymentType = null;
    /**
     * Copied from the reservation's WishedDeposit on each activation. When true, prepareSplitClone
     * leaves a split with no amount at zero instead of the balance, so the split is dropped and an
     * explicit amount is needed.
     */
    private boolean deposit = false;
    /**
     * Tells which tool layout is showing. It is recomputed in doActivate and then flipped by
     * buttonsPropertyChangeListener as the confirm and pay-later actions change state.
     */
    private boolean showPayLater = false;
    /**
     * Money values of banknote taps, appended by PayCutButton.doClick and replayed to
     * NotifyManager.onCashInput whenever a cash-type method executes. The list is cleared only in
     * doActivate.
     */
    private List<Long> cashInputList = new ArrayList<>();

    //*********************************************
    // Constructor
    //*********************************************
    public TPB_PayToolBar(IvHR owner, StepPayment stepPayment) {
        super(owner);
        // Must be assigned before the tabs are built. Each tab's PayMethodsPanel creates
        // PayMethodActions whose constructors register a listener on stepPayment.
        this.stepPayment = stepPayment;

        // tabs
        tabNumPad = new TabNumPad(this);
        tabPayCut = new TabPayCut(this);
        tabOptions = new TabOptions(this);
        addTab(tabNumPad);
        addTab(tabPayCut);
        addTab(tabOptions);

        // tools
        btnPaymentConfirmBig = new JvAppleBtn(this, stepPayment.aPaymentConfirm);
        btnPaymentConfirmSmall = new JvAppleBtn(this, stepPayment.aPaymentConfirm);
        btnPaymentCancel = new JvAppleBtn(this, stepPayment.aPaymentCancel);
        btnPaymentPayLater = new JvAppleBtn(this, stepPayment.aPaymentPayLater);
        btnSupervisorLogin = new JvAppleBtn(this, stepPayment.aPaymentSupervisorLogin);
        
        // Each action gets its own listener instance. Any property change on confirm or pay-later,
        // not only enabled, re-evaluates which tool layout is shown.
        stepPayment.aPaymentConfirm.addPropertyChangeListener(new buttonsPropertyChangeListener());
        stepPayment.aPaymentPayLater.addPropertyChangeListener(new buttonsPropertyChangeListener());
        // initial active tab
        recalcActiveTab();
        
        // Another part of the flow can change payment options while this panel is alive. On that
        // event the starting tab is chosen again from the current rights.
        JvEventDispatcher.addListener("EVENT_PaymentOptionApplied", new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                recalcActiveTab();
            }
        });
    }

    //*********************************************
    // Event Handlers
    //*********************************************
    @Override
    protected void doActivate() {
        // Each activation reloads deposit, drops previous banknote taps, rebuilds both panels'
        // method buttons and returns each panel to its list view, then picks the tab.
        super.doActivate();
        deposit = getShopCart().Reservation.WishedDeposit.getBoolean();
        cashInputList.clear();
        tabNumPad.pPayMethods.refreshButtons();
        tabNumPad.pPayMethods.showPaymentDetail(null, false);
        tabPayCut.pPayMethods.refreshButtons();
        tabPayCut.pPayMethods.showPaymentDetail(null, false);
        recalcActiveTab();
        // Pay-later is offered only for an open tab on a Normal transaction, and is recomputed on
        // each visit.
        showPayLater = SaleFlow.isOpentab() && SaleFlow.isTransactionType(LkSNTransactionType.Normal);
        // Needed after the showPaymentDetail calls above: they rebuilt the tools with the
        // showPayLater value left over from the previous visit.
        refreshToolButtons(showPayLater);
    }

    //*********************************************
    // Private Methods
    //*********************************************
    private void recalcActiveTab() {
        // determina la tab da attivare in base ai diritti dell'utente
        if (CFG.getRights().ShowPaymnetCutsTab.getBoolean()) {
            setActiveTab(tabPayCut);
        } else {
            setActiveTab(tabNumPad);
        }
    }

    //*********************************************
    // Public Methods
    //*********************************************
    public boolean isDetailMode() {
        // True while a plugin detail panel is shown in place of the method buttons, that is,
        // between a showPaymentDetail call with a panel and the next one with null.
        return detailMode;
    }

    public LookupItem getDetailPaymentType() {
        return detailPaymentType;
    }

    //*********************************************
    // Private Properties
    //*********************************************
    private DOShopCart getShopCart() {
        // Read through SaleFlow on each call rather than cached, so every inner class sees the
        // cart SaleFlow holds at that moment.
        return SaleFlow.getShopCart();
    }

    //*********************************************
    // PayMethodsPanel Class
    //*********************************************
    private class PayMethodsPanel extends JvComponent {

        //*********************************************
        // Private Fields
        //*********************************************
        private final ArrayList<PayMethodAction> actionList = new ArrayList<>();
        /**
         * Button grid and detail view for one tab. The same class is built twice, once per tab,
         * and each instance keeps its own actions and buttons.
         */
        private final ArrayList<JvAppleBtn> btnList = new ArrayList<>();
        /**
         * Passed to ButtonListPanel as its column and row counts, giving 4 columns by 3 rows of
         * method buttons.
         */
        private final int cols = 4;
        private final int rows = 3;
        /**
         * Slides between pButtonList (method buttons) and a plugin PaymentDetailPanel.
         * pContainer.getContent() tells which one is showing.
         */
        private final JvSlidablePanel pContainer = new JvSlidablePanel(this);
        private final ButtonListPanel pButtonList = new ButtonListPanel(this, cols, rows);

        //*********************************************
        // Constructor
        //*********************************************
        public PayMethodsPanel(IvHR owner) {
            super(owner);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.Board.BorderColor));
            setLayout(new BorderLayout());
            add(pContainer);
            // The action list is fixed here. Super users get every payment plugin, other users
            // only plugins whose id is in PaymentMethodIDs. A later rights change only re-filters
            // visibility and enabled state within this list.
            for (PlgPayBase item : PluginManager.getPaymentMethodInstances()) {
                if (CFG.getRights().SuperUser.getBoolean() || JvArray.contains(item.getPluginId(), CFG.getRights().PaymentMethodIDs.getArray())) {
                    actionList.add(new PayMethodAction(this, item));
                }
            }
            refreshButtons();
            showPaymentDetail(null, false);
            // Rebuilds only while the payment step is active. Otherwise the next doActivate
            // rebuilds anyway.
            JvEventDispatcher.addListener("EVENT_RightsChanged", new JvEventAdapter(this) {
                @Override
                public void event(Object sender, String eventCode) {
                    if (SaleFlow.getStepPayment().isActive()) {
                        refreshButtons();
                    }
                }
            });
        }

        //*********************************************
        // Private Methods
        //*********************************************
        private void refreshButtons() {
            // Runs later on the Swing event queue, so the new buttons appear only after the
            // current event has finished. Each run frees and clears the old buttons and builds a
            // new button for each visible action.
            JvThreadUtils.eventQueueInvokeLater(new Runnable() {

                @Override
                public void run() {
                    boolean siaeSmaterializzato = SaleFlow.hasSiaeSmaterializzato();
                    for (JvAppleBtn btn : btnList) {
                        btn.free();
                    }
                    btnList.clear();
                    pButtonList.clearButtons();
                    // The transaction type chooses where the original method ids come from.
                    // SaleVoid and SaleCancellation use the controller, TicketVoid and
                    // TicketCancellation use StepPayment.calcOrigPayMethodIDs, and any other type
                    // keeps an empty array, which isValidPayment does not consult for those types.
                    LookupItem transactionType = getShopCart().Transaction.TransactionType.getLkValue();
                    String[] productPayMethodIDs = SaleFlow.shopCartController.fillValidProductPaymentMethods();
                    String[] originalPaymentMethodIDs = new String[0];
                    if (transactionType.isLookup(new LookupItem[]{LkSNTransactionType.SaleVoid,
                            LkSNTransactionType.SaleCancellation})) {
                        originalPaymentMethodIDs = SaleFlow.shopCartController.fillOriginalPaymentMethods();
                    } else {
                        if (transactionType.isLookup(new LookupItem[]{LkSNTransactionType.TicketVoid,
                                LkSNTransactionType.TicketCancellation})) {
                            originalPaymentMethodIDs = SaleFlow.getStepPayment().calcOrigPayMethodIDs();
                        }
                    }
                    // Collects the ids of actions that are both visible and enabled, then hands
                    // them to StepPayment. A hidden action or one disabled by the cash rule below
                    // is left out.
                    String[] activePayMethodIDs = new String[0];
                    for (PayMethodAction action : actionList) {
                        LookupItem paymentType = action.pluginInstance.getPaymentType();
                        boolean visible;
                        // The rules run in order: the listed types are always hidden; under
                        // CreditSettlement, Credit is hidden as well; under any other transaction
                        // type, AdvancedPayment is hidden.
                        if (paymentType.isLookup(new LookupItem[]{LkSNPaymentType.ReservationSplit,
                                LkSNPaymentType.Consignment, LkSNPaymentType.Voucher, LkSNPaymentType.Installment,
                                LkSNPaymentType.DepositOnOrder})) {
                            visible = false; // questi metodi non possono mai presentarsi come azioni esplicite 
                        } else if (transactionType.isLookup(new LookupItem[]{LkSNTransactionType.CreditSettlement})) {
                            visible = !paymentType.isLookup(new LookupItem[]{LkSNPaymentType.Credit,
                                    LkSNPaymentType.Voucher});
                        } else {
                            visible = !paymentType.isLookup(new LookupItem[]{LkSNPaymentType.AdvancedPayment});
                        }
                        // Enabled state is set for every action, hidden ones included, because
                        // actions also back other components through their enabled state.
                        action.setEnabled(isValidPayment(action.getPaymentMethodId(), productPayMethodIDs, originalPaymentMethodIDs));
                        // In caso di misto col cash logico si disabilita quest'ultimo
                        if (siaeSmaterializzato && paymentType.isLookup(new LookupItem[]{LkSNPaymentType.Cash})) {
                            action.setEnabled(false);
                        }
                        // Aggiunge solo i bottoni visibili
                        if (visible) {
                            // A new button is built on every refresh. The action itself is reused,
                            // so its enabled state and caption carry over.
                            BtnStandard btn = new BtnStandard(PayMethodsPanel.this, action);

                            pButtonList.addButton(btn);
                            if (action.isEnabled()) {
                                activePayMethodIDs = JvArray.add(action.getPaymentMethodId(), activePayMethodIDs);
                            }
                        }
                    }
                    // indica i mezzi di pagamento riconducibili ad una azione abilitata
                    SaleFlow.getStepPayment().setActivePayMethodIDs(activePayMethodIDs);
                    // Refresh panel
                    forceRepaint();
                }
            });
        }

        /**
         * Shared by every detail panel this method panel shows. Confirm assigns the edited split
         * to StepPayment before returning to the list, and abort returns to the list without
         * touching the payment.
         */
        private final IPaymentDetailListener paymentDetailAdapter = new IPaymentDetailListener() {
            @Override
            public void paymentConfirmed(PaymentDetailPanel Sender, DOPayment.Split split) {
                stepPayment.assignSplit(split);
                showPaymentDetail(null, true);
            }

            @Override
            public void paymentAborted(PaymentDetailPanel Sender, DOPayment.Split split) {
                showPaymentDetail(null, true);
            }
        };

        /**
         * Three filters are ANDed. Example: account ids {A,B} and product ids {B,C} enable B but
         * not C (account filter) or A (product filter). An empty account list or a null product
         * array lifts that filter. For void and cancellation types, the original-payment filter
         * applies unless the OverrideOriginalPaymentsRestriction right is set.
         */
        private boolean isValidPayment(String paymentMethodId, String[] productPaymMethodIDs, String[] originalPaymentMethodIDs) {
            // i metodi di pagamento sono abilitati se:
            //  (in assenza di restrizioni legate ai mezzi di pagamento del cliente)
            //  - sono configurati nel prodotto
            boolean result = getShopCart().AccountPaymentMethodIDs.isEmpty()
                    || getShopCart().AccountPaymentMethodIDs.contains(paymentMethodId);

            result = result && (productPaymMethodIDs == null
                    || JvArray.contains(paymentMethodId, productPaymMethodIDs));

            // Uses the current transaction type from SaleFlow, so originalPaymentMethodIDs counts
            // only for these four types.
            if (SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation,
                    LkSNTransactionType.TicketVoid, LkSNTransactionType.TicketCancellation)) {
                if (!CFG.getRights().OverrideOriginalPaymentsRestriction.getBoolean()) {
                    // - corrispondono all'operazione originale
                    result = result && JvArray.contains(paymentMethodId, originalPaymentMethodIDs);
                }
            }
            return result;
        }

        /**
         * A null panel selects list mode and anything else selects detail mode. The whole tool
         * swap sits inside toolBeginUpdate/toolEndUpdate, and the finally block ends the update
         * even if building a tool throws.
         */
        public void showPaymentDetail(PaymentDetailPanel pPaymentDetail, boolean animate) {
            TaskPad taskPad = TPB_PayToolBar.this.getTaskPad();
            if (taskPad != null) {
                taskPad.toolBeginUpdate();
            }
            try {
                // remove tools with vAlign 1
                List<TaskPadToolContainer> tbd = new ArrayList<>();
                // Collects first and removes afterwards so the tool collection is not changed
                // while it is being walked. This clears the previous mode's alignment-1 tools
                // before the new set is added.
                for (TaskPadToolContainer tool : TPB_PayToolBar.this.getTools()) {
                    if (tool.getVAlign() == 1) {
                        tbd.add(tool);
                    }
                }
                for (TaskPadToolContainer tool : tbd) {
                    TPB_PayToolBar.this.removeTool(tool.getComponent());
                }
                // show payment detail
                detailMode = pPaymentDetail != null;
                if (pPaymentDetail == null) {
                    // List mode gets the confirm/pay-later layout first, then supervisor login and
                    // cancel.
                    refreshToolButtons(showPayLater);
                    TPB_PayToolBar.this.addTool(btnSupervisorLogin, 1, 4, 1);
                    TPB_PayToolBar.this.addTool(btnPaymentCancel, 1, 4, 1);
                    // Slides only when the list is not already showing, so repeated calls in list
                    // mode do not replay the animation.
                    if (pContainer.getContent() != pButtonList) {
                        pContainer.slide(pButtonList, JvSlidablePanel.AnimationEffect.B2T);
                    }
                    detailPaymentType = null;
                } else {
                    // Detail mode builds new components every time: a header box with the split's
                    // amount and the detail panel's own confirm and cancel actions.
                    TPB_PayToolBar.this.addTool(new BaseHeaderGroupBox(this, new SplitAmountPanel(this, pPaymentDetail)), 2, 2, 1);
                    TPB_PayToolBar.this.addTool(new JvAppleBtn(this, pPaymentDetail.aDetailConfirm), 1, 2, 1);
                    TPB_PayToolBar.this.addTool(new JvAppleBtn(this, pPaymentDetail.aDetailCancel), 1, 2, 1);
                    pContainer.slide(pPaymentDetail, JvSlidablePanel.AnimationEffect.T2B);
                    // The listener is attached before activate, so any outcome the panel reports
                    // reaches paymentDetailAdapter and brings the list back.
                    pPaymentDetail.setListener(paymentDetailAdapter);
                    pPaymentDetail.activate();
                    detailPaymentType = pPaymentDetail.getPluginInstance().getPaymentType();

                }
            } finally {
                if (taskPad != null) {
                    taskPad.toolEndUpdate();
                }
            }
        }

        //*********************************************
        // PayMethodAction Class
        //*********************************************
        private class PayMethodAction extends JvAction {

            //*********************************************
            // Private Fields
            //*********************************************
            private final transient PlgPayBase pluginInstance;

            //*********************************************
            // Constructor
            //*********************************************
            public PayMethodAction(IvHR owner, PlgPayBase item) {
                // Action for one payment plugin. Pressing it starts the dialog chain in execute,
                // and its enabled state is kept current by SelItemChangeAdapter.
                super(owner);
                pluginInstance = item;
                // Stores the plugin id under the "PaymentMethodId" action value.
                // getPaymentMethodId below reads the id from the plugin instead.
                putValue("PaymentMethodId", item.getPluginId());
                setCaption(item.getPluginInstanceDesc());
                setIconName(pluginInstance.getIconName());
                // Registers one adapter per action, so every change of the selected split
                // re-evaluates every action on both tabs.
                stepPayment.addSelChangeListener(new SelItemChangeAdapter(this));
            }

            //*********************************************
            // Private Properties
            //*********************************************
            private String getPaymentMethodId() {
                return pluginInstance.getPluginId();
            }

            private class SelItemChangeAdapter extends JvHRObject implements IvDataChangeListener {

                public SelItemChangeAdapter(IvHR owner) {
                    super(owner);
                }

                @Override
                public void dataChanged(Object source, JvNode field) {
                    // Uses the same original-id sources as refreshButtons, with one more
                    // condition: with no selected split every action is disabled, whatever
                    // isValidPayment returns.
                    String[] productPayMethodIDs = SaleFlow.shopCartController.fillValidProductPaymentMethods();
                    String[] originalPaymentMethodIDs = new String[0];
                    if (SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation)) {
                        originalPaymentMethodIDs = SaleFlow.shopCartController.fillOriginalPaymentMethods();
                    } else if (SaleFlow.isTransactionType(LkSNTransactionType.TicketVoid,
                            LkSNTransactionType.TicketCancellation)) {
                        originalPaymentMethodIDs = SaleFlow.getStepPayment().calcOrigPayMethodIDs();
                    }
                    boolean enabled = isValidPayment(getPaymentMethodId(), productPayMethodIDs, originalPaymentMethodIDs);
                    PayMethodAction.this.setEnabled(stepPayment.getSelSplit() != null && enabled);
                }
            }

            //*********************************************
            // Private Methods
            //*********************************************
            private void doExecute(int paymentCount, FtList<DOMetaDataItem> metaDataList, String costCenterID, 
                                                                DOPaymentRecap originalPayment, int iOrigPayment) {
                // Last step of the dialog chain. A null clone (nothing to pay or zero amount) ends
                // it silently. Otherwise the count, optional cost center and metadata are applied,
                // the plugin is notified, and the split goes either to a detail panel or straight
                // to StepPayment.
                DOPayment.Split splitClone = prepareSplitClone(originalPayment, iOrigPayment);
                if (splitClone != null) {
                    splitClone.PaymentCount.setInt(paymentCount);
                    if (costCenterID != null) {
                        splitClone.Detail.IntercompanyCostCenter.IntercompanyCostCenterId.setString(costCenterID);
                    }
                    if (metaDataList != null) {
                        splitClone.MetaDataList.assign(metaDataList);
                    }
                    pluginInstance.paymentSelected(splitClone);

                    // For a cash-type plugin, every banknote tapped since activation is reported,
                    // in tap order.
                    if (LkSNPaymentType.Cash.isLookup(new LookupItem[]{pluginInstance.getPaymentType()})) {
                        for (Long amount : cashInputList) {
                            NotifyManager.onCashInput(amount);
                        }
                    }

                    // Plugins that need more input get a detail panel built from the clone and the
                    // current split list. PayMethodId is set here only on the direct path.
                    if (pluginInstance.isRequireAddInfo()) {
                        showPaymentDetail(pluginInstance.getDetailPanel(splitClone, stepPayment.getDOPayment().SplitList.getItems()), true);
                    } else {
                        splitClone.PayMethodId.setString(pluginInstance.getPaymentMethodId());
                        stepPayment.assignSplit(splitClone);
                    }
                }
            }

            /**
             * Commas become dots before parsing, so "2,5" turns into "2.5", fails
             * Short.parseShort, beeps, and reopens the dialog prefilled with "2.5". "3" parses and
             * continues with a count of 3. Values outside the short range, such as "40000", also
             * fail and reopen the dialog.
             */
            private void showPaymentCountDialog(String defaultText) {
                FrmInput.execute("question.png", pluginInstance.getPaymentCountMessage(), null, defaultText,
                        new FrmInputAdapter() {

                            @Override
                            public void done(String text) {
                                text = JvString.getEmpty(text);
                                text = text.replace(",", ".");
                                int paymentCount = 0;
                                boolean ok = false;
                                try {
                                    // Any parse failure leaves ok false. The exception is only
                                    // used as the signal to retry.
                                    paymentCount = Short.parseShort(text);
                                    ok = true;
                                } catch (Throwable e) {
                                }
                                if (ok) {
                                    showPaymentMaskIfNeeded(paymentCount);
                                } else {
                                    Toolkit.getDefaultToolkit().beep();
                                    showPaymentCountDialog(text);
                                }
                            }
                        });
            }

            /**
             * Shows the plugin's mask ids in one input form. The collected metadata moves on to
             * the cost-center step.
             */
            private void showPaymentMasks(int paymentCount) {
                FrmMaskPayment.execute(CFG.getLang().Payment.PaymentInputMask.getString(),
                        pluginInstance.getMaskIDs(),
                        new IFrmMaskPaymentListener() {
                            @Override
                            public void done(FtList<DOMetaDataItem> metaDataList) {
                                showPaymentIntercompanyCostCenterDialogIfNeeded(paymentCount, metaDataList);
                            }
                        });
            }

            /**
             * First link of the chain. A plugin with no count message skips the dialog and uses a
             * count of 1.
             */
            private void showPaymentCountDialogIfNeeded() {
                if (pluginInstance.getPaymentCountMessage() != null) {
                    showPaymentCountDialog("");
                } else {
                    showPaymentMaskIfNeeded(1);
                }
            }

            /**
             * Each step continues only from its dialog's done callback or from the direct call in
             * the else branch. The same values move forward as parameters.
             */
            private void showPaymentMaskIfNeeded(int paymentCount) {
                if (!JvArray.isEmpty(pluginInstance.getMaskIDs())) {
                    showPaymentMasks(paymentCount);
                } else {
                    showPaymentIntercompanyCostCenterDialogIfNeeded(paymentCount, null);
                }
            }

            /**
             * The cost-center dialog appears only when the plugin lists intercompany cost centers.
             * Otherwise the cost center stays null.
             */
            private void showPaymentIntercompanyCostCenterDialogIfNeeded(int paymentCount, FtList<DOMetaDataItem> metaDataList) {
                if (!pluginInstance.getIntercompanyCostCenterIDs().isEmpty()) {
                    showPaymentIntercompanyCostCenterDialog(paymentCount, metaDataList);
                } else {
                    showOriginalPaymentSelectionIfNeeded(paymentCount, metaDataList, null);
                }
            }

            /**
             * The chosen cost-center id moves on to original-payment selection unchanged.
             */
            private void showPaymentIntercompanyCostCenterDialog(int paymentCount, FtList<DOMetaDataItem> metaDataList) {
                FrmIntercompanyCostCenter.execute(CFG.getLang().Payment.Intercompany.getText(),
                        pluginInstance.getIntercompanyCostCenterIDs(),
                        new IFrmIntercompanyCostCenter() {
                            @Override
                            public void done(String costCenterID) {
                                showOriginalPaymentSelectionIfNeeded(paymentCount, metaDataList, costCenterID);
                            }
                        });
            }

            /**
             * findOriginalPayment fills originalPayment and returns its index, or -1 when none
             * matches. No match pays without an original. A match that is not a credit card is
             * used directly. A credit-card match lets the user pick through
             * FrmOriginalPaymentPickup.
             */
            private void showOriginalPaymentSelectionIfNeeded(final int paymentCount, final FtList<DOMetaDataItem> metaDataList,
                    final String costCenterID) {
                OriginalPaymentList originalPaymentList = SaleFlow.getStepPayment().getOriginalPaymentList();
                DOPaymentRecap originalPayment = new DOPaymentRecap();
                int iOrigPayment = originalPaymentList.findOriginalPayment(pluginInstance.getPaymentMethodId(), true, originalPayment);
                if (iOrigPayment == -1) {
                    doExecute(paymentCount, metaDataList, costCenterID, null, -1);
                } else if (!originalPayment.PaymentType.isLookup(new LookupItem[]{LkSNPaymentType.CreditCard})) {
                    doExecute(paymentCount, metaDataList, costCenterID, originalPayment, iOrigPayment);
                } else {
                    doExecuteOriginalPayment(paymentCount, metaDataList, costCenterID, originalPayment, originalPaymentList);
                }
            }

            /**
             * Only computes an amount hint for the pickup form and then defers to its confirm
             * callback. The chosen recap and index replace the ones found earlier.
             */
            private void doExecuteOriginalPayment(final int paymentCount, final FtList<DOMetaDataItem> metaDataList, 
                                                    final String costCenterID, DOPaymentRecap originalPayment, 
                                                    OriginalPaymentList originalPaymentList) {
                FtCurrency amount = new FtCurrency();
                DOPayment.Split selSplit = SaleFlow.getStepPayment().getSelSplit();
                // In edit mode the typed amount is the hint. A selected split with no amount uses
                // the negated balance, and one with a set amount gives no hint.
                if (selSplit.EditMode.getBoolean()) {
                   //amount da EditAmount 
                    try {
                        String editValue = selSplit.EditAmount.getString();
                        // Parsed with the JVM default locale's NumberFormat, so the decimal
                        // separator follows that locale. Text that fails to parse leaves the hint
                        // null.
                        amount.setMoney(FtCurrency.encodeMoney(NumberFormat.getInstance().parse(editValue).floatValue()));
                    } 
                    catch (Exception e) {
                    }
                } else {
                    if (selSplit.Amount.isNull())
                        amount.setMoney(-SaleFlow.getStepPayment().getDOPayment().Balance.getMoney());
                }
                // A null hint is passed when no amount could be derived.
                FrmOriginalPaymentPickup.execute(pluginInstance.getPaymentMethodId(),
                        amount.isNull() ? null : amount.getMoney(),
                        new IFrmOriginalPaymentPickupListener() {

                            @Override
                            public void confirm(DOPaymentRecap originalPayment, int iOrigPayment) {
                                doExecute(paymentCount, metaDataList, costCenterID, originalPayment, iOrigPayment);
                            }
                        });
            }

            //*********************************************
            // Protected Methods
            //*********************************************
            @Override
            public void execute(ActionEvent e) {
                // Entry point when the button is pressed. All payment work happens in the dialog
                // chain started here.
                showPaymentCountDialogIfNeeded();
            }

            /**
             * Returns null when there is nothing to pay. That happens when the selected split
             * already has a method and the tender is already enough, when no split is selected, or
             * when the computed amount is zero. Otherwise it returns a copy of the selected split
             * carrying the new amount.
             */
            private DOPayment.Split prepareSplitClone(DOPaymentRecap originalPayment, int iOrigPayment) {
                long originalPaymentAmount = 0;
                DOPayment.Split selSplit = stepPayment.getSelSplit();
                // A split that already has a method cannot be reused. If more is due, recalc runs
                // and the selection is read again.
                if (selSplit != null && !selSplit.PayMethodId.isNull()) {
                    if (stepPayment.isTenderedEnough()) {
                        selSplit = null;
                    } else {
                        stepPayment.recalc();
                        selSplit = stepPayment.getSelSplit();
                    }
                }
                if (selSplit == null) {
                    return null;
                }
                // calculate amount
                long amount = 0;
                // Example: not in edit mode, no amount set, deposit false, balance 2000 gives
                // amount 2000. The same case with deposit true gives 0, and the method returns
                // null. In edit mode, a failed flushAmount also leaves 0.
                if (selSplit.EditMode.getBoolean()) {
                    if (stepPayment.flushAmount()) {
                        amount = stepPayment.getFlushedAmount();
                    }
                } else if (selSplit.Amount.isNull()) {
                    if (!deposit) {
                        amount = stepPayment.getDOPayment().Balance.getMoney();
                    }
                } else {
                    amount = selSplit.Amount.getMoney();
                }
                // check against original amount
                if (originalPayment != null) {
                    originalPaymentAmount = originalPayment.PaymentAmount.getMoney();
                    // StepPayment adjusts the amount against the original payment. The original
                    // amount is kept separately to be stored on the clone.
                    amount = SaleFlow.getStepPayment().calculateOriginalPaymentAmount(originalPayment, amount);
                }
                // amount must be !=0
                if (amount == 0) {
                    return null;
                }
                // verifica per importi "eccessivi"
                stepPayment.checkAmountTooHigh(stepPayment.getBalance() + selSplit.Amount.getMoney(), amount, pluginInstance.getMaxChangeAmount(), selSplit.SplitId.getString());
                // return split
                DOPayment.Split result = new DOPayment.Split();
                // Copying through the document XML carries over every field of the selected split,
                // SplitId included. The lines below then override the amounts.
                result.setDocXML(selSplit.getDocXML());
                result.Amount.setMoney(amount);
                // The split is recorded in the main currency at rate 1, so Amount and
                // CurrencyAmount always match here.
                result.CurrencyAmount.setMoney(amount);
                result.ExchangeRate.setFloat(1f);
                result.CurrencyISO.setString(CFG.getMainCurrency().ISOCode.getString());
                // Stored even when it is -1, which marks a split with no original payment.
                result.OriginalPaymentDetail.OriginalPaymentIndex.setInt(iOrigPayment);
                if (originalPayment != null) {
                    // Credit, card, wallet and point details come from the original payment so a
                    // refund can be matched to it.
                    result.PaymentDataList.assign(originalPayment.PaymentDataList);
                    result.Detail.Credit.assign(originalPayment.Credit);
                    result.Detail.CreditCard.assign(originalPayment.CreditCard);
                    result.Detail.Wallet.assign(originalPayment.Wallet);
                    result.Detail.MembershipPoint.assign(originalPayment.MembershipPoint);
                    result.OriginalPaymentDetail.OriginalPaymentDateTime.assign(originalPayment.PaymentDateTime);
                    result.OriginalPaymentDetail.OriginalPaymentId.assign(originalPayment.PaymentId);
                    result.OriginalPaymentDetail.OriginalPaymentAmount.setMoney(originalPaymentAmount);
                }
                return result;
            }
        }
    }

    //*********************************************
    // SplitAmountPanel Class
    //*********************************************
    private static class SplitAmountPanel extends JvComponent {

        /**
         * Header for detail mode: the plugin icon and description above the split amount in the
         * main currency. The texts are set once at construction.
         */
        private final JvComponent pTitle = new JvComponent(this);
        private final JLabel lblIcon = new JLabel();
        private final JvShadeLabel lblAmount = new JvShadeLabel(this);
        private final JvShadeLabel lblName = new JvShadeLabel(this);

        public SplitAmountPanel(IvHR owner, PaymentDetailPanel pPaymentDetail) {
            super(owner);
            // Uses the board button margin so the panel lines up with the buttons around it.
            int m = VgsDef.BoardBtn.ButtonMargin;
            setBorder(new EmptyBorder(m, m, m, m));
            setLayout(new BorderLayout());
            add(pTitle, BorderLayout.NORTH);
            add(lblAmount, BorderLayout.CENTER);

            pTitle.setLayout(new BorderLayout(6, 0));
            pTitle.add(lblIcon, BorderLayout.WEST);
            pTitle.add(lblName, BorderLayout.CENTER);

            lblIcon.setIcon(JvImageCache.getIcon(pPaymentDetail.getPluginInstance().getIconName(), VgsDef.FlatListItem.IconSize));

            lblAmount.setText(CFG.getMainCurrencyFormatter().format(pPaymentDetail.getSplit().Amount));
            lblAmount.setHorizontalAlignment(SwingConstants.RIGHT);
            lblAmount.setVerticalAlignment(SwingConstants.BOTTOM);
            lblAmount.setFont(new Font(Font.SANS_SERIF, Font.BOLD, VgsDef.fontEM(1.8f)));
            lblAmount.setFrontColor(JvColor.fromHex("1c1c1c"));
            lblAmount.setShadeColor(JvColor.fromHex("ffffff", 128));

            lblName.setText(pPaymentDetail.getPluginInstance().getDescription());
            lblName.setHorizontalAlignment(SwingConstants.LEFT);
            lblName.setVerticalAlignment(SwingConstants.CENTER);
            VgsDef.Text.TitleFont.assignTo(lblName);
            lblName.setFrontColor(JvColor.fromHex("1c1c1c"));
            lblName.setShadeColor(JvColor.fromHex("ffffff", 128));
        }
    }

    /**
     * Keeps the tool layout in step with the two actions on an open tab. While pay-later is shown,
     * it returns to the big confirm once confirm becomes enabled or pay-later becomes disabled.
     * While it is hidden, it switches to pay-later when confirm is disabled and pay-later is
     * enabled.
     */
    private class buttonsPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Outside an open tab, every change forces the big-confirm layout and leaves the field
            // unchanged.
            if (SaleFlow.isOpentab()) {
                if (showPayLater) {
                    if (stepPayment.aPaymentConfirm.isEnabled()) {
                        showPayLater = false;
                        refreshToolButtons(false);
                    } else if (!stepPayment.aPaymentPayLater.isEnabled()) {
                        showPayLater = false;
                        refreshToolButtons(false);
                    }
                } else if (!stepPayment.aPaymentConfirm.isEnabled()
                        && stepPayment.aPaymentPayLater.isEnabled()) {
                    showPayLater = true;
                    refreshToolButtons(true);
                }
            } else {
                refreshToolButtons(false);
            }
        }
    }
    //*********************************************
    // PRIVATE METHODS
    //*********************************************

    private void refreshToolButtons(boolean showPayLater) {
        // The parameter shadows the field. Callers pass the field or an explicit value, and the
        // listener updates the field first.
        TaskPad taskPad = getTaskPad();
        if (taskPad != null) {
            taskPad.toolBeginUpdate();
        }
        try {
            // Removing all three before adding means repeated calls never leave a duplicate or
            // stale confirm button.
            removeTool(btnPaymentConfirmBig);
            removeTool(btnPaymentConfirmSmall);
            removeTool(btnPaymentPayLater);
            if (showPayLater) {
                addTool(btnPaymentPayLater, 1, 2, 1);
                addTool(btnPaymentConfirmSmall, 1, 2, 1);
            } else {
                addTool(btnPaymentConfirmBig, 2, 2, 1);
            }
        } finally {
            if (taskPad != null) {
                taskPad.toolEndUpdate();
            }
        }
    }

    //*********************************************
    // TabNumPad Class
    //*********************************************
    public class TabNumPad extends TaskPadTabContent {

        //*********************************************
        // Private Fields
        //*********************************************
        private final PayMethodsPanel pPayMethods = new PayMethodsPanel(this);
        /**
         * Keypad tab: method buttons in the top 3 rows and the numeric keypad in the bottom 4 of a
         * 4-column, 7-row grid.
         */
        private final JvNumPad pNumPad = new JvNumPad(this);

        //*********************************************
        // Constructor
        //*********************************************
        public TabNumPad(TaskPadTabContainer container) {
            super(container);
            setIconName("font-awesome-\uf1ec");
            setTitle(CFG.getLang().Payment.Calculator.getText());
            setLayout(new JvGridLayout(4, 7));
            add(JvGridLayout.encode(0, 0, 4, 3), pPayMethods);
            add(JvGridLayout.encode(0, 3, 4, 4), pNumPad);
        }
    }

    //*********************************************
    // TabPayCut Class
    //*********************************************
    public class TabPayCut extends TaskPadTabContent {

        //*********************************************
        // Private Fields
        //*********************************************
        private final PayMethodsPanel pPayMethods = new PayMethodsPanel(this);
        /**
         * Banknote tab: the same layout as the keypad tab, with banknote buttons in place of the
         * keypad.
         */
        private final JvComponent pPayCuts = new JvComponent(this);

        //*********************************************
        // Constructor
        //*********************************************
        public TabPayCut(TaskPadTabContainer container) {
            super(container);
            setIconName("font-awesome-\uf0d6");
            setTitle(CFG.getLang().Payment.PayCuts.getText());
            setLayout(new JvGridLayout(4, 7));
            add(JvGridLayout.encode(0, 0, 4, 3), pPayMethods);
            add(JvGridLayout.encode(0, 3, 4, 4), pPayCuts);
            int m = VgsDef.BoardBtn.ButtonMargin;
            pPayCuts.setLayout(new JvGridLayout(4, 4));
            pPayCuts.setBorder(new EmptyBorder(m, m, m, m));
            int i = 0;
            // Only Banknotes details get a button, laid out row by row in 4 columns. The fifth
            // banknote lands at x 0, y 1. Other fund categories do not advance i.
            for (DOCurrency.DOCurrencyDetail detail : CFG.getMainCurrency().CurrencyDetailList.getItems()) {
                if (detail.FundCategory.isLookup(new LookupItem[]{LkFundCategory.Banknotes})) {
                    int x = i % 4;
                    int y = i / 4;
                    pPayCuts.add(JvGridLayout.encode(x, y, 1, 1), new PayCutButton(this, detail));
                    i++;
                }
            }
        }

        //*********************************************
        // PayCutButton Class
        //*********************************************
        private class PayCutButton extends BtnBase {

            /**
             * Button for one banknote. Tapping it adds the note's value to the edited split and
             * records it for cash notification.
             */
            private final DOCurrency.DOCurrencyDetail detail;
            private final String amount;

            public PayCutButton(IvHR owner, DOCurrency.DOCurrencyDetail detail) {
                super(owner);
                this.detail = detail;
                // Formatted once in the main currency and reused on every repaint.
                amount = CFG.getMainCurrencyFormatter().format(detail.Amount);
                setIconName("pay_cash.png");
            }

            @Override
            protected void paintForeground(Graphics2D g2, Shape shape, boolean isSelected) {
                // Draws the amount above blackBandY, shrinking the font to fit the inset width,
                // then sets the text box's top one font height above the band.
                super.paintForeground(g2, shape, isSelected);

                JvRectangle rAmount = new JvRectangle(shape.getBounds());
                rAmount.height = blackBandY - rAmount.y;
                rAmount.inflate(-MARGIN, -MARGIN + 2);
                
                JvRectangle rPrice = new JvRectangle(rAmount);
                g2.setFont(JvGraphics.adaptFontToWidth(fntPrice.getFont(), amount, rPrice.width - 1));
                rPrice.y = blackBandY - g2.getFontMetrics().getHeight();
                drawText(g2, amount, rPrice, 4, 1);
            }

            @Override
            protected void doClick() {
                // When more is due and no split is selected, or the selected one already has a
                // method, a new split with a random 16-hex id is added and selected. A split
                // without a method then enters edit mode. Its EditAmount grows by the note's
                // value, treating non-numeric text as 0, so "20" plus a 50 note gives "70".
                DOPayment.Split selSplit = SaleFlow.getStepPayment().getSelSplit();
                if (!stepPayment.isTenderedEnough() && (selSplit == null || !selSplit.PayMethodId.isNull())) {
                    selSplit = SaleFlow.getShopCart().Payments.SplitList.add();
                    selSplit.SplitId.setString(JvString.generateRandomHex(16));
                    stepPayment.setSelSplit(selSplit);
                }
                if (selSplit != null && selSplit.PayMethodId.isNull()) {
                    selSplit.EditMode.setBoolean(true);
                    selSplit.EditAmount.setString("" + (JvString.strToIntDef(selSplit.EditAmount.getString(), 0) + detail.Amount.getInt()));
                }
                // Recorded even when no split was changed, for example when the tender is already
                // enough.
                cashInputList.add(detail.Amount.getMoney());
            }
        }
    }

    //*********************************************
    // TabOptions Class
    //*********************************************
    public class TabOptions extends TaskPadTabContent {

        //*********************************************
        // Private Fields
        //*********************************************
        private final JvComponent pBody = new JvComponent(this);
        /**
         * The function panels sit in pBody, which is wrapped in a rounded panel inside a
         * touch-scroll pane so the list can scroll.
         */
        private final JvRoundPanel pRound = new JvRoundPanel(this, pBody);
        private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pRound);

        public TabOptions(TaskPadTabContainer container) {
            super(container);
            setIconName("font-awesome-\uf0ad");
            setTitle(CFG.getLang().System.Functions.getText());
            setLayout(new BorderLayout());
            add(pScroll);
            int m = VgsDef.BoardBtn.ButtonMargin;
            pScroll.setBorder(new EmptyBorder(m, m, m, m));
            pBody.setLayout(new JvBlockLayout());
            // The tax-in-invoice action comes from the selection step and is given no icon or
            // texts here. The other three come from the payment step with their own icon, title
            // and hint.
            pBody.add(new JvFunctionPanel(this, SaleFlow.getStepSelection().aTaxInInvoice, null, null, null));
            pBody.add(new JvFunctionPanel(this, stepPayment.aOrderSplitAction, "brdgly-split.png", CFG.getLang().Lookup.TransactionType.Split.getText(), CFG.getLang().Lookup.TransactionType.SplitHint.getText()));
            pBody.add(new JvFunctionPanel(this, stepPayment.aMembershipPointAction, "brdgly-membership.png", CFG.getLang().Payment.RewardPoints.getText(), CFG.getLang().Payment.RewardPointsHint.getText()));
            pBody.add(new JvFunctionPanel(this, stepPayment.aOverAllDiscount, "font-awesome-\uf0c4", CFG.getLang().Reservation.Discount.getText(), CFG.getLang().Payment.OverAllDiscHint.getText()));
        }
    }

}
