/*
 * Draws a touch-sized check box and keeps its checked state. A mouse release inside it toggles the
 * state through setChecked, unless the gesture was a scroll drag in a touch scroll pane.
 * setChecked repaints and notifies the listeners only on a real change. paintComponent centres a
 * square of at most SIZE pixels and draws a filled box with a tick, or an outlined empty box.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRList;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * A large check box for touch screens: a rounded square, filled with a tick when checked. A click
 * toggles it while enabled; every change of the checked state is reported to the change
 * listeners.
 */
public class JvTouchCheckBox extends JvComponent {
    private static final long serialVersionUID = 1L;
    private static final int SIZE = 28;

    private boolean checked = false;
    private final JvHRList<IvChangeListener> changeListeners = new JvHRList<>(this);

    public JvTouchCheckBox(IvHR owner) {
        super(owner);
        setCursor(JvCursor.HandCursor);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The contains test ignores releases that end outside the box after a press inside
                // it. The wasDragged test stops a scroll drag from toggling the box.
                if (isEnabled() && contains(e.getPoint()) && !JvTouchScrollPane.wasDragged())
                    setChecked(!checked);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            repaint();
            // Iterates over a copy, so a listener that adds listeners during the loop does not
            // disturb it.
            for (IvChangeListener l : new ArrayList<>(changeListeners))
                l.changed(this, checked);
        }
    }

    public void addChangeListener(IvChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // With no preferred size set, this gives SIZE plus a 4 px margin on each side: 36 by 36.
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(SIZE + 8, SIZE + 8);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The square is at most SIZE and leaves 1 px around it. In a 36 by 36 box: s = min(28, 34)
        // = 28 and x = y = 4.
        int s = Math.min(SIZE, Math.min(getWidth(), getHeight()) - 2);
        int x = (getWidth() - s) / 2;
        int y = (getHeight() - s) / 2;
        Color accent = isEnabled() ? JvAppleBtn.DEFAULT_SEL_BGCOLOR : Color.GRAY;
        if (checked) {
            g2.setColor(accent);
            g2.fillRoundRect(x, y, s, s, 8, 8);
            // The tick icon is three quarters of the square, 21 px for s = 28, and is centred in
            // it.
            ImageIcon tick = JvFA.getIcon("font-awesome-\uf00c", s * 3 / 4, Color.WHITE);
            if (tick != null)
                g2.drawImage(tick.getImage(), x + (s - tick.getIconWidth()) / 2, y + (s - tick.getIconHeight()) / 2, null);
        } else {
            g2.setColor(Color.WHITE);
            g2.fillRoundRect(x, y, s, s, 8, 8);
            g2.setColor(isEnabled() ? JvFormPanel.clrLabel : JvFormPanel.clrBorder);
            // The outline is drawn one pixel smaller so its stroke stays on the filled square.
            g2.drawRoundRect(x, y, s - 1, s - 1, 8, 8);
        }
        g2.dispose();
    }
}
