package com.alvorio.cl;

/**
 * The server could not be reached or the connection broke.
 */
public class ENetworkException extends RuntimeException {
    public ENetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
