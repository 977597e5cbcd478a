package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A busy overlay: it fills itself with its background (translucent dark by default; a
 * transparent or null background paints nothing), draws a ring of dots in its foreground colour
 * that turns while the animation runs, and keeps the mouse from reaching what lies below.
 * startAnimation and stopAnimation may be called from any thread.
 */
public class JvWaitGlass extends JvComponent {
    private static final long serialVersionUID = 1L;
    private static final int DOTS = 12;

    private Timer timer = null;
    private int phase = 0;

    public JvWaitGlass(IvHR owner) {
        super(owner);
        setBackground(new Color(0, 0, 0, 96));
        setForeground(Color.WHITE);
        addMouseListener(new MouseAdapter() {
        });
    }

    public void startAnimation() {
        SwingUtilities.invokeLater(() -> {
            if (timer == null && !getHRWrapper().isDestroyed()) {
                timer = new Timer(80, e -> {
                    phase = (phase + 1) % DOTS;
                    repaint();
                });
                timer.start();
            }
        });
    }

    public void stopAnimation() {
        SwingUtilities.invokeLater(() -> {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        });
    }

    @Override
    protected void destroy() {
        stopAnimation();
        super.destroy();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        JvRectangle r = getInnerRect();
        int size = Math.min(48, Math.min(r.width, r.height) - 4);
        if (size > 8) {
            double cx = r.getCenterX();
            double cy = r.getCenterY();
            double radius = size / 2.0 - size / 10.0;
            Color fg = getForeground();
            g2.setStroke(new BasicStroke(1f));
            for (int i = 0; i < DOTS; i++) {
                double a = 2 * Math.PI * i / DOTS;
                int age = (phase - i + DOTS) % DOTS;
                int alpha = Math.max(40, 255 - age * 215 / DOTS);
                g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), alpha * fg.getAlpha() / 255));
                double d = size / 8.0;
                g2.fill(new java.awt.geom.Ellipse2D.Double(cx + Math.sin(a) * radius - d / 2, cy - Math.cos(a) * radius - d / 2, d, d));
            }
        }
        g2.dispose();
    }
}
