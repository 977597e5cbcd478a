package com.alvorio.vcl;

import com.alvorio.cl.JvEventDispatcher;

import java.awt.Component;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * The application-wide shake mode, in which the registered tools wiggle to show that they can be
 * moved. Switching the mode fires EVENT_ShakeModeChanged; while it is on, a daemon thread advances
 * the wiggle and repaints the registered components, which rotate their painting by getAngle().
 */
public class JvShakeThread extends Thread {
    public static final String EVENT_SHAKE_MODE_CHANGED = "EVENT_ShakeModeChanged";
    private static final double MAX_ANGLE = Math.toRadians(1.5);

    private static final Map<Component, Boolean> components = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile boolean shakeMode = false;
    private static volatile int phase = 0;
    private static JvShakeThread thread = null;

    private JvShakeThread() {
        super("JvShakeThread");
        setDaemon(true);
    }

    public static boolean isShakeMode() {
        return shakeMode;
    }

    public static void setShakeMode(boolean value) {
        synchronized (JvShakeThread.class) {
            if (shakeMode == value)
                return;
            shakeMode = value;
            if (value) {
                thread = new JvShakeThread();
                thread.start();
            } else {
                thread = null;
            }
        }
        repaintAll();
        JvEventDispatcher.fire(null, EVENT_SHAKE_MODE_CHANGED);
    }

    /** Makes the component wiggle while shake mode is on. */
    public static void register(Component c) {
        components.put(c, Boolean.TRUE);
    }

    public static void unregister(Component c) {
        components.remove(c);
    }

    /** True while shake mode is on and the component is registered. */
    public static boolean isShaking(Component c) {
        return shakeMode && components.containsKey(c);
    }

    /** The current rotation (radians) for the component; 0 when it is not shaking. */
    public static double getAngle(Component c) {
        if (!isShaking(c))
            return 0;
        int p = phase + (System.identityHashCode(c) & 1);
        return p % 2 == 0 ? MAX_ANGLE : -MAX_ANGLE;
    }

    private static void repaintAll() {
        Component[] list;
        synchronized (components) {
            list = components.keySet().toArray(new Component[0]);
        }
        SwingUtilities.invokeLater(() -> {
            for (Component c : list)
                c.repaint();
        });
    }

    @Override
    public void run() {
        while (thread == this) {
            phase++;
            repaintAll();
            try {
                Thread.sleep(120);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
