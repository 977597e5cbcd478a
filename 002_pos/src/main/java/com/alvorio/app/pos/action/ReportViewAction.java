/*
 * Opens the statistics report container in the main panel. Whether it is enabled follows the
 * connection; whether it is visible follows the VGSSupport right.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_RptContainer;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

/**
 * This action will open up the statistics report panel
 *
 */
public class ReportViewAction extends VgsBaseAction {
	public ReportViewAction(IvHR owner) {
        super(owner, "5C01D292-4D43-4EFB-B0D4-DDAC04F0E96B", "Operation", "3.Operation_Misc");
        setIconName("font-awesome-\uF080");
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Common.Statistics.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// The base refresh runs first, and the enabled state set on the next line is applied after
		// it.
		super.doRefreshEnabled();
		setEnabled(WsBO.isConnected());
		// Visibility is recomputed on every refresh, so the action is hidden for users without the
		// VGSSupport right.
		setVisible(CFG.getRights().VGSSupport.getBoolean());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// An already active container body is kept, not replaced.
		if (!Application.tpMain.isActiveBody(TPB_RptContainer.class)) {
			Application.tpMain.setActiveBody(new TPB_RptContainer(null), JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}
}
