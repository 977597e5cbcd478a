/*
 * Base for sale-flow steps. It tracks a status that starts Inactive, becomes Active on activate
 * and Waiting on deactivate, and calls enableDisable after each change. Subclasses customise
 * behaviour through the empty do* hooks. isStepNeeded delegates to doStepNeeded, which defaults to
 * true.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.ticket.dataobject.DOShopCart;

import java.io.Serializable;

public abstract class Step implements Serializable  {
	
	public static enum Status {
		Inactive,
		Active,
		Waiting;
	}
	
	private Status status;
	
	public Step() {
		// The initial status is set directly, so enableDisable is not called at construction, and
		// no public method returns a step to Inactive.
		status = Status.Inactive;
	}
	
	protected void doActivate() {
	}
	
	protected void doDeactivate() {
	}
	
	protected void doValidate() {
	}
	
	public void activate() {		
		// The hook runs before the status changes, so doActivate still sees the previous status.
		doActivate();
		setStatus(Status.Active);		
	}
	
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
	
	/**
	 * Routing every change through here keeps the enabled state in step with the status.
	 */
	private void setStatus(Status status)	{
		this.status = status;
		enableDisable();
	}
	
	protected void doEnableDisable() {	
	}
	public void enableDisable()	{	
		doEnableDisable();		
	}
	
	public boolean isActive() {
		return (status==Status.Active);
	}

	/**
	 * The cart comes from the static SaleFlow accessor, so every step sees the same cart.
	 */
	public DOShopCart getShopCart(){
		return SaleFlow.getShopCart();
	}

	protected boolean doStepNeeded(boolean forward) {
		return true;
	}

	public void beforeSkipStep() {}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public boolean isStepNeeded(boolean forward){
		return doStepNeeded(forward);
	}
}
