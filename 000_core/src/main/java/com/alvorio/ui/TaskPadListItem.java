package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

/**
 * A row of a task pad list: white with a line below, highlighted while selected, and clickable
 * (doClick) unless the press was a scroll drag. With setSelectOnMouseDown the row shows selected
 * while pressed.
 */
public class TaskPadListItem extends JvComponent {
    /** The width of the status mark. */
    protected static final int STATUS_WIDTH = 4;
    private boolean selected = false;
    private boolean selectOnMouseDown = true;
    private boolean checkedColored = true;
    private Color statusColor = null;

    public TaskPadListItem(IvHR owner) {
        super(owner);
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
        MouseAdapter ma = new MouseAdapter() {
            private boolean pressed = false;

            @Override
            public void mousePressed(MouseEvent e) {
                pressed = e.getButton() == MouseEvent.BUTTON1 && isEnabled();
                if (pressed && selectOnMouseDown)
                    setSelected(true);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                boolean click = pressed && contains(e.getPoint()) && !JvTouchScrollPane.wasDragged();
                pressed = false;
                if (selectOnMouseDown)
                    setSelected(false);
                if (click)
                    doClick();
            }
        };
        addMouseListener(ma);
    }

    /** What a click on the row does. */
    protected void doClick() {
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            repaint();
        }
    }

    /** Whether a selected (checked) row is painted in the selection colours. */
    public void setCheckedColored(boolean value) {
        checkedColored = value;
        repaint();
    }

    /** A colour mark at the left edge of the row (null for none). */
    public void setStatusColor(Color color) {
        statusColor = color;
        repaint();
    }

    /** Whether the row shows selected while pressed. */
    public void setSelectOnMouseDown(boolean value) {
        selectOnMouseDown = value;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        Dimension d = getLayout() != null ? super.getPreferredSize() : new Dimension(0, 0);
        return new Dimension(d.width, Math.max(d.height, VgsDef.FlatListItem.ItemHeight));
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (selected && checkedColored) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(new GradientPaint(0, 0, VgsDef.FlatListItem.SelBGFromColor, 0, getHeight(), VgsDef.FlatListItem.SelBGToColor));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        } else
            super.paintComponent(g);
        if (statusColor != null) {
            g.setColor(statusColor);
            g.fillRect(0, 0, STATUS_WIDTH, getHeight());
        }
    }

    protected JvLabel createLBL(String text, boolean title) {
        return createLBL(this, text, title, SwingConstants.LEFT, SwingConstants.CENTER);
    }

    protected JvLabel createLBL(String text, boolean title, int hAlign, int vAlign) {
        return createLBL(this, text, title, hAlign, vAlign);
    }

    /**
     * A label in the list style: title font and colour, or subtitle when title is false, aligned
     * with SwingConstants (vAlign 0 is centred).
     */
    public static JvLabel createLBL(JvComponent owner, String text, boolean title, int hAlign, int vAlign) {
        JvLabel lbl = new JvLabel(owner, text);
        (title ? VgsDef.Text.TitleFont : VgsDef.Text.SubTitleFont).assignTo(lbl);
        lbl.setForeground(title ? VgsDef.Text.TitleColor : VgsDef.Text.SubTitleColor);
        lbl.setHorizontalAlignment(hAlign);
        lbl.setVerticalAlignment(vAlign);
        return lbl;
    }
}
