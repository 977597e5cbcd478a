/*
 * Toggles tax exemption on the shop cart. Its selected state follows the cart's TaxExempt field
 * through a change listener, and it is enabled only on a normal transaction whose reservation is
 * not yet paid; changes to the Paid field re-run that check.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.document.JvNode;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.awt.event.ActionEvent;

public class TaxExemptAction extends VgsBaseAction {
	public TaxExemptAction(IvHR owner) {
		super(owner, "edc37a3a-62a0-485a-8a5b-a78b1853a477", "Operation", null);
		refreshIconName();

		SaleFlow.getShopCart().Reservation.Paid.addDataChangeListener(refreshChangeAdapter);

		SaleFlow.getShopCart().TaxExempt.addDataChangeListener(new JvDataChangeAdapter(this) {
			@Override
			public void dataChanged(Object source, JvNode field) {
				setSelected(SaleFlow.getShopCart().TaxExempt.getBoolean());
			}
		});
	}

	private void refreshIconName() {
		setIconName("font-awesome-\uf295");
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Common.TaxExemptAction.getText());
	}

	@Override
	public void setSelected(boolean value) {
		super.setSelected(value);
		// The icon is reset after each selection change, though it is the same icon whether
		// selected or not.
		refreshIconName();
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(SaleFlow.isTransactionType(LkSNTransactionType.Normal) && !SaleFlow.getShopCart().Reservation.Paid.getBoolean());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// Inverts the controller's current exemption rather than this button's selected state.
		SaleFlow.shopCartController.setTaxExempt(!SaleFlow.shopCartController.isTaxExempt());
	}
}
