/*
 * Enforces upgrade/downgrade restrictions: the ticket must be Active, still within
 * FirstUsageUpgradeDays of its first usage, and not past ValidDateTo, each measured against the
 * fiscal date. A non-active ticket always throws. A time-limit breach throws unless the operator
 * holds OverrideUpgradeRestrictions, in which case a Yes/No warning decides between pass and fail.
 * Other transaction types pass.
 */
package com.alvorio.app.pos.flow.check.ticket;

import com.alvorio.app.pos.flow.check.CheckBase;
import com.alvorio.app.pos.flow.check.CheckManagerBase;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class CheckTicketUpgRestrictions extends CheckBase {

	public CheckTicketUpgRestrictions(CheckManagerBase manager) {
		super(manager);
	}

	@Override
	protected void execute() {
		if (manager instanceof CheckTicketManager)   {
			final CheckTicketManager localManager = (CheckTicketManager) manager;
			
			if (localManager.isTransactionType(LkSNTransactionType.UpgradeDowngrade)) {
				
				boolean askOverride = false;

				if (!localManager.getTicket().TicketStatus.isLookup(new LookupItem[]{LkSNTicketStatus.Active})) 
					throw new EUserException(CFG.getLang().Ticket.CannotPerformOperationInactiveTickets.getText());

				
				// controllo data operazioni
				// entro $TK_FirstUsageUpgradeDays$ dalla prima convalida

				JvDate2 firstUsage = localManager.getTicket().FirstUsageDateTime.getDate2();
				FtInteger fisrtUsageUpgradeDays = localManager.getTicket().FirstUsageUpgradeDays; 
				
				if ((firstUsage!=null) && !fisrtUsageUpgradeDays.isNull()) {				
					// Example: first usage on day 10 with 3 upgrade days gives day 13; a fiscal
					// date of day 14 is after it and blocks, while day 13 itself is still allowed.
					// The check is skipped when either the date or the day count is missing.
					if (firstUsage.addDays(fisrtUsageUpgradeDays.getInt()).isBefore(CFG.getFiscalDate())) {
						// solo chi ha il permesso può ignorare i controlli																	
						if (!CFG.getRights().OverrideUpgradeRestrictions.getBoolean()) 
							throw new EUserException(CFG.getLang().Ticket.TicketNoLongerUpgradableError.getText());
						askOverride = true;
					}										
				}
					
				// Skipped once an override is already pending, so the user sees one dialog even
				// when both limits are exceeded.
				if (!askOverride && 
					!localManager.getTicket().ValidDateTo.isNull() &&
					localManager.getTicket().ValidDateTo.getDate2().isBefore(CFG.getFiscalDate())) {					

					// solo chi ha il permesso può ignorare i controlli						
					if (!CFG.getRights().OverrideUpgradeRestrictions.getBoolean()) 
						throw new EUserException(CFG.getLang().Ticket.CannotPerformOperationExpiredTickets.getText());
					askOverride = true;
				}
					
				// Yes completes the check and No fails it.
				if (askOverride) {
					String title = CFG.getLang().Ticket.ProductUpgradeRestriction.getText();
					String text  = CFG.getLang().Ticket.WarnOverrideUpgradeRestrictions.getText(new String[]{localManager.getTicket().TicketCode.getString()});
					MsgDlg.showDialog("warning.png", 
										title, 
										text, 
						new IMsgDlgListener() {
						@Override
						public void btnClicked(MsgDlgBtn btn) {
							if (btn == MsgDlgBtn.btnYes) doCheckDone();
							else doCheckFailed();
						}
					}, new MsgDlgBtn[] {MsgDlgBtn.btnYes, MsgDlgBtn.btnNo});
					// Returns so the check completes only from the dialog answer.
					return;
				}								
			}
		}
		doCheckDone();
	}	
}
