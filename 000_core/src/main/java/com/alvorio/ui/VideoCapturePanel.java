package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The live picture of the workstation's webcam. The program carries no camera driver, so no
 * webcam is ever available here: isWebcamAvailable is false, startVideo shows a notice instead of
 * a picture and getImage has no frame to give.
 */
public class VideoCapturePanel extends JvComponent {
  private boolean running = false;

  public VideoCapturePanel(IvHR owner) {
    super(owner);
    setOpaque(true);
    setBackground(Color.BLACK);
  }

  /** Whether a camera can be opened; there is no capture backend in this build. */
  public static boolean isWebcamAvailable() {
    return false;
  }

  public void startVideo() {
    running = true;
    repaint();
  }

  public void stopVideo() {
    running = false;
    repaint();
  }

  public boolean isRunning() {
    return running;
  }

  /** The current frame; without a camera there is none (null). */
  public BufferedImage getImage() {
    return null;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(Color.LIGHT_GRAY);
    g.setFont(VgsDef.Text.SubTitleFont.getFont());
    String text = "No camera";
    FontMetrics fm = g.getFontMetrics();
    g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, getHeight() / 2);
  }
}
