/*
 * Lets the cashier place a hold on seats in the shop cart, enabled just when the cart's NeedHold
 * flag is true. The action listens on that field directly, so its enabled state follows each
 * change to it.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.document.JvNode;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class SeatHoldAction extends VgsBaseAction implements IvDataChangeListener {
	public SeatHoldAction(IvHR owner) {
		super(owner, "54D0EB24-7208-434A-971F-742EA96D721F", null, null);
		setIconName("chair.png");
		setSubIcon(NvSubIcon.BlueExclamation);

		// The enabled state is set only in dataChanged, so it tracks NeedHold only after the field
		// first changes.
		SaleFlow.getShopCart().NeedHold.addDataChangeListener(this);
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Seat.SeatHoldAction.getText());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// Passes the Hold status to the selection step, which decides whether an update is needed.
		SaleFlow.getStepSelection().holdUpdatedIfNeeded(LkSNSeatHoldStatus.Hold);
	}

	@Override
	public void dataChanged(Object source, JvNode field) {
		setEnabled(SaleFlow.getShopCart().NeedHold.getBoolean());
	}
}
