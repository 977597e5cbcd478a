/*
 * Opens the virtual access point body in exit mode. Enablement needs the access point container,
 * an exit control of Controlled or SimRotation, and redemption rights that permit online use or,
 * offline, all use. It re-evaluates on the app-initialized and access-point-changed events.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.ui.TPB_VirtualApt;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.AptContainer;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNAccessPointControl;
import com.alvorio.ticket.lookup.LkSNRightProductRedemption;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class VirtualAptExitAction extends VgsBaseAction {
	public VirtualAptExitAction(IvHR owner) {
		super(owner, "F45A41BE-4418-4F11-9EFE-37FC92C57BCE", "Operation", "1.Operation_Redeem");

		setIconName("accesscontrol.png");
		setSubIcon(NvSubIcon.Exit);

		// Subscribing to both events means enablement is recomputed once the container appears and
		// whenever the access point changes.
		JvEventDispatcher.addListener("EVENT_AppPosInitialized", refreshEventAdapter);
		JvEventDispatcher.addListener("EVENT_AptChanged", refreshEventAdapter);
	}

	@Override
	protected void initText() {
		super.initText();
		this.setCaption(CFG.getLang().Ticket.Exit.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// May be null, which the expression below checks before reading the exit control.
		AptContainer aptCont = AppPOS.getAptContainer();
		// Same rules as the entry action, but reading the exit control. When disconnected, only
		// rights passing the All check keep it enabled.
		setEnabled(LkSNRightProductRedemption.Online.check(CFG.getRights().ProductRedemption) && aptCont != null
				&& aptCont.getExitControl().isLookup(new LookupItem[] { LkSNAccessPointControl.Controlled, LkSNAccessPointControl.SimRotation })
				&& (WsBO.isConnected() || LkSNRightProductRedemption.All.check(CFG.getRights().ProductRedemption)));
	}

	protected void doExecute(ActionEvent e) {
		// Always builds a fresh body with usage type Exit and slides it in from right to left.
		Application.tpMain.setActiveBody(new TPB_VirtualApt(null, LkSNTicketUsageType.Exit), JvSlidablePanel.AnimationEffect.R2L,
				true);

	}
}
