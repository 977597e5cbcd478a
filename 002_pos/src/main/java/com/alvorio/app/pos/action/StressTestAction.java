/*
 * Opens the stress test panel, shown only to super users or on a system configured as a test
 * system.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_StressTest;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

public class StressTestAction extends VgsBaseAction {

	public StressTestAction(IvHR owner) {
		super(owner, "D9E87374-A8E1-4429-991E-F1A88F54A9E4", "System", "1.System_Misc");
		setIconName("font-awesome-\uf1e2");
		setCaption("Stress Test");
	}

	@Override
	protected void doRefreshEnabled() {
		// Only visibility is set here; the enabled state is left to the base action.
		setVisible(CFG.getRights().SuperUser.getBoolean() || CFG.Config.TestSystem.getBoolean());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// Pushes a new panel each time, with no check for one already active.
		Application.tpMain.setActiveBody(new TPB_StressTest(null), JvSlidablePanel.AnimationEffect.R2L, true);
	}
}
