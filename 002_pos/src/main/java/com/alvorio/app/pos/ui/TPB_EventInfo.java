/*
 * Shows an event's details panel with a back button and a title. setEvent fills both and uses an
 * empty title for a null event. On each activation the panel is given the current task pad.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;

public class TPB_EventInfo extends TaskPadBody
{
	private final EventInfoPanel pInfo = new EventInfoPanel(this);
	private final HeaderTitle pTitle = new HeaderTitle(this);

	public TPB_EventInfo(IvHR owner)
	{
		super(owner);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pInfo);

		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(pTitle, 6, 2, 1);
	}

	@Override
	protected void doActivate()
	{
		super.doActivate();
		// Passed again on every activation, so the panel uses whichever task pad currently hosts
		// this body.
		pInfo.setTaskPad(getTaskPad());
	}

	public void setEvent(DOEvent event)
	{
		pInfo.setEvent(event);
		pTitle.setTitle(event == null ? "" : event.EventName.getString());
	}
}
