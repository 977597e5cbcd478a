/*
 * Pays a split from a customer's advance deposit, taking the account from the first credit item in
 * the current shop cart. Selecting this payment fails unless the account's deposit covers the
 * split amount. When it does, the account id is written into the split's credit details.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/**
 * Payment plugin for advanced payments
 */
public class PlgPayAdvancedPayment extends PlgPayBase {

    /**
     * Class alias constant
     */
    public static final String pluginClassAlias = "pay_advpayment";

    /**
     * Constructor
     *
     * @param owner
     */
    public PlgPayAdvancedPayment(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPaymentType.AdvancedPayment, "advpayment.png");
        setValidationNeeded(false);
    }

    /**
     * Do init (plugin specific)
     */
    @Override
    protected void doInit() {
        setStatus(PlgStatus.Active, "");
    }

    @Override
    protected void doPaymentSelected(DOPayment.Split split) {
        String accountId = null;

        // check if found account
        if (SaleFlow.getShopCart().CreditItems.getSize() > 0) {
            accountId = SaleFlow.getShopCart().CreditItems.getItem(0).AccountId.getString();
        } else {
            throw new RuntimeException("Unable to get AccountId from credit items");
        }
        DOEnt_Account ent = (DOEnt_Account) OC.getSync(DOEnt_Account.class, accountId);
        // The check is strictly less-than, so a deposit equal to the split amount is accepted; a
        // shortfall raises a user-facing error showing the deposit in the main currency.
        if (ent.Account.AccountFinance.AdvDeposit.getMoney() < split.Amount.getMoney()) {
            String sDepositAmount = CFG.formatMainCurr(ent.Account.AccountFinance.AdvDeposit);
            throw new EUserException(CFG.getLang().Account.Credit.ErrorDepositInsufficient.getText(sDepositAmount));
        }
        split.Detail.Credit.AccountId.setString(accountId);
    }
}
