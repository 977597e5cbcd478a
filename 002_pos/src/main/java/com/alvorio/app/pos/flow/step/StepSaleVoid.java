/*
 * Step is needed only for sale void or sale cancellation transactions, as reported by
 * SaleFlow.isTransactionType.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class StepSaleVoid extends Step {

    @Override
    protected boolean doStepNeeded(boolean forward) {
        return SaleFlow.isTransactionType(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation);
    }
}
