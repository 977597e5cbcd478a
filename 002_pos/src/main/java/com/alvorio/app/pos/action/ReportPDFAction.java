/*
 * Opens the document report panel in the main area, sliding in from the right. The action is
 * enabled only while connected to the web service.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_DocReport;
import com.alvorio.app.pos.ui.TPB_RptContainer;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

/**
 * This will open up the document reports panel
 *
 */
public class ReportPDFAction extends VgsBaseAction {
	public ReportPDFAction(IvHR owner) {
        super(owner, "66A8E833-0573-4D9F-94BE-60CAA1D859B1", "Operation", "3.Operation_Misc");
        setIconName("font-awesome-\uF15C");
	}

	@Override
	protected void initText() {
		super.initText();

		setCaption(CFG.getLang().DocTemplate.Reports.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(WsBO.isConnected());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// No new document report body is created while a TPB_RptContainer body is active.
		if (!Application.tpMain.isActiveBody(TPB_RptContainer.class)) {
			Application.tpMain.setActiveBody(new TPB_DocReport(null), JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}
}
