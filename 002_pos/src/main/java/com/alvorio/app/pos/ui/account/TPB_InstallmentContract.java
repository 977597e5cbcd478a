/*
 * Shows one installment contract in a task pad. The pad has a profile panel with the contract
 * details and selected totals, a schedule tab that lists the installments with checkboxes, and a
 * toolbar with payment, reset, cancel and void actions. The constructor builds every panel, then
 * loads the contract on a background thread. It then initializes the profile, toolbar and schedule
 * on the Swing event thread. Checking installments runs recalcSelTotal, which may first ask to
 * empty the shop cart; doRecalcTotal then updates the totals and which actions are visible or
 * enabled. Payment puts the selected installments in the cart, while cancel and void confirm first
 * and then check out a refund cart prepared by the server.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.app.pos.flow.EmptyShopCartConfirmAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOInstallmentContract;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNInstallmentContractStatus;
import com.alvorio.ticket.lookup.LkSNInstallmentStatus;
import com.alvorio.ticket.lookup.LkSNRightInstallmentContract;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TPB_InstallmentContract extends TaskPadTabContainer {
    /**
     * Stays null until the background load in the constructor finishes, so every initialize method
     * and doRecalcTotal, which all read it, must run only after that load.
     */
    private DOInstallmentContract contract;
    /**
     * Set once during loading when any installment has status Succeeded; while true the void
     * action stays disabled.
     */
    private boolean hasSettledInstallments;

    private final HeaderTitle pTitle;
    private final TabSchedule tabSchedule;
    private final TPB_Profile tpbProfile;
    private final TPB_ThisToolbar tpbToolbar;
    private final JvAction aContractCancel;
    private final JvAction aContractVoid;

    /**
     * The raw id passed to the constructor, sent again to the server by doPrepareTransaction when
     * a cancel or void cart is built.
     */
    private final String InstallmentContractId;

    public TPB_InstallmentContract(IvHR context, final String installmentContractId) {
        super(context);

        this.contract = null;
        this.hasSettledInstallments = false;

        this.pTitle = new HeaderTitle(this, CFG.getLang().Installment.InstallmentContract.getText());
        // Both contract actions are created before tpbToolbar, because the toolbar constructor
        // wraps them in function panels.
        this.aContractCancel = new ContractCancelAction(this);
        this.aContractVoid = new ContractVoidAction(this);
        // tabSchedule must exist before tpbToolbar is built, since the toolbar constructor reads
        // tabSchedule.aPayment and tabSchedule.aReset.
        this.tabSchedule = new TabSchedule(this);
        this.tpbProfile = new TPB_Profile(this);
        this.tpbToolbar = new TPB_ThisToolbar(this);
        this.InstallmentContractId = installmentContractId;

        setApp(true);
        setTPBChild(this.tpbProfile);
        setTPBChildToolBar(this.tpbToolbar);

        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(pTitle, 6, 2, 1);

        addTab(this.tabSchedule);

        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                setLoading(true);
                try {
                    // If this call throws, the finally block still clears the loading state, but
                    // none of the initialize calls below are queued.
                    contract = WsBO.installment_LoadContract(installmentContractId);

                    // Stops at the first Succeeded installment, because one is enough to forbid
                    // voiding.
                    for (DOInstallmentContract.DOInstallment inst : contract.InstallmentList.getItems()) {
                        if (inst.InstallmentStatus.isLookup(LkSNInstallmentStatus.Succeeded)) {
                            hasSettledInstallments = true;
                            break;
                        }
                    }

                    // Swing components must be built on the event thread. tabSchedule goes last
                    // because its initialize runs doRecalcTotal, which writes into tpbProfile and
                    // refreshes tpbToolbar.
                    SwingUtilities.invokeLater(new Thread() {
                        @Override
                        public void run() {
                            tpbProfile.initialize();
                            tpbToolbar.initialize();
                            tabSchedule.initialize();
                        }
                    });
                } finally {
                    // Runs as soon as the load returns or fails, which can be before the queued
                    // initialization has run.
                    setLoading(false);
                }
            }
        });
    }

    /**
     * Side toolbar that holds the schedule's payment and reset buttons plus a scrollable column
     * with the contract cancel and void panels.
     */
    private class TPB_ThisToolbar extends TaskPadBody {
        private final JvRoundPanel pRound;
        private final JvTouchScrollPane pScroll;
        private final JvComponent pBody;

        public TPB_ThisToolbar(IvHR context) {
            super(context);
            this.pBody = new JvComponent(this);
            this.pRound = new JvRoundPanel(this, this.pBody);
            this.pScroll = new JvTouchScrollPane(this, this.pRound);

            // Both buttons start from TabSchedule's actions, whose visibility doRecalcTotal
            // switches on only while installments are selected.
            addTool(new JvAppleBtn(this, tabSchedule.aPayment), 2, 2, 1);
            addTool(new JvAppleBtn(this, tabSchedule.aReset), 1, 2, 1);

            int m = VgsDef.BoardBtn.ButtonMargin;
            getContentPane().setBorder(new EmptyBorder(m, m, m, m));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(this.pScroll);

            pBody.setLayout(new JvBlockLayout());
            pBody.add(new JvFunctionPanel(this, aContractCancel));
            pBody.add(new JvFunctionPanel(this, aContractVoid));
        }

        /**
         * Left empty because the whole toolbar is built in the constructor, and doRecalcTotal
         * handles enabling its actions.
         */
        public void initialize() {

        }
    }

    /**
     * Profile panel that lists the contract's fields as read-only rows and shows the count and
     * amount of the selected installments.
     */
    private class TPB_Profile extends TaskPadBody {
        private final SelectedTotalPanel pSelectedTotal;
        private final JvPrefEditorComplex pPref;
        private final JvTouchScrollPane pScroll;

        public TPB_Profile(IvHR context) {
            super(context);

            this.pSelectedTotal = new SelectedTotalPanel(this);
            this.pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
            this.pScroll = new JvTouchScrollPane(this, this.pPref);

            addTool(pSelectedTotal, 3, 4, 1);
        }

        /**
         * Needs contract to be loaded. The scroll pane is put into the content pane only here, so
         * the profile shows no fields before loading completes.
         */
        public void initialize() {
            ArrayList<DOPref.DOField> fields = new ArrayList<>();

            fields.add(createLabelField(CFG.getLang().Common.Code.getText(),
                    contract.InstallmentContractCode.getString()));
            fields.add(createLabelField(CFG.getLang().Common.Status.getText(),
                    contract.InstallmentContractStatus.getLookupDesc(CFG.getLang())));
            fields.add(createLabelField(CFG.getLang().Account.Account.getText(),
                    contract.AccountName.getString()));
            fields.add(createLabelField(CFG.getLang().Installment.InstallmentPlan.getText(),
                    contract.InstallmentPlanName.getString()));
            // An untitled category row splits the contract identity fields from the fields of the
            // transaction that issued the contract.
            fields.add(createCategoryField(""));
            fields.add(createLabelField(CFG.getLang().Common.Transaction.getText(),
                    contract.IssueTransactionCode.getString()));
            fields.add(createLabelField(CFG.getLang().Common.FiscalDate.getText(),
                    contract.CreateFiscalDate.format(VgsDef.ShortDateFormat)));
            fields.add(createLabelField(CFG.getLang().Common.DateTime.getText(),
                    contract.CreateDateTime.format(VgsDef.ShortDateTimeFormat)));

            pPref.setFields(fields);

            int m = VgsDef.BoardBtn.ButtonMargin;
            getContentPane().setBorder(new EmptyBorder(m, m, m, m));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(this.pScroll, BorderLayout.CENTER);
            getContentPane().forceRepaint();
        }

        /**
         * Builds a read-only preference row that shows the title next to a fixed display value.
         */
        private DOPref.DOField createLabelField(String title, String value) {
            DOPref.DOField field = new DOPref.DOField();
            field.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
            field.Title.setString(title);
            field.DisplayValue.setString(value);
            return field;
        }

        /**
         * Builds a category row that only has a caption and no value.
         */
        private DOPref.DOField createCategoryField(String caption) {
            DOPref.DOField field = new DOPref.DOField();
            field.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
            field.Title.setString(caption);
            return field;
        }

        /**
         * Hides the panel when items is zero. For example, 2 items totalling 12500 show "2" and
         * the amount as formatted by CFG.formatMainCurr. refreshTools then applies the visibility
         * change.
         */
        public void setTotals(int items, long amount) {
            this.pSelectedTotal.setVisible(items != 0);
            this.pSelectedTotal.lblItemsValue.setText("" + items);
            this.pSelectedTotal.lblAmountValue.setText(CFG.formatMainCurr(amount));
            refreshTools();
        }

        /**
         * Hidden at construction and shown by setTotals only while at least one installment is
         * selected.
         */
        private class SelectedTotalPanel extends BaseHeaderGroupBox {
            private final JvComponent pContent;
            private final JvShadeLabel lblItemsLabel;
            private final JvShadeLabel lblAmountLabel;
            private final JvShadeLabel lblItemsValue;
            private final JvShadeLabel lblAmountValue;

            public SelectedTotalPanel(IvHR context) {
                super(context);

                this.pContent = new JvComponent(this);
                this.lblItemsLabel = new JvShadeLabel(this, CFG.getLang().Common.Items.getText() + ":");
                this.lblAmountLabel = new JvShadeLabel(this, CFG.getLang().Common.Amount.getText() + ":");
                this.lblItemsValue = new JvShadeLabel(this);
                this.lblAmountValue = new JvShadeLabel(this);

                setVisible(false);

                setLayout(new BorderLayout());
                add(this.pContent);

                this.pContent.setBorder(new EmptyBorder(MARGIN * 2, MARGIN * 2, MARGIN * 2, MARGIN * 2));
                // A 2x2 grid with captions on the left and values on the right. The items row sits
                // at the bottom of its cell and the amount row at the top, so the two rows meet in
                // the middle.
                this.pContent.setLayout(new JvGridLayout(2, 2));
                this.pContent.add(JvGridLayout.encode(0, 0, 1, 1), initLabel(this.lblItemsLabel, SwingUtilities.LEFT, SwingUtilities.BOTTOM));
                this.pContent.add(JvGridLayout.encode(1, 0, 1, 1), initLabel(this.lblItemsValue, SwingUtilities.RIGHT, SwingUtilities.BOTTOM));
                this.pContent.add(JvGridLayout.encode(0, 1, 1, 1), initLabel(this.lblAmountLabel, SwingUtilities.LEFT, SwingUtilities.TOP));
                this.pContent.add(JvGridLayout.encode(1, 1, 1, 1), initLabel(this.lblAmountValue, SwingUtilities.RIGHT, SwingUtilities.TOP));
            }

            private JvShadeLabel initLabel(JvShadeLabel lbl, int hAlign, int vAlign) {
                VgsDef.Text.TitleFont.assignTo(lbl);
                lbl.setFrontColor(JvColor.fromHex("1c1c1c"));
                lbl.setShadeColor(JvColor.fromHex("ffffff", 128));
                lbl.setHorizontalAlignment(hAlign);
                lbl.setVerticalAlignment(vAlign);
                return lbl;
            }
        }
    }

    /**
     * Shows a wait message while the server builds a refund shop cart for this contract with the
     * given transaction type. The cart is loaded into the sale selection step and checked out, and
     * the finally block always hides the message.
     */
    private void doPrepareTransaction(final LookupItem transactionType) {
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
                try {
                    DOShopCart shopCart = WsBO.shopCart_PrepareInstallmentContractRefund(InstallmentContractId, transactionType);
                    SaleFlow.getStepSelection().loadShopCart(shopCart);
                    SaleFlow.getStepSelection().checkOut();
                } finally {
                    FrmMain.getInstance().hideMessagePanel();
                }
            }
        });
        // Runs right after the thread is started, not after it finishes, so the task pad goes back
        // to its default page while the cart is still being prepared.
        getTaskPad().goToDefault();
    }

    /**
     * Any button other than Yes closes the dialog and does nothing.
     */
    private void prepareTransaction(final LookupItem transactionType) {
        MsgDlg.showConfirm(CFG.getLang().Common.Confirm.getText(), new IMsgDlgListener() {
            @Override
            public void btnClicked(MsgDlgBtn btn) {
                if (btn == MsgDlgBtn.btnYes) {
                    doPrepareTransaction(transactionType);
                }
            }
        });
    }

    /**
     * Schedule tab that lists every installment of the contract in a checkable grid and turns the
     * checked rows into a selection for payment.
     */
    private class TabSchedule extends TaskPadTabContent {
        private final JvTableDef tabledef;
        private final TouchGrid<DOInstallmentContract.DOInstallment> pList;

        private final PaymentAction aPayment;
        private final ResetAction aReset;
        /**
         * Rebuilt from scratch by each recalcSelTotal. It holds only checked rows whose status is
         * neither Succeeded nor WrittenOff, so installments already settled or written off are
         * never paid again.
         */
        private final ArrayList<DOInstallmentContract.DOInstallment> selectedInstallments;

        public TabSchedule(TaskPadTabContainer taskPadTabContainer) {
            super(taskPadTabContainer);
            // Grid rows are half the height of a flat list item.
            this.tabledef = new JvTableDef(TabSchedule.class, "InstContractDetailTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
            this.aPayment = new PaymentAction(this);
            this.aReset = new ResetAction(this);
            this.selectedInstallments = new ArrayList<>();

            setIconName("calendar.png");
            setTitle(CFG.getLang().Installment.Installments.getText());
            setFillColor(Color.WHITE);

            // touchGridHelper is already set here, because field initializers run before the
            // constructor body, even though the field is declared further down.
            this.pList = new TouchGrid<>(this, touchGridHelper, tabledef);
            setLayout(new BorderLayout());
            add(this.pList);
        }

        /**
         * doRecalcTotal runs with an empty selection, which hides payment and reset and sets
         * cancel and void from the contract status and user rights alone.
         */
        public void initialize() {
            this.pList.startSearch();
            doRecalcTotal();
        }

        private void recalcSelTotal() {
            // Captured before clear so the code can tell when the selection goes from nothing to
            // something.
            boolean oldEmpty = selectedInstallments.isEmpty();
            selectedInstallments.clear();

            for (TouchGridRow<DOInstallmentContract.DOInstallment> row : this.pList.getCheckedRows()) {
                if (!row.getDoc().InstallmentStatus.isLookup(
                        LkSNInstallmentStatus.Succeeded,
                        LkSNInstallmentStatus.WrittenOff)) {
                    selectedInstallments.add(row.getDoc());
                }
            }

            // The cart is checked only when the first payable installment gets selected.
            // Confirming recalculates the totals; aborting unchecks every row and returns without
            // recalculating.
            if (oldEmpty && !selectedInstallments.isEmpty()) {
                SaleFlow.getStepSelection().emptyShopCartConfirm(new EmptyShopCartConfirmAdapter() {
                    @Override
                    protected void doConfirm() {
                        doRecalcTotal();
                    }

                    @Override
                    protected void doAbort() {
                        TabSchedule.this.pList.setCheckAll(false);
                    }
                });
            } else {
                doRecalcTotal();
            }
        }

        /**
         * Adds up the amounts of the selected installments; for example, installments of 5000 and
         * 7500 give a count of 2 and a total of 12500.
         */
        private void doRecalcTotal() {
            long total = 0;
            for (DOInstallmentContract.DOInstallment inst : selectedInstallments) {
                total += inst.InstallmentAmount.getMoney();
            }

            tpbProfile.setTotals(selectedInstallments.size(), total);
            aPayment.setVisible(!selectedInstallments.isEmpty());
            aReset.setVisible(!selectedInstallments.isEmpty());
            tpbToolbar.refreshTools();

            // Cancel and void are offered only for contracts that are Active or Blocked.
            boolean statusVoidable = contract.InstallmentContractStatus.isLookup(
                    LkSNInstallmentContractStatus.Active, LkSNInstallmentContractStatus.Blocked
            );
            boolean canCancel = LkSNRightInstallmentContract.Cancel.check(CFG.getRights().InstallmentContracts);
            boolean canVoid = LkSNRightInstallmentContract.Void.check(CFG.getRights().InstallmentContracts);

            // Cancel needs an empty selection, a voidable status and the Cancel right. Void also
            // needs the Void right and no installment with status Succeeded.
            aContractCancel.setEnabled(selectedInstallments.isEmpty() && statusVoidable && canCancel);
            aContractVoid.setEnabled(selectedInstallments.isEmpty() && statusVoidable && canVoid && !hasSettledInstallments);
        }

        /**
         * Connects the grid to the loaded contract: checkbox changes and finished loads both run
         * recalcSelTotal, and searches are answered from memory.
         */
        private final transient ITouchGridHelper<DOInstallmentContract.DOInstallment> touchGridHelper = new ITouchGridHelper<DOInstallmentContract.DOInstallment>() {
            @Override
            public void rowClicked(TouchGridRow<DOInstallmentContract.DOInstallment> row) {}

            @Override
            public void checkedChanged() {
                recalcSelTotal();
            }

            @Override
            public void dataLoaded(boolean every) {
                recalcSelTotal();
            }

            @Override
            public SearchBridgeBean<DOInstallmentContract.DOInstallment> performeSearch(int pageNum, int pageSize) {
                // pageNum and pageSize are ignored, so one result carries every installment of the
                // loaded contract along with its full count.
                SearchBridgeBean<DOInstallmentContract.DOInstallment> result = new SearchBridgeBean<>();
                result.items = contract.InstallmentList.getItems();
                result.recordCount = contract.InstallmentList.getSize();
                return result;
            }

            @Override
            public TouchGridRow<DOInstallmentContract.DOInstallment> createRow(DOInstallmentContract.DOInstallment document) {
                return null;
            }

            @Override
            public LookupItem findCommonStatus(DOInstallmentContract.DOInstallment document) {
                // A row's status comes from the installment's CommonStatus lookup value.
                return document.CommonStatus.getLkValue();
            }

            @Override
            public Component getCellCustomComponent(DOInstallmentContract.DOInstallment document, String bindField) {
                return null;
            }

            @Override
            public String getCellCustomValue(DOInstallmentContract.DOInstallment document, String bindField, String defVal) {
                return defVal;
            }
        };

        /**
         * Adds one settlement line per selected installment, with the contract code, installment
         * number and amount, then checks out the cart.
         */
        private class PaymentAction extends JvAction {
            public PaymentAction(IvHR context) {
                super(context);
                setIconName("brdgly-checkout.png");
            }

            @Override
            public void execute(ActionEvent e) {
                for (DOInstallmentContract.DOInstallment inst : selectedInstallments) {
                    SaleFlow.shopCartController.addInstallmentSettlementToCart(
                            contract.InstallmentContractCode.getString(),
                            inst.InstallmentNumber.getInt(),
                            inst.InstallmentAmount.getMoney());
                }
                SaleFlow.getStepSelection().checkOut();
            }
        }

        /**
         * Clears the selection by unchecking every row in the schedule grid.
         */
        private class ResetAction extends JvAction {
            public ResetAction(IvHR context) {
                super(context);
                setIconName("font-awesome-\uf00d");
            }

            @Override
            public void execute(ActionEvent e) {
                pList.setCheckAll(false);
            }
        }
    }

    /**
     * Asks for confirmation and then checks out a cart with the contract cancel transaction type;
     * doRecalcTotal decides when it is enabled.
     */
    private class ContractCancelAction extends JvAction {
        public ContractCancelAction(IvHR context) {
            super(context);
            setIconName("font-awesome-\uf05e");
            setCaption(CFG.getLang().Installment.ContractCancelShort.getText());
            setTextHint(CFG.getLang().Installment.ContractCancelHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            prepareTransaction(LkSNTransactionType.InstContrCancel);
        }
    }

    /**
     * Same flow as cancel but with the void transaction type; it also stays disabled once any
     * installment has been settled.
     */
    private class ContractVoidAction extends JvAction {
        public ContractVoidAction(IvHR context) {
            super(context);
            setIconName("font-awesome-\uf00d");
            setCaption(CFG.getLang().Installment.ContractVoidShort.getText());
            setTextHint(CFG.getLang().Installment.ContractVoidHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            prepareTransaction(LkSNTransactionType.InstContrVoid);
        }
    }
}
