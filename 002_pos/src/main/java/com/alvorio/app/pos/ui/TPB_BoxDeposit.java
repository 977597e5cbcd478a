/*
 * Task-pad page that hosts a BoxDepositPanel for one box and deposit type, and puts the panel's
 * confirm, cancel, open-drawer and expected-amount actions on the toolbar. When the panel reports
 * confirmation the task pad returns to its default page; cancellation navigates back one step.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;

public class TPB_BoxDeposit extends TaskPadBody {
	private final BoxDepositPanel pBoxDeposit;

	/**
	 * Maps the panel's two outcomes onto task-pad navigation.
	 */
	private class BoxDepositAdapter extends BoxDepositPanel.Adapter {
		@Override
		public void confirmed() {
			getTaskPad().goToDefault();
		}

		@Override
		public void cancelled() {
			getTaskPad().navigateBack();
		}
	}

	public TPB_BoxDeposit(IvHR owner, DOBox box, LookupItem depositType) {
		super(owner);
		pBoxDeposit = new BoxDepositPanel(this, new BoxDepositAdapter(), box, depositType, null, true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pBoxDeposit, BorderLayout.CENTER);
		addTool(new JvAppleBtn(this, pBoxDeposit.aConfirm), 1, 4, 1);
		addTool(new JvAppleBtn(this, pBoxDeposit.aCancel), 1, 2, 1);
		addTool(new JvAppleBtn(this, pBoxDeposit.aOpenDrawer), 1, 0, 1);
		addTool(new JvAppleBtn(this, pBoxDeposit.aShowExpectedAmount), 1, 0, 1);
	}

}
