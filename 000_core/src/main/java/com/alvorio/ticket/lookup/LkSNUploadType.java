package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a queued upload to the back office.
 */
public class LkSNUploadType {
    public static final LookupItem PostTransaction = new LookupItem(1, "Post transaction");
    public static final LookupItem Rotations = new LookupItem(2, "Rotations");
}
