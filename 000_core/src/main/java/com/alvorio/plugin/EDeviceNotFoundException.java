package com.alvorio.plugin;

/**
 * No loaded device can do what was asked (no printer for a receipt template, for instance).
 */
public class EDeviceNotFoundException extends RuntimeException {
    public EDeviceNotFoundException(String message) {
        super(message);
    }
}
