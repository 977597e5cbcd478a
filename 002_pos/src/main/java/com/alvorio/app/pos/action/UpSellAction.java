/*
 * Opens a browser body on the upsell page taken from the user's rights. The work happens in an
 * override of actionPerformed rather than in doExecute, which does nothing.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_Browser;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class UpSellAction extends VgsBaseAction {
	/**
	 * Recomputed on each click that opens the browser and kept afterwards.
	 */
	String pageURL = null;

	public UpSellAction(IvHR owner) {
		super(owner, "39821370-D9C5-F1FD-BFAD-9B2B7C433F0D", "Operation", "3.Operation_Misc");

		this.setIconName("brdgly-upsell.png");
	}

	@Override
	protected void initText() {
		super.initText();
		this.setCaption(CFG.getLang().Common.UpSell.getText());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Nothing happens while a browser body is already active.
		if (!Application.tpMain.isActiveBody(TPB_Browser.class)) {

			// The rights value goes through CFG.mediaServer. A null result selects the
			// one-argument browser constructor instead of the one taking a page address.
			pageURL = CFG.mediaServer(CFG.getRights().UpsellURL.getNullString());

			TPB_Browser tpb = (pageURL == null) ? new TPB_Browser(null) : new TPB_Browser(null, pageURL);
			Application.tpMain.setActiveBody(tpb, JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}
	
	protected void doExecute(ActionEvent e) {
	}
}
