package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: where the cardholder signs a credit card payment.
 */
public class LkSNSignatureInputMode {
    public static final LookupItem DeviceIfPresent = new LookupItem(1, "Device if present");
    public static final LookupItem ForceDevice = new LookupItem(2, "Device required");
}
