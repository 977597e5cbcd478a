/*
 * Splits are kept as two parallel lists, values and colors, that addSplit and setSplit change
 * together. paintComponent lays the splits left to right, each scaled by max and clipped to a
 * rounded track, then draws the caption outside that clip.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar of coloured splits laid side by side, each as long as its value out of the
 * maximum, on a grey track, with an optional caption on it.
 */
public class JvProgressBar extends JvComponent {
    private static final long serialVersionUID = 1L;

    private int max = 100;
    private String text = null;
    private final List<Integer> values = new ArrayList<>();
    private final List<Color> colors = new ArrayList<>();

    public JvProgressBar(IvHR owner) {
        super(owner);
    }

    public void setMax(int max) {
        // A negative max becomes 0, which paints only the track and the caption.
        this.max = Math.max(0, max);
        repaint();
    }

    public void addSplit(int value, Color color) {
        values.add(value);
        colors.add(color);
        repaint();
    }

    public void setSplit(int index, int value, Color color) {
        // The index must name an existing split; otherwise List.set throws
        // IndexOutOfBoundsException.
        values.set(index, value);
        colors.set(index, color);
        repaint();
    }

    /** A caption drawn centred on the bar. */
    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public int getSplitCount() {
        return values.size();
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(100, 10);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        JvRectangle r = getInnerRect();
        if (r.width <= 0 || r.height <= 0) {
            g2.dispose();
            return;
        }
        // An arc equal to the height gives fully rounded ends.
        Shape track = new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, r.height, r.height);
        g2.setColor(new Color(0, 0, 0, 40));
        g2.fill(track);
        Shape oldClip = g2.getClip();
        // Clipping to the track rounds the corners of the first and last splits.
        g2.clip(track);
        int x = r.x;
        for (int i = 0; i < values.size() && max > 0; i++) {
            // The width is value * width / max, rounded, with negative values treated as 0; for
            // example, value 30 of 100 on a 200 px track gives 60 px.
            int w = (int) Math.round((double) Math.max(0, values.get(i)) * r.width / max);
            // Capped at the remaining track, so splits that add up past max stop at the right
            // edge, and any splits after that get width 0.
            w = Math.min(w, r.x + r.width - x);
            g2.setColor(colors.get(i));
            g2.fillRect(x, r.y, w, r.height);
            x += w;
        }
        if (text != null && !text.isEmpty()) {
            // The original clip is restored so the caption is not cut to the track shape.
            g2.setClip(oldClip);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            java.awt.FontMetrics fm = g2.getFontMetrics(getFont());
            g2.setFont(getFont());
            g2.setColor(getForeground());
            g2.drawString(text, r.x + (r.width - fm.stringWidth(text)) / 2, r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent());
        }
        g2.dispose();
    }
}
