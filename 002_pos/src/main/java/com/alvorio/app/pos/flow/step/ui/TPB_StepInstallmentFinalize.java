/*
 * Implements the sale-flow step that attaches a credit card to the installment contract being
 * issued. Each activation rebuilds a list with one checkable entry per approved credit-card
 * payment in the cart, followed by an entry for adding a new card. Checking an entry copies its
 * token into the cart's installment contract and enables Confirm, which completes the step. The
 * add entry runs a zero-dollar authorization through an external-POS credit card plugin, stores
 * the returned card on the contract and completes the step directly. Cancel aborts the step.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.plugin.PlgPayCreditCard;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOPayCreditCard;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.lookup.LkSNAuthorizerType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadCheckItem;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTitleItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.border.EmptyBorder;

/**
 * The step body owns the actions that the toolbar buttons and the check items share, so they all
 * act on the same Confirm and Cancel state.
 */
public class TPB_StepInstallmentFinalize extends TaskPadBody {

    private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Installment.InstallmentContractCard.getText());
    private final JvAction aConfirm = new ConfirmAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final TPB_ThisToolBar toolbar = new TPB_ThisToolBar(this);
    /**
     * Holds the card entries in a block layout; it is emptied and refilled on each activation.
     */
    private final JvComponent pCardList = new JvComponent(this);

    public TPB_StepInstallmentFinalize(IvHR owner) {
        super(owner);

        setApp(true);
        setTPBChildToolBar(toolbar);
        addTool(pTitle, 8, 2, 1);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new TaskPadTitleItem(this, CFG.getLang().Lookup.PaymentCardType.CreditCards.getText(), "pay_creditcard.png", null),
                BorderLayout.NORTH);
        getContentPane().add(pCardList, BorderLayout.CENTER);
        pCardList.setLayout(new JvBlockLayout());
    }

    /**
     * The rebuild is posted to the Swing event queue so the list is changed on the UI thread after
     * activation returns.
     */
    @Override
    protected void doActivate() {
        super.doActivate();
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                // Clearing first stops entries from earlier activations from piling up.
                pCardList.removeAndFreeAll();
                for (DOPayment.Split split : SaleFlow.getShopCart().Payments.SplitList) {
                    // Only payments that are both approved and of the credit card type are
                    // offered; other splits are skipped.
                    if (split.Status.isLookup(new LookupItem[]{LkSNPaymentStatus.Approved})) {
                        if (split.PaymentType.isLookup(new LookupItem[]{LkSNPaymentType.CreditCard})) {
                            pCardList.add(new CheckBoxItem(pCardList, split.Detail.CreditCard));
                        }
                    }
                }
                // The add entry is appended last, so it appears even when the cart has no approved
                // card payment.
                pCardList.add(new CardAddItem(pCardList));
            }
        });
    }

    private class CardAddItem extends TaskPadListItem {
        private final JvLabel lblIcon = new JvLabel(this, JvImageCache.getIcon("add.png", VgsDef.FlatListItem.IconSize));
        private final JvLabel lblCaption = createLBL(CFG.getLang().Installment.AddCreditCard.getText() + "...", true, 2, 0);

        @SuppressWarnings("OverridableMethodCallInConstructor")
        public CardAddItem(IvHR owner) {
            super(owner);
            setLayout(new BorderLayout());
            add(lblIcon, BorderLayout.WEST);
            add(lblCaption, BorderLayout.CENTER);
            int m = VgsDef.BoardBtn.ButtonMargin * 2;
            lblIcon.setBorder(new EmptyBorder(m, m, m, m));
        }

        /**
         * Returns the first credit card plugin whose authorizer is configured as an external POS,
         * in the order the plugin manager lists them, or null if none matches.
         */
        private PlgPayCreditCard findCreditCardPlugin() {
            for (PlgPayBase item : PluginManager.getPaymentMethodInstances()) {
                if (item instanceof PlgPayCreditCard) {
                    PlgPayCreditCard ccPlugin = (PlgPayCreditCard) item;
                    if (ccPlugin.getCreditCardSettings().Authorizer.isLookup(new LookupItem[]{LkSNAuthorizerType.ExternalPOS})) {
                        return ccPlugin;
                    }
                }
            }
            return null;
        }

        @Override
        protected void doClick() {
            // The wait panel is shown on the calling thread and hidden once the card
            // request has finished, whether it returned or failed.
            FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
            // Ask for the card
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    // Left unassigned if the lookup or the transaction throws; the exception then
                    // leaves run() before info is read.
                    DOPayCreditCard info;
                    try {
                        PlgPayCreditCard ccPlugin = findCreditCardPlugin();
                        if (ccPlugin == null) {
                            throw new RuntimeException("Unable to find a valid credit card plugin");
                        }
                        // A zero-dollar transaction reads and authorizes the card without charging
                        // an amount.
                        info = ccPlugin.zeroDollarTransaction();
                    } finally {
                        FrmMain.getInstance().hideMessagePanel();
                    }
                    if (info.Status.isLookup(new LookupItem[]{LkSNPaymentStatus.Approved})) {
                        String installmentContractId = SaleFlow.getShopCart().InstallmentContractIssue.InstallmentContractId.getString();
                        JvDate2 exp = null;
                        // The expiry is parsed only when it has exactly four characters; otherwise
                        // exp stays null and is passed on as such.
                        if (info.EndValidity.getEmptyString().length() == 4) {
                            // The first two characters give the month and the last two the year
                            // within 2000; for example "0927" gives month 9 and year 2027, and exp
                            // becomes the last day of September 2027.
                            int year = 2000 + Integer.valueOf(info.EndValidity.getString().substring(2));
                            int month = Integer.valueOf(info.EndValidity.getString().substring(0, 2));
                            exp = JvDate2.encodeDate(year, month, 1).getEndOfMonth();
                        }
                        // The new card's token, type, masked number and expiry are recorded
                        // against the contract that the cart is issuing.
                        SaleFlow.shopCartController.getTransactionController().updateInstallmentContractCard(installmentContractId, info.TokenCode.getString(), info.CardType.getString(), info.MaskedCardNumber.getString(), exp);
                        // Completing the step here skips the Confirm button, since the card is
                        // already stored.
                        SaleFlow.stepDone(SaleFlow.getStepInstallmentFinalize());
                    } else {
                        // Any status other than approved leaves the step open so another card can
                        // be tried.
                        MsgDlg.showError("Authorization failed", null, null);
                    }
                }
            });
        }
    }

    /**
     * A checkable entry for an existing approved card payment, holding the payment's card data so
     * it can be applied when checked.
     */
    private class CheckBoxItem extends TaskPadCheckItem {
        private final DOPayCreditCard info;

        public CheckBoxItem(IvHR owner, DOPayCreditCard info) {
            // The caption combines card type and masked number, for example "VISA [****1234]".
            super(owner, "Credit card", info.CardType.getEmptyString() + " [" + info.MaskedCardNumber.getEmptyString() + "]");
            this.info = info;
        }

        /**
         * Checking an entry copies its token into the contract; unchecking does not clear the
         * token already copied.
         */
        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            if (checked) {
                SaleFlow.getShopCart().InstallmentContractIssue.CardTokenCode.assign(info.TokenCode);
            }
            // Confirm follows the state of whichever entry changed last.
            aConfirm.setEnabled(checked);
        }
    }

    /**
     * Child toolbar hosting the Confirm and Cancel buttons, which are bound to the outer step's
     * actions.
     */
    public class TPB_ThisToolBar extends TaskPadBody {
        public TPB_ThisToolBar(IvHR owner) {
            super(owner);
            this.addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
            this.addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
            getContentPane().setLayout(new BorderLayout());
        }
    }

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            // Disabled until a card entry is checked, so the step cannot be confirmed without a
            // chosen card.
            setEnabled(false);
        }

        @Override
        public void execute(ActionEvent e) {
            // Relies on the token that setChecked already copied into the cart.
            SaleFlow.stepDone(SaleFlow.getStepInstallmentFinalize());
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            // Reports the step as aborted, leaving the flow to decide what follows.
            SaleFlow.stepAborted(SaleFlow.getStepInstallmentFinalize());
        }
    }
}
