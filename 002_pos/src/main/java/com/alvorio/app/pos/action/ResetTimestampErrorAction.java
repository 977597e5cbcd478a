/*
 * Offers a button that clears the clock error raised when the stored last transaction date lies
 * after the fiscal date. A time-change listener recomputes the flag, the setter refreshes the
 * button only on a real change, and executing overwrites the stored date with the fiscal date and
 * saves the config.
 */
package com.alvorio.app.pos.action;

import com.alvorio.JvEventAdapter;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class ResetTimestampErrorAction extends VgsBaseAction {
	private boolean lastDateError = false;

	public ResetTimestampErrorAction(IvHR owner) {
		super(owner, "9bdf69e5-b585-4e05-9160-694ebdea2a44", "System", null);
		setIconName("font-awesome-\uf274");
		setCaption("Reset clock error");

		// Rights changes only re-run the refresh; visibility itself follows the flag.
		JvEventDispatcher.addListener("EVENT_RightsChanged", refreshEventAdapter);
		JvEventDispatcher.addListener("EVENT_TimeChanged", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				try {
					JvDate2 lastTransactionDate = CFG.Config.LastTransactionDate.getDate2();
					// A null stored date counts as no error; any exception while reading is
					// swallowed and leaves the flag unchanged.
					setLastDateError(lastTransactionDate != null && lastTransactionDate.isAfter(CFG.getFiscalDate()));
				} catch (Throwable ex) {
				}
			}
		});
	}

	@Override
	protected void doRefreshEnabled() {
		setVisible(isLastDateError());
		setEnabled(CFG.getRights().POS_ResetTimestampError.getBoolean());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		CFG.Config.LastTransactionDate.setDate2(CFG.getFiscalDate());
		CFG.Config.saveToFile();
		setLastDateError(false);
	}

	public boolean isLastDateError() {
		return lastDateError;
	}

	public void setLastDateError(boolean lastDateError) {
		if (this.lastDateError != lastDateError) {
			this.lastDateError = lastDateError;
			refreshEnabled();
		}
	}
}
