/*
 * Lists 14 payment methods as LookupItem constants, coded 1 to 14 with no gaps.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: payment method (each payment plugin handles one).
 */
public class LkSNPaymentType {
    public static final LookupItem Cash = new LookupItem(1, "Cash");
    public static final LookupItem CreditCard = new LookupItem(2, "Credit card");
    public static final LookupItem ForeignCurrency = new LookupItem(3, "Foreign currency");
    public static final LookupItem Voucher = new LookupItem(4, "Voucher");
    public static final LookupItem Credit = new LookupItem(5, "Credit");
    public static final LookupItem Consignment = new LookupItem(6, "Consignment");
    public static final LookupItem Wallet = new LookupItem(7, "Wallet");
    public static final LookupItem Installment = new LookupItem(8, "Installment");
    public static final LookupItem AdvancedPayment = new LookupItem(9, "Advanced payment");
    public static final LookupItem ReservationSplit = new LookupItem(10, "Reservation split");
    /**
     * MembershipPoints at 11 is a payment method of its own, distinct from
     * LkSNPaymentFunction.MembershipPoint (3), which is a right on the payment step.
     */
    public static final LookupItem MembershipPoints = new LookupItem(11, "Membership points");
    public static final LookupItem DepositOnOrder = new LookupItem(12, "Deposit on order");
    public static final LookupItem Intercompany = new LookupItem(13, "Intercompany");
    /**
     * GiftCard comes last at 14, apart from Voucher at 4; with no gaps, the next method would take
     * code 15.
     */
    public static final LookupItem GiftCard = new LookupItem(14, "Gift card");
}
