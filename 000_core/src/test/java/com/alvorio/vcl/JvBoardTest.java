/*
 * Checks how JvBoard turns each item's column, row and spans into pixel bounds. It covers a grid
 * sized by the items, stretched cells, square cells centred in the spare space, mapping a point
 * back to a clamped cell, and a FrmBoard built from a DOBoard layout. The helpers create a sized
 * board and items that hold only a cell placement.
 */
package com.alvorio.vcl;

import static org.junit.Assert.assertEquals;

import com.alvorio.dataobject.DOBoard;
import com.alvorio.forms.FrmBoard;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * Cell placement of JvBoard items, as the monitor board lays them out (32 x 18 cells).
 */
public class JvBoardTest {

    /**
     * Each item wraps an empty JLabel; only its cell and spans matter to these tests.
     */
    private static JvBoardItem item(JvBoard board, int col, int row, int forCols, int forRows) {
        JvBoardItem item = new JvBoardItem(board, new JLabel());
        item.setCol(col);
        item.setRow(row);
        item.setForCols(forCols);
        item.setForRows(forRows);
        return item;
    }

    /**
     * The size is set before any item is added; doLayout uses it later to work out the cells.
     */
    private static JvBoard monitorBoard(int width, int height, boolean square) {
        JvBoard board = new JvBoard(null);
        board.setSquareCells(square);
        board.setSize(width, height);
        return board;
    }

    @Test
    public void gridFollowsTheItemsAndSpansAreHonoured() {
        JvBoard board = monitorBoard(320, 180, false);
        JvBoardItem monitor = item(board, 0, 0, 24, 12);
        JvBoardItem log = item(board, 0, 12, 24, 6);
        JvBoardItem toolbar = item(board, 24, 0, 8, 18);
        board.doLayout();
        // The grid is 32 by 18 because the toolbar ends at column 24 + 8 and row 0 + 18. On 320 x
        // 180 each cell is 10 x 10, so the monitor's 24 x 12 cells give 240 x 120.
        assertEquals(32, board.getCols());
        assertEquals(18, board.getRows());
        assertEquals(new Rectangle(0, 0, 240, 120), monitor.getBounds());
        assertEquals(new Rectangle(0, 120, 240, 60), log.getBounds());
        assertEquals(new Rectangle(240, 0, 80, 180), toolbar.getBounds());
    }

    @Test
    public void squareCellsAreCentred() {
        JvBoard board = monitorBoard(400, 180, true);
        JvBoardItem first = item(board, 0, 0, 1, 1);
        // An item at column 31, row 17 makes the grid 32 by 18 with no other item.
        JvBoardItem last = item(board, 31, 17, 1, 1);
        board.doLayout();
        // cell = min(400 / 32, 180 / 18) = 10; the 320 wide grid starts at (400 - 320) / 2
        assertEquals(new Rectangle(40, 0, 10, 10), first.getBounds());
        // The last cell starts at 40 + 31 * 10 = 350 and 17 * 10 = 170.
        assertEquals(new Rectangle(350, 170, 10, 10), last.getBounds());
    }

    @Test
    public void cellAtIsClampedToTheGrid() {
        JvBoard board = monitorBoard(320, 180, false);
        // One item over all 32 x 18 cells fixes the grid, so each cell on 320 x 180 is 10 px.
        item(board, 0, 0, 32, 18);
        // (35, 25) divided by 10 gives cell (3, 2); points past the edge clamp to the last cell,
        // and negative points clamp to (0, 0).
        assertEquals(new Point(3, 2), board.getCellAt(new Point(35, 25)));
        assertEquals(new Point(31, 17), board.getCellAt(new Point(999, 999)));
        assertEquals(new Point(0, 0), board.getCellAt(new Point(-5, -5)));
    }

    /**
     * Each call adds one full-height item whose content class is given by name, always JvComponent
     * here.
     */
    private static void addItem(DOBoard board, int col, int forCols) {
        DOBoard.Item item = new DOBoard.Item();
        board.Items.add(item);
        item.ClassName.setString(JvComponent.class.getName());
        item.Col.setInt(col);
        item.Row.setInt(0);
        item.ForCols.setInt(forCols);
        item.ForRows.setInt(18);
    }

    @Test
    public void frmBoardBuildsTheItemsOfItsLayout() {
        // the POS board: cart 8, main 16 and toolbar 8 columns over 18 rows
        DOBoard layout = new DOBoard();
        layout.BackgroundColor.setString("4d5462");
        addItem(layout, 0, 8);
        addItem(layout, 8, 16);
        addItem(layout, 24, 8);
        FrmBoard frm = new FrmBoard(null, layout);
        // The form's first child is the board that holds the items.
        JvBoard board = (JvBoard) frm.getComponent(0);
        assertEquals(JvColor.fromHex("4d5462"), board.getBackground());
        board.setSize(1600, 870);
        board.doLayout();
        // cell = min(1600 / 32, 870 / 18) = 48; the 1536 wide grid starts at 32
        java.util.List<JvBoardItem> items = board.getItems();
        assertEquals(3, items.size());
        // Vertically, 18 * 48 = 864 leaves 6 px, split to y = 3. The widths are 8 * 48 = 384 from
        // x = 32, then 16 * 48 = 768 from 416, then 384 from 416 + 768 = 1184.
        assertEquals(new Rectangle(32, 3, 384, 864), items.get(0).getBounds());
        assertEquals(new Rectangle(416, 3, 768, 864), items.get(1).getBounds());
        assertEquals(new Rectangle(1184, 3, 384, 864), items.get(2).getBounds());
        // The content was created from the ClassName string, so its class is exactly JvComponent.
        assertEquals(JvComponent.class, items.get(2).getContent().getClass());
    }
}
