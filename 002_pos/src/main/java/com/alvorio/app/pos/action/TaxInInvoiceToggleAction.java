/*
 * A toggle for showing tax in invoices, whose only state is the action's selected flag. Each real
 * change redraws the sub-icon and fires a dispatcher event so that listeners can react to the new
 * choice.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class TaxInInvoiceToggleAction extends VgsBaseAction {
	public static final String EVENT_TaxInInvoiceSelectionChanged = "EVENT_TaxInInvoiceSelectionChanged";

	public TaxInInvoiceToggleAction(IvHR owner) {
		super(owner, "3AE7EAA5-B6E3-469B-92BD-A11788FB8EF3", null, null);
		refreshIconName();
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Product.TaxInInvoice.getText());
		setTextHint(CFG.getLang().Product.TaxInInvoiceHint.getText());
	}

	private void refreshIconName() {
		setIconName("brdgly-invoice.png");
		// A selected toggle shows the negative-transform sub-icon; an unselected one shows none.
		setSubIcon(isSelected() ? NvSubIcon.TransformNegative : NvSubIcon.None);
	}

	@Override
	protected void doRefreshEnabled() {
		super.doRefreshEnabled();
	}

	@Override
	public void setSelected(boolean value) {
		// Guarding on an actual change keeps the event from firing when the value is set to what
		// it already is.
		if (value != isSelected()) {
			super.setSelected(value);
			refreshIconName();
			JvEventDispatcher.fire(this, EVENT_TaxInInvoiceSelectionChanged);
		}
	}

	@Override
	protected void doExecute(ActionEvent e) {
		setSelected(!isSelected());
	}
}
