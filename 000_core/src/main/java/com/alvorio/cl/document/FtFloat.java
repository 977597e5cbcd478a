/*
 * Holds a decimal number as a Double, read from any Number or from text, and shows it without
 * trailing zeros.
 */
package com.alvorio.cl.document;

import java.math.BigDecimal;

/** A decimal number field. */
public class FtFloat extends JvFieldNode {
    public FtFloat() {
        super();
    }

    public FtFloat(JvNode parentNode) {
        super(parentNode);
    }

    /** The number without trailing zeros: 10 or 12.5. */
    @Override
    public String getDisplayText() {
        // The double 10.0 gives "10" and 12.50 gives "12.5"; toPlainString avoids the exponent
        // form 1E+1.
        return isNull() ? null : BigDecimal.valueOf(getDouble()).stripTrailingZeros().toPlainString();
    }

    @Override
    protected Object convert(Object v) {
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        String s = v.toString().trim();
        // Text must use a dot, since "12,5" throws NumberFormatException.
        return s.isEmpty() ? null : Double.parseDouble(s);
    }
}
