package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: whether the serial numbers of a resource are tracked at hand-over and return.
 */
public class LkSNResourceSerialTrack {
    public static final LookupItem NoTrack = new LookupItem(1, "Not tracked");
    public static final LookupItem Track = new LookupItem(2, "Tracked");
}
