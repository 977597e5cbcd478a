package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.EmptyBorder;

/**
 * A card with rounded corners: it fills a rounded rectangle (white unless another fill colour is
 * set), draws a thin outline and holds an optional content component in its centre.
 */
public class JvRoundPanel extends JvComponent {
    private static final long serialVersionUID = 1L;
    public static final int ARC = 12;

    private JvComponent content = null;

    public JvRoundPanel(IvHR owner) {
        this(owner, null);
    }

    public JvRoundPanel(IvHR owner, JvComponent content) {
        super(owner);
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(ARC / 3, ARC / 3, ARC / 3, ARC / 3));
        super.setFillColor(Color.WHITE);
        setContent(content);
    }

    public JvComponent getContent() {
        return content;
    }

    /** Shows the component as content; the previous content is removed, not freed. */
    public void setContent(JvComponent newContent) {
        if (content != null)
            remove(content);
        content = newContent;
        if (content != null)
            add(content, BorderLayout.CENTER);
        forceRepaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (getFillColor() != null) {
            g2.setColor(getFillColor());
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        }
        g2.setColor(JvFormPanel.clrBorder);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        g2.dispose();
    }
}
