/*
 * Blocks voiding a ticket under SIAE mode when its entitlement already has a first-usage date, or
 * when the remote SIAE service says the void is not allowed. The ticket is read from the owning
 * CheckTicketManager, so that manager must hold the ticket before the check runs. A refusal shows
 * an error dialog, and only its OK button fails the check. Without SIAE mode the check passes at
 * once, and it never looks at the transaction type.
 */
package com.alvorio.app.pos.flow.check.ticket;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Siae;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;

public class CheckSiaeVoidRules extends CheckBase {
	
	private CheckTicketManager manager;
		
	public CheckSiaeVoidRules(CheckManagerBase manager) {
		super(manager);	
		// The cast means this check can only be built with a CheckTicketManager; any other manager
		// throws ClassCastException here.
		this.manager = (CheckTicketManager) manager;
	}

	/**
	 * Only the OK button fails the check; any other button leaves the check neither done nor
	 * failed.
	 */
	private IMsgDlgListener dlgListener = new MsgDlgAdapter() {
		protected void doBtnClicked(MsgDlgBtn btn) {
			if (btn==MsgDlgBtn.btnOk) {
				doCheckFailed();
			}
		}
	};

	@Override
	protected void execute() {
		if (CFG.isSiae()) {
			
			DOPortfolio.DOTicket ticket = manager.getTicket();
			
			boolean isUsed = !ticket.Entitlement.FirstUsageDateTime.isNull();
			if (isUsed) {
				MsgDlg.showError("SIAE", "Biglietto SIAE già usato", dlgListener);
				return;
			}
			
			// The service is queried by ticket id only after the local usage test has passed, so
			// used tickets never reach the remote call.
			DOCmd_Siae.DOAnswer.DOIsVoidAllowedAnswer isVoidAllowed = WsBO.siae_isVoidAllowed(ticket.TicketId.getString());
			if (isVoidAllowed.IsAllowed.getBoolean()) {
				doCheckDone();
			} else {
				MsgDlg.showError("SIAE", isVoidAllowed.Message.getString(), dlgListener);
			}			
		} else {
			doCheckDone();
		}
	}

}
