/*
 * Decides whether order confirmation runs, from the transaction type, whether the cart has an
 * account, and the operator's ConfirmEmail rights.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * Define if the order confirmation step is needed or not.
 *
 */
public class StepOrderConfirmation extends Step {

    @Override
    protected boolean doStepNeeded(boolean forward) {
        boolean rights_ok = false;
        // Credit settlements always need the step, whatever the rights.
        if( getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.CreditSettlement) ) {
            rights_ok = true;
        } else if( getShopCart().AccountId.isNull() ) {
            // Without an account, only the straight-sale right matters.
            rights_ok = CFG.getRights().ConfirmEmail_StraightSale.getBoolean();
        } else {
            // With an account, the checks are ORed, so creation, edit or any pending wished action
            // with its right turns the step on. Example: an existing reservation (SaleId set) that
            // wishes payment and is not yet paid needs the step if either ResEdit or ResPay is
            // granted.
            if( getShopCart().Reservation.SaleId.isNull()         && CFG.getRights().ConfirmEmail_ResCreation.getBoolean()  ) rights_ok = true;
            if( !getShopCart().Reservation.SaleId.isNull()        && CFG.getRights().ConfirmEmail_ResEdit.getBoolean()      ) rights_ok = true;
            if( !getShopCart().Reservation.Approved.getBoolean()  && getShopCart().Reservation.WishedApproval.getBoolean()   && CFG.getRights().ConfirmEmail_ResApprove.getBoolean() ) rights_ok = true;
            if( !getShopCart().Reservation.Paid.getBoolean()      && getShopCart().Reservation.WishedPayment.getBoolean()    && CFG.getRights().ConfirmEmail_ResPay.getBoolean()     ) rights_ok = true;
            if( !getShopCart().Reservation.Printed.getBoolean()   && getShopCart().Reservation.WishedPrint.getBoolean()      && CFG.getRights().ConfirmEmail_ResPrint.getBoolean()   ) rights_ok = true;
            if( !getShopCart().Reservation.Validated.getBoolean() && getShopCart().Reservation.WishedValidation.getBoolean() && CFG.getRights().ConfirmEmail_ResValidate.getBoolean() ) rights_ok = true;
        }
        return rights_ok;
    }
}
