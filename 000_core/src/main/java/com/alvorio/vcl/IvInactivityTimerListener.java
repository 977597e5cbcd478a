package com.alvorio.vcl;

/**
 * Hears that the user has not touched keyboard or mouse for the time of a JvInactivityTimer.
 */
public interface IvInactivityTimerListener {
    void fire();
}
