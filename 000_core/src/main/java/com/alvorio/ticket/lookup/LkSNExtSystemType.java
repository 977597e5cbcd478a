package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: external system a media comes from.
 */
public class LkSNExtSystemType {
    public static final LookupItem Embed = new LookupItem(1, "Embed");
}
