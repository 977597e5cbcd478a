/*
 * Detects idle time from application-wide input. start registers a toolkit-wide listener for key,
 * mouse, motion and wheel events, which stamps lastActivity and clears fired, and starts a
 * one-second Swing timer that polls check. stop undoes both. Repeated calls to start or stop do
 * nothing.
 */
package com.alvorio.vcl;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

import javax.swing.Timer;

/**
 * Calls its listener once each time the user leaves keyboard and mouse untouched for the given
 * number of seconds; any input starts the wait again.
 */
public class JvInactivityTimer {
    private final IvInactivityTimerListener listener;
    private final long timeoutMs;
    private volatile long lastActivity = System.currentTimeMillis();
    /**
     * Set once the listener has been called for the current idle period, so a long pause gives one
     * call rather than one per tick; the next input clears it.
     */
    private boolean fired = false;
    private Timer timer = null;
    private final AWTEventListener activityListener = e -> {
        lastActivity = System.currentTimeMillis();
        fired = false;
    };

    public JvInactivityTimer(IvInactivityTimerListener listener, int seconds) {
        this.listener = listener;
        // Multiplying by a long keeps large second counts from overflowing int; for example, 30
        // becomes 30000 ms.
        this.timeoutMs = seconds * 1000L;
    }

    public synchronized void start() {
        if (timer != null)
            return;
        lastActivity = System.currentTimeMillis();
        fired = false;
        Toolkit.getDefaultToolkit().addAWTEventListener(activityListener,
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        // Polling once a second means the call comes up to about a second after the timeout has
        // passed.
        timer = new Timer(1000, e -> check());
        timer.start();
    }

    public synchronized void stop() {
        if (timer == null)
            return;
        timer.stop();
        timer = null;
        Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
    }

    private void check() {
        if (!fired && System.currentTimeMillis() - lastActivity >= timeoutMs) {
            fired = true;
            listener.fire();
        }
    }
}
