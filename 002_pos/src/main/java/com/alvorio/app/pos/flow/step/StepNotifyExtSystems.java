/*
 * Step that is always needed: on activation it sends the transaction notification through
 * AppEventHandler and completes at once; any error marks the step failed and is then rethrown.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvUtils;
import com.alvorio.plugin.AppEventHandler;

public class StepNotifyExtSystems extends Step {

    @Override
    protected boolean doStepNeeded(boolean forward) {
        return true;
    }

    @Override
    protected void doActivate() {
        try {
            super.doActivate();
            AppEventHandler.transactionNotification();
            SaleFlow.stepDone(this);
        } catch (Throwable t) {
            SaleFlow.stepFailed(this);
            JvUtils.rethrow(t);
        }
    }
}
