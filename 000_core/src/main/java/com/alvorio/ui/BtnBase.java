package com.alvorio.ui;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.AppBase;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.library.OC;
import com.alvorio.ticket.lookup.LkSNButtonDisplayType;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvShakeThread;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A tile of the toolbar grids and button lists: a picture (or default icon) over a dark caption
 * band, a sort text that orders it in a list, and a span (display type). Tiles of the registered
 * button types can be written to and read from a DOToolbar.Tool, which is how a toolbar layout is
 * saved. Subclasses refresh their state in doEnableDisable and follow cache changes in
 * cacheChanged.
 */
public class BtnBase extends JvAppleBtn {
    /** The kinds of tile a toolbar layout can hold. */
    public enum NButtonType {
        BtnEvent, BtnProduct, BtnCategory, BtnCatalogFolder, BtnProductFamily, BtnFavouriteURL, BtnPromo, BtnAction
    }

    /** The span of a tile in columns x rows. */
    public enum NButtonLayout {
        Layout_1x1(1, 1), Layout_2x1(2, 1), Layout_2x2(2, 2);

        public final int cols;
        public final int rows;

        NButtonLayout(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
        }
    }

    private static final Map<NButtonType, Class<? extends BtnBase>> buttonTypes = new EnumMap<>(NButtonType.class);

    protected static final int MARGIN = 6;
    /** The font of prices drawn on the tile. */
    protected final JvFont fntPrice = VgsDef.Text.TitleFont;
    /** The top of the caption band, as last painted. */
    protected int blackBandY = 0;
    /** Calls enableDisable; subclasses register it for the events that change their state. */
    protected final transient JvEventDispatcher.Listener enableDisableAdapter;

    private String sortText = null;
    private NButtonLayout buttonLayout = NButtonLayout.Layout_1x1;
    private String profilePictureId = null;
    private BufferedImage profilePicture = null;

    public BtnBase(IvHR owner) {
        this(owner, null);
    }

    public BtnBase(IvHR owner, Action action) {
        super(owner, action);
        setBackground(TILE_BGCOLOR);
        enableDisableAdapter = new EnableDisableListener(this);
        // owned listeners leave the dispatcher when the tile is freed
        JvEventDispatcher.addListener("EVENT_CacheChanged", new CacheListener(this));
    }

    // ---- registry and toolbar encoding ----

    public static void registerButtonType(NButtonType type, Class<? extends BtnBase> btnClass) {
        buttonTypes.put(type, btnClass);
    }

    public static NButtonType findButtonType(Class<?> btnClass) {
        for (Map.Entry<NButtonType, Class<? extends BtnBase>> e : buttonTypes.entrySet())
            if (e.getValue() == btnClass)
                return e.getKey();
        return null;
    }

