package com.alvorio.cl;

/**
 * An error meant for the user: its message is shown as it is, without a stack trace.
 */
public class EUserException extends RuntimeException {
    public EUserException(String message) {
        super(message);
    }

    public EUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
