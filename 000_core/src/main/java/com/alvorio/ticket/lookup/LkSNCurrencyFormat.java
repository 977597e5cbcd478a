package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how an amount is shown on an external display: with the currency symbol, the ISO code or no sign (see JvCurrency.format).
 */
public class LkSNCurrencyFormat {
    public static final LookupItem Symbol = new LookupItem(1, "Symbol");
    public static final LookupItem ISOCode = new LookupItem(2, "ISO code");
    public static final LookupItem None = new LookupItem(3, "None");
}
