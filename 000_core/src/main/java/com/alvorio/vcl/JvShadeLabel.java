/*
 * Paints the label twice through JvLabel.paintComponent. The first pass draws on a copy moved down
 * one pixel while getForeground answers the shade colour. The second pass draws normally in the
 * front colour.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A label whose text is drawn in the front colour over a copy in the shade colour one pixel
 * lower, which gives it an engraved look.
 */
public class JvShadeLabel extends JvLabel {
    private static final long serialVersionUID = 1L;

    private Color frontColor = Color.BLACK;
    private Color shadeColor = new Color(255, 255, 255, 128);
    /**
     * Read by getForeground; true only during the shifted shade pass.
     */
    private boolean paintingShade = false;

    public JvShadeLabel(IvHR owner) {
        super(owner);
    }

    public JvShadeLabel(IvHR owner, String text) {
        super(owner, text);
    }

    public void setFrontColor(Color frontColor) {
        this.frontColor = frontColor;
        repaint();
    }

    public void setShadeColor(Color shadeColor) {
        this.shadeColor = shadeColor;
        repaint();
    }

    @Override
    public Color getForeground() {
        // A null front colour falls back to the label's own foreground for both passes.
        if (frontColor == null)
            return super.getForeground();
        return paintingShade ? shadeColor : frontColor;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A null shade colour skips the shade pass.
        if (shadeColor != null) {
            Graphics g2 = g.create();
            try {
                g2.translate(0, 1);
                paintingShade = true;
                super.paintComponent(g2);
            } finally {
                paintingShade = false;
                g2.dispose();
            }
        }
        super.paintComponent(g);
    }
}
