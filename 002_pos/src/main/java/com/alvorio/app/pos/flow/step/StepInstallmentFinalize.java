/*
 * Step is needed only when the cart's installment contract issue carries a contract id; otherwise
 * it is skipped.
 */
package com.alvorio.app.pos.flow.step;

/**
 * Complete installment payment agreement
 *
 */
public class StepInstallmentFinalize extends Step {

    @Override
    protected boolean doStepNeeded(boolean forward) {
        return !getShopCart().InstallmentContractIssue.InstallmentContractId.isNull();
    }
}
