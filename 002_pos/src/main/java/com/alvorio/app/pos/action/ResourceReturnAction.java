/*
 * Opens the resource return panel, sliding it in from the right unless that panel is already
 * showing. The action is disabled without a web service connection or while an open tab is in use.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_ResourceReturn;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class ResourceReturnAction extends VgsBaseAction {
	
	public ResourceReturnAction(IvHR owner) {
		super(owner, "389f54f0-6443-11e4-9803-0800200c9a66", "Operation", "1.Operation_Redeem");
		setIconName("pos_resource.png");
		setSubIcon(NvSubIcon.Exit);
		setCaption(CFG.getLang().Resource.ReturnFunction.getText());
		// Re-checks the enabled state on every item change, since the open-tab condition may have
		// changed.
		JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(WsBO.isConnected() && !SaleFlow.isOpentab());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// A second panel is never pushed on top of an active one.
		if (!Application.tpMain.isActiveBody(TPB_ResourceReturn.class)) {
			Application.tpMain.setActiveBody(new TPB_ResourceReturn(null), JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}
}
