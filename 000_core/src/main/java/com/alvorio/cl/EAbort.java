package com.alvorio.cl;

/**
 * A silent stop: the user chose not to go on. Whoever catches it ends the operation without
 * showing an error.
 */
public class EAbort extends RuntimeException {
    public EAbort() {
        super("Aborted");
    }

    /** Throws a new EAbort. */
    public static void raise() {
        throw new EAbort();
    }
}
