package com.alvorio.plugin;

/**
 * Listener of an external payment device (PlgEpdBase): status, collected amount and messages.
 */
public interface IPlgExtPayListener {
    void deviceStatusChanged();

    void collectedAmountChanged();

    void statusMessageChanged(String msg);
}
