/*
 * Turns an incoming value into a Boolean: booleans pass as they are, and numbers are true when not
 * zero.
 */
package com.alvorio.cl.document;

/** A yes/no field. */
public class FtBoolean extends JvFieldNode {
    public FtBoolean() {
        super();
    }

    public FtBoolean(JvNode parentNode) {
        super(parentNode);
    }

    @Override
    protected Object convert(Object v) {
        if (v instanceof Boolean)
            return v;
        if (v instanceof Number)
            return ((Number) v).intValue() != 0;
        // Text is true only for "true" in any case or "1", so "yes" or "2" read false; blank text
        // gives null.
        String s = v.toString().trim();
        return s.isEmpty() ? null : "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
