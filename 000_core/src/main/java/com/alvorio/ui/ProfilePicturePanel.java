package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHttpImageResponse;
import com.alvorio.library.OC;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Shows the profile picture of an account (or of any entity), fetched by repository id in the
 * background, and an icon while there is none. A small panel fills itself with the picture's
 * centre; a large one shows the whole picture.
 */
public class ProfilePicturePanel extends JvComponent {
    private String iconName = null;
    private String profilePictureId = null;
    private BufferedImage picture = null;
    private boolean largeImage = false;

    public ProfilePicturePanel(IvHR owner) {
        super(owner);
    }

    public ProfilePicturePanel(IvHR owner, String iconName, String profilePictureId) {
        this(owner);
        setIconName(iconName);
        setProfilePictureId(profilePictureId);
    }

    /** Fetches a repository picture through the object cache; null when the id is null. */
    public static BufferedImage loadPicture(String id) {
        if (id == null)
            return null;
        JvHttpImageResponse resp = OC.getSync(JvHttpImageResponse.class, id);
        return resp == null ? null : resp.getImage();
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
        repaint();
    }

    public void setLargeImage(boolean largeImage) {
        this.largeImage = largeImage;
        repaint();
    }

    /** Shows the picture with this id once fetched; null shows the icon. */
    public void setProfilePictureId(final String id) {
        profilePictureId = id;
        picture = null;
        repaint();
        if (id != null)
            new Thread() {
                @Override
                public void run() {
                    BufferedImage img = null;
                    try {
                        img = loadPicture(id);
                    } catch (RuntimeException e) {
                        // no picture: the icon stays
                    }
                    if (id.equals(profilePictureId)) {
                        picture = img;
                        repaint();
                    }
                }
            }.start();
    }

    public void setProfilePicture(BufferedImage picture) {
        this.profilePictureId = null;
        this.picture = picture;
        repaint();
    }

    public BufferedImage getProfilePicture() {
        return picture;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        java.awt.Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        if (picture != null && w > 0 && h > 0) {
            double sx = w / (double) picture.getWidth();
            double sy = h / (double) picture.getHeight();
            double scale = largeImage ? Math.min(sx, sy) : Math.max(sx, sy);
            int pw = (int) (picture.getWidth() * scale);
            int ph = (int) (picture.getHeight() * scale);
            g2.clipRect(in.left, in.top, w, h);
            g2.drawImage(picture, in.left + (w - pw) / 2, in.top + (h - ph) / 2, pw, ph, null);
        } else if (iconName != null && w > 0 && h > 0) {
            ImageIcon icon = JvImageCache.getIcon(iconName, Math.max(8, Math.min(w, h) * 2 / 3));
            if (icon != null)
                g2.drawImage(icon.getImage(), in.left + (w - icon.getIconWidth()) / 2, in.top + (h - icon.getIconHeight()) / 2, null);
        }
        g2.dispose();
    }
}
