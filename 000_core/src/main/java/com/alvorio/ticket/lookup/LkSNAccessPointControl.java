package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how an access point handles one direction of passage (entry or exit).
 */
public class LkSNAccessPointControl {
    public static final LookupItem Controlled = new LookupItem(1, "Controlled");
    public static final LookupItem Free = new LookupItem(2, "Free passage");
    public static final LookupItem Closed = new LookupItem(3, "Closed");
    public static final LookupItem SimRotation = new LookupItem(4, "Simulated rotation");
}
