package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.border.EmptyBorder;

/**
 * The button row at the foot of a board dialog: one button per action, of equal width.
 */
public class BoardDialogButtonPanel extends JvComponent {
    public BoardDialogButtonPanel(IvHR owner) {
        super(owner);
        int m = VgsDef.BoardBtn.ButtonMargin;
        setOpaque(false);
        setLayout(new GridLayout(1, 0, m, m));
        setBorder(new EmptyBorder(m, m, m, m));
    }

    public BoardDialogButtonPanel(IvHR owner, JvAction[] actions) {
        this(owner);
        setActions(actions);
    }

    /** Replaces the buttons with one for each action. */
    public void setActions(JvAction[] actions) {
        for (Component c : getComponents())
            if (c instanceof IvHR)
                ((IvHR) c).free();
        removeAll();
        for (JvAction a : actions)
            add(new JvAppleBtn(this, a));
        revalidate();
        repaint();
    }
}
