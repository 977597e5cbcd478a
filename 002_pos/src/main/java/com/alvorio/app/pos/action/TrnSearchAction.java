/*
 * Switches the main panel to the transaction search body, sliding it in from right to left. It is
 * available when the server is connected and the user holds the transaction search right. While
 * the search body is already active, executing does nothing, so an open search keeps its state.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_TrnSearch;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TrnSearchAction extends VgsBaseAction {
	// ==================================================================================================
	// Instance Management
	// ==================================================================================================
	public TrnSearchAction(IvHR owner) {
		// Grouped under the cart category with the transaction sort key used in the base
		// constructor.
		super(owner, "5059425B-DF47-4410-814E-5E2BDB57CF05", "Cart", "2.Cart_Trans");

		this.setIconName("transaction.png");
		setSubIcon(NvSubIcon.ActionSearch);
	}

	// ==================================================================================================
	// Initialize
	// ==================================================================================================
	@Override
	protected void initText() {
		super.initText();
		this.setCaption(CFG.getLang().Sale.TransactionSearch.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// Both conditions are re-checked on every refresh; losing the connection disables the
		// action.
		this.setEnabled(WsBO.isConnected() && CFG.getRights().TransactionSerch.getBoolean());
	}

	// ==================================================================================================
	// EVENT: Action
	// ==================================================================================================
	protected void doExecute(ActionEvent e) {
		// Checking the active body by class prevents repeated clicks from replacing an open search
		// with a fresh one.
		if (!Application.tpMain.isActiveBody(TPB_TrnSearch.class)) {
			// A new search body is created with a null second argument each time it is opened.
			Application.tpMain.setActiveBody(new TPB_TrnSearch(Application.tpMain, null),
					JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}
}
