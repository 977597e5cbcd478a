/*
 * Builds an undecorated, translucent dialog whose look comes entirely from a custom content pane.
 * The window itself is made fully transparent, and the pane paints a rounded fill plus a faint
 * outline, so only the rounded shape shows on screen.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * An undecorated dark dialog with rounded corners (texts on it are meant to be light).
 */
public class JvAppleDialog extends JvDialog {
    private static final long serialVersionUID = 1L;
    private static final int ARC = 20;
    public static final Color BGCOLOR = new Color(20, 28, 40, 235);

    public JvAppleDialog(IvHR owner) {
        super(owner);
        setUndecorated(true);
        // A fully transparent window background gives per-pixel translucency; Swing allows this
        // only on an undecorated window, which is why setUndecorated comes first.
        setBackground(new Color(0, 0, 0, 0));
        JPanel pane = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BGCOLOR);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), ARC, ARC));
                g2.setColor(new Color(255, 255, 255, 60));
                // The outline is one pixel smaller than the fill so its stroke stays inside the
                // pane's bounds and is not clipped.
                g2.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC));
                g2.dispose();
            }
        };
        // A non-opaque pane stops Swing from painting a square background behind the rounded
        // shape.
        pane.setOpaque(false);
        setContentPane(pane);
    }
}
