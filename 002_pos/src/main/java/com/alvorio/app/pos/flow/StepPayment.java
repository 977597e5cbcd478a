/*
 * Runs the payment step of a sale flow, holding the shop cart's payment document as a list of
 * splits plus Due, Tendered and Balance totals. recalcAmountDue sets Due from the transaction
 * type, and recalc then recomputes Tendered and Balance, clears the selection and adds a blank
 * "insert" split while the amount is not yet covered. The setAmount and assignSplit methods fill
 * the selected split from a payment plugin. paymentConfirm, validateSplit and the void paths call
 * plugins on background threads and save each status change through BLPos. The UI actions are
 * re-enabled by updateActions whenever the tendered state, processing flag or activation changes.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.Application;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.forms.FrmOverAllDiscountAmount;
import com.alvorio.app.pos.forms.FrmOverAllDiscountAmountAdapter;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.app.pos.library.BLPos;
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
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.TransactionController;
import com.alvorio.ticket.lookup.LkSNAuthorizerType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Selection and list changes are pushed to weakly held listeners, and action enablement is
 * recomputed after every state change that can affect it.
 */
public class StepPayment extends Step {

  /**
   * Fired with the step instance as source by setTenderedEnough.
   */
  public static final String EVENT_TenderedEnoughChanged = "EVENT_TenderedEnoughChanged";

  /**
   * Fired with StepPayment.class as source, not an instance, after an overall discount is applied.
   */
  public static final String EVENT_PaymentOptionApplied = "EVENT_PaymentOptionApplied";

  /**
   * Starts paymentConfirm; updateActions enables it only when no confirmation is running and the
   * due amount is covered or a deposit has been tendered.
   */
  private class PaymentConfirmAction extends JvAction {

    public PaymentConfirmAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf00c");
    }

