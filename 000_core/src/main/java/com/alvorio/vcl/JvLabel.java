package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRWrapper;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;

/**
 * A JLabel in the owner tree, with bold and underline switches for its font. A text too wide for
 * the label is painted in a smaller font that fits (see paintComponent).
 */
public class JvLabel extends JLabel implements IvHR {
    private static final long serialVersionUID = 1L;
    /** The smallest font size a text is fitted down to. */
    private static final float MIN_FIT_SIZE = 9f;

    private final transient JvHRWrapper hrWrapper;

    public JvLabel(IvHR owner) {
        this(owner, "", LEADING);
    }

    public JvLabel(IvHR owner, String text) {
        this(owner, text, LEADING);
    }

    public JvLabel(IvHR owner, String text, int hAlign) {
        super(text, hAlign);
        hrWrapper = new JvHRWrapper(this, owner);
    }

    public JvLabel(IvHR owner, String text, Icon icon, int hAlign) {
        super(text, icon, hAlign);
        hrWrapper = new JvHRWrapper(this, owner);
    }

    public JvLabel(IvHR owner, Icon icon) {
        this(owner, icon, CENTER);
    }

    public JvLabel(IvHR owner, Icon icon, int hAlign) {
        super(icon, hAlign);
        hrWrapper = new JvHRWrapper(this, owner);
    }

    /**
     * A plain text too wide for the label is painted in a smaller font that fits, not below
     * MIN_FIT_SIZE; a text that does not fit even then keeps the font and is cut with "..." as usual.
     */
    @Override
    protected void paintComponent(Graphics g) {
        String text = getText();
        Font font = getFont();
        if (font != null && text != null && !text.isEmpty() && !BasicHTML.isHTMLString(text)) {
            Insets in = getInsets();
            Icon icon = getIcon();
            int w = getWidth() - in.left - in.right - (icon == null ? 0 : icon.getIconWidth() + getIconTextGap());
            if (getFontMetrics(font).stringWidth(text) > w) {
                Font fit = JvGraphics.adaptFontToWidth(font, text, w);
                if (fit.getSize2D() >= MIN_FIT_SIZE && getFontMetrics(fit).stringWidth(text) <= w)
                    g.setFont(fit);
            }
        }
        super.paintComponent(g);
    }

    public void setBold(boolean bold) {
        Font f = getFont();
        setFont(f.deriveFont(bold ? f.getStyle() | Font.BOLD : f.getStyle() & ~Font.BOLD));
    }

    public void setUnderline(boolean underline) {
        Map<TextAttribute, Object> attr = new HashMap<>();
        attr.put(TextAttribute.UNDERLINE, underline ? TextAttribute.UNDERLINE_ON : -1);
        setFont(getFont().deriveFont(attr));
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    /** Frees the owned objects and removes the label from its parent. */
    @Override
    public void free() {
        if (hrWrapper.isDestroyed())
            return;
        destroy();
        Container parent = getParent();
        if (parent != null)
            parent.remove(this);
    }

    protected void destroy() {
        hrWrapper.destroy();
    }
}
