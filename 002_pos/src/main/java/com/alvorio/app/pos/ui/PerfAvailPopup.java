/*
 * Popup grid of category availability tiles for one performance, built once from the current split
 * of its PerfAvailability.Performance. It registers no change listener, so later changes are not
 * shown.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.PerfAvailability;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;

import javax.swing.SwingUtilities;

public class PerfAvailPopup extends JvComponent {

    private final int cols = 3;
    private final int rows = 6;
    private final PerfAvailability.Performance ava;

    public PerfAvailPopup(IvHR owner, String performanceId) {
        super(owner);
        this.ava = PerfAvailability.getPerformance(performanceId);
        setLayout(new JvGridLayout(cols, rows));
        int s = VgsDef.BoardBtn.ButtonSize;
        // Width is 1.5 button sizes per column, and height is rows / cols = 2 button sizes; for
        // example, a size of 100 gives 450 by 200.
        setPreferredSize(Math.round(s * cols * 1.5f), s * rows / cols);
        updateCategories();
    }

    private void updateCategories() {
        SwingUtilities.invokeLater(new Thread() {
            @Override
            public void run() {
                // Tiles fill the grid row by row, so i = 4 lands in column 1, row 1.
                int i = 0;
                for (PerfAvailability.CatQty catqty : ava.getSplit()) {
                    int x = i % cols;
                    int y = i / cols;
                    CatQtyPanel p = new CatQtyPanel(PerfAvailPopup.this, catqty);
                    add(JvGridLayout.encode(x, y, 1, 1), p);
                    i++;
                }
                forceRepaint();
            }
        });
    }

}
