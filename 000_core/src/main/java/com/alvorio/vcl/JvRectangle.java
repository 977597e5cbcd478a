package com.alvorio.vcl;

import java.awt.Rectangle;

/**
 * A Rectangle that can be inflated (or deflated with negative values) on all sides at once.
 */
public class JvRectangle extends Rectangle {
    private static final long serialVersionUID = 1L;

    public JvRectangle() {
    }

    public JvRectangle(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public JvRectangle(Rectangle r) {
        super(r);
    }

    /** Moves the left and right edges out by dx and the top and bottom edges out by dy. */
    public void inflate(int dx, int dy) {
        x -= dx;
        y -= dy;
        width += 2 * dx;
        height += 2 * dy;
    }
}
