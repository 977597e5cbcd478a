package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a physical media.
 */
public class LkSNMediaType {
    public static final LookupItem Card = new LookupItem(1, "Card");
}
