package com.alvorio.cl.document;

import com.alvorio.cl.JvCurrency;

/**
 * A money field. Money is held as a whole number of hundredths of the currency unit: 12.50 is
 * 1250.
 */
public class FtCurrency extends JvFieldNode {
    public FtCurrency() {
        super();
    }

    public FtCurrency(JvNode parentNode) {
        super(parentNode);
    }

    public static long encodeMoney(double amount) {
        return Math.round(amount * 100d);
    }

    public static double decodeMoney(long money) {
        return money / 100d;
    }

    @Override
    protected Object convert(Object v) {
        if (v instanceof Long || v instanceof Integer || v instanceof Short)
            return ((Number) v).longValue();
        if (v instanceof Number)
            return Math.round(((Number) v).doubleValue());
        String s = v.toString().trim();
        return s.isEmpty() ? null : Math.round(Double.parseDouble(s));
    }

    /**
     * The amount as a number in the main currency's format (JvCurrency.getDefault), without its
     * symbol: it is shown with a unit of the caller's ("5.00%") and read back as a number.
     */
    @Override
    public String getDisplayText() {
        return isNull() ? null : JvCurrency.getDefault().format(getMoney(), false);
    }

    /** The amount in whole currency units (1250 reads 12). */
    @Override
    public int getInt() {
        return (int) (getMoney() / 100);
    }

    /** The amount in currency units (1250 reads 12.5). */
    @Override
    public float getFloat() {
        return (float) decodeMoney(getMoney());
    }

    @Override
    public void setFloat(float v) {
        setMoney(encodeMoney(v));
    }

    @Override
    public double getDouble() {
        return decodeMoney(getMoney());
    }

    @Override
    public void setDouble(double v) {
        setMoney(encodeMoney(v));
    }
}
