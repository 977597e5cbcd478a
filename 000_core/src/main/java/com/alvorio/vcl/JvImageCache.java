package com.alvorio.vcl;

import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Icons by name. A "font-awesome-" plus a glyph character name is drawn by JvFA (in black unless a colour is
 * given); any other name is an image file read from the resources folder "images" beside this
 * class. A missing image gives a blank (transparent) placeholder. Icons are scaled to the asked
 * height and cached.
 */
public class JvImageCache {
    private static final Map<String, BufferedImage> images = new ConcurrentHashMap<>();
    private static final Map<String, ImageIcon> icons = new ConcurrentHashMap<>();

    public static ImageIcon getIcon(String name, int size) {
        return getIcon(name, size, NvSubIcon.None);
    }

    /** The icon with the sub-icon badge (or colour inversion) applied; null for an empty name. */
    public static ImageIcon getIcon(String name, int size, NvSubIcon subIcon) {
        return getIcon(name, size, subIcon, Color.BLACK);
    }

    /** As getIcon(name, size, subIcon), with glyph names drawn in the given colour. */
    public static ImageIcon getIcon(String name, int size, NvSubIcon subIcon, Color glyphColor) {
        if (name == null || name.isEmpty() || size <= 0)
            return null;
        NvSubIcon sub = subIcon == null ? NvSubIcon.None : subIcon;
        Color c = glyphColor == null ? Color.BLACK : glyphColor;
        String key = name + "|" + size + "|" + sub + "|" + Integer.toHexString(c.getRGB());
        return icons.computeIfAbsent(key, k -> new ImageIcon(applySubIcon(createScaled(name, size, c), sub)));
    }

    /** The sub-icon with the given name (case ignored); None for an unknown or empty name. */
    public static NvSubIcon decodeSubIcon(String name) {
        if (name != null)
            for (NvSubIcon s : NvSubIcon.values())
                if (s.name().equalsIgnoreCase(name.trim()))
                    return s;
        return NvSubIcon.None;
    }

    private static BufferedImage createScaled(String name, int size, Color glyphColor) {
        if (JvFA.isFAName(name))
            return JvFA.createImage(name.charAt(JvFA.PREFIX.length()), size, glyphColor);
        BufferedImage src = images.computeIfAbsent(name, JvImageCache::load);
        if (src == null)
            return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int w = Math.max(1, Math.round(size * (float) src.getWidth() / src.getHeight()));
        BufferedImage img = new BufferedImage(w, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.drawImage(src.getScaledInstance(w, size, Image.SCALE_SMOOTH), 0, 0, null);
        g2.dispose();
        return img;
    }

    private static BufferedImage load(String name) {
        try (InputStream in = JvImageCache.class.getResourceAsStream("images/" + name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static BufferedImage applySubIcon(BufferedImage img, NvSubIcon sub) {
        if (sub == NvSubIcon.TransformNegative) {
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    int argb = img.getRGB(x, y);
                    img.setRGB(x, y, (argb & 0xFF000000) | (~argb & 0x00FFFFFF));
                }
        } else if (sub.getColor() != null) {
            int d = Math.max(6, img.getHeight() / 2);
            int x = img.getWidth() - d;
            int y = img.getHeight() - d;
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(JvColor.fromHex(sub.getColor()));
            g2.fillOval(x, y, d, d);
            g2.setColor(Color.WHITE);
            g2.drawOval(x, y, d - 1, d - 1);
            int gs = Math.max(4, d * 2 / 3);
            g2.drawImage(JvFA.createImage(sub.getGlyph(), gs, Color.WHITE), x + (d - gs) / 2, y + (d - gs) / 2, null);
            g2.dispose();
        }
        return img;
    }
}
