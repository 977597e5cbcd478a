package com.alvorio.cl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * Drawing helpers: shapes, gradients, shadows, text in a rectangle and image conversions.
 */
public class JvGraphics {

    public enum ResizeStyle {
        /** Scaled to fit inside the size, keeping the proportions; never enlarged. */
        SmartFit
    }

    /** The screen height in pixels (768 without a screen). */
    public static int getScreenHeight() {
        if (GraphicsEnvironment.isHeadless())
            return 768;
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    public static void setAntialias(Graphics2D g2, boolean on) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** The part of bounds outside the shape. */
    public static Shape invertShape(Shape shape, Rectangle bounds) {
        Area area = new Area(bounds);
        area.subtract(new Area(shape));
        return area;
    }

    /** Makes the pixels under the shape fully transparent. */
    public static void clearShape(Graphics2D g2, Shape shape) {
        java.awt.Composite old = g2.getComposite();
        g2.setComposite(AlphaComposite.Clear);
        g2.fill(shape);
        g2.setComposite(old);
    }

    public static Shape createFillRoundRect(Rectangle r, int arc) {
        return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, arc, arc);
    }

    /** Fills the rectangle with a top-to-bottom gradient. */
    public static void fillVertGradient(Graphics g, Rectangle r, Color from, Color to) {
        Graphics2D g2 = (Graphics2D) g;
        java.awt.Paint old = g2.getPaint();
        g2.setPaint(new GradientPaint(r.x, r.y, from, r.x, r.y + r.height, to));
        g2.fillRect(r.x, r.y, r.width, r.height);
        g2.setPaint(old);
    }

    /**
     * A new image: a blurred shadow of the shape, in color at the given opacity, moved by dx/dy, with
     * img drawn over it. size is the blur radius in pixels.
     */
    public static BufferedImage dropShadow(BufferedImage img, Shape shape, Color color, float opacity, int size, int dx, int dy) {
        int w = img.getWidth();
        int h = img.getHeight();
        int pad = Math.max(0, size);
        // drawn on a canvas larger by the blur radius, so that the blur reaches past the edges
        BufferedImage shadow = new BufferedImage(w + 2 * pad, h + 2 * pad, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gs = shadow.createGraphics();
        setAntialias(gs, true);
        gs.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(255 * Math.max(0f, Math.min(1f, opacity)))));
        gs.translate(pad + dx, pad + dy);
        gs.fill(shape);
        gs.dispose();
        if (size > 0) {
            int k = size * 2 + 1;
            float[] data = new float[k * k];
            Arrays.fill(data, 1f / data.length);
            shadow = new ConvolveOp(new Kernel(k, k, data), ConvolveOp.EDGE_ZERO_FILL, null).filter(shadow, null);
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(shadow, -pad, -pad, null);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return result;
    }

    /** Draws the text centred in the rectangle. */
    public static void textRect(Graphics g, String text, Rectangle r) {
        textRect(g, text, r, SwingConstants.CENTER, SwingConstants.CENTER);
    }

    /**
     * Draws the text in the rectangle with the current font and color. Lines break at "\n"; a line
     * too wide for the rectangle is cut and ends with "...". hAlign is SwingConstants
     * LEFT/CENTER/RIGHT, vAlign TOP/CENTER/BOTTOM.
     */
    public static void textRect(Graphics g, String text, Rectangle r, int hAlign, int vAlign) {
        if (text == null)
            return;
        FontMetrics fm = g.getFontMetrics();
        String[] lines = text.split("\n", -1);
        int lineH = fm.getHeight();
        int total = lineH * lines.length;
        int y = vAlign == SwingConstants.TOP ? r.y : vAlign == SwingConstants.BOTTOM ? r.y + r.height - total : r.y + (r.height - total) / 2;
        for (String line : lines) {
            String s = fitText(fm, line, r.width);
            int w = fm.stringWidth(s);
            int x = hAlign == SwingConstants.LEFT || hAlign == SwingConstants.LEADING ? r.x
                    : hAlign == SwingConstants.RIGHT || hAlign == SwingConstants.TRAILING ? r.x + r.width - w : r.x + (r.width - w) / 2;
            g.drawString(s, x, y + fm.getAscent());
            y += lineH;
        }
    }

    private static String fitText(FontMetrics fm, String s, int width) {
        if (fm.stringWidth(s) <= width)
            return s;
        String dots = "...";
        int n = s.length();
        while (n > 0 && fm.stringWidth(s.substring(0, n) + dots) > width)
            n--;
        return s.substring(0, n) + dots;
    }

    /** The font, made smaller until the text fits in width (not below 6 points). */
    public static Font adaptFontToWidth(Font font, String text, int width) {
        Font f = font;
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tmp.createGraphics();
        try {
            while (f.getSize2D() > 6f && g.getFontMetrics(f).stringWidth(text == null ? "" : text) > width)
                f = f.deriveFont(f.getSize2D() - 1f);
        } finally {
            g.dispose();
        }
        return f;
    }

    /** A square check box picture: an empty rounded box, or the box with a tick. */
    public static BufferedImage createButtonCheckImage(int size, boolean checked) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        setAntialias(g, true);
        float stroke = Math.max(1f, size / 12f);
        int m = Math.round(stroke);
        Shape box = new RoundRectangle2D.Float(m, m, size - 2 * m - 1, size - 2 * m - 1, size / 4f, size / 4f);
        g.setColor(checked ? new Color(0x2E7D32) : Color.WHITE);
        g.fill(box);
        g.setStroke(new BasicStroke(stroke));
        g.setColor(checked ? new Color(0x1B5E20) : Color.GRAY);
        g.draw(box);
        if (checked) {
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(stroke * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawPolyline(new int[] { size / 4, size * 5 / 12, size * 3 / 4 }, new int[] { size / 2, size * 2 / 3, size / 3 }, 3);
        }
        g.dispose();
        return img;
    }

    /** The image scaled to fit the size as the style says. */
    public static BufferedImage getResizedImage(Image img, int width, int height, ResizeStyle style) {
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        double scale = Math.min(1d, Math.min((double) width / w, (double) height / h));
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        BufferedImage result = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(img, 0, 0, nw, nh, null);
        g.dispose();
        return result;
    }

    /** The image encoded in the format ("jpg", "png", ...). */
    public static byte[] imageToByteArray(BufferedImage img, String format) {
        try {
            BufferedImage src = img;
            if (("jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format)) && img.getColorModel().hasAlpha()) {
                // JPEG has no alpha: draw on white first
                src = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = src.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.drawImage(img, 0, 0, null);
                g.dispose();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(src, format, out))
                throw new IllegalArgumentException("No image writer for " + format);
            return out.toByteArray();
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }

    public static String getImageBase64(BufferedImage img, String format) {
        return Base64.getEncoder().encodeToString(imageToByteArray(img, format));
    }

    /** The picture in the bytes, or null when they hold none. */
    public static BufferedImage loadImageFromByteArray(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }
}
