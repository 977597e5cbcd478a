package com.alvorio.cl.document;

/** A whole number field. */
public class FtInteger extends JvFieldNode {
    public FtInteger() {
        super();
    }

    public FtInteger(JvNode parentNode) {
        super(parentNode);
    }

    @Override
    protected Object convert(Object v) {
        if (v instanceof Number)
            return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.isEmpty())
            return null;
        return (long) Double.parseDouble(s);
    }

    /** Adds delta to the value (an empty field counts as 0). */
    public void addInt(int delta) {
        inc(delta);
    }

    /** Adds delta to the value (an empty field counts as 0). */
    public void inc(int delta) {
        setLong(getLong() + delta);
    }
}
