package com.alvorio.plugin;

/**
 * Listener of a payment plugin: told when the plugin's status message or collected amount
 * changes (the kiosk refreshes its due, tendered and balance boxes then).
 */
public interface IPlgPayListener {
    void statusMsgChanged(String msg);
}
