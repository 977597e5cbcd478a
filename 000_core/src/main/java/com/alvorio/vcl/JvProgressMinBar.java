/*
 * Paints a faint track across the inner rectangle. When max is positive, it also paints a fill
 * whose width is pos, clamped to 0..max, scaled to the inner width.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A thin bar filled to pos out of max in one colour.
 */
public class JvProgressMinBar extends JvComponent {
    private static final long serialVersionUID = 1L;

    private int pos = 0;
    private int max = 100;
    private Color color = JvAppleBtn.DEFAULT_SEL_BGCOLOR;

    public JvProgressMinBar(IvHR owner) {
        super(owner);
    }

    public void setPos(int pos) {
        this.pos = pos;
        repaint();
    }

    public void setMax(int max) {
        this.max = max;
        repaint();
    }

    /** The fill colour as hex text ("rrggbb"). */
    public void setColor(String hex) {
        // The current colour is passed as the fallback for fromHexDef.
        this.color = JvColor.fromHexDef(hex, color);
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(40, 4);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        JvRectangle r = getInnerRect();
        g.setColor(new Color(0, 0, 0, 30));
        g.fillRect(r.x, r.y, r.width, r.height);
        // When max is zero or negative, only the track is drawn, which also avoids dividing by
        // zero.
        if (max > 0) {
            g.setColor(color);
            // For example, pos 25 of 100 on a 40 px bar fills 10 px; pos 150 is clamped to 100 and
            // fills all 40 px.
            g.fillRect(r.x, r.y, (int) Math.round((double) Math.max(0, Math.min(pos, max)) * r.width / max), r.height);
        }
    }
}
