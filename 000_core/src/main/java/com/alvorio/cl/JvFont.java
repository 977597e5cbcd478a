package com.alvorio.cl;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * A font whose size is given in em, the board's base text size (VgsDef.fontEM), so that it follows
 * the screen size.
 */
public class JvFont {
    private final String name;
    private final int style;
    private final float size;

    public JvFont(String name, int style, float size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public Font getFont() {
        return new Font(name, style, VgsDef.fontEM(size));
    }

    public void assignTo(JComponent c) {
        c.setFont(getFont());
    }
}
