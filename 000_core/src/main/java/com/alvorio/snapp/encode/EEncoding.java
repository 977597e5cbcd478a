package com.alvorio.snapp.encode;

/**
 * A code that cannot be encoded or decoded: a value out of range, or text that is not a code of
 * the expected kind.
 */
public class EEncoding extends RuntimeException {
    public EEncoding(String message) {
        super(message);
    }
}
