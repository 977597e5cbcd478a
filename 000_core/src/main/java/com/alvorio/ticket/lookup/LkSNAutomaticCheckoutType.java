package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: automatic checkout after each sale, and what happens to the cart when the checkout is cancelled.
 */
public class LkSNAutomaticCheckoutType {
    public static final LookupItem KeepShopcartOnCancel = new LookupItem(1, "Keep the cart on cancel");
    public static final LookupItem CleanShopcartOnCancel = new LookupItem(2, "Clear the cart on cancel");
}
