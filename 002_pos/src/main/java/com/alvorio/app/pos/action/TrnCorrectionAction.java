/*
 * Opens a transaction correction panel in a board popup. It is offered only when the server is
 * connected, the user holds the ticket cancellation right and a supervisor user is set. The panel
 * is built on first execution and reused afterwards.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TrnCorrectionPanel;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ui.BoardPopup;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TrnCorrectionAction extends VgsBaseAction {
	// ==================================================================================================
	// Fields
	// ==================================================================================================
	private TrnCorrectionPanel pTrnCorrection = null;

	// ==================================================================================================
	// Instance Management
	// ==================================================================================================
	public TrnCorrectionAction(IvHR owner) {
		super(owner, "8B27EE2B-4E12-4358-AC6C-DFD3D43F014D", "Operation", "3.Operation_Misc");

		this.setIconName("font-awesome-\uF462");
	}

	// ==================================================================================================
	// Initialize
	// ==================================================================================================
	@Override
	protected void initText() {
		super.initText();
		this.setCaption(CFG.getLang().Sale.TransactionCorrection.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// All three conditions must hold; a null supervisor user on its own is enough to disable
		// the action.
		this.setEnabled(WsBO.isConnected() && CFG.getRights().TicketCancellation.getBoolean()
				&& CFG.getSupUser() != null);
		// Visibility follows enablement, so when the conditions fail the action is hidden rather
		// than greyed out.
		this.setVisible(isEnabled());
	}

	// ==================================================================================================
	// EVENT: Action
	// ==================================================================================================
	protected void doExecute(ActionEvent e) {
		// Built only once; later executions skip construction and show the existing panel with
		// whatever state it holds.
		if (pTrnCorrection == null) {
			pTrnCorrection = new TrnCorrectionPanel(this);
		}
		BoardPopup.popup(e, pTrnCorrection);
	}
}
