/*
 * Places components in a vertical stack. Both layoutContainer and preferredLayoutSize walk the
 * same visible children in container order, so the height it reports matches what it places.
 * Bounds are recomputed from each child's preferred size on every call and no per-component state
 * is kept, which is why the add, remove and invalidate hooks do nothing.
 */
package com.alvorio.vcl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Stacks the visible children from top to bottom, each as wide as the container and as high as
 * its preferred height, with a gap between them. Constraints are ignored.
 */
public class JvBlockLayout implements LayoutManager2 {
    private final int gap;

    public JvBlockLayout() {
        this(0);
    }

    public JvBlockLayout(int gap) {
        this.gap = gap;
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            // Every child gets this same width, whatever its own preferred width, so wide children
            // are cut to the container.
            int w = parent.getWidth() - in.left - in.right;
            int y = in.top;
            for (Component comp : parent.getComponents()) {
                if (!comp.isVisible())
                    continue;
                int h = comp.getPreferredSize().height;
                comp.setBounds(in.left, y, w, h);
                // The gap is added after the last child too, but nothing is placed below it, so it
                // has no effect.
                y += h + gap;
            }
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            int w = 0;
            int h = 0;
            int n = 0;
            for (Component comp : parent.getComponents()) {
                if (!comp.isVisible())
                    continue;
                Dimension d = comp.getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height;
                n++;
            }
            Insets in = parent.getInsets();
            // Example: visible heights 20, 30 and 10, gap 5 and zero insets give 60 + 2 × 5 = 70.
            // With no visible children n - 1 is -1, and the max keeps the gap term at 0.
            return new Dimension(w + in.left + in.right, h + Math.max(0, n - 1) * gap + in.top + in.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // Minimum equals preferred, so a parent that respects minimums will not squeeze the stack
        // below the children's preferred heights.
        return preferredLayoutSize(parent);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
