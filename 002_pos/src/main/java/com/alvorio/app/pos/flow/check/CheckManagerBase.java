/*
 * Runs registered checks one at a time: each check moves the chain on by calling checkDone or
 * stops it with checkFailed. After the last check, collected warnings are shown one dialog after
 * another before the listener hears the outcome. execute clears warnings and restarts at the first
 * check, going straight to warnings when none are registered. Every warning must be accepted with
 * OK for checksDone to fire; Abort on any warning calls checksFailed.
 */
package com.alvorio.app.pos.flow.check;

import com.alvorio.library.CFG;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

import java.util.ArrayList;

public class CheckManagerBase {

	public static interface ICheckManagerListener {
		public void checksDone();
		public void checksFailed();
	}
	public static class Adapter implements ICheckManagerListener {
		@Override
		public void checksDone() {
			// Do nothing...
		}
		@Override
		public void checksFailed() {
			// Do nothing...
		}
	}

	private final ArrayList<CheckBase> checkList;
	private final ArrayList<String> warnList;
	private int checkIndex;
	private int warnIndex;
	private ICheckManagerListener listener;

	public CheckManagerBase() {
		super();
		checkList = new ArrayList<>();
		warnList = new ArrayList<>();
		listener = null;
	}

	public void registerCheck(CheckBase aCheck) {
		checkList.add(aCheck);
	}

	/**
	 * Called by the running check; with three checks, the third one's call raises checkIndex to 3,
	 * which ends the chain and starts the warnings.
	 */
	public void checkDone() {
		checkIndex++;
		if (checkIndex < checkList.size()) {
			checkList.get(checkIndex).execute();
		} else {
			// All checks passed. We can now show warnings to user
			showWarnings();
		}
	}

	public void checkFailed() {
		checkIndex = 0;
		if (listener != null) {
			listener.checksFailed();
		}
	}

	/**
	 * Warnings are meant to be added by checks while they run; execute clears the list, so
	 * anything added before it is lost.
	 */
	public void addWarn(String aMsg) {
		warnList.add(aMsg);
	}

	private void showNextWarning() {
		if (warnIndex >= warnList.size()) {
			// No more warnings
			if (listener != null) {
				listener.checksDone();
			}
		} else {
			IMsgDlgListener dlgAdapter = new IMsgDlgListener() {
				@Override
				public void btnClicked(MsgDlgBtn aBtn) {
					if (aBtn == MsgDlgBtn.btnAbort) {
						if (listener != null) {
							listener.checksFailed();
						}
					} else {
						warnIndex++;
						showNextWarning();
					}
				}
			};
			MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), 
				warnList.get(warnIndex), dlgAdapter, new MsgDlgBtn[] {
				MsgDlgBtn.btnOk, MsgDlgBtn.btnAbort 
			});
		}
	}

	private void showWarnings() {
		warnIndex = 0;
		showNextWarning();
	}

	public void execute(ICheckManagerListener aListener) {
		listener = aListener;
		warnList.clear();
		checkIndex = 0;
		if (checkList.size() > 0) {
			checkList.get(checkIndex).execute();
		} else {
			showWarnings();
		}
	}

}
