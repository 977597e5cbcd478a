package com.alvorio.plugin;

/**
 * Listener of an external gift card device (PlgEgdBase): the device's status messages.
 */
public interface IPlgExtGiftCardListener {
    void statusMessageChanged(String msg);
}
