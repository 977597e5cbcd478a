package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a queued request to the back office (upload or authorization).
 */
public class LkSNUploadStatus {
    public static final LookupItem Waiting = new LookupItem(1, "Waiting");
    public static final LookupItem Working = new LookupItem(2, "Working");
    public static final LookupItem Success = new LookupItem(3, "Success");
    public static final LookupItem Failed = new LookupItem(4, "Failed");
}
