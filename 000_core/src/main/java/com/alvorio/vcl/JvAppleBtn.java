/*
 * Draws and drives a touch button that either forwards clicks to an Action or handles them in an
 * overridden doClick. A mouse listener turns a left press and a release inside the bounds into a
 * click, unless the button is disabled, loading or shaking, or the touch scroll pane was dragged.
 * Property changes of the action flow through actionChanged, which refreshes the tooltip,
 * visibility, accelerator binding and loading timer. Each visual setter drops the cached face
 * image. paintComponent renders a new image when the cache is missing, resized or the button is
 * loading, then draws it rotated by the shake angle.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * The touch button: a rounded tile with an icon and a caption. It shows and runs a
 * javax.swing.Action (caption, hint, icon name, sub-icon, background, enabled, visible, selected
 * and loading of a JvAction are followed), or works on its own through an overridden doClick().
 * Its face is rendered into a cached image; invalidateImgCache() forces a new rendering.
 */
public class JvAppleBtn extends JvComponent {
    private static final long serialVersionUID = 1L;

    public static final Color TILE_BGCOLOR = JvColor.fromHex("5a6f8c");
    public static final Color DEFAULT_BGCOLOR = JvColor.fromHex("3d4f66");
    public static final Color DEFAULT_SEL_BGCOLOR = JvColor.fromHex("2e86de");
    public static final int DEFAULT_SIZE = 80;
    /**
     * Diameter of the rounded tile's corner arcs in pixels, used for both arc width and height.
     */
    private static final int ARC = 12;

    private final Action action;
    /**
     * Held in a field so destroy can remove exactly this listener from the action.
     */
    private final transient PropertyChangeListener actionListener = e -> actionChanged();
    private String caption = null;
    private String text = null;
    private String iconName = null;
    private ImageIcon icon = null;
    private NvSubIcon subIcon = null;
    /**
     * 0 means automatic: getIconSize then derives the size from the inner rectangle.
     */
    private int iconSize = 0;
    private Font textFont = null;
    private Color textColor = Color.WHITE;
    private Color selBGColor = DEFAULT_SEL_BGCOLOR;
    private JvButtonStyle style = JvButtonStyle.Apple;
    private boolean textVisible = true;
    /**
     * The button's own busy flag; isLoading also reports the action's.
     */
    private boolean loading = false;
    private boolean mousePressed = false;
    /**
     * The rendered face; null makes paintComponent draw it again.
     */
    private transient BufferedImage imgCache = null;
    /**
     * Exists only while the button is busy; loadingPhase counts 0 to 11, and each step turns the
     * spinner arc by 30 degrees.
     */
    private Timer loadingTimer = null;
    private int loadingPhase = 0;

    public JvAppleBtn(IvHR owner) {
        this(owner, null);
    }

