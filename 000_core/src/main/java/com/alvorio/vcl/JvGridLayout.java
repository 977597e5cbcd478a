package com.alvorio.vcl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * A grid of cols x rows equal cells that fill the container; each child covers the cells given by
 * its constraint, a string made by encode(x, y, w, h) (column, row, columns wide, rows high). A
 * child added without a constraint covers the whole grid. Cell edges are rounded so that the
 * cells together fill the area exactly.
 */
public class JvGridLayout implements LayoutManager2 {
    private final int cols;
    private final int rows;
    private final int hgap;
    private final int vgap;
    private final Map<Component, int[]> constraints = new HashMap<>();

    public JvGridLayout(int cols, int rows) {
        this(cols, rows, 0, 0);
    }

    public JvGridLayout(int cols, int rows, int hgap, int vgap) {
        if (cols <= 0 || rows <= 0)
            throw new IllegalArgumentException("JvGridLayout needs at least one column and one row");
        this.cols = cols;
        this.rows = rows;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /** The constraint string for a child at column x, row y, w columns wide and h rows high. */
    public static String encode(int x, int y, int w, int h) {
        return x + "," + y + "," + w + "," + h;
    }

    /** The four numbers of an encoded constraint. */
    public static int[] decode(String constraint) {
        String[] p = constraint.split(",");
        if (p.length != 4)
            throw new IllegalArgumentException("Invalid grid constraint: " + constraint);
        int[] r = new int[4];
        for (int i = 0; i < 4; i++)
            r[i] = Integer.parseInt(p[i].trim());
        return r;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        if (constraint instanceof String)
            addLayoutComponent((String) constraint, comp);
        else
            constraints.remove(comp);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        if (name == null || name.isEmpty())
            constraints.remove(comp);
        else
            constraints.put(comp, decode(name));
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private int[] cellsOf(Component comp) {
        int[] c = constraints.get(comp);
        return c != null ? c : new int[] {0, 0, cols, rows};
    }

    /** The bounds of the cell block x, y, w, h in an area of the given size at (left, top). */
    public Rectangle getCellBounds(int left, int top, int width, int height, int x, int y, int w, int h) {
        int x1 = left + edge(x, cols, width, hgap);
        int x2 = left + edge(x + w, cols, width, hgap) - hgap;
        int y1 = top + edge(y, rows, height, vgap);
        int y2 = top + edge(y + h, rows, height, vgap) - vgap;
        return new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    /** Position of the i-th cell edge when n cells with gaps share the size. */
    private static int edge(int i, int n, int size, int gap) {
        return Math.round((float) i * (size + gap) / n);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            for (Component comp : parent.getComponents()) {
                int[] c = cellsOf(comp);
                comp.setBounds(getCellBounds(in.left, in.top, w, h, c[0], c[1], c[2], c[3]));
            }
        }
    }

    /** The size in which every visible child gets at least its preferred size. */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            int cellW = 0;
            int cellH = 0;
            for (Component comp : parent.getComponents()) {
                if (!comp.isVisible())
                    continue;
                int[] c = cellsOf(comp);
                Dimension d = comp.getPreferredSize();
                cellW = Math.max(cellW, (d.width - (c[2] - 1) * hgap + c[2] - 1) / c[2]);
                cellH = Math.max(cellH, (d.height - (c[3] - 1) * vgap + c[3] - 1) / c[3]);
            }
            Insets in = parent.getInsets();
            return new Dimension(cols * cellW + (cols - 1) * hgap + in.left + in.right,
                    rows * cellH + (rows - 1) * vgap + in.top + in.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        return new Dimension(in.left + in.right, in.top + in.bottom);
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
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
