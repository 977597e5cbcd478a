package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: error code of a cart validation answer.
 */
public class LkSNValidateShopCartErrorCode {
    public static final LookupItem RestrictOpenOrder = new LookupItem(1, "Open order restricted");
}
