package com.alvorio.ui;

import com.alvorio.cl.IvHR;

/**
 * Shows a repository image by name (its repository id), scaled to fit inside the panel.
 */
public class ImagePanel extends ProfilePicturePanel {
    public ImagePanel(IvHR owner) {
        super(owner);
        setLargeImage(true);
    }

    public void setImageName(String imageName) {
        setProfilePictureId(imageName);
    }
}
