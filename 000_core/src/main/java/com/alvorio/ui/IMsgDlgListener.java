package com.alvorio.ui;

/**
 * Hears which button closed a MsgDlg.
 */
public interface IMsgDlgListener {
    void btnClicked(MsgDlgBtn btn);
}
