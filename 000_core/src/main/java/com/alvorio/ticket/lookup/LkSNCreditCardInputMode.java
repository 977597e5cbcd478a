package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: where the credit card plugin reads the card data.
 */
public class LkSNCreditCardInputMode {
    public static final LookupItem Device = new LookupItem(1, "Card device");
}
