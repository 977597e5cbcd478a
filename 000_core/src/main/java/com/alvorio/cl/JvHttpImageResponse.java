package com.alvorio.cl;

import java.awt.image.BufferedImage;

/**
 * An image fetched over HTTP (for instance from the back office repository): the bytes as they
 * came and the picture they hold. The object cache keeps these by address.
 */
public class JvHttpImageResponse {
    private final byte[] data;
    private transient BufferedImage image = null;

    public JvHttpImageResponse(byte[] data) {
        this.data = data;
    }

    /** Fetches the image at the address. */
    public static JvHttpImageResponse load(String url) {
        return new JvHttpImageResponse(JvHttpClient.get(url));
    }

    public byte[] getData() {
        return data;
    }

    /** The picture, or null when the bytes hold none. */
    public synchronized BufferedImage getImage() {
        if (image == null)
            image = JvGraphics.loadImageFromByteArray(data);
        return image;
    }
}
