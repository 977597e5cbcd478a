package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: right: the main function offered on the payment step.
 */
public class LkSNPaymentFunction {
    public static final LookupItem TaxInInvoice = new LookupItem(1, "Tax in invoice");
    public static final LookupItem OrderSplit = new LookupItem(2, "Order split");
    public static final LookupItem MembershipPoint = new LookupItem(3, "Membership points");
    public static final LookupItem OverAllDiscount = new LookupItem(4, "Overall discount");
}
