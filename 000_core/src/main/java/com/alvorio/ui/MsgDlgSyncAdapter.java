package com.alvorio.ui;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

/**
 * A listener the caller can wait on: waitForResult blocks until the dialog is answered and
 * returns the pressed button. On the Swing event thread it keeps dispatching events meanwhile
 * (as a modal dialog does), so the dialog can be shown and answered.
 */
public class MsgDlgSyncAdapter implements IMsgDlgListener {
    private MsgDlgBtn result = null;
    private boolean answered = false;
    private SecondaryLoop loop = null;

    @Override
    public synchronized void btnClicked(MsgDlgBtn btn) {
        result = btn;
        answered = true;
        notifyAll();
        if (loop != null)
            loop.exit();
    }

    public MsgDlgBtn waitForResult() {
        if (SwingUtilities.isEventDispatchThread()) {
            SecondaryLoop l;
            synchronized (this) {
                if (answered)
                    return result;
                l = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                loop = l;
            }
            l.enter();
            synchronized (this) {
                return result;
            }
        }
        synchronized (this) {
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
}
