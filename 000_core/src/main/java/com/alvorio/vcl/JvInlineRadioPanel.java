/*
 * Draws a segmented selector whose segments share the component width equally. A mouse release is
 * mapped to a segment by its x position. toggle updates the selection list, repaints and reports
 * the sorted indexes to the listener. Painting uses the same equal division of the inner
 * rectangle.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of segments, one per value, that are switched on and off by a click. With single
 * selection at most one segment is on; with multiple selection any set is possible. Nothing is
 * selected at first. Each change is reported with the selected indexes.
 */
public class JvInlineRadioPanel extends JvComponent {
    private static final long serialVersionUID = 1L;

    private String[] values;
    private final boolean multiSelect;
    private final IvInlineRadioListener listener;
    /**
     * Indexes in the order they were chosen, each at most once, because toggle removes an index
     * that is present instead of adding it again; getSelIndexes returns them sorted.
     */
    private final List<Integer> selected = new ArrayList<>();

    public JvInlineRadioPanel(IvHR owner, String[] values, boolean multiSelect, IvInlineRadioListener listener) {
        super(owner);
        this.values = values == null ? new String[0] : values;
        this.multiSelect = multiSelect;
        this.listener = listener;
        setCursor(JvCursor.HandCursor);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The segment is x * n / width; for example, width 300 with 3 values and x 150
                // gives segment 1. The contains check keeps x inside the width, so the index stays
                // between 0 and n - 1.
                if (isEnabled() && contains(e.getPoint()) && JvInlineRadioPanel.this.values.length > 0)
                    toggle(e.getX() * JvInlineRadioPanel.this.values.length / Math.max(1, getWidth()));
            }
        });
    }

    /** Changes the captions; the selection stays. */
    public void setValues(String[] values) {
        this.values = values == null ? new String[0] : values;
        // Drops indexes that no longer have a segment when the captions shrink; the listener is
        // not told.
        selected.removeIf(i -> i >= this.values.length);
        repaint();
    }

    public int[] getSelIndexes() {
        return selected.stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    private void toggle(int index) {
        // Clicking a selected segment clears it even with single selection, so no selection is
        // possible. Integer.valueOf makes remove match the value, not a list position.
        if (selected.contains(index))
            selected.remove(Integer.valueOf(index));
        else {
            // Single selection replaces the previous segment.
            if (!multiSelect)
                selected.clear();
            selected.add(index);
        }
        repaint();
        // Reported after the repaint is queued, always as a new sorted array.
        if (listener != null)
            listener.changed(getSelIndexes());
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        FontMetrics fm = getFontMetrics(getFont());
        int w = 0;
        for (String v : values)
            w = Math.max(w, fm.stringWidth(v == null ? "" : v) + 24);
        // Every segment is as wide as the widest caption plus 24, so two values with captions 40
        // and 60 px wide ask for 168 px.
        return new Dimension(w * Math.max(1, values.length), fm.getHeight() + 16);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        JvRectangle r = getInnerRect();
        // Shrunk one pixel on each side so the rounded outline stays inside the component.
        r.inflate(-1, -1);
        Color accent = JvAppleBtn.DEFAULT_SEL_BGCOLOR;
        g2.setColor(Color.WHITE);
        g2.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
        int n = values.length;
        g2.setFont(getFont().deriveFont(Font.BOLD));
        FontMetrics fm = g2.getFontMetrics();
        for (int i = 0; i < n; i++) {
            // Edges come from cumulative integer division, so the segments cover exactly r.width
            // with no gaps; width 100 with 3 values gives edges 0, 33, 66 and 100.
            int x1 = r.x + i * r.width / n;
            int x2 = r.x + (i + 1) * r.width / n;
            boolean on = selected.contains(i);
            if (on) {
                g2.setColor(accent);
                g2.fillRoundRect(x1, r.y, x2 - x1, r.height, 10, 10);
            }
            // A divider is drawn before every segment except the first.
            if (i > 0) {
                g2.setColor(accent);
                g2.drawLine(x1, r.y, x1, r.y + r.height);
            }
            String s = values[i] == null ? "" : values[i];
            g2.setColor(on ? Color.WHITE : accent);
            // Centres the caption horizontally in its segment and vertically on the font height.
            g2.drawString(s, x1 + (x2 - x1 - fm.stringWidth(s)) / 2, r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent());
        }
        g2.setColor(accent);
        g2.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);
        g2.dispose();
    }
}
