/*
 * Four plugin kinds as LookupItem constants, coded 1 to 4.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a plugin.
 */
public class LkSNPluginType {
    /**
     * The device kind a Device plugin drives is given by LkSNDriverType.
     */
    public static final LookupItem Device = new LookupItem(1, "Device");
    public static final LookupItem PaymentMethod = new LookupItem(2, "Payment method");
    public static final LookupItem Tax = new LookupItem(3, "Tax");
    public static final LookupItem AdmissionPlugin = new LookupItem(4, "Admission");
}