    @Override
    public void execute(ActionEvent e) {
      paymentConfirm();
    }
  }

  /**
   * Completes the step without taking money: it drops all splits, clears the wished-payment flag,
   * starts the transaction and records a zero payment before moving the flow on. updateActions
   * enables it only while confirm is disabled and no amounts are entered.
   */
  private static class PaymentPayLaterAction extends JvAction {

    public PaymentPayLaterAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf1da");
    }

    @Override
    public void execute(ActionEvent e) {
      SaleFlow.getShopCart().Payments.clear();
      SaleFlow.getShopCart().Reservation.WishedPayment.setBoolean(Boolean.FALSE);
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

      // by this jump the current sale must be set to be "interrupted"
      TransactionController trnctrl = SaleFlow.shopCartController.getTransactionController();
      // Only an existing transaction can be flagged as interrupted; without one there is nothing
      // to mark.
      if (trnctrl.getCurrTransaction() != null) {
        trnctrl.setCurrentSaleInterrupted(true);
      }

      // With no amounts entered, the step is cancelled at once; otherwise the user must confirm,
      // and the caption warns about voiding when at least one split is already approved.
      if (isEmptySplits()) {
        paymentCancel();
      } else {
        String caption;
        if (approvedPaymentsPresent()) {
          caption = CFG.getLang().Payment.VoidPayments.getText();
        } else {
          caption = CFG.getLang().Payment.BackToSelection.getText();
        }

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
  }

  private class PaymentSupervisorLoginAction extends JvAction {

    /**
     * Created on first use and reused for later logins.
     */
    private FrmSupervisorLogin form = null;

    public PaymentSupervisorLoginAction(IvHR owner) {
      super(owner);
      this.setIconName("font-awesome-\uf007");
    }

    @Override
    public void execute(ActionEvent e) {
      if (this.form == null) {
        this.form = new FrmSupervisorLogin(this, new FrmSupervisorLogin.Adapter() {
          @Override
          public void confirmed(DOEnt_User.DOUser user) {
            // Stores the supervisor and re-runs enablement, which reaches updateActions through
            // doEnableDisable.
            CFG.setSupUser(user);
            doEnableDisable();
          }

          @Override
          public void cancelled() {
          }
        }, true);
      }
      this.form.showDialog();
    }
  }

  /**
   * Hands control to the order-split step; updateActions shows it only for an open tab and enables
   * it only when a sale id also exists.
   */
  private static class OrderSplitAction extends JvAction {

    public OrderSplitAction(IvHR owner) {
      super(owner);
      setCaption(CFG.getLang().Lookup.TransactionType.Split.getText());
      setIconName("brdgly-split.png");
    }

    @Override
    public void execute(ActionEvent e) {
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
      // After the discount is stored, recalcAmountDue rebuilds Due from the new totals and recalc
      // resets the splits' balance before the event is fired.
      FrmOverAllDiscountAmount.execute(new FrmOverAllDiscountAmountAdapter() {
        @Override
        public void acceptDiscount(long discount) {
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
      // Once a media is read, its reference is handed to the membership-point step before jumping
      // there, so that step has it when it activates.
      FrmMediaPickup.execute(true, false, true, false,
        new FrmMediaPickupAdapter() {
        @Override
        public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef) {
          SaleFlow.getStepMembershipPoint().setMediaRef(mediaRef);
          SaleFlow.stepJump(SaleFlow.getStepPayment(), SaleFlow.getStepMembershipPoint());
        }
      });
    }
  }

  /**
   * One instance of each action per step, all owned by Application.hr; their enabled and visible
   * states are set only in updateActions.
   */
  public final JvAction aPaymentConfirm = new PaymentConfirmAction(Application.hr);
  public final JvAction aPaymentPayLater = new PaymentPayLaterAction(Application.hr);
  public final JvAction aPaymentCancel = new PaymentCancelAction(Application.hr);
  public final JvAction aPaymentSupervisorLogin = new PaymentSupervisorLoginAction(Application.hr);
  public final JvAction aOrderSplitAction = new OrderSplitAction(Application.hr);
  public final JvAction aMembershipPointAction = new MembershipPointAction(Application.hr);
  public final JvAction aOverAllDiscount = new OverAllDiscountAction(Application.hr);

  /**
   * The cart's Payments document captured at construction; all split, due, tendered and balance
   * reads and writes in this class go through it.
   */
  private final DOPayment dobjPayment;
  /**
   * When true, Due is the negated refund amount and recalcTotals counts only pending splits as
   * tendered.
   */
  private final boolean refund;
  /**
   * When true, Due is the negated calcAmountDue value; this takes precedence over refund in
   * recalcAmountDue.
   */
  private final boolean failedUpload;
  /**
   * The split that setAmount, assignSplit and flushAmount work on; those methods do nothing or
   * throw when it is null.
   */
  private DOPayment.Split selSplit = null;
  /**
   * Both listener lists are weak lists, and every add, remove and iteration happens inside a
   * synchronized block on the list itself.
   */
  private final transient JvWeakList<IvDataChangeListener> selChangeListenerList = new JvWeakList<>();
  private final transient JvWeakList<IvDataChangeListener> itemChangeListenerList = new JvWeakList<>();
  /**
   * Last value passed to setTenderedEnough, used to detect changes so the event fires on
   * transitions.
   */
  private boolean tenderedEnough = false;
  /**
   * True from the start of paymentConfirm until its thread finishes; while set, confirm, cancel
   * and discount stay disabled.
   */
  private boolean processing = false;
  /**
   * Payment method ids currently offered; setAmount(long) only falls back to the default cash
   * method when it appears here.
   */
  private String[] activePayMethodIDs = new String[0];

  public StepPayment(boolean refund, boolean failedUpload) {
    this.refund = refund;
    this.failedUpload = failedUpload;
    dobjPayment = SaleFlow.getShopCart().Payments;
  }

  @Override
  protected void doActivate() {
    super.doActivate();
    // Clears a flag left over from an earlier confirmation, so actions can re-enable on re-entry
    // before recalcAmountDue runs.
    processing = false;
    recalcAmountDue();
  }

  @Override
  public void activate() {
    super.activate();
    updateActions();
  }

  @Override
  protected void doEnableDisable() {
    super.doEnableDisable();
    updateActions();
  }

  @Override
  protected void beforeSkipStep() {
    if (!SaleFlow.isTransactionType(LkSNTransactionType.ForeignExchange)) {
      SaleFlow.getShopCart().Payments.clear();
    }
    BLPos.initTransaction(SaleFlow.getShopCart());
    SaleFlow.setLastTransPayment(0, 0, 0);
  }

  /**
   * Decides whether payment is needed, records how long selection took, and for a sale void may
   * offer to refund card payments automatically; later rules override earlier ones.
   */
  @Override
  protected boolean doStepNeeded(boolean forward) {
    DOShopCart shopCart = SaleFlow.getShopCart();
    // Elapsed time in tenths of a second, e.g. 12,345 ms gives 123; the value is capped at 32767,
    // about 54.6 minutes.
    int selDurationTens = (int) ((System.currentTimeMillis() - shopCart.TransactionStartTime.getLong()) / 100);
    shopCart.DurationSelection.setInt(Math.min(32767, selDurationTens));

    long amountDue = shopCart.TotalAmount.getMoney() - shopCart.Reservation.PaidAmount.getMoney();
    if (SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid)) {
      amountDue = -shopCart.TotalDue.getMoney();
    }
    if (!shopCart.InstallmentContractIssue.InstallmentContractId.isNull()) {
      amountDue -= shopCart.InstallmentContractIssue.FinancedAmount.getMoney();
    }

    // Any non-zero amount needs payment, except that a cart with an account also needs a deposit,
    // payment or paid flag, or a sale void, before payment is asked for.
    boolean dopay = amountDue != 0;
    if (dopay && !shopCart.AccountId.isNull()) {
      dopay = shopCart.Reservation.WishedDeposit.getBoolean() ||
        shopCart.Reservation.WishedPayment.getBoolean() ||
        shopCart.Reservation.Paid.getBoolean() ||
        shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid);
    }
    if (SaleFlow.isTransactionType(LkSNTransactionType.InstContrVoid, LkSNTransactionType.InstContrCancel)) {
      dopay = true;
    }
    if (dopay && SaleFlow.isTransactionType(LkSNTransactionType.VoucherIssue)) {
      dopay = shopCart.VoucherIssue.Payment.getBoolean();
    }

    if (SaleFlow.isTransactionType(LkSNTransactionType.VoucherRedeem)) {
      dopay = false;
    }

    if (SaleFlow.isTransactionType(LkSNTransactionType.CreditSettlement)
      && shopCart.CreditItems.getItems().size() > 0) {
      dopay = true;
    } else if (SaleFlow.isTransactionType(LkSNTransactionType.DepositOnAccount)
      && shopCart.WishedAdvPaymentAmount.getMoney() != 0) {
      dopay = true;
    }

    // Each auto-refund split reverses the original amount with a negative sign, keeps its card
    // data and is numbered from 1. Each is written into a fresh split that is selected just before
    // it, so a refund still being validated is not overwritten.
    if (dopay && SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid)) {
      // check for automatic refund
      boolean askAutoRefund = false;
      // This pass only detects whether any candidate exists, so the question is asked once for all
      // of them.
      for (DOShopCart.DOReservation.DOPaymentRecap paym : shopCart.Reservation.PaymentList) {
        if (isAutoRefundCandidate(paym)) {
          askAutoRefund = true;
          break;
        }
      }
      if (askAutoRefund) {
        // The returned dopay never depends on the answer; a yes only adds refund splits to the
        // payment list.
        IMsgDlgListener dlgListener = new MsgDlgAdapter() {
          @Override
          protected void doBtnClicked(MsgDlgBtn btn) {
            if (btn == MsgDlgBtn.btnYes) {
              // Counts candidates only, so with three recaps of which the second and third
              // qualify, their splits get PaymentCount 1 and 2.
              int idx = 1;
              for (DOShopCart.DOReservation.DOPaymentRecap paym : shopCart.Reservation.PaymentList) {
                if (isAutoRefundCandidate(paym)) {
                  DOPayment.Split split = new DOPayment.Split();
                  split.SplitId.setString(JvString.generateRandomHex(16));
                  split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
                  split.PayMethodId.assign(paym.PaymentMethodId);
                  split.PayMethodName.assign(paym.PaymentDesc);
                  split.PaymentType.setLkValue(paym.PaymentType.getLkValue());
                  split.Amount.setMoney(-paym.PaymentAmount.getMoney());
                  split.Change.setBoolean(false);
                  split.DescDetail1.setString(paym.CreditCard.CardNumber.getString());
                  split.DescDetail2.setString(paym.CreditCard.CardType.getString());
                  split.PaymentCount.setInt(idx++);
                  split.PaymentDataList.assign(paym.PaymentDataList);
                  // carry the original card data over to the refund split
                  split.Detail.CreditCard.assign(paym.CreditCard);
                  DOPayment.Split target = new DOPayment.Split();
                  target.SplitId.setString(JvString.generateRandomHex(16));
                  dobjPayment.SplitList.add(target);
                  // Listeners learn of the new row before setSelSplit fires the selection change;
                  // setSelSplit keeps the target because it is the new selection, while other
                  // method-less rows are dropped.
                  fireItemChange();
                  setSelSplit(target);
                  assignSplit(split);
                }
              }
            }
          }
        };
        MsgDlg.showConfirm(CFG.getLang().Payment.AutoRefund.getText(), dlgListener);
      }
    }

    return dopay;
  }

  /**
   * A recap qualifies when it carries payment data entries or a card token, i.e. something a
   * plugin can reverse.
   */
  private boolean isAutoRefundCandidate(DOShopCart.DOReservation.DOPaymentRecap paym) {
    return !paym.PaymentDataList.isEmpty() || !paym.CreditCard.TokenCode.isNull();
  }

  /**
   * Due minus tendered, as last computed by recalcTotals.
   */
  public long getBalance() {
    return dobjPayment.Balance.getMoney();
  }

  /**
   * Fills the selected split from the plugin for payMethodAK and resets it to ToBeApproved; the
   * recalc that follows clears the selection and may add a fresh insert split.
   */
  public void setAmount(String payMethodAK, long amount) {
    if (selSplit != null) {

      PlgPayBase pluginInstance = (PlgPayBase)PluginManager.getPluginInstance(PlgPayBase.class, payMethodAK);
      selSplit.IconName.setString(pluginInstance.getIconName());
      selSplit.PayMethodId.setString(payMethodAK);
      selSplit.PayMethodName.setString(pluginInstance.getPluginInstanceDesc());
      selSplit.PaymentType.setLkValue(pluginInstance.getPaymentType());
      selSplit.Amount.setMoney(amount);
      // Converted with the split's exchange rate, e.g. 1000 at rate 1.1 gives 1100.
      selSplit.CurrencyAmount.setMoney(Math.round(amount * (double) selSplit.ExchangeRate.getFloat()));

      selSplit.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);

      recalc();
    }
  }

  /**
   * If split already have an amount set that is kept
   * otherwise the balance is set as split amount
   */
  public void setAmount(String payMethodAK) {
    if (selSplit != null) {
      long amount = selSplit.Amount.getMoney();
      // A null test, not a zero test, so an amount of 0 set earlier is kept rather than replaced
      // by the balance.
      if (selSplit.Amount.isNull()) {
        amount = dobjPayment.Balance.getMoney();
      }
      setAmount(payMethodAK, amount);
    }
  }

  public void setAmount(long amount) {
    if (selSplit != null) {
      // A split without a method uses the first cash plugin, but only when that method is active;
      // otherwise the amount is silently ignored.
      String payMethodId = selSplit.PayMethodId.getString();
      if (payMethodId == null) {
        payMethodId = getDefaultPayMethodId();
        if (!JvArray.contains(payMethodId, activePayMethodIDs)) {
          payMethodId = null;
        }
      }
      if (payMethodId != null) {
        PlgPayBase pluginInstance = (PlgPayBase)PluginManager.getPluginInstance(PlgPayBase.class, payMethodId);
        // Balance plus this split's current amount is what remained before this split, e.g. Due
        // 100, others 30, this split 20: balance 50, limit base 70.
        checkAmountTooHigh(dobjPayment.Balance.getMoney() + selSplit.Amount.getMoney(),
            amount, pluginInstance.getMaxChangeAmount(), selSplit.SplitId.getString());
        setAmount(payMethodId, amount);
      }
    }
  }

  /**
   * Assigns an existing split to the currently selected payment split.
   */
  public void assignSplit(DOPayment.Split split) {
    // Copies the source split, then overwrites name, type and icon from the plugin so they match
    // the current plugin configuration.
    if (selSplit != null) {
      PlgPayBase pluginInstance = (PlgPayBase)PluginManager.getPluginInstance(PlgPayBase.class,
          split.PayMethodId.getString());
      selSplit.clear();
      selSplit.assign(split);
      selSplit.PayMethodName.setString(pluginInstance.getPluginInstanceDesc());
      selSplit.PaymentType.setLkValue(pluginInstance.getPaymentType());
      selSplit.IconName.setString(pluginInstance.getIconName());

      if(pluginInstance.getPaymentType().isLookup(LkSNPaymentType.CreditCard)){
        DOPlgSettings_Pay_CreditCard settings = new DOPlgSettings_Pay_CreditCard();
        settings.setJSONString(pluginInstance.getSettings());
        // Credit card splits take their authorizer type from the plugin's JSON settings, and
        // default to Internal when none is set.
        if (settings.Authorizer.isNull()) {
          selSplit.Detail.CreditCard.AuthorizerType.setLkValue(LkSNAuthorizerType.Internal);
        } else {
          selSplit.Detail.CreditCard.AuthorizerType.assign(settings.Authorizer);
        }
      }

      if (selSplit.Status.isNull()) {
        selSplit.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
      }

      // Pending splits whose plugin needs validation go to validateSplit, which calls recalc
      // itself when done; all others are recalculated at once.
      if (selSplit.Status.isLookup(LkSNPaymentStatus.ToBeApproved) &&
          pluginInstance.isValidationNeeded()) {
        DOShopCart shopCart = getShopCart();

        // With no transaction in progress, one is started and the split saved first, so a record
        // exists before the plugin is contacted.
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

  /**
   * Validates a split with its plugin on a background thread behind a message panel, saving
   * Approved or Failed. An exception marks the split Failed, saves it and rethrows, skipping the
   * change and recalc steps; the panel is still hidden by finally.
   */
  public void validateSplit(final PlgPayBase pluginInstance, final DOShopCart shopCart, final DOPayment.Split split) {
    JvThreadUtils.run(new Thread() {
      @Override
      public void run() {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Payment.ProcessingPayments.getText());
        try {
          try {
            if (pluginInstance.validate(split)) {
              split.Status.setLkValue(LkSNPaymentStatus.Approved);
            } else {
              split.Status.setLkValue(LkSNPaymentStatus.Failed);
            }
            BLPos.savePaymentSplit(shopCart, split);
          } catch (Throwable t) {
            split.Status.setLkValue(LkSNPaymentStatus.Failed);
            BLPos.savePaymentSplit(shopCart, split);
            JvUtils.rethrow(t);
          }

          long change = 0;
          // Change arises only when the balance has the opposite sign to Due, e.g. Due 100 and
          // Balance -20 gives a -20 cash change split at rate 1 in the main currency.
          if ((dobjPayment.Due.getMoney() > 0 && dobjPayment.Balance.getMoney() < 0)
              || (dobjPayment.Due.getMoney() < 0 && dobjPayment.Balance.getMoney() > 0)) {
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
            split.CurrencyISO.setString(CFG.getMainCurrency().ISOCode.getString());
            split.Status.setLkValue(LkSNPaymentStatus.Approved);
            // The change split is only handed to BLPos.savePaymentSplit here; it is not added to
            // SplitList.
            BLPos.savePaymentSplit(shopCart, split);
          }

          recalc();
        } finally {
          FrmMain.getInstance().hideMessagePanel();
        }
      }
    });
  }

  /**
   * Voids one approved split on a background thread; recalc sits in finally so totals and the
   * insert split are refreshed even when the void throws.
   */
  private void voidValidatedSplit(final DOPayment.Split split, final PlgPayBase pluginInstance) {
    JvThreadUtils.run(new Thread() {
      @Override
      public void run() {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Payment.ProcessingPayments.getText());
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

  /**
   * Rejects a split when the resulting change exceeds what any pending split may return. Absolute
   * values keep the rule the same for refunds. With Due 100, this split 150 and plugin max 20,
   * maxChange is 20 and the excess 50 throws, unless another pending split allows more.
   */
  private void checkMaxChange(Long splitMaxChange, long splitAmount, String splitId) {
    long amountDue = Math.abs(dobjPayment.Due.getMoney());
    long amountTendered = Math.abs(splitAmount);

    long maxChange = 0;
    if (splitMaxChange == null) {
      maxChange = Math.abs(splitAmount);
    } else {
      maxChange = Math.min(Math.abs(splitMaxChange), Math.abs(splitAmount));
    }

    DOPayment payments = getShopCart().Payments;
    // Only other splits that have a method and are still unprocessed count, each adding its amount
    // and a change allowance capped at its own amount.
    for (DOPayment.Split split : payments.SplitList) {
      Long pluginMaxChange = null;
      if (!split.PayMethodId.isNull()
          && !JvString.isSameString(splitId, split.SplitId.getString())
          && (split.Status.isNull() || split.Status.isLookup(LkSNPaymentStatus.ToBeApproved))) {
        amountTendered += Math.abs(split.Amount.getMoney());
        PlgPayBase pluginInstance = (PlgPayBase) PluginManager.getPluginInstance(PlgPayBase.class,
            split.PayMethodId.getString());
        pluginMaxChange = pluginInstance.getMaxChangeAmount();
        if (pluginMaxChange == null) {
          pluginMaxChange = Math.abs(split.Amount.getMoney());
        } else {
          pluginMaxChange = Math.min(pluginMaxChange, Math.abs(split.Amount.getMoney()));
        }

        if (Math.abs(pluginMaxChange) > Math.abs(maxChange)) {
          maxChange = pluginMaxChange;
        }
      }
    }

    if (amountTendered > amountDue && (amountTendered - amountDue) > maxChange) {
      throw new EUserException(CFG.getLang().Payment.AmountTooHighError.getText());
    }
  }

  /**
   * First rejects amounts over 1000 times a non-zero balance, e.g. balance 50 allows at most
   * 50,000; then applies the change-limit check.
   */
  public void checkAmountTooHigh(long balance, long amount, Long maxChangeAmount, String splitId) {
    if (balance != 0 && Math.abs(amount) > Math.abs(balance * 1000)) {
      throw new EUserException(CFG.getLang().Payment.AmountTooHighError.getText());
    }
    checkMaxChange(maxChangeAmount, amount, splitId);
  }

  /**
   * Order matters: totals first so isTenderedEnough is current, then clearing the selection drops
   * blank rows, then a new blank row is added and selected if still short.
   */
  public void recalc() {
    recalcTotals();
    setSelSplit(null);
    addInsertSplitIfNeeded();
  }

  /**
   * An approved split whose plugin needs validation must be voided through the plugin after
   * confirmation; any other split is simply removed and totals recalculated.
   */
  public void removeSplit(final DOPayment.Split split) {
    final PlgPayBase pluginInstance = (PlgPayBase)PluginManager.getPluginInstance(PlgPayBase.class,
        split.PayMethodId.getString());
    if (pluginInstance != null
        && !split.Status.isNull()
        && split.Status.getLkValue().isLookup(LkSNPaymentStatus.Approved)
        && pluginInstance.isValidationNeeded()) {
      MsgDlg.showConfirm(CFG.getLang().Payment.VoidApprovedPayment.getText(), new MsgDlgAdapter() {
        @Override
        protected void doBtnClicked(MsgDlgBtn btn) {
          if (btn == MsgDlgBtn.btnYes) {
            voidValidatedSplit(split, pluginInstance);
          }
        }
      });
    } else {
      dobjPayment.SplitList.remove(split);
      recalc();
    }
  }

  public DOPayment.Split getSelSplit() {
    return selSplit;
  }

  /**
   * Does nothing for the same split; otherwise every method-less split except the new selection is
   * removed, so at most one blank row remains, and the selection change is always fired.
   */
  public void setSelSplit(DOPayment.Split selSplit) {
    if (this.selSplit != selSplit) {
      this.selSplit = selSplit;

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
        fireItemChange();
      }

      fireSelChange();
    }
  }

  public void addSelChangeListener(IvDataChangeListener l) {
    synchronized (selChangeListenerList) {
      // The contains check prevents a listener from being notified twice for one change.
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

  /**
   * Clears all splits, then adds an insert split if needed, recomputes totals and notifies item
   * listeners.
   */
  public void emptyPayments() {
    dobjPayment.SplitList.clear();
    addInsertSplitIfNeeded();
    recalcTotals();

    fireItemChange();
  }

  /**
   * The sign of Due sets the direction: Due 100 needs Balance at most 0, Due -40 needs Balance at
   * least 0; Due 0 takes the second branch.
   */
  public boolean isTenderedEnough() {
    if (dobjPayment.Due.getMoney() > 0) {
      return dobjPayment.Balance.getMoney() <= 0;
    } else {
      return dobjPayment.Balance.getMoney() >= 0;
    }
  }

  /**
   * Fires on each change, and on every call while a deposit amount is positive, so deposit
   * listeners see tendered updates; actions are re-evaluated either way.
   */
  public void setTenderedEnough(boolean value) {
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
   * Any status other than ToBeApproved, such as Approved, Failed or Voided, means a payment was
   * attempted.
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
   * Empty means no splits, or only one split whose amount was never set, which is the blank insert
   * row.
   */
  private boolean isEmptySplits() {
    ArrayList<DOPayment.Split> list = getDOPayment().SplitList.getItems();
    if (list.size() == 0) {
      return true;
    }
    if (list.size() == 1 && list.get(0).Amount.isNull()) {
      return true;
    }
    return false;
  }

  /**
   * Voids each split on a background thread; non-approved ones are skipped inside
   * doVoidValidatedSplit. Clearing, interrupting and aborting follow the finally block, so they
   * run only when no void threw.
   */
  private void voidApprovedPayments() {
    JvThreadUtils.run(new Thread() {
      @Override
      public void run() {
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Payment.ProcessingPayments.getText());
        try {
          DOShopCart shopCart = getShopCart();
          for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
            PlgPayBase pluginInstance = null;
            if (!split.PayMethodId.isNull()) {
              pluginInstance = (PlgPayBase) PluginManager.getPluginInstance(PlgPayBase.class, split.PayMethodId.getString());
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

  /**
   * Acts only on approved splits with a plugin. A successful void saves Voided, which recalcTotals
   * no longer counts; splits whose plugin needs no validation are also removed. A false result
   * leaves the split unchanged.
   */
  private void doVoidValidatedSplit(DOShopCart shopCart, DOPayment.Split split, PlgPayBase pluginInstance) {
    if (pluginInstance != null
        && !split.Status.isNull()
        && split.Status.getLkValue().isLookup(LkSNPaymentStatus.Approved)) {

      try {
        if (pluginInstance.voidPayment(split)) {
          split.Status.setLkValue(LkSNPaymentStatus.Voided);
          BLPos.savePaymentSplit(shopCart, split);
          if (!pluginInstance.isValidationNeeded()) {
            dobjPayment.SplitList.remove(split);
          }
        }
      } catch (Throwable t) {
        split.Status.setLkValue(LkSNPaymentStatus.Failed);
        BLPos.savePaymentSplit(shopCart, split);
        JvUtils.rethrow(t);
      }
    }
  }

  /**
   * Approved payments are voided on a thread that aborts the step itself; otherwise the splits are
   * cleared and the step aborted here.
   */
  public void paymentCancel() {
    if (approvedPaymentsPresent()) {
      voidApprovedPayments();
    } else {
      boolean processed = processedPaymentsPresent();
      emptyPayments();
      // After any processed payment the sale is kept and flagged interrupted; with none, the
      // current transaction directory is deleted.
      if (processed) {
        SaleFlow.shopCartController.getTransactionController().setCurrentSaleInterrupted(true);
      } else {
        if (JvIO.filedirExists(CFG.getDir_CurrTrn())) {
          JvIO.deleteDir(CFG.getDir_CurrTrn());
        }
      }
      SaleFlow.stepAborted(this);
    }
  }

  public void paymentConfirm() {
    // Set before the thread starts so confirm is disabled at once and cannot be triggered twice.
    processing = true;
    updateActions();

    JvThreadUtils.run(new Thread() {
      @Override
      public void run() {
        boolean failed = false;
        FrmMain.getInstance().showMessagePanel(CFG.getLang().Payment.ProcessingPayments.getText());
        try {
          DOShopCart shopCart = getShopCart();

          BLPos.initTransaction(shopCart);

          // For a deposit, a trailing blank insert split is dropped so it is not processed as a
          // payment.
          if(isDeposit()){
            //remove the empty insert split
            if(dobjPayment.SplitList.getItem(dobjPayment.SplitList.getSize()-1).PayMethodId.isNull()){
              dobjPayment.SplitList.remove(dobjPayment.SplitList.getSize()-1);
            }
          }

          for (DOPayment.Split split : dobjPayment.SplitList.getItems()) {
            PlgPayBase pluginInstance = (PlgPayBase) PluginManager.getPluginInstance(PlgPayBase.class, split.PayMethodId.getString());
            // Only unprocessed splits are handled; each is saved before validation so a record
            // exists even if the plugin throws, and the loop stops at the first Failed split.
            if (split.Status.isNull()
              || split.Status.isLookup(LkSNPaymentStatus.ToBeApproved)) {
              split.Status.setLkValue(pluginInstance.isValidationNeeded() ? LkSNPaymentStatus.ToBeApproved : LkSNPaymentStatus.Approved);
              BLPos.savePaymentSplit(shopCart, split);
              if (pluginInstance.isValidationNeeded()) {
                try {
                  if (pluginInstance.validate(split)) {
                    split.Status.setLkValue(LkSNPaymentStatus.Approved);
                  } else {
                    split.Status.setLkValue(LkSNPaymentStatus.Failed);
                  }

                  BLPos.savePaymentSplit(shopCart, split);
                } catch (Throwable t) {
                  split.Status.setLkValue(LkSNPaymentStatus.Failed);
                  BLPos.savePaymentSplit(shopCart, split);
                  JvUtils.rethrow(t);
                }
              }

              if (split.Status.isLookup(LkSNPaymentStatus.Failed)) {
                failed = true;
                break;
              }
            }
          }

          if (!failed) {
            long change = 0;
            if ((dobjPayment.Due.getMoney() > 0 && dobjPayment.Balance.getMoney() < 0)
              || (dobjPayment.Due.getMoney() < 0 && dobjPayment.Balance.getMoney() > 0)) {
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
              split.CurrencyISO.setString(CFG.getMainCurrency().ISOCode.getString());
              split.Status.setLkValue(LkSNPaymentStatus.Approved);
              BLPos.savePaymentSplit(shopCart, split);
            }
          }
        } finally {
          // Reset in finally so actions re-enable whether processing succeeded, failed or threw.
          processing = false;
          FrmMain.getInstance().hideMessagePanel();
          enableDisable();
        }

        // On failure the flow is told first, then recalc restores the insert split for another
        // attempt.
        if (failed) {
          SaleFlow.stepFailed(StepPayment.this);
          recalc();
        } else {
          // Deposits record the deposit amount with zero balance; normal sales record due,
          // tendered and balance.
          if (getDepositAmount() > 0) {
            SaleFlow.setLastTransPayment(getDepositAmount(), dobjPayment.Tendered.getMoney(), 0);
          } else {
            SaleFlow.setLastTransPayment(dobjPayment.Due.getMoney(), dobjPayment.Tendered.getMoney(), dobjPayment.Balance.getMoney());
          }
          // With SIAE enabled, a failure while completing the step removes all item details, flags
          // the sale interrupted, fails the print-ticket step and rethrows.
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

  /**
   * Sums tendered amounts: a refund counts only unprocessed splits, a sale also counts Approved
   * ones. Foreign currency amounts are rounded in place. E.g. Due 100, splits 60 approved and 50
   * pending: tendered 110, balance -10, tendered enough.
   */
  private void recalcTotals() {
    long tendered = 0;
    for (DOPayment.Split item : dobjPayment.SplitList.getItems()) {
      if (refund) {
        if (item.Status.isNull()
            || item.Status.isLookup(LkSNPaymentStatus.ToBeApproved)) {
          if(item.PaymentType.isLookup(LkSNPaymentType.ForeignCurrency)){
            item.Amount.setMoney(SaleFlow.shopCartController.applyCurrencyRounding(item.Amount.getMoney()));
          }
          tendered += item.Amount.getMoney();
        }
      } else {
        if (item.Status.isNull()
            || item.Status.isLookup(LkSNPaymentStatus.Approved, LkSNPaymentStatus.ToBeApproved)) {
          if(item.PaymentType.isLookup(LkSNPaymentType.ForeignCurrency)){
            item.Amount.setMoney(SaleFlow.shopCartController.applyCurrencyRounding(item.Amount.getMoney()));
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

  /**
   * The blank split has no method; item listeners see it before the selection moves to it, and
   * setSelSplit drops any older blank row.
   */
  public void addInsertSplitIfNeeded() {
    if (!isTenderedEnough()) {
      DOPayment.Split split = new DOPayment.Split();
      dobjPayment.SplitList.add(split);
      split.SplitId.setString(JvString.generateRandomHex(16));
      fireItemChange();
      setSelSplit(split);
    }
  }

  /**
   * Listeners receive the current selection, which may be null after recalc.
   */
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

  /**
   * Returns the first cash plugin in PluginManager order, or null when there is none.
   */
  private String getDefaultPayMethodId() {
    for (PlgPayBase plg : PluginManager.getPaymentMethodInstances()) {
      if (plg.getPaymentType().equals(LkSNPaymentType.Cash)) {
        return plg.getPaymentMethodId();
      }
    }
    return null;
  }

  /**
   * Due per transaction type: deposit on account adds credit items to the wished amount, e.g. 200
   * + 30 + 20 = 250; the default is total minus paid minus financed, e.g. 500 - 100 - 300 = 100.
   */
  private long calcAmountDue() {
    DOShopCart shopCart = getShopCart();
    LookupItem transactionType = shopCart.Transaction.TransactionType.getLkValue();
    long amount;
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
      amount = shopCart.TotalAmount.getMoney() - shopCart.Reservation.PaidAmount.getMoney();
      if (!shopCart.InstallmentContractIssue.InstallmentContractId.isNull()) {
        amount -= shopCart.InstallmentContractIssue.FinancedAmount.getMoney();
      }
    }
    return amount;
  }

  /**
   * Both failed uploads and refunds use a negative Due; recalc then refreshes totals and the
   * insert split.
   */
  private void recalcAmountDue() {
    if (failedUpload) {
      dobjPayment.Due.setMoney(-calcAmountDue());
    } else if (refund) {
      dobjPayment.Due.setMoney(-calcAmountToRefund());
    } else {
      dobjPayment.Due.setMoney(calcAmountDue());
    }
    recalc();
  }

  /**
   *
   * @return cash paid amount to refund
   */
  private long calcAmountToRefund() {
    DOShopCart shopCart = getShopCart();
    long validItemsAmount = SaleFlow.shopCartController.applyCurrencyRounding( BLPos.getTransactionTotalAmount());
    //on refund the rounding is the oposite of what is applied in sale due to currency difference.
    //so store the exact opposite sum and not the rouding amount
    shopCart.CurrencyRounding.setMoney(validItemsAmount - BLPos.getTransactionTotalAmount());
    // E.g. total 1000, nothing paid, valid items rounded to 950: refund 50, and recalcAmountDue
    // sets Due to -50.
    return shopCart.TotalAmount.getMoney() - shopCart.Reservation.PaidAmount.getMoney() - validItemsAmount;
  }

  /**
   * Parses EditAmount with the default locale's NumberFormat via float and stores it as money,
   * leaving edit mode. A parse failure beeps, returns false and keeps edit mode; no selection or
   * no edit mode throws.
   */
  public boolean flushAmount() {
    DOPayment.Split split = selSplit;
    if (split == null) {
      throw new RuntimeException("Cannot flush, no split item is selected.");
    }
    if (!split.EditMode.getBoolean()) {
      throw new RuntimeException("Cannot flush, split item is not in edit mode.");
    }

    try {
      String editValue = split.EditAmount.getString();
      split.FlushedAmount.setMoney(FtCurrency.encodeMoney(NumberFormat.getInstance().parse(editValue).floatValue()));
      split.EditMode.setBoolean(Boolean.FALSE);
      return true;
    } catch (Exception ex) {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
  }

  public long getFlushedAmount() {
    DOPayment.Split split = selSplit;
    if (split == null) {
      throw new RuntimeException("No split item is selected.");
    }
    // The amount must be flushed first, since FlushedAmount is only written by flushAmount.
    if (split.EditMode.getBoolean()) {
      throw new RuntimeException("Split amount is in edit mode. Flush it first!");
    }

    long amount = split.FlushedAmount.getMoney();
    // When Due is negative a positive entry is negated, e.g. 2500 becomes -2500, so operators can
    // type refunds as positive numbers.
    if (dobjPayment.Due.getMoney() < 0 && amount > 0) {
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

  /**
   * A deposit's amount is whatever has been tendered so far; non-deposits return 0.
   */
  public long getDepositAmount() {
    if (isDeposit()) {
      return dobjPayment.Tendered.getMoney();
    } else {
      return 0;
    }
  }

  private void updateActions() {
    // && binds before ||, so a positive deposit enables confirm even when the step is inactive,
    // but never while processing.
    boolean enabled = !processing && (isActive() && isTenderedEnough() || getDepositAmount() > 0);
    aPaymentConfirm.setEnabled(enabled);
    boolean emptysp = isEmptySplits();
    // Pay later and supervisor login depend on confirm's new state, so they must be computed after
    // it.
    enabled = !aPaymentConfirm.isEnabled() && emptysp;
    aPaymentPayLater.setEnabled(enabled);
    aPaymentSupervisorLogin.setEnabled(enabled);
    enabled = (isActive() && !processing && !refund);
    aPaymentCancel.setEnabled(enabled);
    // Order split is shown only for an open tab and enabled only when a sale id also exists.
    aOrderSplitAction.setVisible(!SaleFlow.getShopCart().Opentab.OpentabId.isNull());
    aOrderSplitAction.setEnabled(!SaleFlow.getShopCart().Opentab.OpentabId.isNull() && !SaleFlow.getShopCart().Reservation.SaleId.isNull());
    aMembershipPointAction.setVisible(!CFG.getCurrWorkstation().MembershipPointList.isEmpty());

    // The discount can only be applied before any amount is entered, so split amounts never depend
    // on a changed Due.
    aOverAllDiscount.setEnabled(isActive() && !processing && !refund && emptysp);
  }

  public String[] getActivePayMethodIDs() {
    return activePayMethodIDs;
  }

  /**
   * The array is stored as passed; setAmount(long) checks the default cash method against it.
   */
  public void setActivePayMethodIDs(String[] activePayMethodIDs) {
    this.activePayMethodIDs = activePayMethodIDs;
  }

  /**
   * Collects the payment method ids of every cart item's ticket under the cart's document lock,
   * released in finally, and returns them without duplicates.
   */
  public String[] calcOrigPayMethodIDs() {
    String[] result = new String[0];
    SaleFlow.getShopCart().lockDoc();
    try {
      for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items) {
        result = JvArray.add(item.Ticket.PaymentMethodIDs.getArray(), result);
      }
    } finally {
      SaleFlow.getShopCart().unlockDoc();
    }
    return JvArray.distinct(result);
  }

}
