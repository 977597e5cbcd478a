/*
 * Checks JvGridLayout, which places children on cells named by a constraint string from encode. It
 * covers children sized to their cells, gaps and border insets left empty, rounding that still
 * fills the whole width, and the preferred size. The last test checks that JvBlockLayout stacks
 * visible children at full width with a gap between them.
 */
package com.alvorio.vcl;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.junit.Test;

/**
 * Layout rules of JvGridLayout and JvBlockLayout.
 */
public class JvGridLayoutTest {

    /**
     * The panel gets a fixed size so that doLayout has an area to divide.
     */
    private static JPanel panel(JvGridLayout layout, int w, int h) {
        JPanel p = new JPanel(layout);
        p.setSize(w, h);
        return p;
    }

    @Test(expected = IllegalArgumentException.class)
    public void decodeRejectsShortConstraint() {
        // Three numbers where column, row and both spans are needed; the test expects
        // IllegalArgumentException.
        JvGridLayout.decode("1,2,3");
    }

    @Test
    public void placesChildrenOnTheirCells() {
        JPanel p = panel(new JvGridLayout(4, 2), 200, 100);
        JLabel a = new JLabel();
        JLabel b = new JLabel();
        JLabel whole = new JLabel();
        p.add(JvGridLayout.encode(1, 0, 2, 1), a);
        p.add(JvGridLayout.encode(3, 1, 1, 1), b);
        // Added with no constraint; the assertion shows it covers the whole grid.
        p.add(whole);
        p.doLayout();
        // 200 / 4 = 50 px columns and 100 / 2 = 50 px rows, so a at column 1 spanning 2 gets x 50
        // and width 100.
        assertEquals(new Rectangle(50, 0, 100, 50), a.getBounds());
        assertEquals(new Rectangle(150, 50, 50, 50), b.getBounds());
        assertEquals(new Rectangle(0, 0, 200, 100), whole.getBounds());
    }

    @Test
    public void gapsAndInsetsAreLeftFree() {
        JPanel p = panel(new JvGridLayout(2, 1, 10, 0), 220, 40);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        JLabel left = new JLabel();
        JLabel right = new JLabel();
        JLabel both = new JLabel();
        p.add(JvGridLayout.encode(0, 0, 1, 1), left);
        p.add(JvGridLayout.encode(1, 0, 1, 1), right);
        p.add(JvGridLayout.encode(0, 0, 2, 1), both);
        p.doLayout();
        // The 5 px border leaves 210 x 30, and one 10 px gap leaves 100 per column. Right starts
        // at 5 + 100 + 10 = 115, and a span of two includes the gap: 210.
        assertEquals(new Rectangle(5, 5, 100, 30), left.getBounds());
        assertEquals(new Rectangle(115, 5, 100, 30), right.getBounds());
        assertEquals(new Rectangle(5, 5, 210, 30), both.getBounds());
    }

    @Test
    public void unevenSizesStillFillTheArea() {
        // 100 px cannot split evenly into 3 cells, so the test checks that the cells touch and sum
        // to 100, not their exact widths.
        JPanel p = panel(new JvGridLayout(3, 1), 100, 10);
        JLabel[] cells = {new JLabel(), new JLabel(), new JLabel()};
        for (int i = 0; i < 3; i++)
            p.add(JvGridLayout.encode(i, 0, 1, 1), cells[i]);
        p.doLayout();
        int total = 0;
        for (int i = 0; i < 3; i++) {
            total += cells[i].getWidth();
            if (i > 0)
                assertEquals(cells[i - 1].getX() + cells[i - 1].getWidth(), cells[i].getX());
        }
        assertEquals(100, total);
    }

    @Test
    public void preferredSizeGivesEachChildItsPreferredSize() {
        // The grid is 4 columns by 2 rows, so the preferred size is the per-cell need times the
        // grid: 4 * 30 = 120 and 2 * 20 = 40.
        JvGridLayout layout = new JvGridLayout(4, 2);
        JPanel p = new JPanel(layout);
        JPanel wide = new JPanel();
        wide.setPreferredSize(new Dimension(60, 20));
        p.add(JvGridLayout.encode(0, 0, 2, 1), wide);
        // 60 over 2 columns needs cells 30 wide; 20 in one row needs cells 20 high
        assertEquals(new Dimension(120, 40), layout.preferredLayoutSize(p));
    }

    @Test
    public void blockLayoutStacksVisibleChildren() {
        // The assertions show a 4 px gap between stacked children.
        JPanel p = new JPanel(new JvBlockLayout(4));
        p.setSize(150, 300);
        JPanel a = new JPanel();
        a.setPreferredSize(new Dimension(10, 30));
        JPanel hidden = new JPanel();
        hidden.setVisible(false);
        JPanel b = new JPanel();
        b.setPreferredSize(new Dimension(80, 20));
        p.add(a);
        p.add(hidden);
        p.add(b);
        p.doLayout();
        assertEquals(new Rectangle(0, 0, 150, 30), a.getBounds());
        // The hidden child takes no room and adds no gap, so b starts at 30 + 4 = 34. The
        // preferred size is the widest child, 80, by 30 + 4 + 20 = 54, yet each child is laid out
        // at the full 150.
        assertEquals(new Rectangle(0, 34, 150, 20), b.getBounds());
        assertEquals(new Dimension(80, 54), p.getPreferredSize());
    }
}
