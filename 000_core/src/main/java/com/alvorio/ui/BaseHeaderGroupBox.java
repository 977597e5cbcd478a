package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A rounded, lightly shaded box for recaps and totals, as shown among the header tools or at the
 * top of a body. It may wrap another component.
 */
public class BaseHeaderGroupBox extends JvComponent {
    /** The inner gap subclasses leave inside the box. */
    protected static final int MARGIN = 4;
    /** The colour of the box's outline; subclasses draw their separators with it. */
    protected Color clrBorder = VgsDef.Board.BorderColor;

    public BaseHeaderGroupBox(IvHR owner) {
        super(owner);
        setOpaque(false);
    }

    public BaseHeaderGroupBox(IvHR owner, Component content) {
        this(owner);
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int arc = VgsDef.BoardBtn.ButtonMargin * 2;
        g2.setColor(new Color(255, 255, 255, 150));
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.setColor(clrBorder);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.dispose();
    }
}
