package com.alvorio.cl;

/**
 * A device failed. A warning (isWarn) reports a state the device can go on from, such as a low
 * paper level; otherwise the operation on the device failed.
 */
public class EHardwareException extends RuntimeException {
    private final boolean warn;

    public EHardwareException(String message, boolean warn) {
        super(message);
        this.warn = warn;
    }

    public EHardwareException(String message, boolean warn, Throwable cause) {
        super(message, cause);
        this.warn = warn;
    }

    public boolean isWarn() {
        return warn;
    }
}
