/*
 * Opens a supervisor login dialog; once a supervisor confirms, they become the supervisor user and
 * the selection step re-evaluates its controls. For a sale void or cancellation it then goes
 * straight on to checkout.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.awt.event.ActionEvent;

public class SupervisorLoginAction extends VgsBaseAction {
	/**
	 * Created on the first execute and reused for every later one.
	 */
	private FrmSupervisorLogin form = null;

	public SupervisorLoginAction(IvHR owner) {
		super(owner, "086A343D-83C0-4278-9886-66E3C3424887", "Operation", "3.Operation_Misc");
		setIconName("font-awesome-\uf007");
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Common.SupervisorLogin.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(WsBO.isConnected());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		if (form == null) {
			form = new FrmSupervisorLogin(this, new FrmSupervisorLogin.Adapter() {
				@Override
				public void confirmed(DOEnt_User.DOUser user) {
					// The supervisor is stored before enableDisable so that the re-evaluation
					// already sees it.
					CFG.setSupUser(user);
					SaleFlow.getStepSelection().enableDisable();

					// Void and cancellation transactions proceed to checkout right after the
					// login; any other type stays on the selection step.
					if (SaleFlow.getShopCart().Transaction.TransactionType.isLookup(new LookupItem[] {
							LkSNTransactionType.SaleVoid,
							LkSNTransactionType.SaleCancellation })) {
						SaleFlow.getStepSelection().checkOut();
					}
				}

				@Override
				public void cancelled() {
				}
			}, true);
		}
		form.showDialog();
	}
}
