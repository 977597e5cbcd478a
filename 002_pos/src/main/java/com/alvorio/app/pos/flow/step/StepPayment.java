/*
 * Runs the payment step of a sale: it works on the shop cart's payment object and its list of
 * splits, sets the amount due when the step activates, and rebuilds tendered and balance whenever
 * a split changes. UI code selects a split and fills it through the setAmount overloads or
 * assignSplit. recalc() then refreshes totals, clears the selection and appends an empty insert
 * split while too little has been tendered. Confirm, cancel and void work runs on worker threads
 * that call payment plugins, saves each split through BLPos, and then reports to SaleFlow that the
 * step is done, failed or aborted. Selection and item listeners are notified of changes, and
 * action states follow the processing flag, the tendered state and the refund flag.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.forms.FrmOverAllDiscountAmount;
import com.alvorio.app.pos.forms.FrmOverAllDiscountAmountAdapter;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.app.pos.library.OriginalPaymentList;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.JvWeakList;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.entity.dataobject.DOPlgSettings_Pay_CreditCard;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.TransactionController;
import com.alvorio.ticket.lookup.LkSNAuthorizerType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.ArrayList;

public class StepPayment extends Step {

    /**
     * Fired with this instance as the source by setTenderedEnough when the tendered-enough state
     * flips, and also on every call while the deposit amount is positive.
     */
    public static final String EVENT_TenderedEnoughChanged = "EVENT_TenderedEnoughChanged";
    /**
     * Fired with StepPayment.class as the source, not an instance, after an overall discount is
     * accepted, so listeners must subscribe on the class.
     */
    public static final String EVENT_PaymentOptionApplied = "EVENT_PaymentOptionApplied";

    /**
     * Each action is owned by Application.hr; updateActions sets its enabled and visible state on
     * activation, on each enable/disable pass and on each setTenderedEnough call.
     */
    public final JvAction aPaymentConfirm = new PaymentConfirmAction(Application.hr);
    public final JvAction aPaymentPayLater = new PaymentPayLaterAction(Application.hr);
    public final JvAction aPaymentCancel = new PaymentCancelAction(Application.hr);
    public final JvAction aPaymentSupervisorLogin = new PaymentSupervisorLoginAction(Application.hr);
    public final JvAction aOrderSplitAction = new OrderSplitAction(Application.hr);
    public final JvAction aMembershipPointAction = new MembershipPointAction(Application.hr);
    public final JvAction aOverAllDiscount = new OverAllDiscountAction(Application.hr);

    /**
     * Captured once in the constructor from the current shop cart, so every total, split and
     * change calculation in this class reads and writes this one payment object.
     */
    private final DOPayment dobjPayment;
    /**
     * When true, Due is the negated refund amount, recalcTotals counts only unapproved splits, and
     * cancel and overall discount stay disabled.
     */
    private final boolean refund;
    /**
     * When true, recalcAmountDue sets Due to the negated normal amount due instead of the refund
     * amount.
     */
    private final boolean failedUpload;
    /**
     * Split the setAmount overloads, assignSplit and the flush methods act on; while it is null
     * they do nothing or throw.
     */
    private DOPayment.Split selSplit = null;

    /**
     * Both listener lists are locked on the list itself for add, remove and notification, so a
     * listener can be registered from any thread.
     */
    private final transient JvWeakList<IvDataChangeListener> selChangeListenerList = new JvWeakList<>();
    private final transient JvWeakList<IvDataChangeListener> itemChangeListenerList = new JvWeakList<>();
    /**
     * Last value passed to setTenderedEnough; comparing against it decides whether the change
     * event fires.
     */
    private boolean tenderedEnough = false;
    /**
     * True from the start of paymentConfirm until its worker finishes; while set, confirm, cancel
     * and discount are disabled.
     */
    private boolean processing = false;
    /**
     * setAmount(long) falls back to the default cash method only if its id is in this array; the
     * empty starting array means no fallback until it is set.
     */
    private String[] activePayMethodIDs = new String[0];

    /**
     * Holds original payment amounts that are put back whenever a split fails validation, is
     * removed or is voided.
     */
    private OriginalPaymentList originalPaymentList = new OriginalPaymentList();

    public StepPayment(boolean refund, boolean failedUpload) {
        this.refund = refund;
        this.failedUpload = failedUpload;
        // The shop cart's Payments object is read here, so the step must be built after SaleFlow
        // has its shop cart.
        this.dobjPayment = SaleFlow.getShopCart().Payments;
    }

    @Override
    protected void doActivate() {
        super.doActivate();
        // Cleared on each activation so the actions are not left disabled by an earlier confirm;
        // recalcAmountDue then sets Due and runs recalc, which rebuilds totals and the insert
        // split.
        processing = false;
        recalcAmountDue();
    }

    @Override
    public void activate() {
        super.activate();
        // Runs after the base activation so the action states are set once that activation has
        // finished.
        updateActions();
    }

    @Override
    protected void doEnableDisable() {
        super.doEnableDisable();
        updateActions();
    }

    @Override
    public void beforeSkipStep() {
        // Foreign exchange transactions keep their splits when the step is skipped; every other
        // type clears them. The transaction is then initialised and the last payment recorded as
        // zeros.
        if (!SaleFlow.isTransactionType(LkSNTransactionType.ForeignExchange)) {
            SaleFlow.getShopCart().Payments.clear();
        }
        BLPos.initTransaction(SaleFlow.getShopCart());
        SaleFlow.setLastTransPayment(0, 0, 0);
    }

    @Override
    protected boolean doStepNeeded(boolean forward) {

        DOShopCart shopCart = SaleFlow.getShopCart();

        // Selection time in tenths of a second: elapsed milliseconds divided by 100, so 12,345 ms
        // gives 123.
        int selDurationTens = (int) ((System.currentTimeMillis() - shopCart.TransactionStartTime.getLong()) / 100);

        // Capped at Short.MAX_VALUE (32,767 tenths, about 54.6 minutes) so longer selections still
        // fit the field.
        shopCart.DurationSelection.setInt(Math.min(Short.MAX_VALUE, selDurationTens));

        // Starts from total minus already paid; a sale void uses the negated TotalDue instead, and
        // an instalment contract takes off its financed part. Example: total 100.00, paid 30.00,
        // financed 50.00 leaves 20.00, so the step is needed.
        long amountDue = shopCart.TotalAmount.getMoney()
                - shopCart.Reservation.PaidAmount.getMoney();

        if (SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid)) {
            amountDue = -shopCart.TotalDue.getMoney();
        }

        if (!shopCart.InstallmentContractIssue.InstallmentContractId.isNull()) {
            amountDue -= shopCart.InstallmentContractIssue.FinancedAmount.getMoney();
        }

        // The checks below run in order and later ones override earlier ones, so the
        // transaction-type rules win over the account rule.
        boolean dopay = amountDue != 0;

        // For a cart tied to an account, a nonzero amount still needs payment only if a deposit, a
        // payment or a paid state is wished, or the transaction is a sale void.
        if (dopay && !shopCart.AccountId.isNull()) {
            dopay = shopCart.Reservation.WishedDeposit.getBoolean()
                    || shopCart.Reservation.WishedPayment.getBoolean()
                    || shopCart.Reservation.Paid.getBoolean()
                    || shopCart.Transaction.TransactionType
                            .isLookup(LkSNTransactionType.SaleVoid);
        }

        // Instalment contract void and cancel always show the step, even when the amount due is
        // zero.
        if (SaleFlow.isTransactionType(LkSNTransactionType.InstContrVoid,
                LkSNTransactionType.InstContrCancel)) {
            dopay = true;
        }

        // Voucher issue needs payment only when the voucher's Payment flag is set.
        if (dopay && SaleFlow.isTransactionType(LkSNTransactionType.VoucherIssue)) {
            dopay = shopCart.VoucherIssue.Payment.getBoolean();
        }

        // Voucher redemption never shows the payment step.
        if (SaleFlow.isTransactionType(LkSNTransactionType.VoucherRedeem)) {
            dopay = false;
        }

        // Credit settlement with at least one credit item, or a deposit on account with a nonzero
        // wished advance, forces the step regardless of the checks above.
        if (SaleFlow.isTransactionType(LkSNTransactionType.CreditSettlement)) {
            if (shopCart.CreditItems.getItems().size() > 0) {
                dopay = true;
            }
        } else if (SaleFlow.isTransactionType(LkSNTransactionType.DepositOnAccount)) {
            if (shopCart.WishedAdvPaymentAmount.getMoney() != 0) {
                dopay = true;
            }
        }
        return dopay;
    }

    // <editor-fold defaultstate="collapsed" desc="Member classes">
    // <editor-fold defaultstate="collapsed" desc="actions">
    private class PaymentConfirmAction extends JvAction {
        
        public PaymentConfirmAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            // Delegates to paymentConfirm, which runs the actual work on a worker thread.
            paymentConfirm();
        }
    }

    private static class PaymentPayLaterAction extends JvAction {
        
        public PaymentPayLaterAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf1da");
        }

        @Override
        public void execute(ActionEvent e) {

            // Pays nothing now: it clears all splits and the wished payment flag, initialises the
            // transaction, records a zero last payment and moves the flow past this step.
            SaleFlow.getShopCart().Payments.clear();
            SaleFlow.getShopCart().Reservation.WishedPayment.setBoolean(false);
            BLPos.initTransaction(SaleFlow.getShopCart());
            SaleFlow.setLastTransPayment(0, 0, 0);
            SaleFlow.stepDone(SaleFlow.getStepPayment());
        }
    }

    private class PaymentCancelAction extends JvAction {
        
        public PaymentCancelAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            // sets sale interrupted if it isn't an empty transaction
            TransactionController trnctrl
                    = SaleFlow.shopCartController.getTransactionController();

            // The sale is marked interrupted only when a transaction is already open.
            if (trnctrl.getCurrTransaction() != null) {
                trnctrl.setCurrentSaleInterrupted(true);
            }

            // With no splits, or only the amountless insert split, there is nothing to lose, so
            // cancelling proceeds without asking.
            if (isEmptySplits()) {
                paymentCancel();
                return;
            }

            String caption;
            // The question differs when approved splits exist, because cancelling then voids them
            // through their plugins.
            if (approvedPaymentsPresent()) {
                caption = CFG.getLang().Payment.VoidPayments.getText();
            } else {
                caption = CFG.getLang().Payment.BackToSelection.getText();
            }
            // Only the Yes button continues; any other answer leaves the payments as they are.
            MsgDlg.showConfirm(caption, new MsgDlgAdapter() {
                
                @Override
                protected void doBtnClicked(MsgDlgBtn btn) {
                    if (btn == MsgDlgBtn.btnYes) {
                        paymentCancel();
                    }
                }
            });
        }
    }

    private class PaymentSupervisorLoginAction extends JvAction {

        private FrmSupervisorLogin form = null;

        public PaymentSupervisorLoginAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf007");
        }

        @Override
        public void execute(ActionEvent e) {
            // The login form is created on the first use and reused by later calls.
            if (form == null) {
                form = new FrmSupervisorLogin(this,
                        new FrmSupervisorLogin.Adapter() {
                    @Override
                    public void confirmed(DOEnt_User.DOUser user) {
                        // The confirmed user becomes the supervisor, and the step's enable/disable
                        // pass is rerun so action states reflect that login; cancelling changes
                        // nothing.
                        CFG.setSupUser(user);
                        StepPayment.this.doEnableDisable();
                    }

                    @Override
                    public void cancelled() {
                    }
                }, true);
            }
            form.showDialog();
        }
    }

    private static class OrderSplitAction extends JvAction {
        
        public OrderSplitAction(IvHR owner) {
            super(owner);

            setCaption(CFG.getLang().Lookup.TransactionType.Split.getText());
            setIconName("brdgly-split.png");
        }

        @Override
        public void execute(ActionEvent e) {
            // Leaves this step for the order split step; updateActions shows this action only for
            // carts with an open tab.
            SaleFlow.stepJump(SaleFlow.getStepPayment(), SaleFlow.getStepOrderSplit());
        }
    }

    private class OverAllDiscountAction extends JvAction {
        
        public OverAllDiscountAction(IvHR owner) {
            super(owner);

            setCaption(CFG.getLang().Reservation.Discount.getText());
            setIconName("font-awesome-\uf0c4");
        }

        @Override
        public void execute(ActionEvent e) {
            FrmOverAllDiscountAmount.execute(new FrmOverAllDiscountAmountAdapter() {
                
                @Override
                public void acceptDiscount(long discount) {
                    // The discount changes the cart totals, so the amount due is recomputed before
                    // listeners are told a payment option was applied.
                    SaleFlow.shopCartController.setOverAllDiscount(discount);

                    recalcAmountDue();

                    JvEventDispatcher.fire(StepPayment.class, EVENT_PaymentOptionApplied);
                }
            });
        }
    }

    private static class MembershipPointAction extends JvAction {

        public MembershipPointAction(IvHR owner) {
            super(owner);

            setCaption(CFG.getLang().Payment.RewardPoints.getText());
            setIconName("brdgly-membership.png");
        }

        @Override
        public void execute(ActionEvent e) {
            // When a medium is read, its reference is handed to the membership point step before
            // the flow jumps there, so that step starts with the medium already set.
            FrmMediaPickup.execute(true, false, true, false, new FrmMediaPickupAdapter() {
                
                @Override
                public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef,
                        boolean manualInput) {
                    SaleFlow.getStepMembershipPoint().setMediaRef(mediaRef);
                    SaleFlow.stepJump(SaleFlow.getStepPayment(), SaleFlow.getStepMembershipPoint());
                }
            });
        }
    }
    // </editor-fold>
    // </editor-fold>

    public OriginalPaymentList getOriginalPaymentList() {
        return originalPaymentList;
    }

    public long getBalance() {
        // Due minus tendered, as last computed by recalcTotals; negative means more was tendered
        // than due.
        return dobjPayment.Balance.getMoney();
    }

    /**
     * Fills the selected split from the payment plugin found by payMethodAK: icon, method id,
     * name, payment type and amount. CurrencyAmount is the amount times the split's exchange rate,
     * rounded; 1,000 at a rate of 1.1 gives 1,100. The split goes back to ToBeApproved and recalc
     * then clears the selection.
     */
    public void setAmount(String payMethodAK, long amount) {
        if (selSplit != null) {
            PlgPayBase pluginInstance = PluginManager.getPluginInstance(
                    PlgPayBase.class, payMethodAK);

            selSplit.IconName.setString(pluginInstance.getIconName());
            selSplit.PayMethodId.setString(payMethodAK);
            selSplit.PayMethodName.setString(pluginInstance.getPluginInstanceDesc());
            selSplit.PaymentType.setLkValue(pluginInstance.getPaymentType());
            selSplit.Amount.setMoney(amount);
            selSplit.CurrencyAmount.setMoney(
                    Math.round(amount * (double) selSplit.ExchangeRate.getFloat()));
            selSplit.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
            recalc();
        }
    }

    /**
     * Keeps the split's own amount, or uses the whole remaining balance when the amount is null.
     * Example: due 5,000 with 2,000 tendered, an empty insert split gets 3,000.
     */
    public void setAmount(String payMethodAK) {
        if (selSplit != null) {
            long amount = selSplit.Amount.getMoney();

            if (selSplit.Amount.isNull()) {
                amount = dobjPayment.Balance.getMoney();
            }

            setAmount(payMethodAK, amount);
        }
    }

    /**
     * Uses the split's own method, otherwise the default cash method if it is active; with
     * neither, the call does nothing.
     */
    public void setAmount(long amount) {
        if (selSplit != null) {
            String payMethodId = selSplit.PayMethodId.getString();

            if (payMethodId == null) {
                payMethodId = getDefaultPayMethodId();

                if (!JvArray.contains(payMethodId, activePayMethodIDs)) {
                    payMethodId = null;
                }
            }

            if (payMethodId != null) {
                PlgPayBase pluginInstance = PluginManager.getPluginInstance(
                        PlgPayBase.class, payMethodId);

                // Adds this split's current amount back to the balance so the check sees the
                // balance as if this split were empty. Example: due 100 with this split at 40
                // gives a balance of 60, and 100 is passed.
                checkAmountTooHigh(
                        dobjPayment.Balance.getMoney() + selSplit.Amount.getMoney(),
                        amount, pluginInstance.getMaxChangeAmount(),
                        selSplit.SplitId.getString());
                setAmount(payMethodId, amount);
            }
        }
    }

    /**
     * Assigns a saved split to a new split and executes validation
     *
     * @param split the split which you need to assign
     */
    public void assignSplit(DOPayment.Split split) {
        // Replaces the selected split's content with a saved split; clearing first stops fields
        // the saved split lacks from surviving, and the descriptive fields are then refreshed from
        // the plugin.
        if (selSplit != null) {
            PlgPayBase pluginInstance = PluginManager.getPluginInstance(
                    PlgPayBase.class, split.PayMethodId.getString());

            selSplit.clear();
            selSplit.assign(split);
            selSplit.PayMethodName.setString(pluginInstance.getPluginInstanceDesc());
            selSplit.PaymentType.setLkValue(pluginInstance.getPaymentType());
            selSplit.IconName.setString(pluginInstance.getIconName());

            // Card payments take the authorizer type from the plugin's JSON settings, or Internal
            // when no authorizer is configured.
            if (pluginInstance.getPaymentType().isLookup(LkSNPaymentType.CreditCard)) {
                DOPlgSettings_Pay_CreditCard settings
                        = new DOPlgSettings_Pay_CreditCard();
                settings.setJSONString(pluginInstance.getSettings());
                if (settings.Authorizer.isNull()) {
                    selSplit.Detail.CreditCard.AuthorizerType.setLkValue(
                            LkSNAuthorizerType.Internal);
                } else {
                    selSplit.Detail.CreditCard.AuthorizerType.assign(
                            settings.Authorizer);
                }
            }

            if (selSplit.Status.isNull()) {
                selSplit.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
            }

            // Pending splits whose plugin needs validation are validated asynchronously; with no
            // open transaction, one is initialised and the split saved first. validateSplit calls
            // recalc itself, so only the other path calls it here.
            if (selSplit.Status.isLookup(LkSNPaymentStatus.ToBeApproved)
                    && pluginInstance.isValidationNeeded()) {

                DOShopCart shopCart = getShopCart();

                if (SaleFlow.shopCartController.getTransactionController().getCurrTransaction() == null) {
                    BLPos.initTransaction(shopCart);
                    BLPos.savePaymentSplit(shopCart, selSplit);
                }
                validateSplit(pluginInstance, shopCart, selSplit);
            } else {
                recalc();
            }
        }
    }

    public void validateSplit(final PlgPayBase pluginInstance,
            final DOShopCart shopCart, final DOPayment.Split split) {

        // Runs off the calling thread; the processing message is shown for the whole run and
        // hidden in the finally block even when validation throws.
        JvThreadUtils.run(new Thread() {
            
            @Override
            public void run() {
                FrmMain.getInstance().showMessagePanel(
                        CFG.getLang().Payment.ProcessingPayments.getText());
                try {
                    try {
                        // A true result approves the split; false marks it failed and puts back
                        // the original payment amount. The split is saved in both cases.
                        if (pluginInstance.validate(split)) {
                            split.Status.setLkValue(LkSNPaymentStatus.Approved);
                        } else {
                            split.Status.setLkValue(LkSNPaymentStatus.Failed);
                            originalPaymentList.restoreOriginalPaymentAmount(split);
                        }
                        BLPos.savePaymentSplit(shopCart, split);
                    } catch (Throwable t) {
                        // On an exception the split is marked failed, the original amount is
                        // restored and saved, and the error is rethrown, so the change and recalc
                        // steps below are skipped.
                        split.Status.setLkValue(LkSNPaymentStatus.Failed);
                        originalPaymentList.restoreOriginalPaymentAmount(split);
                        BLPos.savePaymentSplit(shopCart, split);
                        JvUtils.rethrow(t);
                    }

                    long change = 0;

                    // Change exists only when Due and Balance have opposite signs, meaning more
                    // was tendered than due. Example: due 50.00 and tendered 60.00 give a balance
                    // of -10.00, which becomes the change amount.
                    if ((dobjPayment.Due.getMoney() > 0
                            && dobjPayment.Balance.getMoney() < 0)
                            || (dobjPayment.Due.getMoney() < 0
                            && dobjPayment.Balance.getMoney() > 0)) {
                        change = dobjPayment.Balance.getMoney();
                    }

                    if (change != 0) {
                        // The change split gets a new UUID, is flagged as change, and is cash in
                        // the main currency at rate 1, already approved, before it is saved
                        // through BLPos.
                        DOPayment.Split changeSplit = new DOPayment.Split();
                        changeSplit.SplitId.setString(JvUtils.newSqlStrUUID());
                        changeSplit.Change.setBoolean(true);
                        changeSplit.PaymentType.setLkValue(LkSNPaymentType.Cash);
                        changeSplit.Amount.assign(dobjPayment.Balance);
                        changeSplit.CurrencyAmount.assign(dobjPayment.Balance);
                        changeSplit.ExchangeRate.setFloat(1);
                        changeSplit.CurrencyISO.setString(
                                CFG.getMainCurrency().ISOCode.getString());
                        changeSplit.Status.setLkValue(LkSNPaymentStatus.Approved);
                        BLPos.savePaymentSplit(shopCart, changeSplit);
                    }
                    recalc();
                } finally {
                    FrmMain.getInstance().hideMessagePanel();
                }
            }
        });
    }

    private void voidValidatedSplit(final DOPayment.Split split,
            final PlgPayBase pluginInstance) {

        // Voids one approved split off the calling thread; recalc runs in the finally block, so
        // totals and the insert split are rebuilt even when the void throws.
        JvThreadUtils.run(new Thread() {
            
            @Override
            public void run() {
                FrmMain.getInstance().showMessagePanel(
                        CFG.getLang().Payment.ProcessingPayments.getText());
                try {
                    DOShopCart shopCart = getShopCart();
                    doVoidValidatedSplit(shopCart, split, pluginInstance);
                } finally {
                    recalc();

                    FrmMain.getInstance().hideMessagePanel();
                }
            }
        });
    }

    private void checkMaxChange(Long splitMaxChange, long splitAmount, String splitId) {
        // All comparisons use absolute values, so the check works the same for sales and for
        // negative refund amounts.
        long amountDue = Math.abs(dobjPayment.Due.getMoney());
        long amountTendered = Math.abs(splitAmount);
        long maxChange = 0;
        // In case the plugin does not specify a max change amount,
        // we assume the max change amount is equal to the split.
        // This will basically negate the "too high" check.
        if (splitMaxChange == null) {
            maxChange = Math.abs(splitAmount);
        } else {
            maxChange = Math.min(Math.abs(splitMaxChange.longValue()), Math.abs(splitAmount));
        }
        DOPayment payments = getShopCart().Payments;
        // Only other splits count (different SplitId) that have a pay method and are still
        // pending; approved splits are already part of the balance and are skipped.
        for (DOPayment.Split split : payments.SplitList) {
            Long pluginMaxChange = null;
            if (!split.PayMethodId.isNull()
                    && !JvString.isSameString(splitId, split.SplitId.getString())) {
                if (split.Status.isNull()
                        || split.Status.isLookup(LkSNPaymentStatus.ToBeApproved)) {
                    amountTendered += Math.abs(split.Amount.getMoney());
                    PlgPayBase pluginInstance = PluginManager.getPluginInstance(
                            PlgPayBase.class, split.PayMethodId.getString());
                    pluginMaxChange = pluginInstance.getMaxChangeAmount();
                    if (pluginMaxChange == null) {
                        pluginMaxChange = Math.abs(split.Amount.getMoney());
                    } else {
                        pluginMaxChange = Math.min(pluginMaxChange.longValue(), Math.abs(split.Amount.getMoney()));
                    }
                    // The allowed change becomes the largest per-split limit among the candidates,
                    // so one permissive pending split allows change for the whole payment.
                    if (Math.abs(pluginMaxChange.longValue()) > Math.abs(maxChange)) {
                        maxChange = pluginMaxChange.longValue();
                    }
                }
            }
        }
        // Rejects when the tendered total exceeds the due amount by more than the allowed change.
        // Example: due 100 and a 150 split whose plugin allows no change (limit 0) gives an excess
        // of 50 over 0 and an error; with no plugin limit, the allowed change is 150 and 50 is
        // accepted.
        if (amountTendered > amountDue && amountTendered - amountDue > maxChange) {
            throw new EUserException(CFG.getLang().Payment.AmountTooHighError.getText());
        }
    }

    public void checkAmountTooHigh(long balance, long amount, Long maxChangeAmount, String splitId) {
        // With a nonzero balance, an amount above 1,000 times that balance is rejected at once; a
        // balance of 20 rejects 25,000. A zero balance skips this test and goes straight to the
        // change check.
        if (balance != 0 && Math.abs(amount) > Math.abs(balance * 1000)) {
            throw new EUserException(CFG.getLang().Payment.AmountTooHighError.getText());
        } else {
            checkMaxChange(maxChangeAmount, amount, splitId);
        }
    }

    public void recalc() {
        // Totals come first so the tendered state is current; deselecting then removes every split
        // without a pay method, and addInsertSplitIfNeeded either adds and selects a fresh insert
        // split or may auto-confirm.
        recalcTotals();
        setSelSplit(null);
        addInsertSplitIfNeeded();
    }

    public void removeSplit(final DOPayment.Split split) {

        PlgPayBase pluginInstance = PluginManager.getPluginInstance(
                PlgPayBase.class, split.PayMethodId.getString());

        // An approved split whose plugin needs validation must be voided through that plugin after
        // the user confirms; any other split, including one whose plugin is not found, is dropped
        // at once with its original amount restored.
        if (pluginInstance != null
                && !split.Status.isNull()
                && split.Status.getLkValue().isLookup(LkSNPaymentStatus.Approved)
                && pluginInstance.isValidationNeeded()) {
            MsgDlg.showConfirm(CFG.getLang().Payment.VoidApprovedPayment.getText(),
                    new MsgDlgAdapter() {
                        @Override
                        protected void doBtnClicked(MsgDlgBtn btn) {
                            if (btn == MsgDlgBtn.btnYes) {
                                voidValidatedSplit(split, pluginInstance);
                            }
                        }
                    });
        } else {
            originalPaymentList.restoreOriginalPaymentAmount(split);
            dobjPayment.SplitList.remove(split);
            recalc();
        }
    }

    public DOPayment.Split getSelSplit() {
        return selSplit;
    }

    public void setSelSplit(DOPayment.Split selSplit) {
        // Work is done only when the selection actually changes.
        if (this.selSplit != selSplit) {
            this.selSplit = selSplit;

            // Splits without a pay method are collected first and removed afterwards so the list
            // is not changed while it is iterated; the new selection is kept even if it has no pay
            // method, which is how an unused insert split disappears once the selection moves.
            ArrayList<DOPayment.Split> removeList = new ArrayList<>();
            for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
                if (split.PayMethodId.isNull() && split != selSplit) {
                    removeList.add(split);
                }
            }

            if (removeList.size() > 0) {
                for (DOPayment.Split split : removeList) {
                    dobjPayment.SplitList.remove(split);
                }
                // Item listeners are notified only when something was removed; selection listeners
                // are notified on every change.
                fireItemChange();
            }

            fireSelChange();
        }
    }

    public void addSelChangeListener(IvDataChangeListener l) {
        synchronized (selChangeListenerList) {
            // A listener already in the list is not added twice.
            if (!selChangeListenerList.contains(l)) {
                selChangeListenerList.add(l);
            }
        }
    }

    public void removeSelChangeListener(IvDataChangeListener l) {
        synchronized (selChangeListenerList) {
            selChangeListenerList.remove(l);
        }
    }

    public void addItemChangeListener(IvDataChangeListener l) {
        synchronized (itemChangeListenerList) {
            if (!itemChangeListenerList.contains(l)) {
                itemChangeListenerList.add(l);
            }
        }
    }

    public void removeItemChangeListener(IvDataChangeListener l) {
        synchronized (itemChangeListenerList) {
            itemChangeListenerList.remove(l);
        }
    }

    public DOPayment getDOPayment() {
        return dobjPayment;
    }

    public void emptyPayments() {
        // The original payment list is reached through the step that SaleFlow holds; afterwards an
        // insert split is added if needed, totals are recomputed and item listeners notified.
        dobjPayment.SplitList.clear();
        SaleFlow.getStepPayment().getOriginalPaymentList().clear();
        addInsertSplitIfNeeded();
        recalcTotals();
        fireItemChange();
    }

    public boolean isTenderedEnough() {
        // A positive due is covered once the balance reaches zero or below; a zero or negative due
        // is covered once the balance reaches zero or above. Example: due -30 with balance -10 is
        // not yet covered.
        if (dobjPayment.Due.getMoney() > 0) {
            return dobjPayment.Balance.getMoney() <= 0;
        } else {
            return dobjPayment.Balance.getMoney() >= 0;
        }
    }

    public void setTenderedEnough(boolean value) {
        // The event fires on a change of state, and also on every call while a deposit is tendered
        // so listeners can refresh the deposit amount; action states are updated each time.
        if (tenderedEnough != value) {
            tenderedEnough = value;
            JvEventDispatcher.fire(this, EVENT_TenderedEnoughChanged);
        } else if (getDepositAmount() > 0) {
            JvEventDispatcher.fire(this, EVENT_TenderedEnoughChanged);
        }
        updateActions();
    }

    private boolean approvedPaymentsPresent() {
        for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
            if (split.Status.isLookup(LkSNPaymentStatus.Approved)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any split has left the pending state, whether approved, failed or voided;
     * paymentCancel uses it to choose between marking the sale interrupted and deleting the
     * current transaction directory.
     */
    private boolean processedPaymentsPresent() {
        for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
            if (!split.Status.isNull()
                    && !split.Status.getLkValue().isLookup(LkSNPaymentStatus.ToBeApproved)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list, or a single split with no amount (the insert split), counts as empty.
     */
    private boolean isEmptySplits() {
        ArrayList<DOPayment.Split> list = getDOPayment().SplitList.getItems();
        if (list.size() == 0) {
            return true;
        } else if (list.size() == 1 && list.get(0).Amount.isNull()) {
            return true;
        } else {
            return false;
        }
    }

    private void voidApprovedPayments() {
        // Voids every split on a worker thread; doVoidValidatedSplit skips splits that are not
        // approved or have no plugin. The payments are emptied and the step aborted only after the
        // loop, so a void that throws ends the run with just the message panel hidden.
        JvThreadUtils.run(new Thread() {
            
            @Override
            public void run() {
                FrmMain.getInstance().showMessagePanel(
                        CFG.getLang().Payment.ProcessingPayments.getText());
                try {
                    DOShopCart shopCart = getShopCart();
                    for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
                        PlgPayBase pluginInstance = null;
                        if (!split.PayMethodId.isNull()) {
                            pluginInstance = PluginManager.getPluginInstance(
                                    PlgPayBase.class, split.PayMethodId.getString());
                        }
                        doVoidValidatedSplit(shopCart, split, pluginInstance);
                    }
                } finally {
                    FrmMain.getInstance().hideMessagePanel();
                }
                emptyPayments();
                SaleFlow.shopCartController.getTransactionController().setCurrentSaleInterrupted(true);
                SaleFlow.stepAborted(StepPayment.this);
            }
        });
    }

    private void doVoidValidatedSplit(DOShopCart shopCart,
            final DOPayment.Split split, final PlgPayBase pluginInstance) {

        if (pluginInstance != null
                && !split.Status.isNull()
                && split.Status.getLkValue().isLookup(LkSNPaymentStatus.Approved)) {

            // A copy of the split is kept so its earlier state can be put back if the plugin
            // declines the void or throws.
            DOPayment.Split originalSplit = new DOPayment.Split();
            originalSplit.assign(split);
            try {
                // A successful void marks the split voided, saves it, restores the original
                // payment amount and removes it from the list; a declined void restores the copy.
                // The split is saved again either way.
                if (pluginInstance.voidPayment(split)) {
                    split.Status.setLkValue(LkSNPaymentStatus.Voided);
                    BLPos.savePaymentSplit(shopCart, split);
                    originalPaymentList.restoreOriginalPaymentAmount(split);
                    dobjPayment.SplitList.remove(split);
                } else {
                    restoreOriginalSplit(originalSplit, split);
                }
                BLPos.savePaymentSplit(shopCart, split);
            } catch (Throwable t) {
                // On an exception the copy is restored and saved before the error is rethrown.
                restoreOriginalSplit(originalSplit, split);
                BLPos.savePaymentSplit(shopCart, split);
                JvUtils.rethrow(t);
            }
        }
    }

    private void restoreOriginalSplit(DOPayment.Split originalSplit, DOPayment.Split split) {
        // Everything is reset from the copy except the two detail descriptions, which keep the
        // text set during the void attempt.
        String desc1 = split.DescDetail1.getString();
        String desc2 = split.DescDetail2.getString();
        split.assign(originalSplit);
        split.DescDetail1.setString(desc1);
        split.DescDetail2.setString(desc2);
    }

    public void paymentCancel() {
        // With approved splits, voidApprovedPayments runs on a worker and aborts the step itself
        // when it finishes.
        if (approvedPaymentsPresent()) {
            voidApprovedPayments();
        } else {
            // Read before emptyPayments clears the splits. Processed splits mark the sale
            // interrupted; otherwise the current transaction directory is deleted if it exists.
            boolean processed = processedPaymentsPresent();
            emptyPayments();
            if (processed) {
                SaleFlow.shopCartController.getTransactionController().setCurrentSaleInterrupted(true);
            } else if (JvIO.filedirExists(CFG.getDir_CurrTrn())) {
                JvIO.deleteDir(CFG.getDir_CurrTrn());
            }
            SaleFlow.stepAborted(this);
        }
    }

    public void paymentConfirm() {
        // Set and applied before the worker starts so the confirm action is disabled at once and
        // cannot run twice.
        processing = true;
        updateActions();

        JvThreadUtils.run(new Thread() {
            
            @Override
            public void run() {
                boolean failed = false;
                FrmMain.getInstance().showMessagePanel(
                        CFG.getLang().Payment.ProcessingPayments.getText());
                try {
                    DOShopCart shopCart = getShopCart();

                    BLPos.initTransaction(shopCart);

                    // A deposit can be confirmed before the due amount is covered, so a trailing
                    // split without a pay method (the insert split) is dropped first.
                    if (isDeposit()
                            && dobjPayment.SplitList.getItem(
                                    dobjPayment.SplitList.getSize() - 1).PayMethodId.isNull()) {
                        dobjPayment.SplitList.remove(dobjPayment.SplitList.getSize() - 1);
                    }

                    for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
                        PlgPayBase pluginInstance = PluginManager.getPluginInstance(
                                PlgPayBase.class, split.PayMethodId.getString());

                        // Only pending splits are processed. Each is saved as ToBeApproved when
                        // its plugin validates, or as Approved directly, before any plugin call,
                        // so a saved record exists even if validation throws.
                        if (split.Status.isNull()
                                || split.Status.isLookup(LkSNPaymentStatus.ToBeApproved)) {
                            split.Status.setLkValue(
                                    pluginInstance.isValidationNeeded()
                                    ? LkSNPaymentStatus.ToBeApproved : LkSNPaymentStatus.Approved);
                            BLPos.savePaymentSplit(shopCart, split);

                            if (pluginInstance.isValidationNeeded()) {
                                try {
                                    if (pluginInstance.validate(split)) {
                                        split.Status.setLkValue(LkSNPaymentStatus.Approved);
                                    } else {
                                        split.Status.setLkValue(LkSNPaymentStatus.Failed);
                                        originalPaymentList.restoreOriginalPaymentAmount(split);
                                    }
                                    BLPos.savePaymentSplit(shopCart, split);
                                } catch (Throwable t) {
                                    split.Status.setLkValue(LkSNPaymentStatus.Failed);
                                    originalPaymentList.restoreOriginalPaymentAmount(split);
                                    BLPos.savePaymentSplit(shopCart, split);
                                    JvUtils.rethrow(t);
                                }
                            }

                            // The first failed split stops the loop; splits after it keep their
                            // pending status.
                            if (split.Status.isLookup(LkSNPaymentStatus.Failed)) {
                                failed = true;
                                break;
                            }
                        }
                    }

                    // Change is worked out as in validateSplit: opposite signs of Due and Balance
                    // mean overpayment, and the balance becomes an approved cash change split.
                    if (!failed) {
                        long change = 0;

                        if ((dobjPayment.Due.getMoney() > 0
                                && dobjPayment.Balance.getMoney() < 0)
                                || (dobjPayment.Due.getMoney() < 0
                                && dobjPayment.Balance.getMoney() > 0)) {
                            change = dobjPayment.Balance.getMoney();
                        }

                        if (change != 0) {
                            DOPayment.Split split = new DOPayment.Split();
                            split.SplitId.setString(JvUtils.newSqlStrUUID());
                            split.Change.setBoolean(true);
                            split.PaymentType.setLkValue(LkSNPaymentType.Cash);
                            split.Amount.assign(dobjPayment.Balance);
                            split.CurrencyAmount.assign(dobjPayment.Balance);
                            split.ExchangeRate.setFloat(1);
                            split.CurrencyISO.setString(
                                    CFG.getMainCurrency().ISOCode.getString());
                            split.Status.setLkValue(LkSNPaymentStatus.Approved);
                            BLPos.savePaymentSplit(shopCart, split);
                        }
                    }
                } finally {
                    // Runs even when a plugin throws, so the processing flag is always cleared,
                    // the message hidden and action states refreshed.
                    processing = false;
                    FrmMain.getInstance().hideMessagePanel();

                    enableDisable();
                }

                // A failure reports the step as failed and runs recalc, which restores the
                // selection and insert split so the user can retry.
                if (failed) {
                    SaleFlow.stepFailed(StepPayment.this);
                    recalc();
                } else {
                    // A deposit records its tendered amount as both the paid and tendered values
                    // with no change; otherwise due, tendered and balance are recorded.
                    if (getDepositAmount() > 0) {
                        SaleFlow.setLastTransPayment(getDepositAmount(),
                                dobjPayment.Tendered.getMoney(), 0);
                    } else {
                        SaleFlow.setLastTransPayment(dobjPayment.Due.getMoney(),
                                dobjPayment.Tendered.getMoney(), dobjPayment.Balance.getMoney());
                    }

                    // When CFG.isSiae() is true, completing the step runs under a wait message. If
                    // it throws, every item detail is removed, the sale is marked interrupted, the
                    // print ticket step is reported failed and the exception is rethrown.
                    if (CFG.isSiae()) {
                        FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
                        try {
                            SaleFlow.stepDone(StepPayment.this);
                        } catch (Exception e) {
                            for (DOShopCart.DOShopCartItem item : getShopCart().Items) {
                                for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList) {
                                    BLPos.removeItemDetail(detail);
                                }
                            }
                            SaleFlow.shopCartController.getTransactionController().setCurrentSaleInterrupted(true);
                            FrmMain.getInstance().hideMessagePanel();
                            SaleFlow.stepFailed(SaleFlow.getStepPrintTicket());
                            JvUtils.rethrow(e);
                        } finally {
                            FrmMain.getInstance().hideMessagePanel();
                        }
                    } else {
                        SaleFlow.stepDone(StepPayment.this);
                    }
                }
            }
        });
    }

    private void recalcTotals() {
        long tendered = 0;

        // In refund mode only pending splits count; otherwise approved splits count as well.
        // Failed and voided splits never count. Example: due 100 with approved 30, pending 50 and
        // failed 20 gives tendered 80 and balance 20, not yet covered.
        for (DOPayment.Split item : dobjPayment.SplitList.getItems()) {

            if (refund) {
                if (item.Status.isNull()
                        || item.Status.isLookup(LkSNPaymentStatus.ToBeApproved)) {
                    // Foreign currency amounts are rounded in place through the shop cart
                    // controller before they are added.
                    if (item.PaymentType.isLookup(LkSNPaymentType.ForeignCurrency)) {
                        item.Amount.setMoney(
                                SaleFlow.shopCartController.applyCurrencyRounding(item.Amount.getMoney()));
                    }
                    tendered += item.Amount.getMoney();
                }
            } else {
                if (item.Status.isNull()
                        || item.Status.isLookup(LkSNPaymentStatus.Approved,
                                LkSNPaymentStatus.ToBeApproved)) {
                    if (item.PaymentType.isLookup(LkSNPaymentType.ForeignCurrency)) {
                        item.Amount.setMoney(
                                SaleFlow.shopCartController.applyCurrencyRounding(item.Amount.getMoney()));
                    }
                    tendered += item.Amount.getMoney();
                }
            }
        }

        dobjPayment.Tendered.setMoney(tendered);
        dobjPayment.Balance.setMoney(dobjPayment.Due.getMoney() - tendered);

        if (dobjPayment.Due.getMoney() > 0) {
            setTenderedEnough(dobjPayment.Balance.getMoney() <= 0);
        } else {
            setTenderedEnough(dobjPayment.Balance.getMoney() >= 0);
        }
    }

    public void addInsertSplitIfNeeded() {
        // While the due amount is not covered, a new split with a random 16-character hex id is
        // appended and selected as the place for the next entry.
        if (!isTenderedEnough()) {
            DOPayment.Split split = new DOPayment.Split();
            dobjPayment.SplitList.add(split);
            split.SplitId.setString(JvString.generateRandomHex(16));
            fireItemChange();
            setSelSplit(split);
        } else if (aPaymentConfirm.isVisible()
                && aPaymentConfirm.isEnabled()) {
            // With the amount covered and confirm available, confirmation runs automatically when
            // at least one split exists and no split whose plugin is found skips validation
            // without the AutomaticPaymConfirmation right. Splits whose plugin is not found do not
            // block.
            boolean autoConfirm = dobjPayment.SplitList.getSize() > 0;
            for (DOPayment.Split split : dobjPayment.SplitList) {
                PlgPayBase plg = PluginManager.getPluginInstance(split.PayMethodId.getString());
                if (plg != null) {
                    if (!plg.isValidationNeeded()
                            && !CFG.getRights().AutomaticPaymConfirmation.getBoolean()) {
                        autoConfirm = false;
                        break;
                    }
                }
            }
            if (autoConfirm) {
                aPaymentConfirm.execute(null);
            }
        }
    }

    private void fireSelChange() {
        synchronized (selChangeListenerList) {
            for (IvDataChangeListener l : selChangeListenerList) {
                l.dataChanged(this, selSplit);
            }
        }
    }

    private void fireItemChange() {
        synchronized (itemChangeListenerList) {
            for (IvDataChangeListener l : itemChangeListenerList) {
                l.dataChanged(this, dobjPayment);
            }
        }
    }

    private String getDefaultPayMethodId() {
        // Returns the id of the first payment plugin whose type is Cash, or null when there is
        // none.
        for (PlgPayBase plg : PluginManager.getPaymentMethodInstances()) {
            if (plg.getPaymentType().equals(LkSNPaymentType.Cash)) {
                return plg.getPaymentMethodId();
            }
        }
        return null;
    }

    private long calcAmountDue() {
        DOShopCart shopCart = getShopCart();

        LookupItem transactionType = shopCart.Transaction.TransactionType.getLkValue();

        long amount;
        // Sale void uses TotalDue; credit settlement sums the credit items; deposit on account
        // adds the credit items to the wished advance; instalment void is the negated refund
        // amount; instalment cancel is zero. Any other type is total minus paid minus any financed
        // amount.
        if (transactionType.isLookup(LkSNTransactionType.SaleVoid)) {
            amount = shopCart.TotalDue.getMoney();

        } else if (transactionType.isLookup(LkSNTransactionType.CreditSettlement)) {
            amount = 0;
            for (DOShopCart.DOCreditItem creditItem : shopCart.CreditItems.getItems()) {
                amount += creditItem.Amount.getMoney();
            }

        } else if (transactionType.isLookup(LkSNTransactionType.DepositOnAccount)) {
            amount = shopCart.WishedAdvPaymentAmount.getMoney();
            for (DOShopCart.DOCreditItem settle : shopCart.CreditItems.getItems()) {
                amount += settle.Amount.getMoney();
            }

        } else if (transactionType.isLookup(LkSNTransactionType.InstContrVoid)) {
            amount = -shopCart.InstallmentContractRefund.RefundAmount.getMoney();

        } else if (transactionType.isLookup(LkSNTransactionType.InstContrCancel)) {
            amount = 0;
        } else {
            amount = shopCart.TotalAmount.getMoney()
                    - shopCart.Reservation.PaidAmount.getMoney();
            if (!shopCart.InstallmentContractIssue.InstallmentContractId.isNull()) {
                amount -= shopCart.InstallmentContractIssue.FinancedAmount.getMoney();
            }
        }
        return amount;
    }

    private void recalcAmountDue() {
        // Sets the sign of Due for the mode: failed upload and refund both store a negated amount,
        // the normal sale stores it as is. recalc then refreshes totals and splits.
        if (failedUpload) {
            dobjPayment.Due.setMoney(-calcAmountDue());
        } else if (refund) {
            dobjPayment.Due.setMoney(-calcAmountToRefund());
        } else {
            dobjPayment.Due.setMoney(calcAmountDue());
        }
        recalc();
    }

    private long calcAmountToRefund() {
        DOShopCart shopCart = getShopCart();
        // Side effect: the rounding difference of the transaction total is stored in the cart's
        // CurrencyRounding. The result is total minus paid minus the rounded valid-item total.
        // Example: total 100, paid 100 and valid items 60 give -60, which recalcAmountDue stores
        // as a due of 60.
        long validItemsAmount = SaleFlow.shopCartController.
                applyCurrencyRounding(BLPos.getTransactionTotalAmount());
        shopCart.CurrencyRounding.setMoney(
                validItemsAmount - BLPos.getTransactionTotalAmount());

        return shopCart.TotalAmount.getMoney()
                - shopCart.Reservation.PaidAmount.getMoney()
                - validItemsAmount;
    }

    public boolean flushAmount() {
        // Requires a selected split in edit mode; both cases throw so callers must check first.
        if (selSplit == null) {
            throw new RuntimeException("Cannot flush, no split item is selected.");
        }

        if (!selSplit.EditMode.getBoolean()) {
            throw new RuntimeException("Cannot flush, split item is not in edit mode.");
        }

        try {
            // The typed text is parsed with the default locale's number format and encoded into
            // FlushedAmount. Unparsable input beeps, returns false and keeps the split in edit
            // mode.
            String editValue = selSplit.EditAmount.getString();
            selSplit.FlushedAmount.setMoney(
                    FtCurrency.encodeMoney(
                            NumberFormat.getInstance().parse(editValue).floatValue()));
            selSplit.EditMode.setBoolean(false);
            return true;
        } catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
    }

    public long getFlushedAmount() {
        if (selSplit == null) {
            throw new RuntimeException("No split item is selected.");
        }

        if (selSplit.EditMode.getBoolean()) {
            throw new RuntimeException("Split amount is in edit mode. Flush it first!");
        }

        long amount = selSplit.FlushedAmount.getMoney();

        // When the due is negative, a positive flushed value is made negative so it matches the
        // refund sign; typing 20 against a due of -50 gives -20.
        if (dobjPayment.Due.getMoney() < 0
                && amount > 0) {
            amount *= -1;
        }

        return amount;
    }

    public boolean isRefund() {
        return refund;
    }

    public boolean isFailedUpload() {
        return failedUpload;
    }

    public boolean isDeposit() {
        return getShopCart().Reservation.WishedDeposit.getBoolean();
    }

    public long getDepositAmount() {
        if (isDeposit()) {
            // Only a wished deposit reports a deposit amount, and that amount is whatever has been
            // tendered so far; otherwise it is zero.
            return dobjPayment.Tendered.getMoney();
        }
        return 0;
    }

    private void updateActions() {
        boolean enabled;

        // Confirm needs the step not to be processing, and then either an active step with the
        // amount covered or a positive deposit; && binds tighter than ||, so a deposit alone can
        // enable it.
        enabled = !processing && (isActive() && isTenderedEnough() || getDepositAmount() > 0);
        aPaymentConfirm.setEnabled(enabled);

        boolean emptysp = isEmptySplits();
        // Pay later and supervisor login are enabled only while confirm is disabled and no split
        // has been entered.
        enabled = aPaymentConfirm.isEnabled() ? false : emptysp;

        aPaymentPayLater.setEnabled(enabled);
        aPaymentSupervisorLogin.setEnabled(enabled);

        enabled = isActive() && !processing && !refund;
        aPaymentCancel.setEnabled(enabled);

        // The order split action appears only for carts with an open tab and works only once the
        // reservation also has a sale id.
        aOrderSplitAction.setVisible(!SaleFlow.getShopCart().Opentab.OpentabId.isNull());
        aOrderSplitAction.setEnabled(!SaleFlow.getShopCart().Opentab.OpentabId.isNull()
                && !SaleFlow.getShopCart().Reservation.SaleId.isNull());
        aMembershipPointAction.setVisible(!CFG.getCurrWorkstation().MembershipPointList.isEmpty());

        // Overall discount is allowed only before any split is entered, and never during
        // processing or a refund.
        aOverAllDiscount.setEnabled(
                isActive() && !processing && !refund && emptysp);
    }

    public String[] getActivePayMethodIDs() {
        return activePayMethodIDs;
    }

    public void setActivePayMethodIDs(String[] activePayMethodIDs) {
        // The array is stored as passed; setAmount(long) checks the default cash method against
        // it.
        this.activePayMethodIDs = activePayMethodIDs;
    }

    public String[] calcOrigPayMethodIDs() {
        return originalPaymentList.calcOrigPayMethodIDs();
    }

    public long calculateOriginalPaymentAmount(DOPaymentRecap originalPayment, long amount) {
        // Amount can't exceed the original payment amount
        // Calculate amount to subtract to the new payment
        long result = Math.max(amount, -originalPayment.PaymentAmount.getMoney());
        // Restore payment amount
        originalPayment.PaymentAmount.setMoney(originalPayment.PaymentAmount.getMoney() + result);
        return result;
    }
}
