package com.alvorio.cl;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse adapter that adds mouseEasyClicked: a click that still counts when the finger moved a
 * little between press and release, as happens on touch screens (mouseClicked is lost then).
 * Subclasses that override mousePressed or mouseReleased call super.
 */
public class JvMouseAdapter extends MouseAdapter {
    /** How far, in pixels, press and release may be apart. */
    public static final int TOLERANCE = 12;

    private Point pressPoint = null;

    @Override
    public void mousePressed(MouseEvent e) {
        pressPoint = e.getLocationOnScreen();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        Point p = pressPoint;
        pressPoint = null;
        if (p != null && p.distance(e.getLocationOnScreen()) <= TOLERANCE && e.getComponent() != null
                && e.getComponent().contains(e.getPoint()))
            mouseEasyClicked(e);
    }

    /** Called for a press and release close together on the component. */
    public void mouseEasyClicked(MouseEvent e) {
    }
}
