/*
 * Shows the point-of-sale email page for one action in an embedded browser, and adds Send and Save
 * buttons that call doSend() and doSave() in the page. The page reports back through an INFO
 * command carrying the action status. Only a draft status makes Save visible. Without the
 * DraftEmailEdit right the page is opened read-only and Save is disabled.
 */
package com.alvorio.app.pos.ui;

import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHttpParams;
import com.alvorio.cl.JvString;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNActionStatus;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TPB_Email extends TPB_Browser
{
	private final SaveAction aSave = new SaveAction(this);
	private final SendAction aSend = new SendAction(this);

	public TPB_Email(IvHR owner, String actionId)
	{
		// The URL carries the action, workstation and user ids. ReadOnly is the negated edit
		// right, so a user without DraftEmailEdit gets ReadOnly=true.
		super(owner, WsBO.getBaseUrl() + "/admin?" +
				"page=pos_email&id=" + actionId +
				"&WorkstationId=" + CFG.getCurrWorkstation().WorkstationId.getString() +
				"&UserAccountId=" + CFG.getCurrUser().AccountId.getEmptyString() +
				// ReadOnly if not modify
				"&ReadOnly=" + (!CFG.getRights().DraftEmailEdit.getBoolean()));
	}

	@Override
	protected void doInitialize()
	{
		super.doInitialize();

		// add tool bar
		addTool(new JvAppleBtn(this, aSend), 1, 4, 1);
		addTool(new JvAppleBtn(this, aSave), 1, 4, 1);
	}

	@Override
	protected void doTitleChanged()
	{
	}

	@Override
	protected void doCommandReceived(WebBrowserCommandEvent e, String cmd, JvHttpParams params)
	{
		if (JvString.isSameText(cmd, "INFO"))
		{
			// actionstatus
			LookupItem actionStatus = LkSN.ActionStatus.findItemByCode((String) params.get("actionstatus"));
			// A missing or unknown status code reaches setActionStatus, which treats null as not a
			// draft.
			setActionStatus(actionStatus);
		}
	}

	@Override
	protected void doBackAction()
	{
		getTaskPad().navigateBack();
	}

	private void setActionStatus(LookupItem actionStatus)
	{
		// Save shows only for a draft. refreshTools is needed so the toolbar picks up the change
		// in visibility.
		boolean draft = actionStatus != null && actionStatus.isLookup(LkSNActionStatus.Draft);

		// set button
		aSave.setVisible(draft);

		refreshTools();
	}

	private class SaveAction extends JvAction
	{
		public SaveAction(IvHR owner)
		{
			super(owner);
			setCaption(CFG.getLang().Common.Save.getText());
			setIconName("save.png");

			// Starts hidden until the page reports a draft status, and stays disabled for users
			// without the edit right even when shown.
			setVisible(false);
			setEnabled(CFG.getRights().DraftEmailEdit.getBoolean());
		}

		@Override
		public void execute(ActionEvent e)
		{
			getBrowser().executeJavascript("doSave()");
		}
	}

	private class SendAction extends JvAction
	{
		public SendAction(IvHR owner)
		{
			super(owner);
			setCaption(CFG.getLang().Action.Send.getText());
			setIconName("font-awesome-\uf1d8");
		}

		@Override
		public void execute(ActionEvent e)
		{
			getBrowser().executeJavascript("doSend()");

			// The confirmation opens right after the script call, without waiting for a reply from
			// the page. Its OK button returns to the previous body.
			MsgDlg.showDialog("info.png", CFG.getLang().Action.SendEmail.getText(), CFG.getLang().Action.EmailSent.getText(),
					new IMsgDlgListener()
					{
						@Override
						public void btnClicked(MsgDlgBtn btn)
						{
							getTaskPad().navigateBack();
						}
					}, MsgDlgBtn.btnOk);
		}
	}
}
