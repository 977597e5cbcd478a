/*
 * Runs registered checks one after another as an asynchronous chain, where each check reports back
 * through checkDone or checkFailed. Warnings collected by the checks are shown only after the last
 * check passes, one dialog at a time. The listener hears checksDone once the last warning is
 * acknowledged, or checksFailed on a failed check or an aborted warning.
 */
package com.alvorio.app.pos.flow;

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
        }

        @Override
        public void checksFailed() {
        }
    }
    private final ArrayList<CheckBase> checkList = new ArrayList<>();
    private final ArrayList<String> warnList = new ArrayList<>();
    private int checkIndex;
    private int warnIndex;
    private ICheckManagerListener listener = null;

    public void registerCheck(CheckBase check) {
        checkList.add(check);
    }

    public void checkDone() {
        // Called by the current check when it passes. Once the index runs past the last registered
        // check, the collected warnings are shown.
        checkIndex++;
        if (checkIndex < checkList.size()) {
            checkList.get(checkIndex).execute();
        } else {
            showWarnings();
        }
    }

    public void checkFailed() {
        checkIndex = 0;
        if (listener != null) {
            listener.checksFailed();
        }
    }

    protected void addWarn(String msg) {
        warnList.add(msg);
    }

    private void showNextWarning() {
        if (warnIndex >= warnList.size()) {
            if (listener != null) {
                listener.checksDone();
            }
        } else {
            IMsgDlgListener dlgAdapter = new IMsgDlgListener() {
                @Override
                public void btnClicked(MsgDlgBtn btn) {
                    // Abort fails the whole run even though every check passed, and any other
                    // button moves on to the next warning.
                    if (btn == MsgDlgBtn.btnAbort) {
                        if (listener != null) {
                            listener.checksFailed();
                        }
                    } else {
                        warnIndex++;
                        showNextWarning();
                    }
                }
            };
            MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), warnList.get(warnIndex), dlgAdapter, MsgDlgBtn.btnOk, MsgDlgBtn.btnAbort);
        }
    }

    private void showWarnings() {
        warnIndex = 0;
        showNextWarning();
    }

    /**
     * Stores the listener for this run and clears the warnings of a previous run. With no
     * registered checks the warning list is empty, so checksDone is reported at once.
     */
    protected void execute(ICheckManagerListener listener) {
        this.listener = listener;
        warnList.clear();
        checkIndex = 0;
        if (checkList.size() > 0) {
            checkList.get(checkIndex).execute();
        } else {
            showWarnings();
        }
    }
}
