/*
 * Lists eight kinds of device a plugin can drive as LookupItem constants, coded 1 to 8 in
 * declaration order, each with a display label.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of device a plugin drives.
 */
public class LkSNDriverType {
    public static final LookupItem Printer = new LookupItem(1, "Printer");
    public static final LookupItem CashDrawer = new LookupItem(2, "Cash drawer");
    /**
     * For Display and Biometric the label says more than the short field name.
     */
    public static final LookupItem Display = new LookupItem(3, "Customer display");
    public static final LookupItem ExtPayDevice = new LookupItem(4, "External payment device");
    public static final LookupItem MediaReader = new LookupItem(5, "Media reader");
    public static final LookupItem CardReader = new LookupItem(6, "Card reader");
    public static final LookupItem SignatureReader = new LookupItem(7, "Signature reader");
    public static final LookupItem Biometric = new LookupItem(8, "Biometric reader");
}
