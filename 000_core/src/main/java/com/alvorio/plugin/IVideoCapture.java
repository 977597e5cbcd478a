package com.alvorio.plugin;

import java.awt.image.BufferedImage;

/**
 * A camera plugin of the workstation (VideoCapturePanel shows its frames).
 */
public interface IVideoCapture {
    /** The camera's current frame. */
    BufferedImage grabFrame();
}
