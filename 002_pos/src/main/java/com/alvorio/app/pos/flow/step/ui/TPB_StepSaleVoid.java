/*
 * Shows a read-only summary of the current sale's reservation amounts for a sale-void step and
 * works out how much can be refunded. On each activation, refreshPref rebuilds the field list from
 * SaleFlow's shared shop cart. When fees are positive and covered by the settled amount, it also
 * adds an include-fees switch whose listener recomputes the maximum refundable amount. voidAmount
 * holds the last computed value. The confirm action writes the switch state into the reservation,
 * recalculates cart totals, sets the cart's total due to the negated voidAmount and reports the
 * step done; cancel reports the step aborted.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvNode;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class TPB_StepSaleVoid extends TaskPadBody {

    private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Lookup.TransactionType.SaleVoid.getText());
    private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);

    private final JvAction aConfirm = new ConfirmAction(this);
    private final JvAction aCancel = new CancelAction(this);
    
    private final ThisToolbar tpbToolbar = new ThisToolbar(this);

    private DOPref.DOField fieldSwitch = null;
    private DOPref.DOField fieldMax = null;
    /**
     * Last result of calcMaxRefundableAmount, written by refreshPref and by the switch listener
     * and read by ConfirmAction, so confirming uses the amount the display last showed.
     */
    private long voidAmount = 0;

    public TPB_StepSaleVoid(IvHR owner) {
        super(owner);

        addTool(pTitle, 8, 2, 1);
        setApp(true);
        setTPBChildToolBar(tpbToolbar);
        
        final int m = VgsDef.BoardBtn.ButtonMargin;
        getContentPane().setBorder(new EmptyBorder(m, m, m, m));
        getContentPane().setLayout(new JvBlockLayout());

        getContentPane().add(pPref);
    }

    @Override
    protected void doActivate() {
        super.doActivate();

        // Fields are rebuilt on every activation, so the amounts follow the current cart and the
        // max field starts from the fee-excluded value.
        refreshPref();
    }

    private DOShopCart getShopCart() {
        return SaleFlow.getShopCart();
    }

    private void refreshPref() {
        ArrayList<DOPref.DOField> fields = new ArrayList<>();

        DOPref.DOField field;
        field = JvPrefUtils.createField("", CFG.getLang().Sale.PNR.getText(), 5, null);
        field.DisplayValue.setString(getShopCart().Reservation.SaleCode.getString());
        fields.add(field);

        field = JvPrefUtils.createField("", CFG.getLang().Ticket.Tickets.getText(), 5, null);
        // Ticket amount is the negated cart total less fees, e.g. TotalAmount -120 and FeesAmount
        // 20 display 100.
        field.DisplayValue.setString(CFG.formatMainCurr(-getShopCart().TotalAmount.getMoney() - getShopCart().Reservation.FeesAmount.getMoney()));
        fields.add(field);

        field = JvPrefUtils.createField("", CFG.getLang().Common.Fees.getText(), 5, null);
        field.DisplayValue.setString(CFG.formatMainCurr(getShopCart().Reservation.FeesAmount));
        fields.add(field);

        field = JvPrefUtils.createField("", CFG.getLang().Common.Total.getText(), 5, null);
        // The cart total is shown negated, so a TotalAmount of -120 displays as 120.
        field.DisplayValue.setString(CFG.formatMainCurr(-getShopCart().TotalAmount.getMoney()));
        fields.add(field);

        fields.add(JvPrefUtils.createField("", "", 1, null));

        field = JvPrefUtils.createField("", CFG.getLang().Common.Settled.getText(), 5, null);
        field.DisplayValue.setString(CFG.formatMainCurr(getShopCart().Reservation.SettledAmount));
        fields.add(field);

        field = JvPrefUtils.createField("", CFG.getLang().Reservation.AlreadyRefunded.getText(), 5, null);
        field.DisplayValue.setString(CFG.formatMainCurr(getShopCart().Reservation.VoidedTicketAmount));
        fields.add(field);

        field = JvPrefUtils.createField("", CFG.getLang().Reservation.NotRefundable.getText(), 5, null);
        field.DisplayValue.setString(CFG.formatMainCurr(getShopCart().Reservation.UsedAmount));
        fields.add(field);

        fields.add(JvPrefUtils.createField("", "", 1, null));

        // Cleared first so that includeFees() returns false when this refresh does not add the
        // switch.
        fieldSwitch = null;
        // The switch is offered only when fees are above zero and no larger than the settled
        // amount; with fees 20 and settled 15 there is no switch, and fees can never be added
        // back.
        if (getShopCart().Reservation.FeesAmount.getMoney() > 0L
                && getShopCart().Reservation.FeesAmount.getMoney() <= getShopCart().Reservation.SettledAmount.getMoney()) {
            field = JvPrefUtils.createField("include-switch", CFG.getLang().Reservation.IncludeFees.getText(), 11, null);
            // The listener sits on StoredValue, so each toggle of the switch recomputes and
            // redisplays the maximum.
            field.StoredValue.addDataChangeListener(includeSwitchChangeAdapter);
            fields.add(field);
            fieldSwitch = field;
        }

        // The first value always excludes fees, whatever the switch holds; only the listener
        // recomputes it with fees.
        voidAmount = calcMaxRefundableAmount(false);
        field = JvPrefUtils.createField("max-refundable", CFG.getLang().Reservation.MaxRefundableAmount.getText(), 5, null);
        field.DisplayValue.setString(CFG.formatMainCurr(voidAmount));
        fields.add(field);
        fieldMax = field;

        pPref.setFields(fields);
    }

    /**
     * Settled amount minus used, already voided and wallet-deposit amounts, minus fees unless
     * includeFees, then currency-rounded and clamped at zero. Example: settled 100, used 30,
     * voided 10, wallet 0, fees 5 gives 55 without fees and 60 with them; a negative result
     * becomes 0.
     */
    private long calcMaxRefundableAmount(boolean includeFees) {
        long result = getShopCart().Reservation.SettledAmount.getMoney()
                - getShopCart().Reservation.UsedAmount.getMoney()
                - getShopCart().Reservation.VoidedTicketAmount.getMoney()
                - getShopCart().Reservation.WalletDepositAmount.getMoney();
        if (!includeFees) {
            result -= getShopCart().Reservation.FeesAmount.getMoney();
        }

        result = SaleFlow.shopCartController.applyCurrencyRounding(result);
        
        return Math.max(result, 0);
    }

    private boolean includeFees() {
        // True only when the switch was added in the last refresh and its stored value is exactly
        // the string "true".
        return fieldSwitch != null && fieldSwitch.StoredValue.isSameString("true");
    }

    private final transient IvDataChangeListener includeSwitchChangeAdapter = new JvDataChangeAdapter(this) {
        @Override
        public void dataChanged(Object source, JvNode field) {
            // fieldMax is null until refreshPref has run once; a change before then is ignored.
            if (fieldMax != null) {
                boolean includeFees = includeFees();

                voidAmount = calcMaxRefundableAmount(includeFees);

                fieldMax.DisplayValue.setString(CFG.formatMainCurr(voidAmount));
            }
        }
    };

    private class ThisToolbar extends TaskPadBody {

        public ThisToolbar(IvHR owner) {
            super(owner);

            addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
            addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
        }

    }

    public class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            DOShopCart shopCart = SaleFlow.getShopCart();

            // The include-fees flag is stored before the totals are recalculated. TotalDue is set
            // after the recalculation, so it holds the negated void amount when stepDone is
            // called.
            shopCart.Reservation.SaleVoidIncludeFees.setBoolean(includeFees());
            SaleFlow.shopCartController.recalcCartTotals(false, false);
            // For example, a voidAmount of 55 sets TotalDue to -55.
            shopCart.TotalDue.setMoney(-voidAmount);

            SaleFlow.stepDone(SaleFlow.getStepSaleVoid());
        }

    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            SaleFlow.stepAborted(SaleFlow.getStepSaleVoid());
        }

    }

}
