package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.UIResource;

/**
 * The base panel of the user interface. It is transparent unless a fill colour or a background is
 * set, lives in the owner tree (free() frees what it owns and takes it off its parent), and
 * offers the rectangle helpers the painting code uses.
 */
public class JvComponent extends JPanel implements IvHR {
    private static final long serialVersionUID = 1L;

    private final transient JvHRWrapper hrWrapper;
    private Color fillColor = null;
    private boolean firstPaintDone = false;

    public JvComponent(IvHR owner) {
        super(null);
        hrWrapper = new JvHRWrapper(this, owner);
        setOpaque(false);
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    /** Frees the owned objects, calls destroy and removes the component from its parent. */
    @Override
    public void free() {
        if (hrWrapper.isDestroyed())
            return;
        destroy();
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
            parent.revalidate();
            parent.repaint();
        }
    }

    /** Releases what this component holds; overrides call super.destroy(). */
    protected void destroy() {
        hrWrapper.destroy();
    }

    /** Removes every child and frees those that are owner-tree objects. */
    public void removeAndFreeAll() {
        for (Component c : getComponents()) {
            remove(c);
            if (c instanceof IvHR)
                ((IvHR) c).free();
        }
        forceRepaint();
    }

    public void forceRepaint() {
        revalidate();
        repaint();
    }

    /** The children of the given class, in z-order. */
    public <T> ArrayList<T> getComponents(Class<T> cls) {
        ArrayList<T> result = new ArrayList<>();
        for (Component c : getComponents())
            if (cls.isInstance(c))
                result.add(cls.cast(c));
        return result;
    }

    /** Takes the keyboard focus away when a component inside this one holds it, so an editor there commits. */
    public void releaseFocusIfOwned() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component owner = kfm.getFocusOwner();
        if (owner != null && SwingUtilities.isDescendingFrom(owner, this))
            kfm.clearGlobalFocusOwner();
    }

    public void setPreferredSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
    }

    public Color getFillColor() {
        return fillColor;
    }

    /** The colour painted over the whole component before its children; null paints nothing. */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        repaint();
    }

    /** The area inside the border. */
    public JvRectangle getInnerRect() {
        Insets in = getInsets();
        return new JvRectangle(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
    }

    /** The whole component in its own coordinates. */
    public JvRectangle getOuterRect() {
        return new JvRectangle(0, 0, getWidth(), getHeight());
    }

    /** Fills the area inside the border with the colour. */
    protected void fillBackground(Graphics2D g2, Color color) {
        g2.setColor(color);
        g2.fill(getInnerRect());
    }

    /** True when a background was set by the program (not the look and feel's default). */
    public boolean hasOwnBackground() {
        return isBackgroundSet() && !(getBackground() instanceof UIResource);
    }

    /** Called once, after the component was painted for the first time. */
    protected void doFirstPaint() {
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (!firstPaintDone) {
            firstPaintDone = true;
            SwingUtilities.invokeLater(this::doFirstPaint);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque())
            super.paintComponent(g);
        Color c = fillColor != null ? fillColor : !isOpaque() && hasOwnBackground() ? getBackground() : null;
        if (c != null && c.getAlpha() > 0) {
            g.setColor(c);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
