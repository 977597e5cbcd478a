/*
 * Lays out a task pad's tools in one row of cols equal columns. setTools syncs the children with
 * the given list; doLayout then sizes each visible tool by its span and places left, right and
 * finally centre tools.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * The header or footer row of a task pad: a row of equal columns where left tools line up from the
 * left edge, right tools from the right edge (the first added outermost) and centre tools in the
 * space between.
 */
class TaskPadToolRow extends JvComponent {
    private final List<TaskPadToolContainer> tools = new ArrayList<>();
    /**
     * Eight until setCols changes it, and setCols clamps to 1 or more so doLayout never divides by
     * zero.
     */
    private int cols = 8;

    TaskPadToolRow(IvHR owner) {
        super(owner);
    }

    int getCols() {
        return cols;
    }

    void setCols(int cols) {
        this.cols = Math.max(1, cols);
    }

    /** Shows exactly these tools, in this order. */
    void setTools(List<TaskPadToolContainer> newTools) {
        tools.clear();
        tools.addAll(newTools);
        // Kept components stay attached; on screen, order comes from the tools list, not from
        // child order.
        for (Component c : getComponents()) {
            boolean keep = false;
            for (TaskPadToolContainer t : tools)
                keep |= t.getComponent() == c;
            if (!keep)
                remove(c);
        }
        for (TaskPadToolContainer t : tools)
            if (t.getComponent().getParent() != this)
                add(t.getComponent());
        doLayout();
        repaint();
    }

    boolean isEmpty() {
        return tools.isEmpty();
    }

    @Override
    public Dimension getPreferredSize() {
        int m = VgsDef.BoardBtn.ButtonMargin;
        // With a button size of 40 and a margin of 4, 8 columns ask for 8 × 44 + 4 = 356 by 48
        // pixels.
        return new Dimension(cols * (VgsDef.BoardBtn.ButtonSize + m) + m, VgsDef.BoardBtn.ButtonSize + 2 * m);
    }

    @Override
    public void doLayout() {
        int m = VgsDef.BoardBtn.ButtonMargin;
        // At width 356, margin 4 and 8 columns, cellW is 44 and a two-column tool is 2 × 44 − 4 =
        // 84 wide, leaving one margin before its neighbour.
        int cellW = Math.max(1, (getWidth() - m) / cols);
        int h = getHeight() - 2 * m;
        int left = m;
        int right = getWidth();
        List<TaskPadToolContainer> center = new ArrayList<>();
        for (TaskPadToolContainer t : tools) {
            if (!t.getComponent().isVisible())
                continue;
            int w = t.getCols() * cellW - m;
            if (t.getHAlign() == SwingConstants.LEFT) {
                t.getComponent().setBounds(left, m, w, h);
                left += w + m;
            } else if (t.getHAlign() == SwingConstants.RIGHT) {
                right -= w + m;
                t.getComponent().setBounds(right, m, w, h);
            } else
                center.add(t);
        }
        int total = 0;
        for (TaskPadToolContainer t : center)
            if (t.getComponent().isVisible())
                total += t.getCols() * cellW;
        // Centre tools, meaning any hAlign but LEFT or RIGHT, are centred in the gap between both
        // groups, but never start left of the left group when they do not fit.
        int x = left + Math.max(0, (right - left - total) / 2);
        for (TaskPadToolContainer t : center) {
            if (!t.getComponent().isVisible())
                continue;
            int w = t.getCols() * cellW - m;
            t.getComponent().setBounds(x, m, w, h);
            x += w + m;
        }
        for (TaskPadToolContainer t : tools)
            t.getComponent().validate();
    }
}
