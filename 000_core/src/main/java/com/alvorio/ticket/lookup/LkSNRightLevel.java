package com.alvorio.ticket.lookup;

/**
 * Lookup table: right level on an entity type. Levels are ordered, each one includes the lower
 * ones (no right = no level, code 0).
 */
public class LkSNRightLevel {
    public static final SNRightLookupItem Read = new SNRightLookupItem(1, "Read");
    public static final SNRightLookupItem Edit = new SNRightLookupItem(2, "Edit");
    public static final SNRightLookupItem Create = new SNRightLookupItem(3, "Create");
    public static final SNRightLookupItem Delete = new SNRightLookupItem(4, "Delete");
}
