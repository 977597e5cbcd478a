package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: when the biometric data of a product's holder is enrolled.
 */
public class LkSNBiometricEnrollment {
    public static final LookupItem Sale = new LookupItem(1, "At sale");
}
