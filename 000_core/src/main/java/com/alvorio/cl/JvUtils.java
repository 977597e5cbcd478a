package com.alvorio.cl;

import java.awt.Component;
import java.awt.Robot;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * General helpers: errors, ids, money rounding, instances and a few Swing helpers.
 */
public class JvUtils {

    /**
     * Throws t as it is when unchecked, else wrapped in a RuntimeException. Declared to return the
     * exception so that callers can write "throw JvUtils.rethrow(t)".
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new RuntimeException(t.getMessage(), t);
    }

    /** The message of the innermost cause that has one, else the exception's class name. */
    public static String getErrorMessage(Throwable t) {
        String msg = null;
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
            if (c.getMessage() != null)
                msg = c.getMessage();
        return msg != null ? msg : t == null ? "" : t.getClass().getSimpleName();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    //// Ids
    /** A new random id in the form the server stores: upper-case UUID text. */
    public static String newSqlStrUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static boolean isValidUUID(String s) {
        return JvString.isValidUUID(s);
    }

    /** A new instance through the class's constructor without parameters. */
    public static <T> T create(Class<T> clazz) {
        try {
            Constructor<T> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** A random number from 0 to bound - 1. */
    public static int getRandomInt(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }

    public static String getComputerName() {
        String name = System.getenv("COMPUTERNAME");
        if (name == null)
            name = System.getenv("HOSTNAME");
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                name = "";
            }
        }
        return name;
    }

    //// Numbers and money
    public static boolean isSameFloat(float a, float b) {
        return Math.abs(a - b) < 0.0001f;
    }

    /** Money (hundredths) rounded half up to the currency's decimals: round(1249, 1) is 1250, round(1250, 0) is 1300. */
    public static long round(long money, int decimals) {
        if (decimals >= 2)
            return money;
        return BigDecimal.valueOf(money).movePointLeft(2).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).movePointRight(2).longValue();
    }

    /**
     * Money rounded to a multiple of the smallest denomination. UP and DOWN go away from and toward
     * zero, CEILING and FLOOR up and down. The HALF modes round up when the rest reaches the
     * algebraic threshold, or half the denomination when the threshold is 0. A denomination of 0
     * leaves the amount as it is. E.g. 1237 with denomination 5: UP 1240, DOWN 1235; with threshold 3,
     * HALF_UP gives 1230 for 1232 and 1235 for 1233.
     */
    public static long currencyRounding(long amount, long smallestDenomination, long algebraicThreshold, RoundingMode mode) {
        if (smallestDenomination <= 0)
            return amount;
        long sign = amount < 0 ? -1 : 1;
        long a = Math.abs(amount);
        long q = a / smallestDenomination;
        long r = a % smallestDenomination;
        if (r == 0)
            return amount;
        boolean up;
        switch (mode) {
            case UP: up = true; break;
            case DOWN: up = false; break;
            case CEILING: up = sign > 0; break;
            case FLOOR: up = sign < 0; break;
            case UNNECESSARY: throw new ArithmeticException("Rounding necessary: " + amount);
            default: up = algebraicThreshold > 0 ? r >= algebraicThreshold : r * 2 >= smallestDenomination;
        }
        return sign * (q + (up ? 1 : 0)) * smallestDenomination;
    }

    //// Swing
    /** True when parent is c itself or one of its containers. */
    public static boolean recursiveIsParent(Component c, Component parent) {
        for (Component p = c; p != null; p = p.getParent())
            if (p == parent)
                return true;
        return false;
    }

    /** The key runs the action while the component's window has the focus. */
    public static void registerShortCut(JComponent c, Action action, int keyCode) {
        String key = "shortcut-" + keyCode;
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), key);
        c.getActionMap().put(key, action);
    }

    /** Presses the keys in order and releases them in reverse, as if typed together (e.g. SHIFT, TAB). */
    public static void simulateKeyPress(int... keyCodes) {
        try {
            Robot robot = new Robot();
            for (int k : keyCodes)
                robot.keyPress(k);
            for (int i = keyCodes.length - 1; i >= 0; i--)
                robot.keyRelease(keyCodes[i]);
        } catch (Throwable t) {
            rethrow(t);
        }
    }
}
