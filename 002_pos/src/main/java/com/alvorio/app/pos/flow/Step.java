/*
 * Base class for a step of the sale flow, with a three-state status and empty hooks that
 * subclasses override. activate and deactivate run their hook first and then change the status,
 * which in turn calls the enable/disable hook. Only activation fires the step changed event. A
 * step counts as needed in either direction unless a subclass says otherwise.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.ticket.dataobject.DOShopCart;

import java.io.Serializable;

public abstract class Step implements Serializable {

    public static enum Status {
        Inactive, Active, Waiting
    }

    private Status status = Status.Inactive;

    protected void doActivate() {
    }

    protected void doDeactivate() {
    }

    protected void doValidate() {
    }

    public void activate() {
        // The change event fires once the step is Active, so listeners see the new status.
        doActivate();
        setStatus(Status.Active);
        JvEventDispatcher.fire(this, "EVENT_StepChanged");
    }

    /**
     * Deactivation moves the step to Waiting, never back to Inactive, and fires no event.
     */
    public void deactivate() {
        doDeactivate();
        setStatus(Status.Waiting);
    }

    public void validate() {
        doValidate();
    }

    public Status getStatus() {
        return status;
    }

    private void setStatus(Status status) {
        this.status = status;
        enableDisable();
    }

    protected void doEnableDisable() {
    }

    public void enableDisable() {
        doEnableDisable();
    }

    public boolean isActive() {
        return status == Status.Active;
    }

    public DOShopCart getShopCart() {
        return SaleFlow.getShopCart();
    }

    protected boolean doStepNeeded(boolean forward) {
        return true;
    }

    /**
     * Hook for subclasses, invoked before the step is skipped.
     */
    protected void beforeSkipStep() {
    }

    public String toString() {
        return getClass().getSimpleName();
    }

    public boolean isStepNeeded(boolean forward) {
        return doStepNeeded(forward);
    }

}
