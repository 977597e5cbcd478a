/*
 * Shows, as a small overlay that starts hidden, how many seats of one category remain for a
 * performance, with a colored bar under the number. setPerformance subscribes perfChangeAdapter to
 * the availability object returned for a seat-allocated performance, and each change notification
 * recomputes the label through updateCategoryBar. The count appears only once setSeatCategoryId
 * supplies a non-null category. destroy unsubscribes the listener so the availability object stops
 * calling back into a disposed component.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.PerfAvailability;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.EmptyBorder;

public class CapacityButtonInfo extends JvComponent {
    public static final JvFont fntQuantity = new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.3f);
    private final JvLabel lblQuantity = new JvLabel(this, "0");

    /**
     * Set only by setPerformance, and only for seat-allocated performances; while null,
     * updateCategoryBar returns early and the label keeps its last text.
     */
    private PerfAvailability.Performance availability = null;
    private DOPerformanceRef performance = null;
    private String seatCategoryId = null;
    /**
     * Color of the bottom bar; starts black and changes only when a matching category entry is
     * found.
     */
    private Color color = new Color(0, 0, 0);

    public CapacityButtonInfo(IvHR owner, DOPerformanceRef performance) {
        super(owner);

        setLayout(new BorderLayout());
        add(lblQuantity); // Center

        lblQuantity.setForeground(Color.WHITE);
        fntQuantity.assignTo(lblQuantity);
        lblQuantity.setBorder(new EmptyBorder(0, 4, 1, 4));

        // Stays hidden until setSeatCategoryId gives a non-null category.
        setVisible(false);
        setPerformance(performance);
    }

    @Override
    protected void destroy() {
        // Detach first so later availability changes no longer reach updateCategoryBar.
        if (availability != null)
            availability.removeChangeListener(perfChangeAdapter);

        super.destroy();
    }

    /**
     * Declared after the constructor, but instance field initializers run before the constructor
     * body, so it is already non-null when setPerformance registers it.
     */
    private final transient JvChangeAdapter perfChangeAdapter = new JvChangeAdapter(this) {
        @Override
        public void changed(Object source, Object item) {
            updateCategoryBar();
        }
    };

    /**
     * Scans the split for the entry whose attribute item id matches the category and shows
     * available minus shopcart, e.g. available 20 with 3 in the cart shows 17; with no match it
     * shows 0 and leaves the color unchanged.
     */
    private void updateCategoryBar() {
        if (availability == null || seatCategoryId == null)
            return;

        int quantity = 0;

        for (PerfAvailability.CatQty catqty : availability.getSplit()) {
            if (JvString.isSameText(seatCategoryId, catqty.attributeItemId)) {
                quantity = catqty.available - catqty.shopcart;
                setColor(JvColor.fromHex(catqty.color));

                // Only the first matching entry counts.
                break;
            }
        }

        lblQuantity.setText(quantity + "");
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        JvRectangle r = getInnerRect();

        // Half-transparent black (alpha 128 of 255) rounded background behind the white number.
        g2.setPaint(new Color(0, 0, 0, 128));
        g2.fill(JvGraphics.createFillRoundRect(r, 4));

        g2.setPaint(color);
        g2.setStroke(new BasicStroke(3));

        // The 3-pixel bar sits 2 px above the bottom edge, e.g. for x=0, width=40, height=20 it
        // runs from (1,18) to (38,18).
        int y = r.y + r.height - 2;
        g2.drawLine(r.x + 1, y, r.x + r.width - 2, y);
    }

    private void setColor(Color color) {
        // Repaints only on a real color change, not on every availability notification.
        if (!this.color.equals(color)) {
            this.color = color;

            forceRepaint();
        }
    }

    public DOPerformanceRef getPerformance() {
        return performance;
    }

    public void setPerformance(DOPerformanceRef performance) {
        this.performance = performance;

        String performanceId = (performance == null) ? null : performance.PerformanceId.getString();
        String oldPerformanceId = (availability == null) ? null : availability.getPerformanceId();

        // Re-subscribes only for a seat-allocated performance whose id differs from the tracked
        // one; otherwise the old availability and listener stay in place, including when
        // performance becomes null.
        if ((performance != null)
            && performance.SeatAllocation.getBoolean()
            && !JvString.isSameText(oldPerformanceId, performanceId))
        {
            // Remove from the old object before replacing it so it stops notifying this component.
            if (availability != null) availability.removeChangeListener(perfChangeAdapter);
            availability = PerfAvailability.getPerformance(performanceId);
            availability.addChangeListener(perfChangeAdapter);
            updateCategoryBar();
        }
    }

    public String getSeatCategoryId() {
        return seatCategoryId;
    }

    public void setSeatCategoryId(String seatCategoryId) {
        // Recomputes only when the category actually changes.
        if (!JvString.isSameText(this.seatCategoryId, seatCategoryId)) {
            this.seatCategoryId = seatCategoryId;

            updateCategoryBar();
        }

        // Visibility is updated on every call, even with an unchanged id; null hides the
        // component.
        setVisible(seatCategoryId != null);
    }
}