    public JvAppleBtn(IvHR owner, Action action) {
        super(owner);
        this.action = action;
        setLayout(null);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only a left press on an enabled, idle button arms the press; otherwise
                // mousePressed stays false and the release cannot click.
                if (e.getButton() == MouseEvent.BUTTON1 && isEnabled() && !isLoading())
                    setMousePressed(true);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Read before setMousePressed clears the flag. A click needs an armed press, a
                // release inside the button and no drag scroll in between.
                boolean click = mousePressed && contains(e.getPoint()) && !JvTouchScrollPane.wasDragged();
                setMousePressed(false);
                if (click && isEnabled() && !isLoading() && !JvShakeThread.isShaking(JvAppleBtn.this))
                    doClick();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the button disarms the press, so moving back in and releasing does not
                // click.
                setMousePressed(false);
            }
        });
        if (action != null) {
            action.addPropertyChangeListener(actionListener);
            // The accelerator action is registered once under this name; actionChanged only
            // rebinds the key stroke to it.
            getActionMap().put("accelerator", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                // only a shown, usable button takes the key, so that other buttons with the same key
                // (of hidden forms) do not swallow it
                @Override
                public boolean isEnabled() {
                    return isShowing() && JvAppleBtn.this.isEnabled() && !isLoading();
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Key presses send the command "key" rather than CMD_CLICK, so an action can
                    // tell keys from clicks.
                    JvAppleBtn.this.action.actionPerformed(new ActionEvent(JvAppleBtn.this, ActionEvent.ACTION_PERFORMED, "key"));
                }
            });
            // Copies the action's current state at once, since the listener only hears later
            // changes.
            actionChanged();
        }
    }

    /** Runs the action with the "click" command; buttons without action override this. */
    protected void doClick() {
        if (action != null)
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, JvAction.CMD_CLICK));
    }

    @Override
    protected void destroy() {
        if (action != null)
            action.removePropertyChangeListener(actionListener);
        // Clearing the own loading flag through setLoading re-evaluates the spinner timer before
        // the component is destroyed.
        setLoading(false);
        JvShakeThread.unregister(this);
        super.destroy();
    }

    private void actionChanged() {
        setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        if (action instanceof JvAction)
            setVisible(((JvAction) action).isVisible());
        // The map is cleared before binding so that a changed or removed accelerator leaves no old
        // key mapped.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
        Object key = action.getValue(Action.ACCELERATOR_KEY);
        if (key instanceof KeyStroke)
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) key, "accelerator");
        updateLoadingTimer();
        invalidateImgCache();
    }

    public boolean isMousePressed() {
        return mousePressed;
    }

    private void setMousePressed(boolean pressed) {
        // Only a real change re-renders, so repeated exits or releases cost no repaint.
        if (mousePressed != pressed) {
            mousePressed = pressed;
            invalidateImgCache();
            revalidate();
        }
    }

    // --- properties ---------------------------------------------------------------------------

    /** The button's own caption, else the action's. */
    public String getCaption() {
        // Any own caption, even an empty one, overrides the action's; only null falls back to the
        // action's NAME.
        if (caption != null || action == null)
            return caption;
        return (String) action.getValue(Action.NAME);
    }

    public void setCaption(String caption) {
        this.caption = caption;
        invalidateImgCache();
    }

    /** Text shown in place of the caption; it may hold several lines separated by '\n'. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        invalidateImgCache();
    }

    public boolean isTextVisible() {
        return textVisible;
    }

    public void setTextVisible(boolean textVisible) {
        this.textVisible = textVisible;
        invalidateImgCache();
    }

    /** The button's own icon name, else the action's; replaces an icon set by setIcon. */
    public String getIconName() {
        if (iconName != null || action == null)
            return iconName;
        return (String) action.getValue(JvAction.ICONNAME);
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
        // Clears the image set by setIcon, since getIcon prefers that image over any name.
        this.icon = null;
        invalidateImgCache();
    }

    /** Shows this image instead of a named icon. */
    public void setIcon(ImageIcon icon) {
        this.icon = icon;
        this.iconName = null;
        invalidateImgCache();
    }

    /** The icon as painted: the one set by setIcon, else the named icon in the current size. */
    public ImageIcon getIcon() {
        if (icon != null)
            return icon;
        String name = getIconName();
        if (name == null)
            return null;
        int size = getIconSize();
        // The sub-icon is the button's own, else the action's when it is a JvAction, else None.
        NvSubIcon sub = subIcon != null ? subIcon
                : action instanceof JvAction ? ((JvAction) action).getSubIcon() : NvSubIcon.None;
        return JvImageCache.getIcon(name, size, sub, textColor);
    }

    /** The button's own sub-icon (badge or TransformNegative), else the action's. */
    public void setSubIcon(NvSubIcon subIcon) {
        this.subIcon = subIcon;
        invalidateImgCache();
    }

    public int getIconSize() {
        if (iconSize > 0)
            return iconSize;
        JvRectangle r = getInnerRect();
        int s = Math.min(r.width, r.height);
        // Automatic size is two fifths of the inner area's shorter side, at least 16. A 100 by 120
        // area gives 40, a 30 by 30 area gives 16, and an unsized button computes from 80 and gets
        // 32.
        return Math.max(16, (s <= 0 ? DEFAULT_SIZE : s) * 2 / 5);
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
        invalidateImgCache();
    }

    public Font getCaptionFont() {
        return textFont != null ? textFont : getFont().deriveFont(Font.BOLD);
    }

    public void setTextFont(Font textFont) {
        this.textFont = textFont;
        invalidateImgCache();
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        invalidateImgCache();
    }

    public void setSelBGColor(Color selBGColor) {
        this.selBGColor = selBGColor;
        invalidateImgCache();
    }

    public void setBackgroundColor(String hex) {
        setBackground(JvColor.fromHex(hex));
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        invalidateImgCache();
    }

    public void setStyle(JvButtonStyle style) {
        this.style = style;
        invalidateImgCache();
    }

    public boolean isSelected() {
        return action != null && Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY));
    }

    /** The button's own loading flag or the action's. */
    public boolean isLoading() {
        // The own flag suffices; otherwise the action must be a JvAction that reports loading.
        return loading || action instanceof JvAction && ((JvAction) action).isLoading();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateLoadingTimer();
        invalidateImgCache();
    }

    @Override
    public boolean isEnabled() {
        // The component's own flag and the action's state both count, so either one disables
        // clicks and dims the face.
        return super.isEnabled() && (action == null || action.isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidateImgCache();
    }

    private void updateLoadingTimer() {
        // Once the button is destroyed, busy is false, so an existing timer stops and no new one
        // starts.
        boolean busy = isLoading() && !getHRWrapper().isDestroyed();
        // Created on demand and dropped when idle, so each button has at most one timer.
        if (busy && loadingTimer == null) {
            loadingTimer = new Timer(80, e -> {
                loadingPhase = (loadingPhase + 1) % 12;
                repaint();
            });
            loadingTimer.start();
        } else if (!busy && loadingTimer != null) {
            loadingTimer.stop();
            loadingTimer = null;
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Without an explicit preferred size the button asks for an 80 by 80 square, whatever its
        // content.
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);
    }

    // --- painting -----------------------------------------------------------------------------

    /** Drops the cached rendering and repaints. */
    public void invalidateImgCache() {
        imgCache = null;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0)
            return;
        // While loading, every paint re-renders so the spinner phase shows; otherwise the cache is
        // reused until it is invalidated or the size changes.
        if (imgCache == null || imgCache.getWidth() != w || imgCache.getHeight() != h || isLoading()) {
            imgCache = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = imgCache.createGraphics();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(getCaptionFont());
                Shape shape = getButtonShape();
                paintBackground(g2, shape, mousePressed);
                Composite old = g2.getComposite();
                // A disabled button draws its icon and text at 40 percent opacity while the
                // background keeps full strength; the old composite is restored afterwards.
                if (!isEnabled())
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                paintForeground(g2, shape, mousePressed);
                g2.setComposite(old);
            } finally {
                g2.dispose();
            }
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // The rotation is applied to a copy of the graphics around the centre, so the cached
            // image itself stays upright.
            double angle = JvShakeThread.getAngle(this);
            if (angle != 0)
                g2.rotate(angle, w / 2.0, h / 2.0);
            g2.drawImage(imgCache, 0, 0, null);
        } finally {
            g2.dispose();
        }
    }

    /**
     * The tile: the area inside the border less the board button margin, rounded unless flat. The
     * margin is the room layouts may take at the edges (a FlowLayout's gap), so the face stays whole.
     */
    protected Shape getButtonShape() {
        JvRectangle r = getInnerRect();
        if (style == JvButtonStyle.Flat)
            return r;
        // The rectangle shrinks by the margin on every side; an inner area 80 wide with a margin
        // of 4 yields a 72-wide tile.
        r.inflate(-VgsDef.BoardBtn.ButtonMargin, -VgsDef.BoardBtn.ButtonMargin);
        return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, ARC, ARC);
    }

    protected Color getFaceColor() {
        // Precedence is the selected colour, then the action's background, then an explicitly set
        // own background, then the default.
        if (isSelected())
            return selBGColor;
        if (action instanceof JvAction && ((JvAction) action).getBackgroundColor() != null)
            return ((JvAction) action).getBackgroundColor();
        return hasOwnBackground() ? getBackground() : DEFAULT_BGCOLOR;
    }

    protected void paintBackground(Graphics2D g2, Shape shape, boolean isPressed) {
        Color c = getFaceColor();
        if (isPressed)
            c = JvColor.darker(c, 0.2f);
        Rectangle r = shape.getBounds();
        if (style == JvButtonStyle.Flat) {
            g2.setColor(c);
            g2.fill(shape);
            return;
        }
        // A vertical gradient runs from a 25 percent lighter shade at the top to the face colour
        // at the bottom.
        g2.setPaint(new GradientPaint(0, r.y, JvColor.lighter(c, 0.25f), 0, r.y + r.height, c));
        g2.fill(shape);
        // gloss on the upper half
        Shape clip = g2.getClip();
        // Clipping to the shape keeps the gloss rectangle inside the rounded corners; the earlier
        // clip is restored afterwards.
        g2.clip(shape);
        g2.setPaint(new GradientPaint(0, r.y, new Color(255, 255, 255, 70), 0, r.y + r.height / 2, new Color(255, 255, 255, 10)));
        g2.fillRect(r.x, r.y, r.width, r.height / 2);
        g2.setClip(clip);
        g2.setColor(JvColor.darker(c, 0.35f));
        g2.setStroke(new BasicStroke(1f));
        g2.draw(shape);
    }

    /** Draws the icon (or the busy indicator) above the text lines, centred in the shape. */
    protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
        Rectangle r = shape.getBounds();
        // A pressed face shifts its content one pixel down.
        if (isPressed)
            r.translate(0, 1);
        // Text replaces the caption when set; hidden text or an empty string gives no lines.
        String s = textVisible ? (text != null ? text : getCaption()) : null;
        String[] lines = s == null || s.isEmpty() ? new String[0] : s.split("\n");
        FontMetrics fm = g2.getFontMetrics();
        ImageIcon img = isLoading() ? null : getIcon();
        // While loading, the spinner takes an icon-sized slot, so the text stays in place when
        // loading starts or ends.
        int iconH = isLoading() ? getIconSize() : img == null ? 0 : img.getIconHeight();
        int gap = iconH > 0 && lines.length > 0 ? 4 : 0;
        int textH = lines.length * fm.getHeight();
        // The icon, gap and text block are centred vertically, starting at the top when they are
        // taller than the tile. A tile 72 high with a 28-pixel icon, a 4-pixel gap and one
        // 16-pixel line starts 12 pixels down.
        int y = r.y + Math.max(0, (r.height - iconH - gap - textH) / 2);
        if (isLoading()) {
            paintLoading(g2, r.x + (r.width - iconH) / 2, y, iconH);
        } else if (img != null) {
            g2.drawImage(img.getImage(), r.x + (r.width - img.getIconWidth()) / 2, y, null);
        }
        y += iconH + gap;
        for (String line : lines) {
            // Each line is shortened to leave 3 pixels spare on each side.
            String t = fit(line, fm, r.width - 6);
            int x = r.x + (r.width - fm.stringWidth(t)) / 2;
            // A translucent black copy one pixel lower gives the text a shadow.
            g2.setColor(new Color(0, 0, 0, 90));
            g2.drawString(t, x, y + fm.getAscent() + 1);
            g2.setColor(textColor);
            g2.drawString(t, x, y + fm.getAscent());
            y += fm.getHeight();
        }
    }

    private void paintLoading(Graphics2D g2, int x, int y, int size) {
        g2.setStroke(new BasicStroke(Math.max(2f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(textColor);
        int m = size / 8;
        // The arc spans 270 degrees and is inset by an eighth of the size. Its start moves 30
        // degrees clockwise per phase, since negative Java2D angles turn clockwise, so 12 phases
        // make a full turn.
        g2.draw(new Arc2D.Float(x + m, y + m, size - 2 * m, size - 2 * m, -loadingPhase * 30, 270, Arc2D.OPEN));
    }

    private static String fit(String s, FontMetrics fm, int width) {
        if (fm.stringWidth(s) <= width)
            return s;
        String t = s;
        // Characters are dropped from the end until the text plus the suffix fits, keeping at
        // least one character.
        while (t.length() > 1 && fm.stringWidth(t + "\u2026") > width)
            t = t.substring(0, t.length() - 1);
        return t + "\u2026";
    }
}
