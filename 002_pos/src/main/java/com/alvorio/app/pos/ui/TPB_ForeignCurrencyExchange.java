/*
 * Runs a point-of-sale screen that exchanges a foreign currency for the main currency. Its panel
 * shows each foreign currency on the workstation as a radio option, plus two editable amounts. A
 * change listener keeps the two amounts in step through the selected exchange rate, using the
 * shared fields `selectedCurrency`, `forexAmount`, `mainCurrencyAmount` and the `changing` guard.
 * Checkout asks for confirmation, then writes a foreign-currency payment split and a negative cash
 * change split to the shop cart. Finally it hands control to the sale flow's checkout step.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvNode;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.math.RoundingMode;

import javax.swing.border.EmptyBorder;

public class TPB_ForeignCurrencyExchange extends TaskPadBody
{
    private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Common.ForeignCurrencyExchange.getText());
    private final ForexPanel pForex = new ForexPanel(this);
    
    private final ThisToolbar toolbar = new ThisToolbar(this);
    /**
     * Kept as a field so the panel's change listener can enable or disable it. It is created
     * disabled and only becomes usable after an amount has been worked out.
     */
    private final JvAction aCheckOut;
    
    /**
     * Set by the panel constructor to the first foreign currency, and re-resolved from the checked
     * radio option on every change. It stays null if the workstation has no currency other than
     * the main one.
     */
    private DOCurrency selectedCurrency;
    /**
     * Amount in the main currency, as a long money value. When the foreign amount is edited it is
     * derived from that amount; checkout records it as both the paid amount and, negated, as cash
     * change.
     */
    private long mainCurrencyAmount = 0;
    /**
     * Amount in the selected foreign currency, as a long money value, recorded as the split's
     * CurrencyAmount at checkout.
     */
    private long forexAmount = 0;
    /**
     * Re-entry guard for the change listener. Writing the computed value back into the other
     * amount field fires that field's listener again, and this flag makes the nested call do
     * nothing.
     */
    private boolean changing = false;
    
    public TPB_ForeignCurrencyExchange(IvHR owner)
    {
        super(owner);
        setApp(true);
        setTPBChildToolBar(toolbar);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pForex);
        // The back button sits in the header toolbar beside the title, while checkout is placed on
        // the child toolbar below.
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(pTitle, 6, 2, 1);
        aCheckOut = new CheckOutAction(this);
        aCheckOut.setEnabled(false);
        JvAppleBtn checkOut = new JvAppleBtn(this, aCheckOut);
        toolbar.addTool(checkOut, 2, 2, 1);
    }
    
    private class CheckOutAction extends JvAction
    {
        public CheckOutAction(IvHR owner)
        {
            super(owner);
            setIconName("brdgly-checkout.png");
        }

        @Override
        public void execute(ActionEvent e)
        {
            // Builds the confirmation text from the formatted foreign amount and the main amount,
            // as they stand when the button is pressed.
            String msg = CFG.getLang().Payment.ForexConfirmation.getText(
                new String[] { formatForexCurrency(selectedCurrency, forexAmount), CFG.formatMainCurr(mainCurrencyAmount) });
            MsgDlg.showConfirm(msg, new MsgDlgAdapter()
            {
                @Override
                protected void doBtnClicked(MsgDlgBtn btn)
                {
                    // Any answer other than Yes simply closes the dialog and leaves the cart
                    // unchanged.
                    if (btn == MsgDlgBtn.btnYes)
                        doCheckOut();
                }
            });
        }
    }
    
    /**
     * Turns the exchange into a transaction: the customer pays in foreign currency and receives
     * the same value back as cash change, so the two splits cancel in main-currency terms. For
     * example, with a main amount of 5000 the first split has Amount 5000 and the second −5000.
     * Tendered and balance are then set to zero.
     */
    private void doCheckOut()
    {
        // The transaction type is set before `initTransaction`, which receives the cart with this
        // type already in place.
        SaleFlow.getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.ForeignExchange);
        BLPos.initTransaction(SaleFlow.getShopCart());
        DOPayment.Split splitF = (DOPayment.Split) SaleFlow.getShopCart().Payments.SplitList.add();
        splitF.SplitId.setString(JvUtils.newSqlStrUUID());
        splitF.PaymentType.setLkValue(LkSNPaymentType.ForeignCurrency);
        splitF.PayMethodName.setString(CFG.getLang().Payment.ForeignCurrency.getText() + " (" + selectedCurrency.ISOCode.getString()
            + " - " + selectedCurrency.CurrencyName.getString() + ")");
        // The foreign split carries both views of the same money: Amount in main currency and
        // CurrencyAmount in the foreign currency, plus the rate used.
        splitF.Amount.setMoney(mainCurrencyAmount);
        splitF.CurrencyAmount.setMoney(forexAmount);
        splitF.CurrencyISO.setString(selectedCurrency.ISOCode.getString());
        splitF.ExchangeRate.setMoney(selectedCurrency.ExchangeRate.getMoney());
        splitF.Status.setLkValue(LkSNPaymentStatus.Approved);
        BLPos.savePaymentSplit(SaleFlow.getShopCart(), splitF);
        DOPayment.Split splitM = (DOPayment.Split) SaleFlow.getShopCart().Payments.SplitList.add();
        splitM.SplitId.setString(JvUtils.newSqlStrUUID());
        splitM.PaymentType.setLkValue(LkSNPaymentType.Cash);
        splitM.PayMethodName.setString(CFG.getLang().Payment.Cash.getText());
        splitM.Amount.setMoney(-mainCurrencyAmount);
        splitM.CurrencyAmount.setMoney(-mainCurrencyAmount);
        splitM.CurrencyISO.setString(CFG.getMainCurrency().ISOCode.getString());
        // The cash split is in the main currency, so it records no exchange rate. It is flagged as
        // change, meaning money handed back to the customer.
        splitM.ExchangeRate.setMoney(0L);
        splitM.Change.setBoolean(true);
        splitM.Status.setLkValue(LkSNPaymentStatus.Approved);
        BLPos.savePaymentSplit(SaleFlow.getShopCart(), splitM);
        SaleFlow.getShopCart().Payments.Tendered.setMoney(0);
        SaleFlow.getShopCart().Payments.Balance.setMoney(0);
        // Must come after both splits are saved and the totals are zeroed, because the checkout
        // step works on the cart as left here.
        SaleFlow.getStepSelection().checkOut();
    }
    
    /**
     * Builds the preference-editor form and reacts to its edits. Only the first foreign currency
     * starts checked, and the radios share one group ID.
     */
    public class ForexPanel extends JvComponent
    {
        private final int margin = VgsDef.BoardBtn.ButtonMargin;
        private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
        private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pPref);
        private final DOPref pref = new DOPref();
        /**
         * Remembers which amount field drove the last calculation. When the currency changes, that
         * same direction is recomputed; an empty value behaves like the main amount.
         */
        private String lastFieldSelected = "";
        
        public ForexPanel(IvHR owner)
        {
            super(owner);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(margin, margin, margin, margin));
            // The empty category rows act as untitled separators around the currency list.
            DOPref.DOField prefField = (DOPref.DOField) pref.Fields.add();
            prefField.Title.setString("");
            prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
            boolean first = true;
            for (DOCurrency currency : CFG.getCurrWorkstation().CurrencyList.getItems())
            {
                // The main currency is skipped, since exchanging it for itself makes no sense.
                if (!currency.ISOCode.isSameString(CFG.getMainCurrency().ISOCode))
                {
                    prefField = (DOPref.DOField) pref.Fields.add();
                    prefField.ID.setString(currency.ISOCode.getString());
                    prefField.GroupID.setString("ForexList");
                    prefField.Title.setString(currency.ISOCode.getString() + " - " + currency.CurrencyName.getString());
                    prefField.Type.setInt(JvPrefEditorBase.TYPE_RADIO);
                    prefField.IconName.setString(currency.IconName.getString());
                    if (first)
                    {
                        prefField.StoredValue.setString("true");
                        first = false;
                        selectedCurrency = currency;
                    } else
                        prefField.StoredValue.setString("false");
                    // Radio options report changes through StoredValue, the amount fields through
                    // DisplayValue. One listener class handles both and tells them apart by the
                    // parent field's ID.
                    prefField.StoredValue.addDataChangeListener(new ForexChangeListener(this));
                }
            }
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.Title.setString("");
            prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
            // With no foreign currency there is no foreign amount field. In that case
            // `getForexField` returns a detached new field, so writes to it are never shown.
            if (selectedCurrency != null)
            {
                prefField = (DOPref.DOField) pref.Fields.add();
                prefField.ID.setString("ForexAmount");
                prefField.Title.setString(CFG.getLang().Common.ForeignCurrencyAmount.getText());
                prefField.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
                prefField.Visible.setBoolean(true);
                prefField.DisplayValue.setString(formatForexCurrency(selectedCurrency, 0));
                prefField.DisplayValue.addDataChangeListener(new ForexChangeListener(this));
            }
            prefField = (DOPref.DOField) pref.Fields.add();
            prefField.ID.setString("MainCurrencyAmount");
            prefField.Title.setString(CFG.getLang().Common.MainCurrencyAmount.getText());
            prefField.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
            prefField.Visible.setBoolean(true);
            prefField.DisplayValue.setString(CFG.formatMainCurr(0));
            prefField.DisplayValue.addDataChangeListener(new ForexChangeListener(this));
            add(pScroll);
            // Fields are handed to the editor only after all are built. `getSelectedForexId` later
            // reads the radio state back through `pPref`, not through `pref`.
            pPref.setFields(pref.Fields.getItems());
        }
        
        private class ForexChangeListener extends JvHRObject implements IvDataChangeListener
        {

            public ForexChangeListener(IvHR owner)
            {
                super(owner);
            }

            @Override
            public void dataChanged(Object source, JvNode field)
            {
                if (!changing)
                {
                    changing = true;
                    try
                    {
                        // Resolved before any calculation, so a radio change takes effect on the
                        // amounts computed in this same call.
                        selectedCurrency = getCurrency(getSelectedForexId());
                        // On a currency change the stored amounts are kept, so only the
                        // recalculation below changes them.
                        if (!isForexSelection(field))   // amount edited -> read both amounts from the fields
                        {
                            forexAmount = getForexAmount();
                            mainCurrencyAmount = getMainCurrencyAmount();
                        }
                        // The foreign amount drives the result when it was just edited, or when
                        // the currency changed after the foreign amount was the last one used.
                        // Otherwise the main amount drives it.
                        if ((isForexEdit(field)) || (JvString.isSameString(lastFieldSelected, "ForexAmount") && isForexSelection(field))) // edit change -> will force mainCurrency update
                        {
                            lastFieldSelected = "ForexAmount";
                            // calc mainAmount
                            if (selectedCurrency.ExchangeRate.getMoney() != 0)
                            {
                                // Divides by the rate, then rounds up to the main currency's
                                // smallest denomination. For example, a foreign amount of 11000 at
                                // rate 1.1 gives 10000 before that rounding. A zero rate copies
                                // the amount unchanged instead.
                                mainCurrencyAmount = JvUtils.currencyRounding(Math.round(forexAmount / selectedCurrency.ExchangeRate.getDouble()),
                                    CFG.getMainCurrency().SmallestDenomination.getMoney(), CFG.getMainCurrency().AlgebraicThreshold.getMoney(), 
                                    RoundingMode.UP);
                            } else
                                mainCurrencyAmount = forexAmount;
                            getMainCurrencyField().DisplayValue.setString(CFG.formatMainCurr(mainCurrencyAmount));
                        } else // forex-> selection will not change overall value
                        {
                            lastFieldSelected = "MainCurrencyAmount";
                            // calc forexAmount
                            if (selectedCurrency.ExchangeRate.getMoney() != 0)
                            {
                                // Multiplies by the rate and rounds up in the selected currency's
                                // own smallest denomination. For example, 10000 at rate 1.1 gives
                                // 11000.
                                forexAmount = JvUtils.currencyRounding(Math.round(mainCurrencyAmount * selectedCurrency.ExchangeRate.getDouble()),
                                    selectedCurrency.SmallestDenomination.getMoney(), selectedCurrency.AlgebraicThreshold.getMoney(), 
                                    RoundingMode.UP);
                            } else
                                forexAmount = mainCurrencyAmount;
                            getForexField().DisplayValue.setString(formatForexCurrency(selectedCurrency, forexAmount));
                        }
                        // Checkout is possible only once a nonzero foreign amount has been worked
                        // out for a selected foreign currency.
                        aCheckOut.setEnabled(forexAmount != 0 && !getSelectedForexId().isEmpty());
                    } finally {
                        changing = false;
                    }
                }
            }
        }
        
        /**
         * True only when the change came from the foreign amount's DisplayValue. The listener is
         * always attached to a child of a `DOPref.DOField`, so the parent cast holds.
         */
        private boolean isForexEdit(JvNode field)
        {
            DOPref.DOField item = (DOPref.DOField) field.getParentNode();
            return item.ID.isSameString("ForexAmount");
        }
        
        /**
         * Any field other than the two amount fields is treated as a currency radio.
         */
        private boolean isForexSelection(JvNode field)
        {
            DOPref.DOField item = (DOPref.DOField) field.getParentNode();
            return !(item.ID.isSameString("ForexAmount") || item.ID.isSameString("MainCurrencyAmount"));
        }
        
        /**
         * Scans the editor's fields for the first one whose StoredValue is "true". When none is
         * checked it returns an empty string, which also keeps checkout disabled.
         */
        private String getSelectedForexId()
        {
            for (DOPref.DOField prefField : pPref.getFields())
            {
                if (prefField.StoredValue.isSameString("true"))
                    return prefField.ID.getString();
            }
            return "";
        }
        
        /**
         * Returns a new empty `DOCurrency` when no ISO code matches, so callers get an object
         * rather than null.
         */
        private DOCurrency getCurrency(String isoCode)
        {
            if (isoCode != null)
            {
                for (DOCurrency currency : CFG.getCurrWorkstation().CurrencyList.getItems())
                {
                    if (currency.ISOCode.isSameString(isoCode))
                    return currency;
                }
            }
            return new DOCurrency();
        }
        
        private DOPref.DOField getForexField()
        {
            for (DOPref.DOField field : pref.Fields.getItems())
            {
                if (field.ID.isSameString("ForexAmount"))
                return field;
            }
            return new DOPref.DOField();
        }
        
        private DOPref.DOField getMainCurrencyField()
        {
            for (DOPref.DOField field : pref.Fields.getItems())
            {
                if (field.ID.isSameString("MainCurrencyAmount"))
                return field;
            }
            return new DOPref.DOField();
        }

        /**
         * Reads the displayed text rather than a stored number, so the formatted value written
         * back by the listener is parsed again on the next edit.
         */
        private long getForexAmount()
        {
            DOPref.DOField field = getForexField();
            String forexAmountStr = field.DisplayValue.getString();
            // A comma is turned into a dot before parsing, so "12,50" is read as 12.50. Text that
            // still fails to parse counts as zero.
            if (forexAmountStr != null && !forexAmountStr.isEmpty())
                forexAmountStr = forexAmountStr.replace(",", ".");
            return FtCurrency.encodeMoney(JvString.strToFloatDef(forexAmountStr, 0f));
        }
        
        private long getMainCurrencyAmount()
        {
            DOPref.DOField field = getMainCurrencyField();
            String mainCurrAmountStr = field.DisplayValue.getString();
            if (mainCurrAmountStr != null && !mainCurrAmountStr.isEmpty())
                mainCurrAmountStr = mainCurrAmountStr.replace(",", ".");
            return FtCurrency.encodeMoney(JvString.strToFloatDef(mainCurrAmountStr, 0f));
        }
    }
    
    /**
     * Formats with the currency's own settings and the configured decimal and thousand separators.
     * Both the form and the confirmation message use it.
     */
    private String formatForexCurrency(DOCurrency currency, long amount)
    {
        return SnappUtils.getJvCurrency(currency, CFG.getRights().DecimalSeparator.getString(), 
            CFG.getRights().ThousandSeparator.getString()).format(amount);
    }
    
    /**
     * An empty task pad body used only as the container for the checkout button.
     */
    private class ThisToolbar extends TaskPadBody
    {
        public ThisToolbar(IvHR owner)
        {
            super(owner);
        }
    }
}
