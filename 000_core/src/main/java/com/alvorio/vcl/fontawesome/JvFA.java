package com.alvorio.vcl.fontawesome;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Draws Font Awesome 5 glyphs as icons. A name is "font-awesome-" followed by the glyph's
 * character; the glyph is looked up in the solid, then the regular, then the brands font of the
 * org.webjars:font-awesome jar on the classpath.
 */
public class JvFA {
    public static final String PREFIX = "font-awesome-";
    private static final String FONT_PATH = "/META-INF/resources/webjars/font-awesome/5.15.4/webfonts/";
    private static final String[] FONT_FILES = {"fa-solid-900.ttf", "fa-regular-400.ttf", "fa-brands-400.ttf"};

    private static Font[] fonts;
    private static final Map<String, ImageIcon> cache = new ConcurrentHashMap<>();

    public static boolean isFAName(String name) {
        return name != null && name.startsWith(PREFIX) && name.length() > PREFIX.length();
    }

    /** A size x size icon of the glyph in the given colour; null when name is not a glyph name. */
    public static ImageIcon getIcon(String name, int size, Color color) {
        if (!isFAName(name) || size <= 0)
            return null;
        Color c = color == null ? Color.BLACK : color;
        String key = name + "|" + size + "|" + Integer.toHexString(c.getRGB());
        return cache.computeIfAbsent(key, k -> new ImageIcon(createImage(name.charAt(PREFIX.length()), size, c)));
    }

    /** The glyph drawn centred on a transparent size x size image. */
    public static BufferedImage createImage(char glyph, int size, Color color) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Font base = findFont(glyph);
        if (base == null)
            return img;
        Graphics2D g2 = img.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Font Awesome glyphs fill the em square; a font size of 7/8 of the icon keeps wide glyphs
            // inside it.
            Font font = base.deriveFont(size * 0.875f);
            g2.setFont(font);
            g2.setColor(color);
            String s = String.valueOf(glyph);
            FontMetrics fm = g2.getFontMetrics();
            java.awt.geom.Rectangle2D b = font.createGlyphVector(g2.getFontRenderContext(), s).getVisualBounds();
            float x = (float) ((size - b.getWidth()) / 2 - b.getX());
            float y = (float) ((size - b.getHeight()) / 2 - b.getY());
            if (b.isEmpty()) {
                x = (size - fm.stringWidth(s)) / 2f;
                y = (size - fm.getHeight()) / 2f + fm.getAscent();
            }
            g2.drawString(s, x, y);
        } finally {
            g2.dispose();
        }
        return img;
    }

    private static synchronized Font findFont(char glyph) {
        if (fonts == null) {
            fonts = new Font[FONT_FILES.length];
            for (int i = 0; i < FONT_FILES.length; i++)
                try (InputStream in = JvFA.class.getResourceAsStream(FONT_PATH + FONT_FILES[i])) {
                    if (in != null)
                        fonts[i] = Font.createFont(Font.TRUETYPE_FONT, in);
                } catch (Exception e) {
                    fonts[i] = null;
                }
        }
        for (Font f : fonts)
            if (f != null && f.canDisplay(glyph))
                return f;
        return null;
    }
}
