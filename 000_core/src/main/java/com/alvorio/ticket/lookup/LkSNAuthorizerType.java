/*
 * Declares three authorizer items as LookupItem constants, each pairing its numeric code, 1 to 3,
 * with the label shown for it.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: who authorizes a credit card payment.
 */
public class LkSNAuthorizerType {
    public static final LookupItem Internal = new LookupItem(1, "Internal authorizer");
    public static final LookupItem Manual = new LookupItem(2, "Manual authorization");
    public static final LookupItem ExternalPOS = new LookupItem(3, "External POS terminal");
}
