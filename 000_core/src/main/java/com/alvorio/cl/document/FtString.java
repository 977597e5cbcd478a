package com.alvorio.cl.document;

/** A text field. */
public class FtString extends JvFieldNode {
    public FtString() {
        this(null, 0);
    }

    private final int size;

    public FtString(JvNode parentNode) {
        this(parentNode, 0);
    }

    /** A text of at most size characters (as the server stores it; 0 for no limit). */
    public FtString(JvNode parentNode, int size) {
        super(parentNode);
        this.size = size;
    }

    /** The most characters the field takes, 0 for no limit. */
    public int getSize() {
        return size;
    }

    @Override
    protected Object convert(Object v) {
        return valueToString(v);
    }
}
