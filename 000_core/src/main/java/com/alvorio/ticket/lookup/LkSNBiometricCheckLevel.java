package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: level of the biometric check a product asks at the access points.
 */
public class LkSNBiometricCheckLevel {
    public static final LookupItem None = new LookupItem(1, "None");
    public static final LookupItem High = new LookupItem(2, "High");
}
