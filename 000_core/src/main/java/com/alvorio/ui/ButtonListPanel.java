package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRList;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A grid of cols x rows cells showing tiles in the order of their sort text; each tile spans the
 * cells of its layout (1x1, 2x1, 2x2) and hidden tiles take no cell. Tiles beyond the last row
 * are reached by dragging or wheeling the panel. Between beginUpdate and endUpdate the panel does
 * not lay out.
 */
public class ButtonListPanel extends JvComponent {
    private final ButtonList buttons = new ButtonList(this);
    private final int cols;
    private final int rows;
    private int updateCount = 0;
    private int offsetY = 0;
    private int contentHeight = 0;

    public ButtonListPanel(IvHR owner, int cols, int rows) {
        super(owner);
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        MouseAdapter scroller = new MouseAdapter() {
            private int lastY;

            @Override
            public void mousePressed(MouseEvent e) {
                lastY = e.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                scrollBy(e.getY() - lastY);
                lastY = e.getY();
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                scrollBy(-e.getWheelRotation() * cellHeight());
            }
        };
        addMouseListener(scroller);
        addMouseMotionListener(scroller);
        addMouseWheelListener(scroller);
    }

    /** The list of tiles: a tile leaves it when freed; read it under readLock. */
    public static class ButtonList extends JvHRList<BtnBase> {
        public ButtonList(IvHR owner) {
            super(owner);
        }

        /** A snapshot copy, safe to walk while tiles are freed. */
        @Override
        public ButtonList clone() {
            ButtonList copy = new ButtonList(null);
            readLock();
            try {
                copy.addAll(this);
            } finally {
                readUnlock();
            }
            return copy;
        }
    }

    public void addButton(BtnBase btn) {
        buttons.writeLock();
        try {
            buttons.add(btn);
        } finally {
            buttons.writeUnlock();
        }
        add(btn);
        relayout();
    }

    public void removeButton(BtnBase btn) {
        buttons.writeLock();
        try {
            buttons.remove(btn);
        } finally {
            buttons.writeUnlock();
        }
        remove(btn);
        relayout();
    }

    /** Removes and frees every tile (and anything else shown). */
    public void clearButtons() {
        buttons.writeLock();
        try {
            buttons.clear();
        } finally {
            buttons.writeUnlock();
        }
        removeAndFreeAll();
        offsetY = 0;
    }

    /** The tiles, in the order they were added. */
    public ButtonList getButtons() {
        return buttons;
    }

    public boolean isEmpty() {
        return buttons.isEmpty();
    }

    public void beginUpdate() {
        updateCount++;
    }

    public void endUpdate() {
        if (updateCount > 0)
            updateCount--;
        relayout();
    }

    private void relayout() {
        if (updateCount == 0) {
            revalidate();
            repaint();
        }
    }

    private int cellWidth() {
        return Math.max(1, (getWidth() - VgsDef.BoardBtn.ButtonMargin) / cols);
    }

    private int cellHeight() {
        return Math.max(1, (getHeight() - VgsDef.BoardBtn.ButtonMargin) / rows);
    }

    private void scrollBy(int dy) {
        int min = Math.min(0, getHeight() - contentHeight);
        int v = Math.max(min, Math.min(0, offsetY + dy));
        if (v != offsetY) {
            offsetY = v;
            doLayout();
            repaint();
        }
    }

    @Override
    public void doLayout() {
        if (updateCount > 0)
            return;
        super.doLayout();
        List<BtnBase> sorted = buttons.clone();
        sorted.sort(Comparator.comparing((BtnBase b) -> b.getSortText() == null ? "" : b.getSortText()));
        int m = VgsDef.BoardBtn.ButtonMargin;
        int cw = cellWidth();
        int ch = cellHeight();
        List<boolean[]> used = new ArrayList<>();
        int lastRow = 0;
        for (BtnBase btn : sorted) {
            if (!btn.isVisible())
                continue;
            int w = Math.min(cols, btn.getButtonLayout().cols);
            int h = btn.getButtonLayout().rows;
            // the first cell, row by row, where the tile's span is free
            for (int i = 0; ; i++) {
                int c = i % cols;
                int r = i / cols;
                if (c + w <= cols && isFree(used, c, r, w, h)) {
                    for (int y = r; y < r + h; y++)
                        for (int x = c; x < c + w; x++)
                            row(used, y)[x] = true;
                    btn.setBounds(m + c * cw, m + r * ch + offsetY, w * cw - m, h * ch - m);
                    lastRow = Math.max(lastRow, r + h);
                    break;
                }
            }
        }
        contentHeight = m + lastRow * ch;
    }

    private boolean isFree(List<boolean[]> used, int c, int r, int w, int h) {
        for (int y = r; y < r + h; y++)
            for (int x = c; x < c + w; x++)
                if (row(used, y)[x])
                    return false;
        return true;
    }

    private boolean[] row(List<boolean[]> used, int r) {
        while (used.size() <= r)
            used.add(new boolean[cols]);
        return used.get(r);
    }
}
