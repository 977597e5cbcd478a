package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvShakeThread;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * A grid of square cells holding tool tiles (BtnBase) at given cells. The layout is read from and
 * written to a DOToolbar (one Tool per tile with its ButtonType, Col and Row). In shake mode
 * (edit) the tiles shake and the user drags a tile to another cell; a tile dropped on an occupied
 * cell swaps places with it.
 */
public class ToolbarGrid extends JvComponent {
    private final Map<BtnBase, Point> cells = new LinkedHashMap<>();
    private final MouseAdapter dragAdapter = new DragAdapter();

    public ToolbarGrid(IvHR owner) {
        super(owner);
        setLayout(null);
        JvEventDispatcher.addListener(JvShakeThread.EVENT_SHAKE_MODE_CHANGED, new ShakeListener(this));
    }

    /**
     * The cell size, margin included: the width holds the nearest whole number of buttons, as the
     * task pad header above it does, so a cell may be a little smaller than a button.
     */
    private int cell() {
        int w = getWidth() - VgsDef.BoardBtn.ButtonMargin;
        if (w <= 0)
            return VgsDef.BoardBtn.ButtonSize + VgsDef.BoardBtn.ButtonMargin;
        return w / Math.max(1, Math.round(w / (float) VgsDef.BoardBtn.ButtonSize));
    }

    public int getCols() {
        return Math.max(1, (getWidth() - VgsDef.BoardBtn.ButtonMargin) / cell());
    }

    public int getRows() {
        return Math.max(1, (getHeight() - VgsDef.BoardBtn.ButtonMargin) / cell());
    }

    public List<BtnBase> getButtons() {
        return new ArrayList<>(cells.keySet());
    }

    public Point getCell(BtnBase btn) {
        Point p = cells.get(btn);
        return p == null ? null : new Point(p);
    }

    /** Puts btn at the cell col, row (moving it when already in the grid). */
    public void addButton(BtnBase btn, int col, int row) {
        if (!cells.containsKey(btn)) {
            add(btn);
            btn.addMouseListener(dragAdapter);
            btn.addMouseMotionListener(dragAdapter);
            if (JvShakeThread.isShakeMode())
                JvShakeThread.register(btn);
        }
        cells.put(btn, new Point(col, row));
        revalidate();
        repaint();
    }

    /** Puts btn in the first free cell, row by row. */
    public void addButton(BtnBase btn) {
        int cols = getWidth() > 0 ? getCols() : 4;
        for (int i = 0; ; i++)
            if (findAt(i % cols, i / cols) == null) {
                addButton(btn, i % cols, i / cols);
                return;
            }
    }

    public void removeButton(BtnBase btn) {
        if (cells.remove(btn) != null) {
            remove(btn);
            btn.removeMouseListener(dragAdapter);
            btn.removeMouseMotionListener(dragAdapter);
            JvShakeThread.unregister(btn);
            revalidate();
            repaint();
        }
    }

    public BtnBase findAt(int col, int row) {
        for (Map.Entry<BtnBase, Point> e : cells.entrySet())
            if (e.getValue().x == col && e.getValue().y == row)
                return e.getKey();
        return null;
    }

    /** Replaces the tiles with those of the toolbar; tools of unknown types are skipped. */
    public void loadToolbar(DOToolbar toolbar) {
        for (BtnBase btn : getButtons()) {
            removeButton(btn);
            btn.free();
        }
        for (DOToolbar.Tool tool : toolbar.ToolList) {
            BtnBase btn = BtnBase.createButton(this, tool);
            if (btn != null)
                addButton(btn, tool.Col.getInt(), tool.Row.getInt());
        }
    }

    /** The tiles as they are on screen, as a toolbar layout. */
    public DOToolbar getScreenToToolbar() {
        DOToolbar toolbar = new DOToolbar();
        for (Map.Entry<BtnBase, Point> e : cells.entrySet()) {
            DOToolbar.Tool tool = e.getKey().encodeTool();
            tool.Col.setInt(e.getValue().x);
            tool.Row.setInt(e.getValue().y);
            toolbar.ToolList.add(tool);
        }
        return toolbar;
    }

    @Override
    public void doLayout() {
        int m = VgsDef.BoardBtn.ButtonMargin;
        int c = cell();
        for (Map.Entry<BtnBase, Point> e : cells.entrySet()) {
            BtnBase btn = e.getKey();
            if (btn == dragged)
                continue;
            Point p = e.getValue();
            BtnBase.NButtonLayout l = btn.getButtonLayout();
            btn.setBounds(m + p.x * c, m + p.y * c, l.cols * c - m, l.rows * c - m);
        }
    }

    // ---- edit mode ----

    private BtnBase dragged = null;
    private Point grab = null;

    /** Moves a tile by drag and drop while in shake mode. */
    private class DragAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (JvShakeThread.isShakeMode() && e.getComponent() instanceof BtnBase) {
                dragged = (BtnBase) e.getComponent();
                grab = e.getPoint();
                setComponentZOrder(dragged, 0);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragged != null) {
                Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), ToolbarGrid.this);
                dragged.setLocation(p.x - grab.x, p.y - grab.y);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dragged == null)
                return;
            BtnBase btn = dragged;
            dragged = null;
            Rectangle r = btn.getBounds();
            int col = Math.max(0, Math.min(getCols() - 1, Math.round((r.x - VgsDef.BoardBtn.ButtonMargin) / (float) cell())));
            int row = Math.max(0, Math.min(getRows() - 1, Math.round((r.y - VgsDef.BoardBtn.ButtonMargin) / (float) cell())));
            moveButton(btn, col, row);
        }
    }

    /** Moves btn to a cell; a tile already there takes btn's old cell. */
    public void moveButton(BtnBase btn, int col, int row) {
        Point old = cells.get(btn);
        if (old == null)
            return;
        BtnBase other = findAt(col, row);
        if (other != null && other != btn)
            cells.put(other, new Point(old));
        cells.put(btn, new Point(col, row));
        revalidate();
        repaint();
    }

    private class ShakeListener extends JvHRObject implements JvEventDispatcher.Listener {
        ShakeListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (Component c : getButtons())
                        if (JvShakeThread.isShakeMode())
                            JvShakeThread.register(c);
                        else
                            JvShakeThread.unregister(c);
                }
            });
        }
    }
}
