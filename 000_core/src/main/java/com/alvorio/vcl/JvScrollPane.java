/*
 * Joins the owner tree through JvHRWrapper and sets both scroll bars to move 16 pixels per unit
 * step instead of the default.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A JScrollPane with scroll bars as needed, in the owner tree.
 */
public class JvScrollPane extends JScrollPane implements IvHR {
    private static final long serialVersionUID = 1L;

    private final transient JvHRWrapper hrWrapper;

    public JvScrollPane(IvHR owner, Component view) {
        super(view);
        hrWrapper = new JvHRWrapper(this, owner);
        getVerticalScrollBar().setUnitIncrement(16);
        getHorizontalScrollBar().setUnitIncrement(16);
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    @Override
    public void free() {
        // Only destroys the wrapper; the pane stays in its parent.
        hrWrapper.destroy();
    }
}