    /** Builds the tile a tool describes, or null for a type that is not registered (or an unknown action). */
    public static BtnBase createButton(IvHR owner, DOToolbar.Tool tool) {
        NButtonType type;
        try {
            type = NButtonType.valueOf(tool.ButtonType.getString());
        } catch (RuntimeException e) {
            return null;
        }
        if (type == NButtonType.BtnAction) {
            VgsBaseAction action = AppBase.findAction(tool.BtnAction.ActionAK.getString());
            return action == null ? null : new BtnAction(owner, action);
        }
        Class<? extends BtnBase> cls = buttonTypes.get(type);
        if (cls == null)
            return null;
        try {
            BtnBase btn = cls.getConstructor(IvHR.class).newInstance(owner);
            btn.decodeTool(tool);
            return btn;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + cls.getName(), e);
        }
    }

    /** Writes the tile into a new tool; subclasses add their own node. */
    public DOToolbar.Tool encodeTool() {
        DOToolbar.Tool tool = new DOToolbar.Tool(null);
        NButtonType type = findButtonType(getClass());
        tool.ButtonType.setString(type == null ? null : type.name());
        return tool;
    }

    /** Reads the tile back from a tool; subclasses read their own node. */
    public void decodeTool(DOToolbar.Tool tool) {
    }

    /** Copies what source shows; subclasses copy their own data. */
    public void assign(BtnBase source) {
        setCaption(source.getCaption());
        setIconName(source.getIconName());
        setSortText(source.getSortText());
        setButtonLayout(source.getButtonLayout());
        setProfilePictureId(source.profilePictureId);
    }

    /** The id of the entity the tile stands for. */
    public String getEntityId() {
        return null;
    }

    // ---- state ----

    /** Re-evaluates enabled, visible and loading state through doEnableDisable. */
    public void enableDisable() {
        if (SwingUtilities.isEventDispatchThread())
            doEnableDisable();
        else
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    doEnableDisable();
                }
            });
    }

    protected void doEnableDisable() {
    }

    /** Called on the Swing thread when a cached object changes (obj null: deleted). */
    protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate) {
    }

    public boolean isShakeMode() {
        return JvShakeThread.isShakeMode();
    }

    public String getSortText() {
        return sortText != null ? sortText : getCaption();
    }

    public void setSortText(String sortText) {
        this.sortText = sortText;
    }

    public NButtonLayout getButtonLayout() {
        return buttonLayout;
    }

    public void setButtonLayout(NButtonLayout layout) {
        buttonLayout = layout == null ? NButtonLayout.Layout_1x1 : layout;
        if (getParent() != null)
            getParent().revalidate();
    }

    /** Sets the span from an LkSNButtonDisplayType item; null is 1x1. */
    public void setDisplayType(LookupItem displayType) {
        if (displayType != null && displayType.isLookup(LkSNButtonDisplayType._2x2))
            setButtonLayout(NButtonLayout.Layout_2x2);
        else if (displayType != null && displayType.isLookup(LkSNButtonDisplayType._2x1))
            setButtonLayout(NButtonLayout.Layout_2x1);
        else
            setButtonLayout(NButtonLayout.Layout_1x1);
    }

    /** The icon shown while the tile has no picture. */
    public void setDefaultIconName(String iconName) {
        setIconName(iconName);
    }

    /** Shows the repository picture with this id (loaded in the background) instead of the icon. */
    public void setProfilePictureId(final String id) {
        profilePictureId = id;
        profilePicture = null;
        invalidateImgCache();
        if (id != null)
            new Thread() {
                @Override
                public void run() {
                    final BufferedImage img = ProfilePicturePanel.loadPicture(id);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (id.equals(profilePictureId)) {
                                profilePicture = img;
                                invalidateImgCache();
                            }
                        }
                    });
                }
            }.start();
    }

    // ---- painting ----

    /** Paints the picture or icon above the caption band; blackBandY marks the band's top. */
    @Override
    protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
        Rectangle r = shape.getBounds();
        if (isLoading()) {
            blackBandY = r.y + r.height;
            super.paintForeground(g2, shape, isPressed);
            return;
        }
        String s = isTextVisible() ? (getText() != null ? getText() : getCaption()) : null;
        String[] lines = s == null || s.isEmpty() ? new String[0] : s.split("\n");
        FontMetrics fm = g2.getFontMetrics();
        int bandH = lines.length == 0 ? 0 : lines.length * fm.getHeight() + MARGIN;
        blackBandY = r.y + r.height - bandH;
        JvRectangle rPic = new JvRectangle(r.x, r.y, r.width, blackBandY - r.y);
        if (profilePicture != null) {
            Shape clip = g2.getClip();
            g2.clip(shape);
            double scale = Math.max(rPic.width / (double) profilePicture.getWidth(), rPic.height / (double) profilePicture.getHeight());
            int w = (int) (profilePicture.getWidth() * scale);
            int h = (int) (profilePicture.getHeight() * scale);
            g2.drawImage(profilePicture, rPic.x + (rPic.width - w) / 2, rPic.y + (rPic.height - h) / 2, w, h, null);
            g2.setClip(clip);
        } else {
            ImageIcon icon = getIcon();
            if (icon != null)
                g2.drawImage(icon.getImage(), rPic.x + (rPic.width - icon.getIconWidth()) / 2, rPic.y + (rPic.height - icon.getIconHeight()) / 2, null);
        }
        if (bandH > 0) {
            Shape clip = g2.getClip();
            g2.clip(shape);
            g2.setColor(new Color(0, 0, 0, 150));
            g2.fillRect(r.x, blackBandY, r.width, bandH);
            g2.setClip(clip);
            drawLines(g2, s, new JvRectangle(r.x + MARGIN, blackBandY, r.width - 2 * MARGIN, bandH), SwingConstants.CENTER, SwingConstants.CENTER, getTextColor());
        }
    }

    protected JvRectangle drawText(Graphics2D g2, String text, JvRectangle r, int hAlign, int vAlign) {
        return drawText(g2, text, r, hAlign, vAlign, getTextColor());
    }

    /**
     * Draws text lines (split at '\n') aligned in r with SwingConstants in the current font, made
     * smaller until the widest line fits r's width, and returns the area the text took.
     */
    protected JvRectangle drawText(Graphics2D g2, String text, JvRectangle r, int hAlign, int vAlign, Color color) {
        if (text == null)
            return new JvRectangle(r.x, r.y, 0, 0);
        Font old = g2.getFont();
        String widest = "";
        for (String line : text.split("\n"))
            if (g2.getFontMetrics().stringWidth(line) > g2.getFontMetrics().stringWidth(widest))
                widest = line;
        g2.setFont(JvGraphics.adaptFontToWidth(old, widest, r.width));
        JvRectangle result = drawLines(g2, text, r, hAlign, vAlign, color);
        g2.setFont(old);
        return result;
    }

    /** Draws text lines (split at '\n', cut with an ellipsis) as drawText does, in the current font. */
    private JvRectangle drawLines(Graphics2D g2, String text, JvRectangle r, int hAlign, int vAlign, Color color) {
        String[] lines = text.split("\n");
        FontMetrics fm = g2.getFontMetrics();
        int textH = lines.length * fm.getHeight();
        int top = vAlign == SwingConstants.TOP ? r.y : vAlign == SwingConstants.BOTTOM ? r.y + r.height - textH : r.y + (r.height - textH) / 2;
        int y = top;
        int left = r.x + r.width;
        int right = r.x;
        g2.setColor(color);
        for (String line : lines) {
            String t = line;
            while (t.length() > 1 && fm.stringWidth(t) > r.width)
                t = t.substring(0, t.length() - 2) + "\u2026";
            int w = fm.stringWidth(t);
            int x = hAlign == SwingConstants.LEFT ? r.x : hAlign == SwingConstants.RIGHT ? r.x + r.width - w : r.x + (r.width - w) / 2;
            g2.drawString(t, x, y + fm.getAscent());
            left = Math.min(left, x);
            right = Math.max(right, x + w);
            y += fm.getHeight();
        }
        return new JvRectangle(left, top, Math.max(0, right - left), textH);
    }

    /**
     * Draws a price on a light label in the bottom right corner of r, in the price font made smaller
     * until the label fits r's width, and returns the label's area (empty at the bottom of r when
     * there is no price).
     */
    protected JvRectangle drawPrice(Graphics2D g2, String price, JvRectangle r) {
        if (price == null)
            return new JvRectangle(r.x + r.width, r.y + r.height, 0, 0);
        Font old = g2.getFont();
        g2.setFont(JvGraphics.adaptFontToWidth(fntPrice.getFont(), price, r.width - 2 * MARGIN));
        FontMetrics fm = g2.getFontMetrics();
        int w = fm.stringWidth(price) + 2 * MARGIN;
        int h = fm.getHeight();
        JvRectangle rPrice = new JvRectangle(r.x + r.width - w, r.y + r.height - h, w, h);
        g2.setColor(new Color(255, 255, 255, 200));
        g2.fillRoundRect(rPrice.x, rPrice.y, w, h, h / 2, h / 2);
        g2.setColor(Color.BLACK);
        g2.drawString(price, rPrice.x + MARGIN, rPrice.y + fm.getAscent());
        g2.setFont(old);
        return rPrice;
    }

    private class EnableDisableListener extends JvHRObject implements JvEventDispatcher.Listener {
        EnableDisableListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            enableDisable();
        }
    }

    private class CacheListener extends JvHRObject implements JvEventDispatcher.Listener {
        CacheListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            if (sender instanceof OC.CacheEventBean) {
                final OC.CacheEventBean bean = (OC.CacheEventBean) sender;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (!getHRWrapper().isDestroyed())
                            cacheChanged(bean.clazz, bean.id, bean.obj, bean.obj != null);
                    }
                });
            }
        }
    }
}
