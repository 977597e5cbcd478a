/*
 * Lets the user pan and zoom an image under a centred square frame, then exports the framed
 * region. Three values, zoom, offsetX and offsetY, hold the state. Mouse drags, zoomIn, zoomOut
 * and setImage write them. paintComponent and getResizedImage both read them through scale() and
 * frameSize(), so the preview and the export use the same geometry. setImage resets the pan and
 * zoom, and getResizedImage returns null until it has been given an image.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.JvComponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Frames a captured picture for a profile: the user zooms and drags the image under a square
 * frame; getResizedImage returns what the frame shows, at PICTURE_SIZE pixels.
 */
public class PictureEditPanel extends JvComponent {
    public static final int PICTURE_SIZE = 320;
    /**
     * zoomIn multiplies and zoomOut divides by this factor, so one of each gets back to the same
     * zoom, up to rounding.
     */
    private static final double ZOOM_STEP = 1.2;

    private BufferedImage image = null;
    private double zoom = 1;
    /**
     * Screen pixels added to the centred position of the image; dragging changes them, zoom does
     * not.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    public PictureEditPanel(IvHR owner) {
        super(owner);
        setOpaque(true);
        setBackground(Color.BLACK);
        MouseAdapter drag = new MouseAdapter() {
            private int lastX;
            private int lastY;

            @Override
            public void mousePressed(MouseEvent e) {
                lastX = e.getX();
                lastY = e.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Adds only the movement since the previous event; mousePressed sets the start
                // point, so the first drag event does not jump.
                offsetX += e.getX() - lastX;
                offsetY += e.getY() - lastY;
                lastX = e.getX();
                lastY = e.getY();
                repaint();
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        // A new image starts centred and just covering the frame.
        zoom = 1;
        offsetX = 0;
        offsetY = 0;
        repaint();
    }

    public void zoomIn() {
        zoom *= ZOOM_STEP;
        repaint();
    }

    public void zoomOut() {
        // Zoom has no lower bound; below 1 the image no longer covers the frame, and the export's
        // uncovered part stays black, the initial colour of a TYPE_INT_RGB image.
        zoom /= ZOOM_STEP;
        repaint();
    }

    /** The side of the square frame on screen. */
    private int frameSize() {
        // Leaves a 10-pixel margin on each side, e.g. a 400x300 panel gives a 280 frame; the
        // minimum of 1 keeps the scale above zero before the panel is sized.
        return Math.max(1, Math.min(getWidth(), getHeight()) - 20);
    }

    /** The scale from image to screen: at zoom 1 the image just covers the frame. */
    private double scale() {
        // Example: a 640x480 image, a 280 frame and zoom 1 give 280/480 ≈ 0.583, so the image is
        // drawn 373x280; callers must check image for null first.
        return zoom * frameSize() / (double) Math.min(image.getWidth(), image.getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double s = scale();
        int w = (int) (image.getWidth() * s);
        int h = (int) (image.getHeight() * s);
        g2.drawImage(image, (getWidth() - w) / 2 + offsetX, (getHeight() - h) / 2 + offsetY, w, h, null);
        int f = frameSize();
        int fx = (getWidth() - f) / 2;
        int fy = (getHeight() - f) / 2;
        // shade what falls outside the frame
        g2.setColor(new Color(0, 0, 0, 140));
        g2.fillRect(0, 0, getWidth(), fy);
        g2.fillRect(0, fy + f, getWidth(), getHeight() - fy - f);
        // The four bands above, below, left and right of the frame leave its inside unshaded.
        g2.fillRect(0, fy, fx, f);
        g2.fillRect(fx + f, fy, getWidth() - fx - f, f);
        g2.setColor(Color.WHITE);
        g2.drawRect(fx, fy, f, f);
        g2.dispose();
    }

    /** The part of the picture inside the frame, scaled to PICTURE_SIZE square; null without picture. */
    public BufferedImage getResizedImage() {
        if (image == null)
            return null;
        double s = scale();
        int f = frameSize();
        // frame's top-left corner in image coordinates
        double ix = (image.getWidth() * s / 2 - offsetX - f / 2.0) / s;
        double iy = (image.getHeight() * s / 2 - offsetY - f / 2.0) / s;
        double side = f / s;
        BufferedImage out = new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = out.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // k maps image pixels to output pixels, e.g. 320/480 ≈ 0.667; the whole image is drawn
        // shifted by −ix·k, so the framed part lands on 0..320.
        double k = PICTURE_SIZE / side;
        g2.drawImage(image, (int) Math.round(-ix * k), (int) Math.round(-iy * k), (int) Math.round(image.getWidth() * k), (int) Math.round(image.getHeight() * k), null);
        g2.dispose();
        return out;
    }
}
