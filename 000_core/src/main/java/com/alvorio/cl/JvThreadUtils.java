package com.alvorio.cl;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Thread helpers: background runs, the Swing event thread and sleeping.
 */
public class JvThreadUtils {

    /** Starts the thread as a daemon, so that it does not keep the program alive. */
    public static void run(Thread thread) {
        thread.setDaemon(true);
        thread.start();
    }

    /** Sleeps; an interrupt ends the sleep early and stays flagged on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void eventQueueInvokeLater(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Runs r on the event thread and waits for it; on the event thread it runs at once. Its exceptions reach the caller. */
    public static void eventQueueInvokeAndWait(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            throw JvUtils.rethrow(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw JvUtils.rethrow(e);
        }
    }

    /** Throws when the caller is not on the event thread. */
    public static void assertInEventQueue() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Not in the event dispatch thread: " + Thread.currentThread().getName());
    }
}
