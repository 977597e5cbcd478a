/*
 * Shows the per-category availability of one performance as a grid of CatQtyPanel tiles. A wait
 * glass covers the panel while the data loads or when no performance is set. setPerformanceId
 * subscribes the panel to the PerfAvailability.Performance for that id, and every change
 * notification rebuilds the tiles on the Swing event thread. The custom layout gives the wait
 * glass the whole panel; otherwise it places the tiles row by row in at most three rows.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.PerfAvailability;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PerfAvailPanel extends JvComponent implements IvChangeListener {

    private static final int MARGIN = VgsDef.BoardBtn.ButtonMargin;
    private PerfAvailability.Performance availability = null;
    private String performanceId = null;
    private boolean loading = false;
    /**
     * Non-null exactly while the loading overlay is shown; the layout checks it to choose between
     * overlay and grid.
     */
    private JvWaitGlass pWait = null;

    private class ThisLayoutManager extends JvAbstractLayout {

        @Override
        protected void doResize(final Container parent) {
            if (pWait != null) {
                pWait.setBounds(new Rectangle(getSize()));
            } else if (parent.getComponentCount() > 0) {
                Insets ins = parent.getInsets();
                int totw = parent.getWidth() - ins.left - ins.right;
                int toth = parent.getHeight() - ins.top - ins.bottom;
                // at least one column, so narrow panels do not divide by zero
                int cols = Math.max(1, totw / Math.round(VgsDef.BoardBtn.ButtonSize * 0.9f));
                int rows = 3;
                int compw = totw / cols;
                int comph = toth / rows;

                int i = 0;
                for (Component comp : parent.getComponents()) {
                    int x = i % cols;
                    int y = i / cols;
                    // Tiles beyond the third row get no bounds from this layout.
                    if (y < rows) {
                        comp.setBounds(ins.left + x * compw, ins.top + y * comph, compw, comph);
                    }
                    i++;
                }
            }
        }
    }

    public PerfAvailPanel(IvHR owner) {
        super(owner);
        setLayout(new ThisLayoutManager());
        setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
    }

    public PerfAvailPanel(IvHR owner, String performanceId) {
        this(owner);
        setPerformanceId(performanceId);
    }

    public String getPerformanceId() {
        return performanceId;
    }

    /**
     * Creates the overlay only if none exists and drops it only if one exists, so repeated calls
     * with the same value change nothing. The overlay gets z-order 0 so it is painted above the
     * tiles, and removing it also frees it.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            if (pWait == null) {
                pWait = new JvWaitGlass(this);
                pWait.setForeground(Color.BLACK);
                // Fully transparent background, so the tiles beneath stay visible.
                pWait.setBackground(new Color(0, 0, 0, 0));
                pWait.startAnimation();
                add(pWait);
                setComponentZOrder(pWait, 0);
                revalidate();
                repaint();
            }
        } else {
            if (pWait != null) {
                remove(pWait);
                pWait.free();
                pWait = null;
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Acts only when the given reference differs from the stored one. The listener moves from the
     * old Performance to the new one, and changed(null, null) forces an immediate rebuild.
     */
    public void setPerformanceId(String performanceAK) {
        if (performanceId != performanceAK) {
            performanceId = performanceAK;
            if (availability != null) {
                availability.removeChangeListener(this);
            }

            if (performanceAK == null) {
                availability = null;
            } else {
                availability = PerfAvailability.getPerformance(performanceAK);
                availability.addChangeListener(this);
            }

            changed(null, null);
        }
    }

    @Override
    public void changed(Object source, Object item) {
        SwingUtilities.invokeLater(new Thread() {
            @Override
            public void run() {
                setLoading(availability == null ? true : availability.getStatus() == PerfAvailability.Status.Loading);
                if (!loading) {
                    for (Component comp : getComponents().clone()) {
                        if (comp instanceof IvHR) {
                            ((IvHR) comp).free();
                        }
                    }
                    removeAll();
                    // The availability object's monitor is held while its split is read.
                    synchronized (availability) {
                        if (availability != null) {
                            for (PerfAvailability.CatQty catqty : availability.getSplit()) {
                                add(new CatQtyPanel(PerfAvailPanel.this, catqty));
                            }
                        }
                    }

                    revalidate();
                    repaint();
                }
            }

        });
    }
}
