package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of an external (self-service) payment device.
 */
public class LkSNExtPayDeviceType {
    public static final LookupItem None = new LookupItem(1, "None");
    public static final LookupItem CreditCard = new LookupItem(2, "Credit card terminal");
    public static final LookupItem AutomaticCash = new LookupItem(3, "Automatic cash machine");
}
