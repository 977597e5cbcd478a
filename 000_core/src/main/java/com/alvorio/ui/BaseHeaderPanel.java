package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import javax.swing.border.MatteBorder;

/**
 * A strip at the head of a body (status lines, recaps) on the board's panel colour, with a line
 * below it.
 */
public class BaseHeaderPanel extends JvComponent {
    public BaseHeaderPanel(IvHR owner) {
        super(owner);
        setFillColor(VgsDef.Board.PanelBGColor);
        setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.Board.BorderColor));
    }
}
