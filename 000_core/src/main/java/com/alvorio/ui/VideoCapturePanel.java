package com.alvorio.ui;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.plugin.IVideoCapture;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.vcl.JvComponent;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

/**
 * The live picture of the workstation's webcam: the first active plugin of the workstation that
 * is a camera (IVideoCapture). Without one, isWebcamAvailable is false, the panel shows "No
 * camera", and asking it to start or for a frame is refused with that message.
 */
public class VideoCapturePanel extends JvComponent {
    private static final String NO_CAMERA = "No camera";

    private final Timer timer = new Timer(100, e -> {
        if (isWebcamAvailable())
            grab();
        else
            stopVideo();
    });
    private BufferedImage frame = null;

    public VideoCapturePanel(IvHR owner) {
        super(owner);
        setOpaque(true);
        setBackground(Color.BLACK);
    }

    /** The workstation's camera, or null. */
    private static IVideoCapture getCamera() {
        for (PluginBase plugin : PluginManager.getPluginsInstanceOf(IVideoCapture.class))
            if (plugin.getStatus() == PluginBase.PlgStatus.Active)
                return (IVideoCapture) plugin;
        return null;
    }

    /** Whether a camera can be opened. */
    public static boolean isWebcamAvailable() {
        return getCamera() != null;
    }

    /** Starts the picture (about ten frames a second); without a camera this is refused. */
    public void startVideo() {
        grab();
        timer.start();
    }

    /** Stops the picture. */
    public void stopVideo() {
        timer.stop();
        repaint();
    }

    /** The current frame; without a camera there is none, which is refused with "No camera". */
    public BufferedImage getImage() {
        grab();
        return frame;
    }

    private void grab() {
        IVideoCapture camera = getCamera();
        if (camera == null)
            throw new EUserException(NO_CAMERA);
        frame = camera.grabFrame();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (frame != null && isWebcamAvailable()) {
            double scale = Math.min(getWidth() / (double) frame.getWidth(), getHeight() / (double) frame.getHeight());
            int w = (int) (frame.getWidth() * scale), h = (int) (frame.getHeight() * scale);
            g.drawImage(frame, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            return;
        }
        g.setColor(Color.LIGHT_GRAY);
        g.setFont(VgsDef.Text.SubTitleFont.getFont());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(NO_CAMERA, (getWidth() - fm.stringWidth(NO_CAMERA)) / 2, getHeight() / 2);
    }
}
