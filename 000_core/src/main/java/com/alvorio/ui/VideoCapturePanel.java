package com.alvorio.ui;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The live picture of the workstation's webcam. The program carries no camera driver, so no
 * webcam is ever available here: isWebcamAvailable is false, the panel shows "No camera", and
 * asking it to start or for a frame is refused with that message.
 */
public class VideoCapturePanel extends JvComponent {
    private static final String NO_CAMERA = "No camera";

    public VideoCapturePanel(IvHR owner) {
        super(owner);
        setOpaque(true);
        setBackground(Color.BLACK);
    }

    /** Whether a camera can be opened; there is no capture backend in this build. */
    public static boolean isWebcamAvailable() {
        return false;
    }

    /** Starts the picture; without a camera this is refused. */
    public void startVideo() {
        throw new EUserException(NO_CAMERA);
    }

    /** Stops the picture; without a camera nothing is running, so nothing is left to stop. */
    public void stopVideo() {
        repaint();
    }

    /** The current frame; without a camera there is none, which is refused with "No camera". */
    public BufferedImage getImage() {
        throw new EUserException(NO_CAMERA);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.LIGHT_GRAY);
        g.setFont(VgsDef.Text.SubTitleFont.getFont());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(NO_CAMERA, (getWidth() - fm.stringWidth(NO_CAMERA)) / 2, getHeight() / 2);
    }
}
