package com.alvorio.cl.document;

import java.util.UUID;

/** A field holding an id in UUID text form. */
public class FtUUID extends FtString {
    public FtUUID() {
        super();
    }

    public FtUUID(JvNode parentNode) {
        super(parentNode);
    }

    /** Sets a new random id. */
    public void newUUID() {
        setString(UUID.randomUUID().toString().toUpperCase());
    }
}
