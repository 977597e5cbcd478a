/*
 * Builds a fixed panel for one seat category: a bold label reading "remaining - name" above a
 * progress bar filled to the remaining count out of the category total, in the category color.
 * Values are read once in the constructor and no listener is attached, so new availability needs a
 * new panel.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.PerfAvailability;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvProgressMinBar;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CatQtyPanel extends JvComponent {
    private final JvLabel lbl = new JvLabel(this);
    private final JvProgressMinBar bar = new JvProgressMinBar(this);

    public CatQtyPanel(IvHR owner, PerfAvailability.CatQty catqty) {
        super(owner);

        // Remaining seats, e.g. total 100, available 40, shopcart 5 gives the label "35 - name"
        // and the bar at 35 of 100.
        int qty = catqty.available - catqty.shopcart;

        new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.1f).assignTo(lbl);
        lbl.setText(qty + " - " + catqty.name);
        // Bottom alignment keeps the text right above the bar placed in the south slot.
        lbl.setVerticalAlignment(SwingConstants.BOTTOM);

        bar.setPos(qty);
        bar.setMax(catqty.total);
        bar.setColor(catqty.color);

        int m = VgsDef.BoardBtn.ButtonMargin;
        setBorder(new EmptyBorder(m, m, m, m));

        setLayout(new BorderLayout());
        add(lbl, BorderLayout.CENTER);
        add(bar, BorderLayout.SOUTH);
    }
}
