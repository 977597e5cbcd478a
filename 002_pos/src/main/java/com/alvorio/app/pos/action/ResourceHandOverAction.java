/*
 * Opens the resource hand-over panel, sliding it in from the right unless it is already the active
 * body. It needs a web service connection and stays disabled while an open tab is in use.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_ResourceHandOver;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class ResourceHandOverAction extends VgsBaseAction {
	
	public ResourceHandOverAction(IvHR owner) {
		super(owner, "96881b00-633b-11e4-9803-0800200c9a66", "Operation", "1.Operation_Redeem");
		setIconName("pos_resource.png");
		setSubIcon(NvSubIcon.Entry);
		setCaption(CFG.getLang().Resource.HandOverFunction.getText());
		
		// Item changes re-run the enabled check, because the open-tab state it depends on can
		// change with them.
		JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(WsBO.isConnected() && !SaleFlow.isOpentab());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// The isActiveBody check keeps repeated clicks from pushing a second hand-over panel.
		if (!Application.tpMain.isActiveBody(TPB_ResourceHandOver.class)) {
			Application.tpMain.setActiveBody(new TPB_ResourceHandOver(null), JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}
}
