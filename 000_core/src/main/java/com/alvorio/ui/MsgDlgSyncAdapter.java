package com.alvorio.ui;

/**
 * A listener a worker thread can wait on: waitForResult blocks until the dialog is answered and
 * returns the pressed button. Never wait on the Swing event thread, which must stay free to show
 * the dialog.
 */
public class MsgDlgSyncAdapter implements IMsgDlgListener {
  private MsgDlgBtn result = null;
  private boolean answered = false;

  @Override
  public synchronized void btnClicked(MsgDlgBtn btn) {
    result = btn;
    answered = true;
    notifyAll();
  }

  public synchronized MsgDlgBtn waitForResult() {
    while (!answered) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return result;
  }
}
