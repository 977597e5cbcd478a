/*
 * Wraps one content component as a cell-placed tile of a JvBoard. The JvBoard layout reads col,
 * row and the spans to set this item's bounds, but skips it while the dragging flag is set. During
 * a drag, the EditFrame's mouse handlers move the item by pixels. On release they turn the
 * position into a cell, clamp it so the span fits the grid, clear the flag and call forceRepaint
 * on the board so the layout snaps the item into place.
 */
package com.alvorio.vcl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * One piece of a JvBoard: it holds a content component and covers forCols x forRows cells from
 * column col, row row. It adds itself to the board when created. In the board's edit mode a frame
 * lies over the content; dragging it moves the item, which snaps to the cell under its top-left
 * corner when released.
 */
public class JvBoardItem extends JvComponent {
    private static final long serialVersionUID = 1L;

    private final JvBoard board;
    private final Component content;
    private final EditFrame editFrame = new EditFrame();
    private int col = 0;
    private int row = 0;
    private int forCols = 1;
    private int forRows = 1;
    /**
     * Set between press and release on the edit frame; the board's layout leaves the item's bounds
     * alone while it is true.
     */
    private boolean dragging = false;

    public JvBoardItem(JvBoard board, Component content) {
        super(board);
        this.board = board;
        this.content = content;
        // The content is added before the item joins the board, so the first layout already has a
        // child to size.
        add(content);
        board.add(this);
        // A new item matches the board's current mode, so items created while editing are
        // draggable at once.
        setEditFrameVisible(board.isEditMode());
    }

    public Component getContent() {
        return content;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        // Negative values clamp to 0 (setCol(-3) gives column 0), and the spans below clamp to at
        // least 1, so the grid arithmetic never sees a negative cell or an empty span.
        this.col = Math.max(0, col);
        board.forceRepaint();
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = Math.max(0, row);
        board.forceRepaint();
    }

    public int getForCols() {
        return forCols;
    }

    public void setForCols(int forCols) {
        this.forCols = Math.max(1, forCols);
        board.forceRepaint();
    }

    public int getForRows() {
        return forRows;
    }

    public void setForRows(int forRows) {
        this.forRows = Math.max(1, forRows);
        board.forceRepaint();
    }

    boolean isDragging() {
        return dragging;
    }

    void setEditFrameVisible(boolean visible) {
        // Index 0 puts the frame first in Swing's z-order, so it paints over the content and
        // receives the mouse events. The parent checks make repeated calls with the same value
        // harmless.
        if (visible && editFrame.getParent() != this)
            add(editFrame, 0);
        else if (!visible && editFrame.getParent() == this)
            remove(editFrame);
        // Revalidating lets doLayout give a newly added frame the same bounds as the content.
        revalidate();
        repaint();
    }

    /** The content (and the edit frame) fill the item. */
    @Override
    public void doLayout() {
        for (Component c : getComponents())
            c.setBounds(getInnerRect());
    }

    /** The frame over the content in edit mode; it takes the mouse and moves the item. */
    private class EditFrame extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * The press point in frame coordinates. Null means no drag is in progress, so stray drag
         * or release events are ignored.
         */
        private Point grab = null;

        EditFrame() {
            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    grab = e.getPoint();
                    dragging = true;
                    // Moving the item to z-order 0 on the board keeps it painted above the other
                    // items while it is dragged.
                    board.setComponentZOrder(JvBoardItem.this, 0);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (grab == null)
                        return;
                    Point p = SwingUtilities.convertPoint(EditFrame.this, e.getPoint(), board);
                    // The frame's own offset inside the item is subtracted as well, so the grabbed
                    // point stays under the cursor. Example: grab (10,5), frame at (2,2) and
                    // cursor at board (100,80) put the item at (88,73).
                    JvBoardItem.this.setLocation(p.x - grab.x - getX(), p.y - grab.y - getY());
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (grab == null)
                        return;
                    grab = null;
                    dragging = false;
                    // Adding half a cell before the lookup rounds to the nearest cell instead of
                    // flooring. Example: 4 columns over a 200-pixel grid at x 0 and item x 130
                    // gives 155 × 4 / 200 = column 3 rather than 2.
                    Point cell = board.getCellAt(new Point(JvBoardItem.this.getX() + board.getGridRect().width / board.getCols() / 2,
                            JvBoardItem.this.getY() + board.getGridRect().height / board.getRows() / 2));
                    // Clamping keeps the whole span on the grid: with 4 columns, forCols 2 and
                    // cell column 3, col becomes 2.
                    col = Math.min(cell.x, Math.max(0, board.getCols() - forCols));
                    row = Math.min(cell.y, Math.max(0, board.getRows() - forRows));
                    // dragging is already false here, so the layout triggered from this call sets
                    // the snapped bounds instead of skipping the item.
                    board.forceRepaint();
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(255, 255, 255, 60));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(Color.WHITE);
            // A 2-pixel dash pattern of 6 on and 4 off.
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {6f, 4f}, 0f));
            // Insetting by 1 and shrinking by 3 keeps the 2-pixel stroke fully inside the frame.
            g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
            g2.dispose();
        }
    }
}
