package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of biometric template.
 */
public class LkSNBiometricType {
    public static final LookupItem Fingerprint = new LookupItem(1, "Fingerprint");
    public static final LookupItem Face = new LookupItem(2, "Face");
}
