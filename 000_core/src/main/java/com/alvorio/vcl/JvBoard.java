package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * A board of equal cells on which JvBoardItems are placed by column, row and span. The grid is
 * as large as the items need (the largest col + forCols and row + forRows) and fills the board;
 * with square cells the cells take the smaller of the two cell sizes and the grid is centred. In
 * edit mode the items can be dragged to another cell.
 */
public class JvBoard extends JvComponent {
    private static final long serialVersionUID = 1L;

    private boolean editMode = false;
    private boolean squareCells = true;

    public JvBoard(IvHR owner) {
        super(owner);
        setOpaque(true);
        setLayout(new BoardLayout());
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** In edit mode every item shows a drag frame over its content and can be moved. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        for (JvBoardItem item : getItems())
            item.setEditFrameVisible(editMode);
        forceRepaint();
    }

    public void setSquareCells(boolean squareCells) {
        this.squareCells = squareCells;
        forceRepaint();
    }

    public void setBackgroundColor(String hex) {
        setBackground(JvColor.fromHex(hex));
    }

    public List<JvBoardItem> getItems() {
        return getComponents(JvBoardItem.class);
    }

    /** Columns of the grid: the right edge of the rightmost item, at least 1. */
    public int getCols() {
        int n = 1;
        for (JvBoardItem item : getItems())
            n = Math.max(n, item.getCol() + item.getForCols());
        return n;
    }

    /** Rows of the grid: the bottom edge of the lowest item, at least 1. */
    public int getRows() {
        int n = 1;
        for (JvBoardItem item : getItems())
            n = Math.max(n, item.getRow() + item.getForRows());
        return n;
    }

    /** The area of the whole grid inside the board. */
    public Rectangle getGridRect() {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        if (!squareCells)
            return new Rectangle(in.left, in.top, w, h);
        int cols = getCols();
        int rows = getRows();
        int cell = Math.min(w / cols, h / rows);
        return new Rectangle(in.left + (w - cell * cols) / 2, in.top + (h - cell * rows) / 2, cell * cols, cell * rows);
    }

    /** The bounds of the cells col..col+forCols-1, row..row+forRows-1. */
    public Rectangle getCellBounds(int col, int row, int forCols, int forRows) {
        Rectangle g = getGridRect();
        int cols = getCols();
        int rows = getRows();
        int x1 = g.x + Math.round((float) col * g.width / cols);
        int x2 = g.x + Math.round((float) (col + forCols) * g.width / cols);
        int y1 = g.y + Math.round((float) row * g.height / rows);
        int y2 = g.y + Math.round((float) (row + forRows) * g.height / rows);
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /** The cell (column, row) under a point of the board, clamped to the grid. */
    public Point getCellAt(Point p) {
        Rectangle g = getGridRect();
        int cols = getCols();
        int rows = getRows();
        int c = g.width <= 0 ? 0 : (p.x - g.x) * cols / g.width;
        int r = g.height <= 0 ? 0 : (p.y - g.y) * rows / g.height;
        return new Point(Math.max(0, Math.min(cols - 1, c)), Math.max(0, Math.min(rows - 1, r)));
    }

    private class BoardLayout implements LayoutManager {
        @Override
        public void layoutContainer(Container parent) {
            for (Component c : parent.getComponents())
                if (c instanceof JvBoardItem) {
                    JvBoardItem item = (JvBoardItem) c;
                    if (!item.isDragging())
                        item.setBounds(getCellBounds(item.getCol(), item.getRow(), item.getForCols(), item.getForRows()));
                }
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(getCols() * 40, getRows() * 40);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }
    }
}
