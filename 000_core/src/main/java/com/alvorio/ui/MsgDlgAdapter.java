package com.alvorio.ui;

/**
 * An IMsgDlgListener that hands the pressed button to doBtnClicked and then to the hook of the
 * standard button it is (doOk, doYes, ...), so a caller overrides only what it needs.
 */
public class MsgDlgAdapter implements IMsgDlgListener {
    @Override
    public void btnClicked(MsgDlgBtn btn) {
        doBtnClicked(btn);
        if (btn == MsgDlgBtn.btnOk)
            doOk();
        else if (btn == MsgDlgBtn.btnCancel)
            doCancel();
        else if (btn == MsgDlgBtn.btnYes)
            doYes();
        else if (btn == MsgDlgBtn.btnNo)
            doNo();
        else if (btn == MsgDlgBtn.btnAbort)
            doAbort();
        else if (btn == MsgDlgBtn.btnRetry)
            doRetry();
        else if (btn == MsgDlgBtn.btnConfirm)
            doConfirm();
    }

    protected void doBtnClicked(MsgDlgBtn btn) {
    }

    protected void doOk() {
    }

    protected void doCancel() {
    }

    protected void doYes() {
    }

    protected void doNo() {
    }

    protected void doAbort() {
    }

    protected void doRetry() {
    }

    protected void doConfirm() {
    }
}
