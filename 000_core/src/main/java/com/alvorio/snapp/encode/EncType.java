package com.alvorio.snapp.encode;

/**
 * The kinds of printed codes, each with the digit that starts its barcode. A reservation code
 * carries a year; the others carry a day.
 */
public enum EncType {
    Ticket('1', false), Coupon('2', false), Voucher('3', false), Reservation('4', true), Transaction('5', false), Account('6', false);

    private final char digit;
    private final boolean yearBased;

    EncType(char digit, boolean yearBased) {
        this.digit = digit;
        this.yearBased = yearBased;
    }

    public char getDigit() {
        return digit;
    }

    public boolean isYearBased() {
        return yearBased;
    }

    /** The type whose barcode starts with digit, or null. */
    public static EncType byDigit(char digit) {
        for (EncType t : values())
            if (t.digit == digit)
                return t;
        return null;
    }
}
